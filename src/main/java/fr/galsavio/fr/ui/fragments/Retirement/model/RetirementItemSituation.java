/*
 * Personal situation that simulations are based on, as rendered by the situation rows.
 * dateNaissance is epoch milliseconds, revenusActuels is divided by 12 for a monthly figure, and
 * retirements holds the situation's simulation results.
 */
package fr.galsavio.fr.ui.fragments.Retirement.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class RetirementItemSituation implements Serializable {

    @Expose
    public String id;

    @Expose
    public String identifiantTiers;

    @Expose
    public String label;

    @Expose
    public long dateNaissance;

    @Expose
    public long dateCreation;

    @Expose
    public long dateDebutPeriode;

    @Expose
    public String civilite;

    @Expose
    public int nbEnfants = 0;

    @Expose
    public String professionAct;

    @Expose
    public double revenusActuels;

    @Expose
    public boolean simulatorRis;

    @Expose
    public ArrayList<RetirementItemSituationDetail> retirements;
}
