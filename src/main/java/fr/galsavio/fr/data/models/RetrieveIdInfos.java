/*
 * Recursive reference-data node: each entry carries a code, a label and a rank, and may nest
 * further entries in its two lists.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class RetrieveIdInfos implements Serializable{

    @Expose
    public String code;
    @Expose
    public String libelle;
    @Expose
    public List<RetrieveIdInfos> listeDepartements;
    @Expose
    public List<RetrieveIdInfos> listePays;
    /**
     * Primitive int, so an absent value reads as 0.
     */
    @Expose
    public int rang;

}
