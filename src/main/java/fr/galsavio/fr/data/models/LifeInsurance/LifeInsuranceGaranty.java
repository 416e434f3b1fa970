/*
 * One support of a compartment: identifying codes (codeSupport, codeIsin, codeGarantie,
 * codeNature), labels, amounts and rates. Most values arrive as strings. Only tauxSelected and
 * valueSelected are doubles, sensibilite is an int, and versementAllow is a boolean, so any sum
 * over supports needs the string fields parsed first.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class LifeInsuranceGaranty implements Serializable {

	@Expose public String codeSupport;
	@Expose public double tauxSelected;
	@Expose public int sensibilite;
	@Expose public double valueSelected;
	@Expose public String codeIsin;
	@Expose public String valuePourc;
	@Expose public String libelleNature;
	@Expose public String libelleSupport;
	@Expose public String codeGarantie;
	@Expose public String montantNet;
	@Expose public String pourcentage;
	@Expose public String value;
	@Expose public boolean versementAllow;
	@Expose public String codeCompartimentParent;
	@Expose public String codeNature;
	@Expose public String coursUC;
	@Expose public String nombreUC;
	@Expose public String taux;
	@Expose public String couleur;
	@Expose public String code;
}
