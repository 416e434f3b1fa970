package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A component of a server-driven form. type tells which BUI* subclass (and which compound view)
 * carries it; value is whatever the form gives (text for labels and fields).
 */
public class BREDUIComponent implements Serializable {

	public static final long serialVersionUID = 1L;

	public enum BREDUIComponentType {
		BUILabel, BUIDoubleLabel, BUIStepper, BUISlider, BUICheckGroup, BUIField, BUIButton, BUIDate
	}

	@Expose public BREDUIComponentType type;
	@Expose public String label;
	@Expose public String secondTitle;
	/**
	 * Object, so Gson fills it with whatever JSON type comes: a string, a number as a double, a
	 * list or a map.
	 */
	@Expose public Object value;

	public BREDUIComponent() {
		// vide
	}

}
