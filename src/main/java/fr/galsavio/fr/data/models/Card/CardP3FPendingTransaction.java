/*
 * Holds a pending transaction with its instalments, merchant, purchase and deadline dates as text,
 * and its total amount.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class CardP3FPendingTransaction implements Serializable {

	@Expose public List<CardP3FMonthlyPayment> monthlyPayments;
			/**
			 * This field has no Expose, so an Expose-only Gson leaves it false after parsing.
			 */
			public boolean alreadyCalled;
	@Expose public String merchantName;
	@Expose public String p3fFileNumber;
	@Expose public String purchaseDate;
	@Expose public String responseDeadline;
	@Expose public double totalAmount;
}
