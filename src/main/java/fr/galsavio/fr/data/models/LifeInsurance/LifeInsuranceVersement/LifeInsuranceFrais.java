/*
 * Gson nests the amounts two levels down, under versementLibre and then montant. Unlike most
 * amounts in these models, montantBrut, montantFrais and montantNet arrive as doubles rather than
 * strings.
 */
package fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;

import java.io.Serializable;

/**
 * The fees of a free payment: gross amount, fees, and net amount invested.
 */
public class LifeInsuranceFrais implements Serializable {

	@Expose public VersementLibre versementLibre;

	public static class VersementLibre implements Serializable {
		@Expose public LifeInsuranceFraisVersementLibreMontant montant;
	}

	public static class LifeInsuranceFraisVersementLibreMontant implements Serializable {
		@Expose public double montantBrut;
		@Expose public double montantFrais;
		@Expose public double montantNet;
	}

}
