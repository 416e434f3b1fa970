/*
 * Named list, with an id and a label, that holds SavedListAccount entries.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SavedAccountList {
    @Expose
    public String id;
    @Expose
    public String libelle;
    /**
     * Stored as received, not derived from the size of comptes.
     */
    @Expose
    public int taille;
    @Expose
    public List<SavedListAccount> comptes;
}
