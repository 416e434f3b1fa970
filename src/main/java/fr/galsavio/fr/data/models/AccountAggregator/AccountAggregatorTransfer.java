/*
 * Holds the aggregator's transfer recipients as a list of AggregatorRecipients, each a flat record
 * of bank and target identifiers.
 */
package fr.galsavio.fr.data.models.AccountAggregator;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AccountAggregatorTransfer implements Serializable {

	@Expose public List<AccountAggregatorTransfer.AggregatorRecipients> recipients;

	/**
	 * Because this class is static, Gson and Java serialization can build it on its own, with no
	 * outer instance.
	 */
	public static class AggregatorRecipients implements Serializable {

		@Expose public String codeBanque;
		@Expose public String codeBanqueColor;
		@Expose public String category;
		@Expose public String iban;
		@Expose public String label;
		@Expose public String bic;
		@Expose public String bank_name;
		@Expose public String webid;
		@Expose public String id_target_account;
	}
}
