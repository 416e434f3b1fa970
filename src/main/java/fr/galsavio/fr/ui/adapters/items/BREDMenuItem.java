/*
 * Menu entry built from a key, a display name and an image, with optional keywords, submenu
 * entries, a badge count and a visibility flag. The three-argument constructor leaves keywords and
 * subMenu null and isVisible false, so callers of getKeywords and getSubItems must handle null.
 * The badge starts at 0 and changes only through setBadge.
 */
package fr.galsavio.fr.ui.adapters.items;

import java.util.ArrayList;
import java.util.List;

public class BREDMenuItem {
    private String name;
    private String image;
    private MenuItemKey itemKey;
    private ArrayList<String> keywords;
    private ArrayList<BREDMenuItem> subMenu;
    private int notif = 0;
    private boolean isVisible = false;

    public ArrayList<String> getKeywords() {
        return keywords;
    }

    public BREDMenuItem(MenuItemKey key, String name, String image) {
        this.itemKey = key;
        this.name = name;
        this.image = image;
    }

    public BREDMenuItem(String image, String name, MenuItemKey itemKey, ArrayList<String> keywords, ArrayList<BREDMenuItem> subMenu, boolean isVisible) {
        this.itemKey = itemKey;
        this.name = name;
        this.image = image;
        this.keywords = keywords;
        this.subMenu = subMenu;
        this.isVisible = isVisible;
    }

    public String getImage() {
        return image;
    }

    public String getLabel() {
        return name;
    }

    /**
     * Returns the same image string as getImage.
     */
    public String getIcon() {
        return image;
    }

    public MenuItemKey getItemKey() {
        return itemKey;
    }

    public List<BREDMenuItem> getSubItems() {
        return subMenu;
    }

    public int getBadge() {
        return notif;
    }

    public void setBadge(int badge) {
        this.notif = badge;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
