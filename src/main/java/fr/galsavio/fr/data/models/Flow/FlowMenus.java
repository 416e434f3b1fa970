/*
 * Holds a menu entry with a key, a title and a link; menus nests child entries of the same type,
 * to any depth.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class FlowMenus implements Serializable {

	@Expose public String key;
	@Expose public ArrayList<FlowMenus> menus;
	@Expose public String link;
	@Expose public String title;
}
