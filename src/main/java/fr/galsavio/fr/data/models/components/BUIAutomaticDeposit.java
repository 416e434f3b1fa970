package fr.galsavio.fr.data.models.components;

import androidx.fragment.app.FragmentManager;

import com.google.gson.annotations.Expose;

/**
 * A periodic deposit: amount, debited account, periodicity and dates. fragmentManager is the
 * screen's, for the date pickers, and is not serialized.
 */
public class BUIAutomaticDeposit extends BREDUIComponent {

	@Expose public BUISlider amountSlider;
	@Expose public BUICombo accountCombo;
	@Expose public BUICheckGroup periodicityCheckGroup;
	@Expose public BUIDate startingDate;
	@Expose public BUIDate endingDate;
	@Expose public String limit;
	@Expose public boolean optional;
	@Expose public boolean endless;
			/**
			 * transient keeps both Gson and Java serialization off it, so it is null after either
			 * read.
			 */
			public transient FragmentManager fragmentManager;

}
