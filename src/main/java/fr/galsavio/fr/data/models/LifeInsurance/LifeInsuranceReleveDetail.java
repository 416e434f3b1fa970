/*
 * Gson fills each section from its own key. The client part keeps only clientID, and the totals
 * come through LifeInsuranceReleveDetailGeneral. Compartments appear twice: once as a single
 * infosCompartiment object and again as the compartiments list. The supports under free management
 * arrive as a flat list.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The content of a statement: client, totals, compartments and the supports under free
 * management.
 */
public class LifeInsuranceReleveDetail implements Serializable {

	@Expose public LifeInsuranceInfosClient			infosClient;
	@Expose public LifeInsuranceInfosReleve			infosReleve;
	@Expose public LifeInsuranceReleveDetailGeneral	infoGenerales;
	@Expose public LifeInsuranceInfosGestionLibre	infosGestionLibre;
	@Expose public LifeInsuranceCompartiment		infosCompartiment;
	@Expose public ArrayList<LifeInsuranceCompartiment>	compartiments;
	@Expose public List<LifeInsuranceGaranty>		listeSupportsGestionLibre;

	public static class LifeInsuranceInfosClient implements Serializable {
		@Expose public String clientID;
	}

	/**
	 * Has no fields, so Gson accepts an infosReleve object but keeps none of its content; the same
	 * holds for the class below.
	 */
	public static class LifeInsuranceInfosReleve implements Serializable {
	}

	public static class LifeInsuranceInfosGestionLibre implements Serializable {
	}

}
