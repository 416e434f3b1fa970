package fr.galsavio.fr.data.models.Intraday;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The intraday total of one operation type on a poste; dateMaj is its last update (epoch
 * milliseconds).
 */
public class IntradayCumule implements Serializable {

	/**
	 * Kept as an int, so a non-integer in the JSON fails parsing.
	 */
	@Expose public int		codeLibelleComptable;
	@Expose public String	libelleTypeOperation;
	@Expose public int		nombreOperationCumule;
	@Expose public double	montantOperationCumule;
	@Expose public String	codeDevise;
	@Expose public long		dateMaj;

}
