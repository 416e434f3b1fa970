/*
 * Describes one required document slot for a third party: its labels and tooltip, the required and
 * reference piece ids, the documents the client has already supplied, the document families it
 * accepts, a bank document, and flags for optional, shared, editable, to-sign and decision cases.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoCollectSubSectionDocClient implements Serializable
{

    @Expose
    public String idTiers;
    @Expose
    public String libelle;
    @Expose
    public String docCommunLibelle;
    @Expose
    public String facultatifLibelle;
    @Expose
    public boolean facultatifValue;
    @Expose
    public String identifiantPieceRequise;
    @Expose
    public String identifiantPieceReference;
    @Expose
    public ArrayList<ImmoCollectDocClient> documentsClient;
    @Expose
    public ArrayList<ImmoCollectGed> familleGed;
    @Expose
    public String clientLibelle;
    @Expose
    public String tooltip;
    @Expose
    public String docCoEmprunteur;
    @Expose
    public boolean flagEdition;
    @Expose
    public boolean documentASigner;
    @Expose
    public boolean docCommun;
    @Expose
    public boolean flagDecision;
    @Expose
    public boolean facultatif;
    @Expose
    public int ordre;
    @Expose
    public ImmoCollectDocBank documentBanque;
}
