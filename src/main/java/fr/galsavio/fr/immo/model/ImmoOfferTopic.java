/*
 * A labelled group of ImmoOfferFeature entries within an offer.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoOfferTopic implements Serializable {

    @Expose
    public String label;
    @Expose
    public ArrayList<ImmoOfferFeature> features;

}
