/*
 * Describes one input a bank asks for: type, label, name, a regex as text and, where present, the
 * choices in values.
 */
package fr.galsavio.fr.data.models.Budget;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class AgregatorBudgetBankField implements Serializable {

	@Expose public String type;
	@Expose public String label;
	@Expose public String regex;
	@Expose public String name;
	@Expose public ArrayList<AgregatorBudgetBankFieldValues> values;
}
