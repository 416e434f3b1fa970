/*
 * One acte entry: its code, whether it is allowed (autorise, which arrives as a string rather than
 * a boolean), and a list of errors that each carry only a message.
 */
package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class LifeInsuranceActeItem implements Serializable {

	@Expose public String code;
	@Expose public List<LifeInsuranceActeItem.LifeInsuranceActeItemError> erreurs;
	@Expose public String autorise;

	public static class LifeInsuranceActeItemError implements Serializable {

		@Expose public String message;
	}
}
