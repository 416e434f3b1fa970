/*
 * Result of a budget bank connection: its id, an error text and a list of fields.
 */
package fr.galsavio.fr.data.models.Budget;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AgregatorBudgetBankConnection implements Serializable {

	@Expose public String error;
	@Expose public String id;
	@Expose public List<AgregatorBudgetBankField> fields;
}
