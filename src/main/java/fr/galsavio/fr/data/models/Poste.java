/*
 * Account-line model for Gson and Java serialization, holding an Account, its operations, balances
 * as raw doubles and as Somme amounts, and dates as longs. It offers an empty constructor, one
 * that maps five identifiers from an AccountAggregatorBankInfo, and a copy constructor that takes
 * a subset of fields, giving the copy its own Monnaie and Somme instances. toHashMap exports a
 * partly overlapping set of non-empty fields keyed by field name, and toString hands the object to
 * LogUtils.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Poste implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * The copy constructor leaves account, operations and operationsDetails null.
	 */
	@Expose		public Account							account;
	@Expose		public ArrayList<Operation>				operations;
				public boolean							showOperations = false;
	@Expose		public ArrayList<Object>				operationsDetails;
				public boolean							hasLivretConnected = false;
				public boolean							isFavorite = false;

	@Expose		public String  codeNature;
	@Expose		public String  numeroCompte;
	@Expose		public String  numeroPoste;
	@Expose		public String  libellePoste;
	@Expose		public String  accountTitulaire;
	@Expose		public String  bankName;
	/**
	 * Balances exist as primitive doubles and as the Double soldeEnEuros; only the Double can be
	 * null, while the others read 0 when absent.
	 */
	@Expose		public double soldeEnDevise;
	@Expose		public double soldeEnEuro;
	@Expose		public Double  soldeEnEuros;
	@Expose		public String  statut;
	@Expose		public double soldeIntraday;
	@Expose		public String  tauxRemuneration;
	@Expose		public long	   dateCarte10;
	@Expose		public boolean withPostePortefeuille;
	@Expose		public boolean comptePEA;
	@Expose		public String  numeroSur9;
	@Expose		public String  libelleCompte;
	@Expose		public String  libelle;
	@Expose		public String  codeSousPoste;
	@Expose		public String  numero;
	@Expose		public String  numeroDossier;
	@Expose		public String  libelleTitulaire;
	@Expose		public Monnaie monnaie;
	@Expose		public Somme   solde;
	@Expose		public Somme   plafond;
	@Expose		public Somme   virementMin;
	@Expose		public Somme   virementMax;
	@Expose		public long	   dateMAJ;
	@Expose		public long	   datePlusAncienneEcriture;
	@Expose		public Boolean postePrincipal;
	@Expose		public long		date;
	@Expose		public Boolean detenuParTiers;
	@Expose		public Boolean titulaire;
	@Expose		public Boolean posteCarte;
	@Expose		public long		dateCarteMois;
	@Expose		public long		dateTitres;
	@Expose		public long	   dateCoupons;
	@Expose		public Boolean consultable;
	@Expose		public Boolean postePortefeuille;
	@Expose		public Somme montantCoupons;
	@Expose		public Somme montantTitres;
	@Expose		public Somme montantCarte10;
	@Expose		public Somme montantCarteMois;
	@Expose		public String intitule;
	@Expose		public String numeroFormate;
	@Expose		public Integer	entiteGestion;
	
	public Poste() {
		// vide
	}
		
	/**
	 * Maps libelleCompte to libelle, codeNaturePoste to codeNature, numeroCompte to numero rather
	 * than numeroCompte, numeroDossier as is, and sousPoste to codeSousPoste. With a null argument
	 * the result is an empty Poste.
	 */
	public Poste(AccountAggregatorBankInfo accAgInfo) {

		if (accAgInfo == null) return;
		this.libelle = accAgInfo.libelleCompte;
		this.codeNature = accAgInfo.codeNaturePoste;
		this.numero = accAgInfo.numeroCompte;
		this.numeroDossier = accAgInfo.numeroDossier;
		this.codeSousPoste = accAgInfo.sousPoste;
	}
	
	/**
	 * Copies only the fields assigned below; among those left at their defaults are account,
	 * operations, numeroCompte, numeroPoste, libellePoste, the double balances, entiteGestion and
	 * the three unexposed flags. A null source gives an empty Poste.
	 */
	public Poste(Poste poste) {
		if (poste == null) return;

		this.codeNature = poste.codeNature;
		this.libelle = poste.libelle;
		this.libelleTitulaire = poste.libelleTitulaire;

		// Each non-null Monnaie or Somme is rebuilt with its copy constructor, so the copy does
		// not share these objects with the source; null stays null.
		if (poste.monnaie != null) {
			this.monnaie = new Monnaie(poste.monnaie);
		}
		if (poste.solde != null) {
			this.solde = new Somme(poste.solde);
		}
		if (poste.plafond != null) {
			this.plafond = new Somme(poste.plafond);
		}
		if (poste.virementMin != null) {
			this.virementMin = new Somme(poste.virementMin);
		}
		if (poste.virementMax != null) {
			this.virementMax = new Somme(poste.virementMax);
		}
		// Longs are copied by value, and Boolean and String are immutable, so sharing those
		// references works the same as copying them.
		this.dateMAJ = poste.dateMAJ;
		this.datePlusAncienneEcriture = poste.datePlusAncienneEcriture;
		this.codeSousPoste = poste.codeSousPoste;
		this.numeroDossier = poste.numeroDossier;
		this.postePrincipal = poste.postePrincipal;
		this.date = poste.date;
		this.detenuParTiers = poste.detenuParTiers;
		this.titulaire = poste.titulaire;
		this.posteCarte = poste.posteCarte;
		this.dateCarteMois = poste.dateCarteMois; 
		this.dateTitres = poste.dateTitres;
		this.dateCoupons = poste.dateCoupons;
		this.consultable = poste.consultable;
		this.postePortefeuille = poste.postePortefeuille;
		if (poste.montantCoupons != null) {
			this.montantCoupons = new Somme(poste.montantCoupons);
		}
		if (poste.montantTitres != null) {
			this.montantTitres = new Somme(poste.montantTitres);
		}
		if (poste.montantCarte10 != null) {
			this.montantCarte10 = new Somme(poste.montantCarte10);
		}
		if (poste.montantCarteMois != null) {
			this.montantCarteMois = new Somme(poste.montantCarteMois);
		}
		this.intitule = poste.intitule;
		this.numero = poste.numero;
		this.numeroFormate = poste.numeroFormate;
	}

	@Override
	public String toString() {
		// The text format is whatever LogUtils.toString produces for this object.
		return LogUtils.toString(this);
	}

	/**
	 * Builds a map keyed by field name from a subset of fields, leaving out null references and
	 * longs equal to 0. A Poste with only codeNature set to "X" and date 0 yields {codeNature=X}.
	 * Monnaie and Somme fields are never added, and primitives appear boxed.
	 */
	public HashMap<String, Object> toHashMap() {
		HashMap<String, Object> toReturn = new HashMap<String, Object>();

		if (this.codeNature != null) {
			toReturn.put("codeNature", this.codeNature);
		}
		if (this.libelle != null) {
			toReturn.put("libelle", this.libelle);
		}
		if (this.libelleTitulaire != null) {
			toReturn.put("libelleTitulaire", this.libelleTitulaire);
		}
		// A long of 0 counts as unset here, so a real value of 0 cannot be told apart from an
		// absent one.
		if (this.dateMAJ != 0L) {
			toReturn.put("dateMAJ", this.dateMAJ);
		}
		if (this.datePlusAncienneEcriture != 0L) {
			toReturn.put("datePlusAncienneEcriture", this.datePlusAncienneEcriture);
		}
		if (this.codeSousPoste != null) {
			toReturn.put("codeSousPoste", this.codeSousPoste);
		}
		if (this.numeroDossier != null) {
			toReturn.put("numeroDossier", this.numeroDossier);
		}
		if (this.postePrincipal != null) {
			toReturn.put("postePrincipal", this.postePrincipal);
		}
		if (this.date != 0L) {
			toReturn.put("date", this.date);
		}
		if (this.detenuParTiers != null) {
			toReturn.put("detenuParTiers", this.detenuParTiers);
		}
		if (this.titulaire != null) {
			toReturn.put("titulaire", this.titulaire);
		}
		if (this.posteCarte != null) {
			toReturn.put("posteCarte", this.posteCarte);
		}
		if (this.dateCarteMois != 0L) {
			toReturn.put("dateCarteMois", this.dateCarteMois); 
		}
		if (this.dateTitres != 0L) {
			toReturn.put("dateTitres", this.dateTitres);
		}
		if (this.dateCoupons != 0L) {
			toReturn.put("dateCoupons", this.dateCoupons);
		}
		if (this.consultable != null) {
			toReturn.put("consultable", this.consultable);
		}
		if (this.postePortefeuille != null) {
			toReturn.put("postePortefeuille", this.postePortefeuille);
		}
		if (this.intitule != null) {
			toReturn.put("intitule", this.intitule);
		}
		if (this.numero != null) {
			toReturn.put("numero", this.numero);
		}
		if (this.numeroFormate != null) {
			toReturn.put("numeroFormate", this.numeroFormate);
		}
		if (this.entiteGestion != null) {
			toReturn.put("entiteGestion", this.entiteGestion);
		}
		
		return toReturn;
	}
	
}
