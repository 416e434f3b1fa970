/*
 * Gathers the values of one transfer as it is built up and flattens them into a string-keyed map
 * through toHashMap. The association flag picks between two key layouts. The non-association
 * layout varies with permanent, isQrcode and whether iban is set. The association layout writes a
 * fixed key set, with empty strings in place of nulls. Fields must be set before toHashMap is
 * called, since it reads them once and keeps no link to the map it returns.
 */
package fr.galsavio.fr.data.models;

import fr.galsavio.fr.ui.adapters.items.AccountPayLibItem;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;

import java.io.Serializable;
import java.util.HashMap;

public class CurrentTransfer implements Serializable {
    public static final long serialVersionUID = 1L;

    /**
     * Starts true, so a transfer with an IBAN sends virementListe true unless a caller clears this
     * field; without an IBAN the map sends true whatever this holds.
     */
    public boolean fromList = true;
    public String compteDebite;
    public String posteDebite;
    public String deviseDebite;
    public String compteCredite;
    public String posteCredite;
    public String deviseCredite;
    public String montant;
    public String contreValeur;
    public String motif;
    public String iban;
    public String beneficiaryName;
    public Poste poste;
    public String dateDebut;
    public String dateFin;
    public int periodicite;
    public AccountPayLibItem payLibItem;
    public AccountPosteItem creditPoste;
    public AccountPosteItem debitPoste;
    public String dateEcheance;
    public boolean association;
    public String idInstantPayment;
    public boolean instantPayment;
    public boolean interne;
    public boolean permanent;
    public boolean externe;
    public String plafond;
    public String montanConvert;
    public boolean isPea;
    public boolean isQrcode = false;
    public String qrcodeId;
    public boolean isSoldeEnDevise;

    /**
     * Returns a new map on each call; both branches assign it, so the result is never null. Values
     * are String, Boolean or Integer, the last from autoboxing periodicite.
     */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = null;
        // In the non-association layout some keys may hold null, since HashMap accepts null values
        // and compteDebite, posteDebite, deviseDebite, montant and the date fields are put without
        // a default. Example: with permanent false, iban null and isQrcode false, the keys are
        // checkBeneficiaire, plafondBeneficiaire, compteDebite, posteDebite, deviseDebite,
        // instantPayment, montant, motif and dateEcheance. Then come iban and nomBeneficiaire as
        // empty strings, virementListe true and the three credit keys, plus montanConvert only
        // when it is set.
        if (!this.association) {
            map = new HashMap<>();
            map.put("checkBeneficiaire", false);
            if (this.plafond != null) {
                map.put("plafondBeneficiaire", this.plafond);
            } else {
                map.put("plafondBeneficiaire", "");
            }
            if (this.montanConvert != null) {
                map.put("montanConvert", this.montanConvert);
            }
            map.put("compteDebite", this.compteDebite);
            map.put("posteDebite", this.posteDebite);
            map.put("deviseDebite", this.deviseDebite);
            map.put("instantPayment", this.instantPayment);
            // The qrcode key is added only when the flag is true, so otherwise it is absent rather
            // than false; qrcodeId is likewise added only when set.
            if (this.isQrcode) {
                map.put("qrcode", true);
            }
            if (this.qrcodeId != null) {
                map.put("qrcodeId", this.qrcodeId);
            }
            map.put("montant", this.montant);
            if (this.motif != null) {
                map.put("motif", this.motif);
            } else {
                map.put("motif", "");
            }
            // A permanent transfer sends dateDebut, dateFin and periodicite and no dateEcheance; a
            // non-permanent one sends only dateEcheance.
            if (permanent) {
                map.put("dateDebut", dateDebut);
                map.put("dateFin", dateFin);
                map.put("periodicite", periodicite);
            } else {
                map.put("dateEcheance", this.dateEcheance);
            }
            // With an IBAN the credit account keys are left out. Without one, iban and
            // nomBeneficiaire go as empty strings and the credit account, poste and currency are
            // sent instead.
            if (this.iban != null) {
                map.put("iban", this.iban);
                map.put("virementListe", fromList);
                if (this.beneficiaryName != null) {
                    map.put("nomBeneficiaire", this.beneficiaryName);
                } else {
                    map.put("nomBeneficiaire", "");
                }
            } else {
                map.put("iban", "");
                map.put("nomBeneficiaire", "");
                map.put("virementListe", true);
                map.put("compteCredite", this.compteCredite);
                map.put("posteCredite", this.posteCredite);
                map.put("deviseCredite", this.deviseCredite);
            }
        } else {
            // In the association layout every string key except montanConvert is always present,
            // with an empty string for null. virementListe is fixed at false, and no schedule or
            // qrcode keys are written.
            map = new HashMap<>();
            map.put("checkBeneficiaire", false);
            map.put("virementListe", false);
            map.put("instantPayment", this.instantPayment);
            // Always true here, since this branch is reached only when association is set.
            map.put("association", this.association);

            if (this.compteDebite != null) {
                map.put("compteDebite", this.compteDebite);
            } else {
                map.put("compteDebite", "");
            }
            if (this.posteDebite != null) {
                map.put("posteDebite", this.posteDebite);
            } else {
                map.put("posteDebite", "");
            }
            if (this.deviseDebite != null) {
                map.put("deviseDebite", this.deviseDebite);
            } else {
                map.put("deviseDebite", "");
            }
            if (this.montant != null) {
                map.put("montant", this.montant);
            } else {
                map.put("montant", "");
            }
            if (this.motif != null) {
                map.put("motif", this.motif);
            } else {
                map.put("motif", "");
            }
            if (this.dateEcheance != null) {
                map.put("dateEcheance", this.dateEcheance);
            } else {
                map.put("dateEcheance", "");
            }
            if (this.iban != null) {
                map.put("iban", this.iban);
            } else {
                map.put("iban", "");
            }
            if (this.beneficiaryName != null) {
                map.put("nomBeneficiaire", this.beneficiaryName);
            } else {
                map.put("nomBeneficiaire", "");
            }
            if (this.compteCredite != null) {
                map.put("compteCredite", this.compteCredite);
            } else {
                map.put("compteCredite", "");
            }
            if (this.posteCredite != null) {
                map.put("posteCredite", this.posteCredite);
            } else {
                map.put("posteCredite", "");
            }
            if (this.deviseCredite != null) {
                map.put("deviseCredite", this.deviseCredite);
            } else {
                map.put("deviseCredite", "");
            }
            if (this.plafond != null) {
                map.put("plafondBeneficiaire", this.plafond);
            } else {
                map.put("plafondBeneficiaire", "");
            }
            if (this.montanConvert != null) {
                map.put("montanConvert", this.montanConvert);
            }
        }
        return map;
    }

}
