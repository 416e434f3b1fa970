/*
 * Gson-mapped phone details: a mobile string, a list of channels strings and a folderStatus.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class GenericContractPhone implements Serializable {
	@Expose
	public String mobile;

	@Expose
	public ArrayList<String> channels;

	@Expose
	public String folderStatus;

}
