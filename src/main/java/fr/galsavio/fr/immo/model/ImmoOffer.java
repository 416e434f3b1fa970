/*
 * A purchasable offer: code, integer price and service fees, label, annual price as text, trial
 * flag, untyped options and a list of feature topics.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoOffer implements Serializable
{

    @Expose
    public String offerCode;
    @Expose
    public int offerPrice;
    @Expose
    public int serviceFeesPrice;
    @Expose
    public String label;
    @Expose
    public String annualPrice;
    @Expose
    public boolean trial;
    @Expose
    public ArrayList<Object> options;
    @Expose
    public ArrayList<ImmoOfferTopic> topics;

}
