/*
 * Serializable holder for one selected route string, set through the constructor and exposed to
 * Gson.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class MoneyPitchTemp implements Serializable {

	@Expose public String routeSelected;

	public MoneyPitchTemp(String routeSelected) {
		this.routeSelected = routeSelected;
	}

}
