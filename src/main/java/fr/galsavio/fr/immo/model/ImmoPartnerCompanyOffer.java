/*
 * One subscription offer from a partner: code, label, description, annual price as an int, offer
 * price as a double, service fees, and a trial flag with its duration.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoPartnerCompanyOffer implements Serializable {

    @Expose
    public String offerCode;
    @Expose
    public String label;
    @Expose
    public int annualPrice;
    @Expose
    public double offerPrice;
    @Expose
    public int serviceFeesPrice;
    @Expose
    public boolean trial;
    @Expose
    public int trialDuration;
    @Expose
    public String description;
}
