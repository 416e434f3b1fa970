/*
 * Gson nests the choices two levels down: codePeriodicite wraps listeChoix, whose entries each
 * pair a code with a label (libelle). LifeInsuranceVersement carries one of these under its
 * periodicite key.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * The periodicities a scheduled payment may take.
 */
public class LifeInsurancePeriodicite implements Serializable {

	@Expose public CodePeriodicite codePeriodicite;

	public static class CodePeriodicite implements Serializable {
		@Expose public List<LifeInsurancePeriodiciteChoix> listeChoix;
	}

	public static class LifeInsurancePeriodiciteChoix implements Serializable {
		@Expose public String code;
		@Expose public String libelle;
	}

}
