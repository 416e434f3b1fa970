/*
 * Holds a legal entity's id, name, selection flag and account list, with a copy constructor and
 * list mutators. setComptes replaces the list contents in place rather than swapping the list, and
 * addAccount and removeAccount both tolerate a null list. No field carries @Expose, so Gson that
 * filters on the annotation skips them all.
 */
package fr.galsavio.fr.data.models;

import fr.galsavio.fr.data.models.Account.Account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Corporation implements Serializable {

	private String idPM;

	private String raisonSociale;

	private List<Account> comptes = new ArrayList<>();

	private boolean selected;

	private boolean souscriptionReleveElectroniqueEffectuee;

	public Corporation() {
	}

	/**
	 * With copyComptes false, the new list stays empty. With true, each Account is rebuilt through
	 * new Account(account). souscriptionReleveElectroniqueEffectuee is not copied and starts
	 * false.
	 */
	public Corporation(Corporation corporation, boolean copyComptes) {
		this.idPM = corporation.idPM;
		this.raisonSociale = corporation.raisonSociale;

		if(corporation.comptes != null && copyComptes) {
			for(Account account : corporation.comptes){
				this.comptes.add(new Account(account));
			}
		}

		this.selected = corporation.selected;
	}

	public String getIdPM() {
		return idPM;
	}

	public void setIdPM(String idPM) {
		this.idPM = idPM;
	}
	
	public void setRaisonSociale(String raisonSociale) {
		this.raisonSociale = raisonSociale;
	}
	
	public String getRaisonSociale() {
		return raisonSociale;
	}

	public boolean isSouscriptionReleveElectroniqueEffectuee() {
		return souscriptionReleveElectroniqueEffectuee;
	}

	public void setSouscriptionReleveElectroniqueEffectuee(boolean souscriptionReleveElectroniqueEffectuee) {
		this.souscriptionReleveElectroniqueEffectuee = souscriptionReleveElectroniqueEffectuee;
	}

	public void setComptes(List<Account> comptes) {
		if(this.comptes == null)
			this.comptes = new ArrayList<>();
		// The copy is taken before clear(), so setComptes(getComptes()) with three accounts still
		// ends with three instead of none. A null argument throws NullPointerException here.
		List<Account> copie = new ArrayList<>(comptes);
		this.comptes.clear();
		this.comptes.addAll(copie);
	}
	
	public List<Account> getComptes() {
		// Returns the live list, so callers' changes alter this object.
		return comptes;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void addAccount(Account account) {
		// Recreates the list if it is null, so adding never fails on a missing list.
		if(this.comptes == null)
			this.comptes = new ArrayList<>();
		this.comptes.add(account);
	}
	
	public void removeAccount(Account account) {
		// A null list means there is nothing to remove.
		if(this.comptes == null)
			return;
		// Removes the first element equal to account according to Account.equals. Does nothing
		// when there is no match.
		this.comptes.remove(account);
	}
}
