/*
 * Four Gson-exposed phone number strings, mobile and fixed, with and without the Pro suffix, all
 * null until filled.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

public class PhoneNumbers {
	@Expose public String numeroMobilePro;
	@Expose public String numeroMobile;
	@Expose public String numeroFixePro;
	@Expose public String numeroFixe;
	
	public PhoneNumbers() {}
}
