/*
 * An account in a PSD2 listing, read by Gson: its IBAN, account number, label and balance as a
 * double.
 */
package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class TransferIBANPSD2 implements Serializable {

	@Expose public String iban;
	@Expose public String compte;
	@Expose public String libelle;
	@Expose public double solde;
}
