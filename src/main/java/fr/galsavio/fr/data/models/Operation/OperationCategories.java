/*
 * Gson fills the two private lists directly from the depenses and recettes keys. The getters hand
 * back those same list objects, so changes made through them reach this object.
 */
package fr.galsavio.fr.data.models.Operation;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * The user's operation categories: expense ones and income ones.
 */
public class OperationCategories implements Serializable {

	@Expose private List<OperationCategory> depenses;
	@Expose private List<OperationCategory> recettes;

	public List<OperationCategory> getDepenses() {
		return depenses;
	}

	public List<OperationCategory> getRecettes() {
		return recettes;
	}

}
