package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One side (debited or credited) of a transfer. formatAffichage is its display text, with "-"
 * between lines; iban4 is the short form of its IBAN.
 */
public class TransferEntite implements Serializable {

	@Expose public String numeroCompte;
	@Expose public String libelle;
	@Expose public String description;
	/**
	 * Lines are joined by "-", so a hyphen inside a line cannot be told from a separator.
	 */
	@Expose public String formatAffichage;
	@Expose public String iban;
	@Expose public String iban4;

}
