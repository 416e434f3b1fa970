package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * A choice among sourceValues; label titles the field and comboLabel the picker.
 */
public class BUICombo extends BREDUIComponent {

	@Expose public ArrayList<String> sourceValues;
	@Expose public String comboLabel;
	/**
	 * Reads as 0, the first entry, when the answer omits it.
	 */
	@Expose public int selectedIndex;

}
