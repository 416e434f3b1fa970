package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.DomiciliationAcrediter;
import fr.galsavio.fr.data.models.DomiciliationEmetteur;

import java.io.Serializable;

/**
 * The detail of a listed transfer. The dates are epoch milliseconds and may be absent. An instant
 * transfer carries the debtor*, creditorIban and label fields; a permanent one the *Reglement ones.
 */
public class TransferDetail implements Serializable {

	@Expose public TransferEntite			debiteur;
	@Expose public TransferEntite			crediteur;
	@Expose public String					codeFamille;
	@Expose public String					motif;
	@Expose public String					motifVirement;
	@Expose public String					libelle1;
	@Expose public String					label;
	/**
	 * All dates are boxed, so an absent one stays null and must be checked before it becomes a
	 * date.
	 */
	@Expose public Long						dateSaisie;
	@Expose public Long						dateEcheance;
	/**
	 * Spelt as the answer's key; renaming it stops it being read.
	 */
	@Expose public Long						dateDeffet;
	@Expose public Long						creationTimestamp;
	/**
	 * Filled on permanent transfers only, together with the two *Reglement dates.
	 */
	@Expose public String					codePeriodeReglement;
	@Expose public Long						datePremierEcheanceReglement;
	@Expose public Long						dateDernierEcheanceReglement;
	/**
	 * Filled on instant transfers only, and null on other kinds.
	 */
	@Expose public String					debtorName;
	@Expose public String					debtorIban;
	@Expose public String					clientAccount;
	@Expose public String					creditorIban;
	@Expose public String					ibanSearchRef;
	@Expose public String					beneficiaryName;
	@Expose public String					numeroTelephoneBeneficiaire;
	@Expose public String					numeroCompteDebiteur;
	@Expose public DomiciliationAcrediter	domiciliationAcrediter;
	@Expose public DomiciliationEmetteur	domiciliationEmetteur;

}
