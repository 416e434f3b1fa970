/*
 * Describes one money entry of an order as read by Gson, with value, type, packaging, limit,
 * weight and count fields.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class FundOrderMoney implements Serializable {
    @Expose
    public String valeurDeFond;

    @Expose
    public String typeDeFond;

    /**
     * Its type is the enclosing class, so entries can nest to any depth; a leaf has a null list
     * when the JSON omits the key.
     */
    @Expose
    public ArrayList<FundOrderMoney> fondCommandeList;

    @Expose
    public int conditionnement;

    @Expose
    public ArrayList<String> datesLivraisonPossible;

    @Expose
    public String image;

    @Expose
    public String conditionnementDetail;

    @Expose
    public String libelle;

    @Expose
    public double montant;

    /**
     * The three limit fields start at 0 when built in Java code, and a JSON value overrides them.
     */
    @Expose
    public int maxMontantLivraisonAgence = 0;

    @Expose
    public int maxMontantCommande = 0;

    @Expose
    public int maxPoidCommande = 0;

    @Expose
    public double poid;

    @Expose
    public boolean livraisonDomicile = false;

    @Expose
    public double nombre;
}
