/*
 * Typed text fragment; type is the key that RetirementItem.getElement matches case-insensitively.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RetirementItemDescription implements Serializable {

    @Expose
    public String type = null;

    @Expose
    public String text = null;

}
