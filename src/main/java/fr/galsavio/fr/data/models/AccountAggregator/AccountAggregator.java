/*
 * Describes one aggregated entry for Gson and Java serialization; it nests itself through
 * accounts, so a bank-level entry can carry its account-level entries.
 */
package fr.galsavio.fr.data.models.AccountAggregator;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AccountAggregator implements Serializable {

	@Expose public String codeBanque;
	@Expose public String codeBanqueColor;
	@Expose public String bic;
	@Expose public String name;
	@Expose public String number;
	@Expose public List<AccountAggregator> accounts;
	@Expose public String formatted_balance;
	@Expose public String id;
	@Expose public double balance;
}
