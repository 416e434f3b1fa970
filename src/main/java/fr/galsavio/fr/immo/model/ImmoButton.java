/*
 * Describes a button with its titles, phone number and service link, its description blocks, and
 * the partner company and partner service it refers to.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoButton implements Serializable {

    @Expose
    public String title;
    @Expose
    public String titlePopup;
    @Expose
    public String phoneNumber;
    @Expose
    public String serviceLink;
    @Expose
    public String serviceCode;
    @Expose
    public ArrayList<ImmoPartnerDescription> descriptions;
    @Expose
    public ImmoPartnerCompany immoPartnerCompany;
    @Expose
    public ImmoPartnerService immoPartnerService;
}
