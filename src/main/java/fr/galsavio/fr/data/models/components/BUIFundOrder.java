package fr.galsavio.fr.data.models.components;

import com.google.gson.annotations.Expose;

import fr.galsavio.fr.data.models.FundOrderMoney;

/**
 * One row of a cash order: a number (amount) of packs of amountMultiplier euros of money, with the
 * totals in euros and in weight that the row adds to the order.
 */
public class BUIFundOrder extends BREDUIComponent {

	@Expose public FundOrderMoney money;
	@Expose public int imageMoney;
	@Expose public int amountMultiplier;
	@Expose public double amount;
	/**
	 * For example, 3 packs with an amountMultiplier of 50 make an amountTotal of 150 euros.
	 */
	@Expose public double amountTotal;
	@Expose public double poid;
	@Expose public double poidTotal;

}
