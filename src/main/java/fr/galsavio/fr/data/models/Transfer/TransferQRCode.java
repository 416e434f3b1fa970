/*
 * Transfer data as Gson maps it: reason, amount kept as text, name, link, IBAN and id.
 */
package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class TransferQRCode implements Serializable {

	@Expose public String motif;
	@Expose public String montant;
	@Expose public String nom;
	@Expose public String link;
	@Expose public String iban;
	@Expose public String id;
}
