/*
 * Holds one account record as mapped by Gson, with amounts as Somme, currency as Monnaie and its
 * domiciliation as a nested inner object whose postes list carries numero strings.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class ExternalAccount implements Serializable {

	@Expose
	public String libellePaysBanque;

	@Expose
	public Somme virementMax;

	@Expose
	public String bic;

	@Expose
	public String nomOuRaisonSociale;

	@Expose
	public String pays;

	@Expose
	public String idBeneficiaire;

	@Expose
	public String nomBanque;

	@Expose
	public String numeroCompte;

	@Expose
	public String iban;

	@Expose
	public Monnaie monnaie;

	@Expose
	public boolean externe;

	@Expose
	public String rib;

	@Expose
	public String libelleUsage;

	@Expose
	public boolean interne;

	@Expose
	public String id;

	@Expose
	public String entiteDeGestion;

	@Expose
	public String bban;

	@Expose
	public String iban4;

	@Expose
	public String typeDomiciliation;

	@Expose
	public String typageTVA;

	@Expose
	public Somme plafondMensuel;

	@Expose
	public String formatAffichage;

	/**
	 * europeen, delete and update are boxed Boolean, so they stay null when the JSON omits them,
	 * unlike the primitive flags, which fall back to false.
	 */
	@Expose
	public Boolean europeen;

	@Expose
	public boolean hasUsageTresorerie;

	@Expose
	public Domiciliation domiciliation;

	@Expose
	public String libelle;

	@Expose
	public String codePostalBanque;

	@Expose
	public Boolean delete;

	@Expose
	public Boolean update;

	/**
	 * A non-static inner class, so Java code creates it as account.new Domiciliation(). Java
	 * serialization of an instance also writes the enclosing ExternalAccount it refers to.
	 */
	public class Domiciliation implements Serializable {

		@Expose
		public String iban;

		@Expose
		public ArrayList<FlowPoste> postes;

		@Expose
		public String bban;

		@Expose
		public String id;

		/**
		 * Also an inner class, here of Domiciliation, so it needs a Domiciliation instance to be
		 * created from Java code.
		 */
		public class FlowPoste implements Serializable {
			@Expose
			public String numero;
		}
	}
}
