package fr.galsavio.fr.data.models.Account;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.IBAN;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.SavedListAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A bank account with its postes. loans is filled by AccountManager from the loan list; selected
 * carries no Expose and only holds the state of the account lists' check boxes.
 */
public class Account implements Serializable {

	/**
	 * Changing this stops earlier serialized accounts from being read back.
	 */
	public static final long serialVersionUID = 1L;

	@Expose public String numero;
	@Expose public String numeroSur9;
	@Expose public String numeroSur11;
	@Expose public String numeroFormate;
	@Expose public String numeroFormate2;
	@Expose public String numeroFormateInsecable;
	@Expose public String intitule;
	@Expose public String libelle;
	@Expose public String statut;
	@Expose public boolean comptePEA;
	@Expose public boolean comptePro;
	@Expose public String idMandant;
	@Expose public String peoGestion;
	@Expose public IBAN iban;
	@Expose public List<Poste> postes;
	@Expose public ArrayList<Loan> loans;
	@Expose public boolean societaire;
	@Expose public String noSocietaire;
	@Expose public double nbPartsDetenues;
	@Expose public int nbPartsSouscrites;
	@Expose public double montantPartsSouscrites;
			public boolean selected = false;

	public Account() {
		// vide
	}

	/**
	 * An account known only from a saved list: its number and label.
	 */
	public Account(SavedListAccount savedListAccount) {
		this.numero = savedListAccount.numeroCompte;
		// The saved list has no formatted number, so the raw number stands in for it. numeroSur9,
		// numeroSur11 and the other formats stay null.
		this.numeroFormate = savedListAccount.numeroCompte;
		this.intitule = savedListAccount.libelle;
		this.libelle = savedListAccount.libelle;
	}

	/**
	 * Copy with its own poste and loan lists (the postes themselves are shared).
	 */
	public Account(Account account) {
		this.numero = account.numero;
		this.numeroSur9 = account.numeroSur9;
		this.numeroSur11 = account.numeroSur11;
		this.numeroFormate = account.numeroFormate;
		this.numeroFormate2 = account.numeroFormate2;
		this.numeroFormateInsecable = account.numeroFormateInsecable;
		this.intitule = account.intitule;
		this.libelle = account.libelle;
		this.statut = account.statut;
		this.comptePEA = account.comptePEA;
		this.comptePro = account.comptePro;
		this.idMandant = account.idMandant;
		this.peoGestion = account.peoGestion;
		// The copy gets its own IBAN object rather than sharing the source's.
		this.iban = account.iban == null ? null : new IBAN(account.iban);
		// A null list stays null rather than becoming empty, so callers still need the null check.
		this.postes = account.postes == null ? null : new ArrayList<>(account.postes);
		this.loans = account.loans == null ? null : new ArrayList<>(account.loans);
		this.societaire = account.societaire;
		this.noSocietaire = account.noSocietaire;
		this.nbPartsDetenues = account.nbPartsDetenues;
		this.nbPartsSouscrites = account.nbPartsSouscrites;
		this.montantPartsSouscrites = account.montantPartsSouscrites;
		this.selected = account.selected;
	}

	/**
	 * The first poste of the given nature code ("000" is the current account), or null.
	 */
	public Poste getPoste(String codeNature) {
		if (postes != null) {
			for (Poste poste : postes) {
				// Called on the argument, so a null codeNature throws once postes has an entry,
				// while a poste with a null codeNature just doesn't match. Case is ignored.
				if (codeNature.equalsIgnoreCase(poste.codeNature)) {
					return poste;
				}
			}
		}
		// Also returned when postes is null or empty.
		return null;
	}

}
