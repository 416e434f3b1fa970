package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A product that can be subscribed online. products is filled only on the entry that groups the
 * products of one tagMultiProduit; color is the colour of its section in the list.
 */
public class SubscriptionAvailableProduct implements Serializable {

	@Expose public String libelle;
	@Expose public String identifiantFonctionnel;
	@Expose public String tagMultiProduit;
			public int color;
	@Expose public List<String> textArray;
	@Expose public List<SubscriptionAvailableProduct> products;
	@Expose public String identifiantTechnique;
	@Expose public String imgSmall;
	@Expose public String link;
	@Expose public String complementNom;
	@Expose public long dateDebut;
	@Expose public String imgLarge;

	public SubscriptionAvailableProduct() {
		// vide
	}

	/**
	 * Makes this the entry that groups the products sharing the given product's tagMultiProduit:
	 * it shows the product's presentation and starts with an empty products list.
	 */
	public void fillGroupedSubscriptionAvailableProduct(SubscriptionAvailableProduct product) {
		// complementNom is not copied, so the grouped entry always has it null.
		this.libelle = product.libelle;
		this.identifiantFonctionnel = product.identifiantFonctionnel;
		this.identifiantTechnique = product.identifiantTechnique;
		this.tagMultiProduit = product.tagMultiProduit;
		this.textArray = product.textArray;
		this.imgSmall = product.imgSmall;
		this.imgLarge = product.imgLarge;
		this.link = product.link;
		this.dateDebut = product.dateDebut;
		this.color = product.color;
		// Always a fresh empty list; the grouped products are added to it afterwards.
		this.products = new ArrayList<>();
	}
}
