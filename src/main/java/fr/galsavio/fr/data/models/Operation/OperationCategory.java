package fr.galsavio.fr.data.models.Operation;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A category and its sub-categories. categoryParent (set by AccountManager on sub-categories) and
 * isAddButton (the "new category" cell of the pickers) carry no Expose.
 */
public class OperationCategory implements Serializable {

	@Expose public String categorie;
	@Expose public String picto;
	@Expose public String color;
	@Expose public List<OperationCategory> sousCategories;
			/**
			 * Points back up the tree. Following it from a parent's sousCategories would recurse
			 * without end, so it stays out of Gson only where Expose is honoured.
			 */
			public OperationCategory categoryParent;
			public boolean isAddButton = false;

	public OperationCategory() {
		// vide
	}

}
