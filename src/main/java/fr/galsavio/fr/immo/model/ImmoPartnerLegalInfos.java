/*
 * Legal identity of a partner as plain strings: social reason, description, siren and tva
 * identifiers, address, name, email and phone.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoPartnerLegalInfos implements Serializable {

    @Expose
    public String socialReason;
    @Expose
    public String description;
    @Expose
    public String siren;
    @Expose
    public String address;
    @Expose
    public String name;
    @Expose
    public String email;
    @Expose
    public String phone;
    @Expose
    public String tva;

}
