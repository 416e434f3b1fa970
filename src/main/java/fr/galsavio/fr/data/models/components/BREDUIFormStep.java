package fr.galsavio.fr.data.models.components;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a server-driven form: its components in three areas, each read into the BUI* class
 * its "type" names.
 */
public class BREDUIFormStep implements Serializable {

	public static final long serialVersionUID = 1L;

	@Expose public List<BREDUIComponent> headerComponentList;
	@Expose public List<BREDUIComponent> bodyComponentList;
	@Expose public List<BREDUIComponent> footerComponentList;

	/**
	 * Returns null when the text is not a JSON object. A component with no or an unknown type is
	 * kept as a plain BREDUIComponent (with a null type).
	 */
	public static BREDUIFormStep fromJSONString(String json) {
		JsonObject object;
		try {
			// A parse failure or a root that is not an object, an array for instance, ends here
			// and gives null.
			object = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
		BREDUIFormStep step = new BREDUIFormStep();
		// An area that is missing or not an array is left null, not empty.
		step.headerComponentList = readComponents(object.get("headerComponentList"));
		step.bodyComponentList = readComponents(object.get("bodyComponentList"));
		step.footerComponentList = readComponents(object.get("footerComponentList"));
		return step;
	}

	private static List<BREDUIComponent> readComponents(JsonElement element) {
		if (element == null || !element.isJsonArray()) return null;
		Gson gson = new Gson();
		List<BREDUIComponent> components = new ArrayList<>();
		for (JsonElement item : (JsonArray) element) {
			// The first read only learns the type; the item is then read again so the subclass
			// fields get filled.
			BREDUIComponent component = gson.fromJson(item, BREDUIComponent.class);
			// Gson reads an unknown type string as a null enum, so such items stay on the base
			// class.
			Class<? extends BREDUIComponent> kind = classFor(component.type);
			if (kind != BREDUIComponent.class) component = gson.fromJson(item, kind);
			components.add(component);
		}
		return components;
	}

	/**
	 * BUIAutomaticDeposit, BUICombo, BUIFundOrder, BUIInitialDeposit and BUIRecall have no type
	 * value, so they are never built here.
	 */
	private static Class<? extends BREDUIComponent> classFor(BREDUIComponent.BREDUIComponentType type) {
		if (type == null) return BREDUIComponent.class;
		switch (type) {
			case BUILabel: return BUILabel.class;
			case BUIDoubleLabel: return BUIDoubleLabel.class;
			case BUIStepper: return BUIStepper.class;
			case BUISlider: return BUISlider.class;
			case BUICheckGroup: return BUICheckGroup.class;
			case BUIField: return BUIField.class;
			case BUIButton: return BUIButton.class;
			case BUIDate: return BUIDate.class;
			default: return BREDUIComponent.class;
		}
	}

}
