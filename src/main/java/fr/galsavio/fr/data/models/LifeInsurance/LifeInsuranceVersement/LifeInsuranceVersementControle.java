package fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's check of a free payment: its errors, or the payment with its state (meta.etat,
 * e.g. EN_COURS or ENREGISTRE, polled by meta.numIncr) and its repartition.
 */
public class LifeInsuranceVersementControle implements Serializable {

	/**
	 * Null, not empty, when the response has no erreurs key, so check for both before treating the
	 * payment as error-free.
	 */
	@Expose public List<LifeInsuranceErrors>	erreurs;
	@Expose public VersementLibre				versementLibre;

	public static class VersementLibre implements Serializable {
		@Expose public Meta			meta;
		@Expose public Repartition	repartition;
	}

	public static class Meta implements Serializable {
		@Expose public String etat;
		/**
		 * A String, kept exactly as sent, with no numeric parsing.
		 */
		@Expose public String numIncr;
	}

	public static class Repartition implements Serializable {
		@Expose public ArrayList<LifeInsuranceCompartiment> compartiments;
	}

	public static class LifeInsuranceErrors implements Serializable {
		@Expose public String type;
		@Expose public String message;
	}

}
