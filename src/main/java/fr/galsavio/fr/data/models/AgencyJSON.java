/*
 * Wraps a list of agencies, each parsed as a BankOffice, for Gson mapping.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class AgencyJSON implements Serializable {

	@Expose
	public ArrayList<BankOffice> agencies;
	
	
}
