package fr.galsavio.fr.data.models.EpargneConnectee;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

/**
 * A child's savings project: a pot (type KEY_CAGNOTTE) or a savings book (type KEY_LIVRET, whose
 * poste is the nature code of the savings poste).
 */
public class ECProject implements Serializable {

	public static final String KEY_CAGNOTTE = "cagnotte";
	public static final String KEY_LIVRET = "livret";

	@Expose public String idCagnotte;
	@Expose public List<ECTransaction> transactions;
	@Expose public String shortUrl;
	/**
	 * Compare with KEY_CAGNOTTE or KEY_LIVRET. String equals is case-sensitive, so any other
	 * spelling matches neither.
	 */
	@Expose public String type;
	@Expose public double goal;
	@Expose public String libelle;
	@Expose public double montant;
	@Expose public String photourl;
	@Expose public String poste;
}
