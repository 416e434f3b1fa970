/*
 * Named list of Corporation objects with a count, taille, of the accounts across them. It can be
 * deep-copied from another list, started from a SavedAccountList without corporations, or reset in
 * place with clear.
 */
package fr.galsavio.fr.data.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyAccountList implements Serializable {
	
	public String				id;
	public String				libelle;
	public List<Corporation>	corporations			= new ArrayList<Corporation>();
	public boolean				defaultList;
	
	public int					taille;
	
	/**
	 * Wraps each corporation in new Corporation(corporation, true) and adds its
	 * getComptes().size() to taille; two corporations with 3 and 2 accounts give taille 5. A null
	 * corporations list leaves the list empty and taille 0.
	 */
	public MyAccountList(MyAccountList myAccountList) {
		this.id = myAccountList.id;
		this.libelle = myAccountList.libelle;
		this.defaultList = myAccountList.defaultList;

		this.taille = 0;
		
		if (myAccountList.corporations != null) {
			for (Corporation corporation : myAccountList.corporations) {
				this.corporations.add(new Corporation(corporation, true));
				this.taille += corporation.getComptes().size();
			}
		}
	}
	
	/**
	 * Takes id, libelle and taille from the saved list, while corporations stays empty and
	 * defaultList false.
	 */
	public MyAccountList(SavedAccountList savedAccountList) {
		this.id = savedAccountList.id;
		this.libelle = savedAccountList.libelle;
		this.taille = savedAccountList.taille;
	}
	
	public MyAccountList() {}

	/**
	 * Replaces the contents of the existing list rather than its reference, so the caller's list
	 * is not kept; taille is left unchanged.
	 */
	public void setCorporations(List<Corporation> corporations) {
		this.corporations.clear();
		this.corporations.addAll(corporations);
	}
	
	/**
	 * Resets everything except id.
	 */
	public void clear() {
		this.libelle = null;
		this.corporations.clear();
		this.defaultList = false;
		this.taille = 0;
	}
	
}
