/*
 * Serializable record with a name, status and id, an opposition id and period, operation details
 * as a string, and a list of PrelevementMoneyOrder entries. Both nested types are inner classes
 * rather than static ones.
 */
package fr.galsavio.fr.data.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class PrelevCreancier implements Serializable {

	@Expose public String							name;
	@Expose public String							status;
	@Expose public String							id;
	@Expose public PrelevementOppositionPeriod		oppositionPeriod;
	@Expose public String							oppositionId;
	@Expose public String							operationDetails;
	@Expose public ArrayList<PrelevementMoneyOrder>	moneyOrders;

	/**
	 * As a non-static inner class, each instance holds a hidden reference to an enclosing
	 * PrelevCreancier, and Java serialization writes that outer instance along with it.
	 */
	public class PrelevementMoneyOrder implements Serializable {

		@Expose public String							creditorName;
		@Expose public String							creditorId;
		@Expose public String							moneyOrderReference;
		@Expose public String							oppositionType;
		@Expose public String							accountNumber;
		@Expose public long								debut;
		@Expose public long								fin;
		@Expose public String							oppositionId;
		@Expose public PrelevementOppositionPeriod		oppositionPeriod;
		@Expose public double							amount;
		@Expose public String							status;
		@Expose public long								lastOperationDate;
		public boolean									showButton		= false;
	}

	/**
	 * Declares no fields, so an instance keeps none of the period's content, only whether the
	 * reference is null.
	 */
	public class PrelevementOppositionPeriod implements Serializable {
	}

}
