/*
 * Groups the field items that belong to one service, keyed by its serviceCode.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoPartnerServiceField implements Serializable {

    @Expose
    public String serviceCode;
    @Expose
    public ArrayList<ImmoPartnerServiceFieldItem> fields;

}
