package fr.galsavio.fr.data.models.EpargneConnectee;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A child's money pot as the pot screens fetch it: amounts, end date (epoch milliseconds, as text)
 * and message.
 */
public class ECBredy implements Serializable {

	@Expose public String idCagnotte;
	@Expose public double montant;
	/**
	 * goal and montant are separate amounts; nothing here keeps montant at or under goal.
	 */
	@Expose public double goal;
	@Expose public String libelle;
	@Expose public String message;
	@Expose public String photourl;
	@Expose public String dateFin;
	@Expose public String titulaire;
	@Expose public String idBredy;
}
