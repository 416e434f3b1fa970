/*
 * Contact preferences for email, SMS, mail and telephone, plus a consent for banking transactions,
 * held as Boolean wrappers that stay null rather than false when unset.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class PersonalData implements Serializable {

	@Expose public Boolean preferenceDeContactParEmail;
	@Expose public Boolean preferenceDeContactParSms;
	@Expose public Boolean preferenceDeContactParCourrier;
	@Expose public Boolean preferenceDeContactParTelephone;
	@Expose public Boolean autorisationTransactionsBancaires;

}
