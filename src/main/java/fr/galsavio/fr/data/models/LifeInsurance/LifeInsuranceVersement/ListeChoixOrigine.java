/*
 * One origin of funds offered for a payment: a code paired with its label (libelle).
 */
package fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;

import java.io.Serializable;

public class ListeChoixOrigine implements Serializable {

	@Expose public String code;
	@Expose public String libelle;
}
