/*
 * Extends Contract with Gson-mapped order fields: four date fields as longs, an int montant,
 * account and folder identifiers, a peoLivraison string and a list of FundOrderMoney lines.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class FundOrder extends Contract implements Serializable {



    @Expose
    public boolean centrePaiement;

    @Expose
    public long dateCreation;

    @Expose
    public long dateLivraison;

    @Expose
    public long dateLivraisonSouhaitee;

    @Expose
    public long dateLivraisonStart;

    @Expose
    public List<FundOrderMoney> fondCommandeList;

    @Expose
    public String libelleCompte;

    @Expose
    public int montant;

    @Expose
    public String numeroCompte;

    @Expose
    public String numeroDossier;

    @Expose
    public String peoLivraison;
}
