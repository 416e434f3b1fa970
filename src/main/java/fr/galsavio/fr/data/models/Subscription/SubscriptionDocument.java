/*
 * One document of a distance-selling file as Gson reads it: its label and key, whether it was
 * accepted, and its GED reference and id.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SubscriptionDocument implements Serializable {

	@Expose public String libelle;
	@Expose public String cleDoc;
	@Expose public boolean estAccepte;
	@Expose public String referenceGed;
	@Expose public String idDocument;
}
