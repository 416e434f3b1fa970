/*
 * User state returned after authentication: identity, several login flags, a shared secret and a
 * contract number.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AuthentificationUser implements Serializable {

	public AuthentificationUser() {
	}

	public static final long serialVersionUID = 1L;

	@Expose
	public boolean mandataire;

	@Expose
	public boolean motDePasseSynchronise;

	@Expose
	public boolean premiereConnexion;

	@Expose
	public String civilite;

	@Expose
	public String nom;

	@Expose
	public String prenom;

	/**
	 * Boxed Boolean, so it stays null when the JSON omits it.
	 */
	@Expose
	public Boolean tutelle;

	@Expose
	public String cleTechnique;

	@Expose
	public String sharedSecret;

	@Expose
	public boolean isAuthentLight = false;

	@Expose
	public boolean bredConnect;

	@Expose
	public String numeroContratIpab;

	/**
	 * Adds "B0001" in front unless that text already appears anywhere in the value. For example,
	 * "12345" becomes "B000112345", while "B000112345" or null is stored unchanged. Gson sets the
	 * field directly and does not call this setter.
	 */
	public void setNumeroContratIpab(String numeroContratIpab) {
		if (numeroContratIpab != null && !numeroContratIpab.contains("B0001")) {
			this.numeroContratIpab = "B0001" + numeroContratIpab;
		} else {
			this.numeroContratIpab = numeroContratIpab;
		}
	}

}
