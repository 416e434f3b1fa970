/*
 * One document supplied by a client, with reference ids, labels, a deletion flag, a creation date
 * kept as a String, and its conformity record.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ImmoCollectDocClient implements Serializable {

    @Expose
    public boolean flagSuppression;
    @Expose
    public String idPieceReference;
    @Expose
    public String clientLibelle;
    @Expose
    public String referenceDocument;
    @Expose
    public String libelle;
    @Expose
    public String dateCreation;
    @Expose
    public ImmoCollectConformiteDoc conformiteDocuments;

}
