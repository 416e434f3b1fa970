package fr.galsavio.fr.data.models.Intraday;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Poste;

import java.io.Serializable;
import java.util.List;

/**
 * A poste's intraday totals: one entry per operation type, and the poste's overall total.
 */
public class IntradayAccount implements Serializable {

	@Expose public Poste				identPoste;
	@Expose public List<IntradayCumule>	intradaysCumules;
	/**
	 * Boxed Double, so it is null when absent, and unboxing it then throws NullPointerException.
	 */
	@Expose public Double				montantTotalOperations;

}
