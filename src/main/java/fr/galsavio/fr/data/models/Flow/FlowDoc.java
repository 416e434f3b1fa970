/*
 * Holds a document to sign: the signature process id, a uid and the PDF as Base64 text.
 */
package fr.galsavio.fr.data.models.Flow;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FlowDoc implements Serializable {

	@Expose public String idSignatureProcess;
	@Expose public String pdfBase64;
	@Expose public String uid;
}
