/*
 * One menu entry. menus holds child entries of the same type, so a menu can nest to any depth.
 */
package fr.galsavio.fr.data.models.Menu;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class MainMenu implements Serializable {

	@Expose public String universKey;
	@Expose public List<MainMenu> menus;
	@Expose public String color;
	@Expose public String picto;
	@Expose public String title;
	@Expose public String token;
	@Expose public String key;
}
