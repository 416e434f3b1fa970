/*
 * Choice-group component whose options are a list of strings read by Gson.
 */
package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of exclusive choices, one per selectable value.
 */
public class BUICheckGroup extends BREDUIComponent {

	/**
	 * Starts empty, so getSelectableValues has a list when the JSON gives none.
	 */
	@Expose private ArrayList<String> selectableValues = new ArrayList<>();

	/**
	 * Returns the stored list itself, so changes through it change the group.
	 */
	public List<String> getSelectableValues() {
		return selectableValues;
	}

	public void setSelectableValues(ArrayList<String> selectableValues) {
		this.selectableValues = selectableValues;
	}

}
