/*
 * Gson-exposed fields for one option. The primitive booleans read false when absent, while
 * souscriptionPossible and resiliationPossible stay null, which tells a missing value apart from
 * false.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class Option  {

	@Expose public String id;
	@Expose public String nom;
	@Expose public boolean instanceCloture;
	@Expose public String dateSouscription;
	@Expose public boolean souscrit;
	@Expose public boolean modificationPossible;
	@Expose public Boolean souscriptionPossible;
	@Expose public Boolean resiliationPossible;

}
