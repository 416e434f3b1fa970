package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

/**
 * Position in a multi-step form: step stepperIndex of stepperNumber.
 */
public class BUIStepper extends BREDUIComponent {

	/**
	 * Both read as 0 when the answer omits them.
	 */
	@Expose public int stepperIndex;
	@Expose public int stepperNumber;

}
