package fr.galsavio.fr.data.models.Operation;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Poste;

import java.io.Serializable;
import java.util.List;

/**
 * An account operation. posteRef and end carry no Expose: the account screens set them on
 * display rows (the poste a row belongs to, 1 on a portfolio's last row).
 */
public class Operation implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable after fields change. Changing this value makes
	 * copies written earlier fail to load.
	 */
	public static final long serialVersionUID = 1L;

	@Expose public String	id;
	@Expose public String	libelle;
	@Expose public String	libelleEnrichi;
	/**
	 * Boxed, so it is null when the key is absent, unlike the primitive dates, which read 0.
	 */
	@Expose public Double	montant;
	@Expose public long		dateOperation;
	@Expose public long		dateValeur;
	@Expose public boolean	intraday;
	@Expose public boolean	instantPayment;
	@Expose public boolean	checked;
	@Expose public String	commentaire;
	@Expose public String	categorie;
	@Expose public String	sousCategorie;
	@Expose public boolean	keep;
	@Expose public boolean	keepFlag;
	@Expose public List<String> details;
	@Expose public boolean	geolocalisable;
	@Expose public String	adresse;
	@Expose public String	latitude;
	@Expose public String	longitude;
			public Poste	posteRef;
			public int		end;

	public Operation() {
		// vide
	}

}
