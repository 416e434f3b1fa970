/*
 * A tracked step: its label and its date as a long timestamp.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoMortgageSuiviEtapeTiers implements Serializable {

    @Expose
    public long etapeDate;
    @Expose
    public String etapeLabel;

}
