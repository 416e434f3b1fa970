/*
 * Holds one event record, an event id plus its data payload, with both fields marked @Expose for
 * Gson.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RetirementHarvestItem implements Serializable {

    @Expose
    public String idEvent = null;

    @Expose
    public RetirementHarvestItemData data = null;
}
