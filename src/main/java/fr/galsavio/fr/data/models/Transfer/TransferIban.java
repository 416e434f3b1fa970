package fr.galsavio.fr.data.models.Transfer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An IBAN with its BIC. Its text is the IBAN, as the pending-transfer list prints it.
 */
public class TransferIban implements Serializable {

	@Expose public String iban;
	@Expose public String bic;

	/**
	 * Gives only the IBAN, null when absent; the BIC never shows in the text.
	 */
	@Override
	public String toString() {
		return iban;
	}

}
