package fr.galsavio.fr.data.models.CRM;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A marketing offer from the CRM server: its codes (sent back with each event), the banner that
 * shows it and, for a pop-in, the path of its content.
 */
public class CRMOffer implements Serializable {

	@Expose public String codeOffre;
	@Expose public String codeTraitement;
	@Expose public String codeStatus;
	@Expose public String referenceBanniere;
	/**
	 * Null when the offer has no path in the JSON, so check it before calling getPath.
	 */
	@Expose public OfferPath path;

	public static class OfferPath implements Serializable {

		/**
		 * Private with only a getter, so other classes can read the path but not change it.
		 */
		@Expose private String path;

		public String getPath() {
			return path;
		}
	}

}
