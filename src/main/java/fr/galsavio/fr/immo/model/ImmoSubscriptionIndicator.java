/*
 * Gson-mapped service indicator with labels, raw-string dates and an active flag; its indicators
 * list nests more indicators, forming a tree.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoSubscriptionIndicator implements Serializable {
    @Expose public String serviceCode;
    @Expose public String name;
    @Expose public String label;
    @Expose public String availabilityStartDate;
    @Expose public String updateDate;
    @Expose public boolean active;
    @Expose public ArrayList<ImmoSubscriptionIndicator> indicators;
}
