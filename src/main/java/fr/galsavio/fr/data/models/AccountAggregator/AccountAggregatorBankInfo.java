/*
 * Holds a bank poste as the aggregator returns it, with flat fields only and no nested types.
 */
package fr.galsavio.fr.data.models.AccountAggregator;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AccountAggregatorBankInfo implements Serializable {

	@Expose public String accountGroupName;
	/**
	 * solde is a double while currentBalance is a string; they are separate fields, and nothing in
	 * this class keeps them in step.
	 */
	@Expose public double solde;
	@Expose public long dateSolde;
	@Expose public String name;
	@Expose public String libellePoste;
	@Expose public String currentBalanceDate;
	@Expose public String bankId;
	@Expose public String bankName;
	@Expose public String currentBalance;
	@Expose public String id;
	@Expose public String fid;
	@Expose public boolean bibank;
	@Expose public String codeNaturePoste;
	@Expose public String devisePoste;
	@Expose public String libelleCompte;
	@Expose public String migrationId;
	@Expose public String numeroCompte;
	@Expose public String numeroDossier;
	@Expose public String sousPoste;
	@Expose public String type;
}
