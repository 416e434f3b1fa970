/*
 * Describes a bank entry that nests further entries through banks and lists, in fields, the inputs
 * the user fills in for it.
 */
package fr.galsavio.fr.data.models.Budget;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AgregatorBudgetBank implements Serializable {

	@Expose public String name;
	@Expose public List<AgregatorBudgetBank> banks;
	@Expose public String id;
	@Expose public String color;
	@Expose public List<AgregatorBudgetBankField> fields;
	@Expose public String auth_mechanism;
	@Expose public String uuid;
}
