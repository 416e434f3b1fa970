/*
 * Records the conformity state of one stored document: who changed it and when, its codes,
 * lifecycle stage, document and reference ids, label, and a list of non-conformity reasons.
 */
package fr.galsavio.fr.immo.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ImmoCollectConformiteDoc implements Serializable
{

    @Expose
    public String agentModificationConformite;
    @Expose
    public String codeConformite;
    @Expose
    public String codeOrigineConformite;
    @Expose
    public String cycleDeVieConformite;
    @Expose
    public long dateModificationConformite;
    @Expose
    public String identifiantDocumentGed;
    @Expose
    public String identifiantDocumentTechnique;
    @Expose
    public String identifiantPieceRef;
    @Expose
    public ArrayList<ImmoCollectNonConformiteDoc> informationNonConformite;
    @Expose
    public String libelleConformite;

}
