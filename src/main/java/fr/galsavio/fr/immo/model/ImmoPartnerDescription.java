/*
 * A titled, typed block of partner description items, each an ImmoPartnerDescriptionItem.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoPartnerDescription implements Serializable {

    @Expose
    public String title;
    @Expose
    public String type;

    @Expose
    public ArrayList<ImmoPartnerDescriptionItem> descriptions;

}
