/*
 * Gson-read catalogue section holding a title and its products; only the title has a setter, so
 * products are added through the list that getListProduits returns.
 */
package fr.galsavio.fr.data.models.Subscription;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled section of the subscription catalogue.
 */
public class SubscriptionAvailableSection implements Serializable {

	@Expose private String libelle;
	/**
	 * Starts empty, so a section built in code or read without this key still has a list to add
	 * to.
	 */
	@Expose private List<SubscriptionAvailableProduct> listProduits = new ArrayList<>();

	public SubscriptionAvailableSection() {
		// vide
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}

	/**
	 * Returns the field itself, not a copy, so changes made through it change the section.
	 */
	public List<SubscriptionAvailableProduct> getListProduits() {
		return listProduits;
	}

}
