/*
 * Payload of an event: its type string and an encoded simulation string, both marked @Expose for
 * Gson.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class RetirementHarvestItemData implements Serializable {

    @Expose
    public String typeEvent = null;

    @Expose
    public String simulationOpxEncode = null;

}
