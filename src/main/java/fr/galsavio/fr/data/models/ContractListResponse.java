/*
 * Contract list response. The list starts empty, so it is null only if the JSON carries an
 * explicit null.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ContractListResponse {

	@Expose
	public List<Contract> listeContrats = new ArrayList<>();
	
}
