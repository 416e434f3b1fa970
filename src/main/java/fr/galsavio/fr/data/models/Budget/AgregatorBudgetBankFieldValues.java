/*
 * Holds one label and value pair from a budget bank field's values list.
 */
package fr.galsavio.fr.data.models.Budget;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AgregatorBudgetBankFieldValues implements Serializable {

	@Expose public String label;
	@Expose public String value;
}
