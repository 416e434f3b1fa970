package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Somme;

import java.io.Serializable;

/**
 * A transfer listed by the server: one-off ("C"), permanent ("P"), or of another type (codeType).
 * indexType identifies it for the modify and delete calls.
 */
public class Transfer implements Serializable {

	/**
	 * Boxed, so it stays null when missing, while dateSaisie, a primitive, reads as 0.
	 */
	@Expose public Long				indexType;
	@Expose public String			codeType;
	@Expose public String			codeOrigine;
	@Expose public Somme			montant;
	@Expose public TransferDetail	detail;
	@Expose public long				dateSaisie;
	@Expose public String			libelleNomBeneficiaire;
	@Expose public String			libelleEtat;
	@Expose public boolean			enCours;
	/**
	 * These flags read as false when the answer leaves them out.
	 */
	@Expose public boolean			annulable;
	@Expose public boolean			modifiable;

}
