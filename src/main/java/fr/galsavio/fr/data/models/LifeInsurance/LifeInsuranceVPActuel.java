package fr.galsavio.fr.data.models.LifeInsurance;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The scheduled payment in force on a contract. Dates are epoch milliseconds; a stop date of 0
 * means the payments go on.
 */
public class LifeInsuranceVPActuel implements Serializable {

	@Expose public Montant			montant;
	@Expose public Periodicite		periodicite;
	@Expose public Prelevement		prelevement;
	@Expose public Revalorisation	revalorisation;

	public static class Montant implements Serializable {
		/**
		 * The amount is text, not a number.
		 */
		@Expose public String montantBrut;
	}

	public static class Periodicite implements Serializable {
		@Expose public String codePeriodicite;
	}

	public static class Prelevement implements Serializable {
		@Expose public long datePrelevement;
		/**
		 * A missing key also reads as 0, so it cannot be told apart from payments that go on.
		 */
		@Expose public long dateArretPrelevement;
	}

	public static class Revalorisation implements Serializable {
		/**
		 * A String, not a boolean. It is read as sent.
		 */
		@Expose public String revalorise;
	}

}
