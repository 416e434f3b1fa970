/*
 * Wraps one listing: its content list holds the aggregator rows returned for it.
 */
package fr.galsavio.fr.data.models.AccountAggregator;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountAggregatorListAccount implements Serializable {

	@Expose public ArrayList<AccountAggregatorAccountTypeInfos> content;
}
