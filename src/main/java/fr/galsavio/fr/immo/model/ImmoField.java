/*
 * Describes one form field: label, order, type, model attribute and name, whether it is required
 * or read-only, its selectable values and the value currently selected.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoField implements Serializable {

    @Expose
    public String label;
    @Expose
    public int order;
    @Expose
    public boolean required;
    @Expose
    public String type;
    @Expose
    public String modelAttribute;
    @Expose
    public ArrayList<ImmoPartnerServiceFieldItem> values;
    @Expose
    public boolean readonly;
    @Expose
    public String name;
    @Expose
    public ImmoPartnerServiceFieldItem valueSelected;
}
