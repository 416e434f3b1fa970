/*
 * Holds a questionnaire: its form type and a list of questions. Each question holds answers, and
 * each answer can carry a complement value.
 */
package fr.galsavio.fr.data.models.LifeInsurance.EPA;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LifeInsuranceEPA implements Serializable {

	@Expose public TypeFormulaire typeFormulaire;
	/**
	 * The nested types are static, so Gson builds each one without an outer instance.
	 */
	@Expose public ArrayList<LifeInsuranceEPA.EPAForm> questionFormulaire;

	public static class TypeFormulaire implements Serializable {
		@Expose public String libelle;
		@Expose public int rang;
	}

	public static class EPAForm implements Serializable {

		@Expose public List<LifeInsuranceEPA.EPAFormResponse> reponseQuestionFormulaire;
		@Expose public String valeur;
		/**
		 * isButton is a primitive, so a question missing the key reads as false.
		 */
		@Expose public boolean isButton;
		@Expose public String code;
	}

	public static class EPAFormResponse implements Serializable {

		@Expose public String valeur;
		/**
		 * isChecked is a boxed Boolean, so an answer missing the key stays null rather than false.
		 */
		@Expose public Boolean isChecked;
		@Expose public LifeInsuranceEPA.EPAFormResponseComplement complementDeReponse;
		@Expose public String code;
	}

	public static class EPAFormResponseComplement implements Serializable {

		@Expose public String valeur;
	}
}
