/*
 * Contract entry: state, type code, object, subscription, document-display and to-sign flags, long
 * type index and date, VAD marker with its details, and the attached documents.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class Contract implements Serializable {

	@Expose
	public String etat;

	@Expose
	public String codeType;

	@Expose
	public String objet;

	@Expose
	public boolean souscription;

	@Expose
	public boolean afficheDocs;

	@Expose
	public boolean aSigner;

	@Expose
	public long indexType;

	@Expose
	public long date;
	
	@Expose
	public boolean contratNoe;
	
	@Expose
	public boolean contratVAD;
	
	@Expose
	public ContractVADDetails detailVad;
	
	@Expose
	public List<ContractDocument> listeDocuments;

	
}
