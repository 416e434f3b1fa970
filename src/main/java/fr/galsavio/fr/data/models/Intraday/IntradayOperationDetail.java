package fr.galsavio.fr.data.models.Intraday;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A labelled value of an intraday operation; code tells which detail it is (e.g. 24 the
 * international reference).
 */
public class IntradayOperationDetail implements Serializable {

	/**
	 * Each field name is its JSON key, so renaming one silently stops it being filled.
	 */
	@Expose public int		code;
	@Expose public String	libelle;
	@Expose public String	valeur;

}
