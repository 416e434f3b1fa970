/*
 * Response to a cash order: status, session, rates and amounts in euro, currency and franc,
 * availability window as strings, delivery agency, currency and account.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CashCommandResponse implements Serializable {

	public static final long serialVersionUID = 1L;

	@Expose
	public String statut;

	@Expose
	public HostSessionId hostSessionId;

	@Expose
	public String type;

	/**
	 * The boxed Doubles and Long stay null when the JSON omits them, so callers must check before
	 * unboxing.
	 */
	@Expose
	public Double coursVente;

	@Expose
	public String entiteDeGestion;

	/**
	 * Typed as Object, so Gson fills it with a String, a Double or a map depending on the JSON.
	 */
	@Expose
	public Object dateOperation;

	@Expose
	public String libelleTiers;

	@Expose
	public String mtcCompte;

	@Expose
	public Double valeurEuro;

	@Expose
	public Long valeurDevise;

	@Expose
	public String dateDispoDebut;

	@Expose
	public String dateDispoFin;

	@Expose
	public Double valeurFranc;

	@Expose
	public Agency peoDeLivraison;

	@Expose
	public Currency devise;

	@Expose
	public String numeroCompte;
	
}
