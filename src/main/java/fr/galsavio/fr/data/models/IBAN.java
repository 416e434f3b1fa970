/*
 * Holds bank details as exposed Gson fields: six ligne fields, bank and branch codes, cleRib,
 * labels, a phone number, bic, intitule and the iban itself, all strings.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class IBAN implements Serializable {

    @Expose
    public String ligne3;

    @Expose
    public String ligne4;

    @Expose
    public String ligne1;

    @Expose
    public String ligne2;

    @Expose
    public String ligne5;

    @Expose
    public String ligne6;

    @Expose
    public String codeGuichet;

    @Expose
    public String libellePointDeVente;

    @Expose
    public String cleRib;

    @Expose
    public String numeroTelephone;

    @Expose
    public String codeBanque;

    @Expose
    public String libelleBanque;

    @Expose
    public String bic;

    @Expose
    public String intitule;

    @Expose
    public String iban;

    /**
     * This copy constructor is the only constructor, so Java code that creates an IBAN must pass a
     * source. It copies all fifteen fields by reference, and since Strings are immutable the two
     * objects can then be changed independently. A null old yields an object with every field
     * null.
     */
    public IBAN(IBAN old) {
        if (old == null) return;
        this.ligne3 = old.ligne3;
        this.ligne4 = old.ligne4;
        this.ligne1 = old.ligne1;
        this.ligne2 = old.ligne2;
        this.ligne5 = old.ligne5;
        this.ligne6 = old.ligne6;
        this.codeGuichet = old.codeGuichet;
        this.libellePointDeVente = old.libellePointDeVente;
        this.cleRib = old.cleRib;
        this.numeroTelephone = old.numeroTelephone;
        this.codeBanque = old.codeBanque;
        this.libelleBanque = old.libelleBanque;
        this.bic = old.bic;
        this.intitule = old.intitule;
        this.iban = old.iban;
    }
}
