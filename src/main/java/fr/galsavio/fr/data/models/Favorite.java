/*
 * Records a favorite entry by int type, with two flags, isSelected and showFirstScreen, that are
 * false unless a constructor or Gson sets them.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Favorite implements Serializable {

    @Expose
    public int type;

    @Expose
    public boolean isSelected = false;

    @Expose
    public boolean showFirstScreen = false;

    public Favorite() {
    }

    public Favorite(int type, boolean isSelected) {
        this.type = type;
        this.isSelected = isSelected;
    }

    public Favorite(int type, boolean isSelected, boolean showFirstScreen) {
        this.type = type;
        this.isSelected = isSelected;
        this.showFirstScreen = showFirstScreen;
    }

    /**
     * Leaves type at 0 and isSelected false, setting only showFirstScreen.
     */
    public Favorite(boolean showFirstScreen) {
        this.showFirstScreen = showFirstScreen;
    }
}
