/*
 * Holds a legal entity's intraday totals: idPM, raisonSociale and one IntradayAccount per poste in
 * cumulParPoste.
 */
package fr.galsavio.fr.data.models.Intraday;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class IntradayEntity implements Serializable {

	@Expose public String idPM;
	@Expose public List<IntradayAccount> cumulParPoste;
	@Expose public String raisonSociale;
}
