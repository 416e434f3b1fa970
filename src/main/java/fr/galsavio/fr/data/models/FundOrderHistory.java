/*
 * Gson-mapped record of one order history entry: a referenceCommande, an etat code beside its
 * libelleEtat, dates as longs, a double montant and the FundOrderMoney lines it holds.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FundOrderHistory implements Serializable{

    @Expose
    public String referenceCommande;

    @Expose
    public boolean centrePaiement;

    @Expose
    public String libelleEtat;

    @Expose
    public String etat;

    @Expose
    public List<FundOrderMoney> fondCommandeList;

    @Expose
    public String libelleCompte;

    @Expose
    public long dateCreation;

    @Expose
    public long dateLivraisonSouhaitee;

    @Expose
    public String peoLivraison;

    @Expose
    public String numeroCompte;

    @Expose
    public String numeroDossier;

    @Expose
    public double montant;
}
