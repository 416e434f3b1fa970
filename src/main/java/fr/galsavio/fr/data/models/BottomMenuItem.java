/*
 * Bottom menu entry mapped by Gson. It targets either a MenuItemKey or a money-pitch route,
 * optionally with a map of further routes.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class BottomMenuItem implements Serializable {

	@Expose
	public String title;
	@Expose
	public boolean isSelected;
	@Expose
	public MenuItemKey itemKey;
	@Expose
	public String icon;
	@Expose
	public String type;
	@Expose
	public String routeMoneyPitch;
	@Expose
	public LinkedHashMap<String, String> listRoutesMoneyPitch;

	/**
	 * Each constructor sets only the fields it takes, and the rest keep their Java defaults (null
	 * or false). The item is therefore keyed either by itemKey or by a route, never both through
	 * these constructors.
	 */
	public BottomMenuItem(String title, MenuItemKey itemKey, boolean isSelected){
		this.title = title;
		this.itemKey = itemKey;
		this.isSelected = isSelected;
	}

	public BottomMenuItem(String title, String icon, MenuItemKey itemKey, boolean isSelected){
		this.title = title;
		this.icon = icon;
		this.itemKey = itemKey;
		this.isSelected = isSelected;
	}

	public BottomMenuItem(String title, MenuItemKey itemKey, boolean isSelected, String type){
		this.title = title;
		this.itemKey = itemKey;
		this.isSelected = isSelected;
		this.type = type;
	}

	/**
	 * Has the same shape as the (String, MenuItemKey, boolean, String) overload, which is chosen
	 * by the static type of the second argument. A bare null literal in that position is ambiguous
	 * and does not compile.
	 */
	public BottomMenuItem(String title, String routeMoneyPitch, boolean isSelected, String type){
		this.title = title;
		this.routeMoneyPitch = routeMoneyPitch;
		this.isSelected = isSelected;
		this.type = type;
	}

	public BottomMenuItem(String title, String routeMoneyPitch, boolean isSelected, String type, LinkedHashMap<String, String> listRoutesMoneyPitch){
		this.title = title;
		this.routeMoneyPitch = routeMoneyPitch;
		this.isSelected = isSelected;
		this.type = type;
		// The caller's map is stored by reference, so later changes the caller makes to it show up
		// here. LinkedHashMap keeps the routes in insertion order.
		this.listRoutesMoneyPitch = listRoutesMoneyPitch;
	}
}
