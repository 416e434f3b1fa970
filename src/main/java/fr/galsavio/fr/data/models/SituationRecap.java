/*
 * Summary record that pairs a text percentage with a numeric gauge value, a MyAccountElements
 * block, an item list and a color.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountElements;

import java.util.ArrayList;

public class SituationRecap {

    @Expose
    public String percent;
    @Expose
    public MyAccountElements elements;
    /**
     * Typed as Object, so callers must check each element's runtime type before using it.
     */
    @Expose
    public ArrayList<Object> items;
    @Expose
    public double jaugePercent;
    @Expose
    public int color;
}
