package fr.galsavio.fr.data.models.AccountAggregator;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An account held at another bank that the user can pick in the aggregator's lists; isSelected is
 * the state of its check box.
 */
public class AccountAggregatorProviderAccount implements Serializable {

	/**
	 * Starts false, so a freshly parsed account is unchecked unless the JSON sets it.
	 */
	@Expose public boolean isSelected;

}
