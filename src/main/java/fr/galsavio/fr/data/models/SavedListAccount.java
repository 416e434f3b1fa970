/*
 * One entry of a SavedAccountList: account number, idPM and label, all strings.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class SavedListAccount {
    @Expose
    public String numeroCompte;
    @Expose
    public String idPM;
    @Expose
    public String libelle;
}
