/*
 * Holds one instalment: its amount as a double and its debit date left as text.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CardP3FMonthlyPayment implements Serializable {

	@Expose public double monthlyPaymentAmount;
	@Expose public String monthlyPaymentDebitDate;
}
