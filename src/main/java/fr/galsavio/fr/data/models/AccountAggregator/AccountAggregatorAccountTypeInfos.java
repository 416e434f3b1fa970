/*
 * Holds one row of an aggregator account listing; dateOperation is held as a long, while amount
 * stays as text.
 */
package fr.galsavio.fr.data.models.AccountAggregator;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class AccountAggregatorAccountTypeInfos implements Serializable {

	@Expose public boolean isSelected;
	@Expose public long dateOperation;
	@Expose public List<String> details;
	@Expose public String amount;
	@Expose public String label;
}
