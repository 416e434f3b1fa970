/*
 * One simulation result for a situation, shown by the detail rows. pension is displayed truncated
 * to whole euros, dateDepart and dateCreation are epoch milliseconds, and savings lists the saving
 * projections attached to the result.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class RetirementItemSituationDetail implements Serializable {

    @Expose
    public String id;

    @Expose
    public String situationId;

    @Expose
    public double pension;

    @Expose
    public boolean favorite;

    @Expose
    public long dateCreation;

    @Expose
    public long dateDepart;

    @Expose
    public double dernierSalaire;

    @Expose
    public String simulationOpxEncode;

    @Expose
    public RetirementItemInfosDepart infosDepart;

    @Expose
    public ArrayList<RetirementSaving> savings;

    public int position = -1;

}
