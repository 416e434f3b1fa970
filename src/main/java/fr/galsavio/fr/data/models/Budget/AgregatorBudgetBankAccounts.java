/*
 * Wraps the accounts of a budget connection. Each account extends
 * AccountAggregatorProviderAccount, so the aggregator's lists can hold it and use the isSelected
 * flag it inherits.
 */
package fr.galsavio.fr.data.models.Budget;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorProviderAccount;

import java.io.Serializable;
import java.util.List;

public class AgregatorBudgetBankAccounts implements Serializable {

	/**
	 * Elements are the nested account type, referred to here by its qualified name.
	 */
	@Expose public List<AgregatorBudgetBankAccounts.AgregatorBudgetBankAccount> accounts;

	/**
	 * The aggregator's lists handle these as provider accounts (isSelected is inherited).
	 */
	public static class AgregatorBudgetBankAccount extends AccountAggregatorProviderAccount {

		@Expose public String id;
		@Expose public boolean display;
		@Expose public String id_connection;
		@Expose public String name;
		@Expose public String number;
	}
}
