/*
 * One phone number together with two type codes, typeDeTelephoneCode and typePriveProCode, all
 * kept as strings.
 */
package fr.galsavio.fr.data.models.Meeting;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AdvisorMeetingPhone implements Serializable {

	@Expose public String numeroTelephone;
	@Expose public String typeDeTelephoneCode;
	@Expose public String typePriveProCode;
}
