/*
 * One pending request: a long date, state and subject strings, a flag, and a
 * PendingApplicationDetail.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class PendingApplication {
	
	@Expose public long						date;
	@Expose public String					etat;
	@Expose public String					objet;
	@Expose public boolean                     demandeCarteCS;
	@Expose public PendingApplicationDetail detail;

}
