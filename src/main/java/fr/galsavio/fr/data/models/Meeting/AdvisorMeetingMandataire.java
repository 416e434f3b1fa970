/*
 * One account entry, with its numero and label (intitule), as listed under comptesMandataire.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AdvisorMeetingMandataire implements Serializable {

	@Expose public String numero;
	@Expose public String intitule;
}
