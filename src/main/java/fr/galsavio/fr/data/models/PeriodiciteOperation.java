/*
 * Pairs a periodicity code with its label; PEL holds one as periodiciteOperation.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PeriodiciteOperation implements Serializable {

	@Expose public String	libellePeriodicite;
	@Expose public String	codePeriodicite;
	
}
