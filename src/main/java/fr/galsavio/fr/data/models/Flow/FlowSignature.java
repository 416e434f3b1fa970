/*
 * Holds one signature-list entry: ids, operation type, transmission mode, execution date as text,
 * issuer, debit currency, total montant, the nbOperation count and a statut.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowSignature implements Serializable {

	@Expose public String id;
	@Expose public String typeOperation;
	@Expose public String modeTransmission;
	@Expose public String dateExecution;
	@Expose public String nomRemise;
	@Expose public String deviseDebite;
	@Expose public String emetteurDomiciliation;
	@Expose public String emetteurNom;
	@Expose public String idPM;
	@Expose public double montant;
	@Expose public int nbOperation;
	@Expose public String statut;
}
