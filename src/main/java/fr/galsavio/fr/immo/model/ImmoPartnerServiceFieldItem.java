/*
 * A field option with code, label, type and value strings.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoPartnerServiceFieldItem implements Serializable {

    @Expose
    public String code;
    @Expose
    public String label;
    @Expose
    public String type;
    @Expose
    public String value;

    /**
     * Returns the label, which is null if none was set.
     */
    @Override
    public String toString()
    {
        return label;
    }

}
