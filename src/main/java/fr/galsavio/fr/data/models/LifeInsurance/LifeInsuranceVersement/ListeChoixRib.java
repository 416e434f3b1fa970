/*
 * One account a payment may come from, as listed under ChoixRibs: its iban, bic, bank name
 * (nomBanque) and holder (titulaire), all kept as strings.
 */
package fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;

import java.io.Serializable;

public class ListeChoixRib implements Serializable {

	@Expose public String iban;
	@Expose public String bic;
	@Expose public String nomBanque;
	@Expose public String titulaire;
}
