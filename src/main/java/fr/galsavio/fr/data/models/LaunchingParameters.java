/*
 * Bundles a user key, a MenuItemKey and a params string, all set once by the constructor. It has
 * no Gson annotations and implements Serializable, so serializing it needs MenuItemKey to be
 * serializable as well.
 */
package fr.galsavio.fr.data.models;

import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import java.io.Serializable;

public class LaunchingParameters implements Serializable {
    public String userTechnicalKey;
    public MenuItemKey menuItemKey;
    public String params;

    public LaunchingParameters(String userTechnicalKey, MenuItemKey key, String params) {
        this.userTechnicalKey = userTechnicalKey;
        this.menuItemKey = key;
        this.params = params;
    }
}
