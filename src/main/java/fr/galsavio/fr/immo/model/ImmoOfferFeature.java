/*
 * One feature line in an offer: its label, the topic label and whether it is included.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoOfferFeature implements Serializable {

    @Expose
    public boolean included;
    @Expose
    public String label;
    @Expose
    public String topicLabel;

}
