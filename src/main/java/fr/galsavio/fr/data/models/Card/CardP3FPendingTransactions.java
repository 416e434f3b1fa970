/*
 * Wraps the transactions list, which holds each CardP3FPendingTransaction returned.
 */
package fr.galsavio.fr.data.models.Card;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class CardP3FPendingTransactions implements Serializable {

	@Expose public ArrayList<CardP3FPendingTransaction> transactions;
}
