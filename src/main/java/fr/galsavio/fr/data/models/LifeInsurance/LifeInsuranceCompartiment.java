/*
 * One compartment of a contract, used in contract details, statements, payment choices and payment
 * checks alike. It carries its code, label, type, amounts and rates, and the supports
 * (LifeInsuranceGaranty) it holds, which are listed under three separate keys. Most values arrive
 * as strings, while tauxSelected, valueSelected and montant are doubles.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LifeInsuranceCompartiment implements Serializable {

	@Expose public ArrayList<LifeInsuranceGaranty> listeSupports;
	@Expose public String codeCompartiment;
	@Expose public double tauxSelected;
	@Expose public double valueSelected;
	@Expose public String couleur;
	@Expose public String typeCompartiment;
	@Expose public String libelleCompartiment;
	@Expose public boolean versementAllow;
	@Expose public boolean isCompartimentUnique;
	@Expose public List<LifeInsuranceGaranty> listeChoixSupports;
	@Expose public String pourcentage;
	@Expose public String taux;
	@Expose public List<LifeInsuranceGaranty> garantiesDetenues;
	@Expose public double montant;
			/**
			 * Int color without an Expose annotation, so a Gson built to honour Expose neither
			 * reads nor writes it; it sits beside the couleur string the server sends.
			 */
			public int color;
	@Expose public String niveauRisque;
	@Expose public String nomPdfDis;
	@Expose public String phraseDocInfos;
	@Expose public String typePoche;
	@Expose public String code;
	@Expose public String montantNet;
}
