/*
 * Maps one loan record from JSON with Gson. Amounts are Somme objects, dates and durations are
 * longs, and capitalInitial and tauxNominal are doubles.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Loan implements Serializable {

	/**
	 * Primitive long, so a missing key reads as 0.
	 */
	@Expose
	public long dureeFranchise;

	@Expose
	public String bankName;

	@Expose
	@SerializedName("numeroDossier")
	public String numeroDossier;
	
	@Expose
	@SerializedName("fractionne")
	public boolean fractionne;

	@Expose
	@SerializedName("libellePrets")
	public String libellePrets;

	@Expose
	public double capitalInitial;

	@Expose
	@SerializedName("montantCapitalDu")
	public Somme montantCapitalDu;

	@Expose
	@SerializedName("montantCapitalAmorti")
	public Somme montantCapitalAmorti;

	@Expose
	@SerializedName("montantProchaineEcheance")
	public Somme montantProchaineEcheance;

	@Expose
	@SerializedName("montantCapitalDecaisse")
	public Somme montantCapitalDecaisse;

	@Expose
	@SerializedName("dateDernierDeblocage")
	public long dateDernierDeblocage;

	@Expose
	public String numeroCompte;

	@Expose
	@SerializedName("montantPartInteret")
	public Somme montantPartInteret;

	@Expose
	@SerializedName("dateFinPret")
	public long dateFinPret;

	@Expose
	@SerializedName("montantCapitalADecaisser")
	public Somme montantCapitalADecaisser;

	@Expose
	@SerializedName("tauxNominal")
	public double tauxNominal;

	@Expose
	@SerializedName("montantEcheancePrecedent")
	public Somme montantEcheancePrecedent;

	@Expose
	@SerializedName("montantUtilise")
	public Somme montantUtilise;

	@Expose
	@SerializedName("montantRestantUtilise")
	public Somme montantRestantUtilise;

	@Expose
	@SerializedName("comptePrets")
	public String comptePrets;

	@Expose
	@SerializedName("montantInteretDu")
	public Somme montantInteretDu;

	/**
	 * A String here, unlike the int field of the same name in CurrentTransfer.
	 */
	@Expose
	@SerializedName("periodicite")
	public String periodicite;

	@Expose
	@SerializedName("intitule")
	public String intitule;

	@Expose
	@SerializedName("montantInitial")
	public Somme montantInitial;

	/**
	 * decaisse and fractionne are primitive booleans, so they are false when absent.
	 */
	@Expose
	@SerializedName("decaisse")
	public boolean decaisse;

	@Expose
	@SerializedName("dateProchaineEcheance")
	public long dateProchaineEcheance;

	@Expose
	@SerializedName("montantPartAssurance")
	public Somme montantPartAssurance;

	@Expose
	@SerializedName("dureePret")
	public long dureePret;
}
