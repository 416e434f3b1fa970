/*
 * One row of the accounts list: itemType takes one of the TYPE_ constants, and payload fields sit
 * beside it for rows that need a poste, loan, Casden entry, life insurance, aggregator account or
 * operations. A raw object can be held privately and turned once into JSON text by setRaw, after
 * which raw is cleared and only rawToString remains. getRaw runs the same step before it returns
 * the text, so callers get a String whichever call comes first.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Casden;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Poste;

import java.io.Serializable;
import java.util.ArrayList;

public class MyAccountItems implements Serializable {

    /**
     * Values for itemType run from 0 to 19 with no gaps; a row built with the no-argument
     * constructor reads TYPE_DEFAULT, because an unset int is 0.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_HEADER_BLUE = 1;
    public static final int TYPE_HEADER_GREY = 2;
    public static final int TYPE_POSTE = 3;
    public static final int TYPE_DATE = 4;
    public static final int TYPE_LIFEINSURANCE = 5;
    public static final int TYPE_LIFEINSURANCE_CONTRACT = 6;
    public static final int TYPE_AGGREGATOR = 7;
    public static final int TYPE_OPERATION = 8;
    public static final int TYPE_LOAN = 9;
    public static final int TYPE_FILTER = 10;
    public static final int TYPE_CARD = 11;
    public static final int TYPE_INTRADAY = 12;
    public static final int TYPE_EPARGNE_BUTTON = 13;
    public static final int TYPE_CAGNOTTE = 14;
    public static final int TYPE_CASDEN = 15;
    public static final int TYPE_FAVORITE = 16;
    public static final int TYPE_STATUS_AGREGATOR = 17;
    public static final int TYPE_STATUS_ALLBANK = 18;
    public static final int TYPE_TOTAL_AVOIR_BRED = 19;

    @Expose
    public int itemType;
    @Expose
    public String libelle;
    @Expose
    public double solde;
    @Expose
    public double soldeEnDevise;
    @Expose
    public double soldeEnEuros;
    @Expose
    public double global;
    @Expose
    public boolean inGlobalBalance;
    @Expose
    public String titulaire;
    @Expose
    public String numeroCompte;
    @Expose
    public String type;
    @Expose
    public String typeElements;
    @Expose
    public String bankName;
    @Expose
    public String intitule;
    @Expose
    public Casden casden;
    @Expose
    public Loan loan;
    @Expose
    public ArrayList<Operation> operations;
    @Expose
    public MyAccountRaw linkedPoste;
    @Expose
    public Poste poste;
    @Expose
    public LifeInsurance lifeInsurance;
    @Expose
    public AccountAggregatorBankInfo agregatorAccount;
    public boolean isFavorite;
    @Expose
    public MyAccountOwnerItems ownerRef;
    /**
     * Typed as Object, so Gson writes it from its runtime class, and a JSON object read back here
     * comes out as a generic map, not the first class.
     */
    @Expose
    private Object raw;

    @Expose
    public String rawToString;

    public MyAccountItems() {
    }

    public MyAccountItems(String libelle, int itemType) {
        this.libelle = libelle;
        this.itemType = itemType;
    }

    public void setRaw() {
        if (raw != null && rawToString == null) {
            rawToString = new Gson().toJson(raw);
            raw = null;
        }
    }

    public String getRaw() {
        // If raw is set but rawToString was already filled, setRaw leaves both alone and the
        // earlier text is returned; with neither set, the result is null.
        if (raw != null) setRaw();
        return rawToString;
    }

}
