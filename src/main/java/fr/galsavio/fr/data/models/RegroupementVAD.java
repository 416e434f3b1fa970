/*
 * Extends Contract with further exposed fields read from JSON, so an instance can be used wherever
 * a Contract is expected and can also be serialized.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Subscription.SubscriptionVADEtapeTiers;

import java.io.Serializable;
import java.util.List;

public class RegroupementVAD extends Contract implements Serializable {
    @Expose
    public boolean retractation;
    @Expose
    public String numeroDossier;
    @Expose
    public String uid;
    @Expose
    public SubscriptionVADEtapeTiers suiviEtapeTiers;
    @Expose
    public List<DocumentVAD> documents;
    /**
     * Starts false and stays false when the JSON omits this key.
     */
    @Expose
    public boolean nouvelleVAD = false;

    @Expose
    public String libelle;
    @Expose
    public String etatDossier;
    @Expose
    public boolean tiersPm;
    @Expose
    public String identiteTiersConcerne;
    @Expose
    public String idDossier;
    @Expose
    public String etatDossierLibelle;
}
