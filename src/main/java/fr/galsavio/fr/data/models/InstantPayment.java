package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Gson-mapped status for one instant payment: etat, an id, two flags, and a boxed Double tarif
 * that stays null when absent.
 */
public class InstantPayment implements Serializable {
    @Expose
    public String etat;

    @Expose
    public String idInstantPayment;

    @Expose
    public boolean instantPayment;

    @Expose
    public Double tarif;

    @Expose
    public boolean reachable;
}
