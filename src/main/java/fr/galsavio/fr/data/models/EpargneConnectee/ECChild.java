package fr.galsavio.fr.data.models.EpargneConnectee;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.Poste;

import java.io.Serializable;
import java.util.List;

/**
 * A child followed in the connected savings space, with its savings postes and its pots.
 * photoBitmap is the decoded photo, kept for display only.
 */
public class ECChild implements Serializable {

	@Expose public String id;
	@Expose public String prenom;
	@Expose public Bredy bredy;
	@Expose public List<Poste> postesEpargne;
			/**
			 * Marked transient because Bitmap is not Serializable. Without it, Java serialization
			 * of the child would throw NotSerializableException. It comes back null after
			 * deserialization.
			 */
			public transient Bitmap photoBitmap;
	@Expose public String nom;
	@Expose public String numeroCompte;

	public static class Bredy implements Serializable {
		@Expose public List<ECProject> cagnottes;
		@Expose public String photourl;
	}
}
