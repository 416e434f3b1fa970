/*
 * A distance-selling file as Gson reads it: its documents, subject, product type, state and label,
 * and the third party's current step.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class SubscriptionVAD implements Serializable {

	@Expose public List<SubscriptionDocument> documents;
	@Expose public String objet;
	@Expose public String typeProduit;
	@Expose public SubscriptionVADEtapeTiers suiviEtapeTiers;
	@Expose public String etatDossier;
	@Expose public String libelle;

}
