package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A statement's totals since the contract's start.
 */
public class LifeInsuranceReleveDetailGeneral implements Serializable {

	/**
	 * These totals come as text, so parse them before summing or comparing.
	 */
	@Expose public String montantCumulCotisVerseesOrigine;
	@Expose public String montantCumulRachatOrigine;

}
