/*
 * A bank-provided document in the file identified by idDossierVad: its references, label, creation
 * time, deletion and electronic-signature flags, and the ImmoCollectDocASigner items linked to it.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class ImmoCollectDocBank implements Serializable
{
    @Expose
    public String idDossierVad;
    @Expose
    public String referenceDocument;
    @Expose
    public String libelle;
    @Expose
    public long dateCreation;
    @Expose
    public boolean flagSuppression;
    @Expose
    public boolean estSigneElectroniquement;
    @Expose
    public boolean aSignerElectroniquement;
    @Expose
    public List<ImmoCollectDocASigner> documentsAsigner;

}
