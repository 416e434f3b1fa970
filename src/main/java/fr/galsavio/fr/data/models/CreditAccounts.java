/*
 * Groups credit-side accounts: general and internal lists, external accounts, and a nested
 * CreditAccounts under listeComptesCInternesPartPro, so the structure can repeat at deeper levels.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;

import java.util.List;

public class CreditAccounts {

	@Expose
	public List<Account> comptes;
	
	@Expose
	public List<Account> listeComptesCInternes;
	
	@Expose
	public CreditAccounts listeComptesCInternesPartPro;
	
	@Expose
	public List<ExternalAccount> listeComptesCExternes;
	
}
