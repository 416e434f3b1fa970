/*
 * Serializable holder of Gson-exposed strings: a title, six numbered lines, a point-of-sale label,
 * a phone number, and bank identifiers such as IBAN, BIC, bank and branch codes and RIB key.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PaylibAccount implements Serializable {

	@Expose public String intitule;
	@Expose public String ligne1;
	@Expose public String ligne2;
	@Expose public String ligne3;
	@Expose public String ligne4;
	@Expose public String ligne5;
	@Expose public String ligne6;
	@Expose public String libellePointDeVente;
	@Expose public String numeroTelephone;
	@Expose public String iban;
	@Expose public String libelleBanque;
	@Expose public String bic;
	@Expose public String codeBanque;
	@Expose public String codeGuichet;
	@Expose public String cleRib;

}
