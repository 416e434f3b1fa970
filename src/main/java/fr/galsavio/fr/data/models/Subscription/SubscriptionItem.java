/*
 * Builds the fixed offers that the app adds to the subscription list, each through one private
 * factory. The factory gives every offer the same blue colour and a details URL under the
 * production base URL. The four public generators differ only in id, French texts, image and path.
 */
package fr.galsavio.fr.data.models.Subscription;

import fr.galsavio.fr.R;
import fr.galsavio.fr.utils.Config;

import java.io.Serializable;

/**
 * An offer of the subscription list that the app adds itself (not from the catalogue). Its id,
 * negative, tells which screen its button opens; color is a colour resource and imgId a drawable
 * (0 for none).
 */
public class SubscriptionItem implements Serializable {

	public int		id;
	public String	title;
	public String	subtitle;
	public String	description;
	public int		color;
	public int		imgId;
	public String	detailsUrl;

	/**
	 * Every item gets R.color.subscription_blue. detailsPath is appended straight to
	 * Config.BRED_PROD_BASE_URL, which is why all four paths start with "/": "/coffre-fort" gives
	 * the base URL followed by /coffre-fort.
	 */
	private static SubscriptionItem create(int id, String title, String subtitle, String description, int imgId, String detailsPath) {
		SubscriptionItem item = new SubscriptionItem();
		item.id = id;
		item.title = title;
		item.subtitle = subtitle;
		item.description = description;
		item.color = R.color.subscription_blue;
		item.imgId = imgId;
		item.detailsUrl = Config.BRED_PROD_BASE_URL + detailsPath;
		return item;
	}

	/**
	 * Uses id -1 and passes 0 as imgId, so this offer has no image.
	 */
	public static SubscriptionItem generateEflashSubscriptionItem() {
		return create(-1, "Relevé électronique", "Vos relevés de compte en ligne",
				"Recevez vos relevés de compte sous forme électronique, classés dans votre coffre-fort.",
				0, "/releve-electronique");
	}

	public static SubscriptionItem generateSafeSubscriptionItem() {
		return create(-2, "Coffre-fort", "Vos documents à l'abri",
				"Conservez vos documents bancaires et vos factures dans un espace sécurisé.",
				R.drawable.img_safebox_subscription_1, "/coffre-fort");
	}

	public static SubscriptionItem generateCapital2022SubscriptionItem() {
		return create(-3, "Augmentation de capital", "Devenez sociétaire",
				"Souscrivez des parts sociales de votre banque.",
				0, "/parts-sociales");
	}

	public static SubscriptionItem generateBREDConnectSubscriptionItem() {
		return create(-4, "Connexion par certificat", "Accédez à vos comptes en toute sécurité",
				"Installez un certificat sur votre appareil pour vous connecter et valider vos opérations.",
				R.drawable.img_tuto_bredconnect2, "/connexion-certificat");
	}

}
