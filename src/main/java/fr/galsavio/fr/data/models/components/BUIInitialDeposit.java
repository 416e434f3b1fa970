package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

/**
 * An opening deposit: the amount slider, the account it is taken from, and the limits text.
 */
public class BUIInitialDeposit extends BREDUIComponent {

	@Expose public BUISlider amountSlider;
	@Expose public BUICombo accountCombo;
	/**
	 * The limits come as display text, not as numbers.
	 */
	@Expose public String limit;

}
