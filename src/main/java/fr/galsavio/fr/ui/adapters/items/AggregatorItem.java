/*
 * Item tagged AGREGATOR that can hold one AggregatorRecipients entry from an
 * AccountAggregatorTransfer.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorTransfer;

public class AggregatorItem  extends AccountItem {
    /**
     * Built this way, aggregatorTransfer stays null.
     */
    public AggregatorItem() {
        super(AccountItemType.AGREGATOR);
    }

    public AccountAggregatorTransfer.AggregatorRecipients aggregatorTransfer;

    public AggregatorItem(AccountAggregatorTransfer.AggregatorRecipients aggregatorTransfer) {
        super(AccountItemType.AGREGATOR);
        this.aggregatorTransfer = aggregatorTransfer;
    }
}
