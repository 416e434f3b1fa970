/*
 * Gson-mapped record of one document: identifier and label strings, an int ordre, and two flags,
 * aSigner and estSigne, that stay false when absent.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class DocumentVAD implements Serializable {

	@Expose
	public boolean aSigner;

	@Expose
	public String numeroDossier;

	@Expose
	public String idDocument;

	@Expose
	public String cleDoc;

	@Expose
	public String libelle;

	@Expose
	public int ordre;

	@Expose
	public String referenceGed;

	@Expose
	public boolean estSigne;
}
