package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Somme;

import java.io.Serializable;

/**
 * The server's summary of a transfer to confirm. Dates are epoch milliseconds; a permanent
 * transfer has dateDebut/dateFin and no dateEffet. ipTarif, isPEA, isDevise and contreValeur are
 * filled in by the transfer screen before it shows the summary.
 */
public class TransferConfirmation implements Serializable {

	@Expose public TransferEntite	entiteDebiteur;
	@Expose public TransferEntite	entiteCrediteur;
	@Expose public Somme			montant;
	@Expose public String			motif;
	/**
	 * Boxed dates: null marks an absent date, as dateEffet is on a permanent transfer.
	 */
	@Expose public Long				dateEffet;
	@Expose public Long				dateEcheance;
	@Expose public Long				dateDebut;
	@Expose public Long				dateFin;
	@Expose public boolean			association;
	@Expose public boolean			instantPayment;
	@Expose public boolean			instantAccounting;
	/**
	 * ipTarif is exposed like the server fields; the three below are not.
	 */
	@Expose public double			ipTarif;
			public boolean			isPEA;
			public boolean			isDevise;
			public String			contreValeur;

}
