/*
 * Header row for an operation list, carrying a title, an amount string, a poste, pending-operation
 * text, and solde and intraday figures.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Poste;

public class OperationHeaderItem extends OperationAbstractItem {

    public String headerTitle;
    public String amount;

    public Poste poste;

    public String pendingOperation;
    public double solde;
    public double intraday;

    /**
     * The no-argument form fixes the type to the HEADER ordinal, while the int forms let a caller
     * store any type value.
     */
    public OperationHeaderItem() {
        super(OperationItemType.HEADER);
    }

    public OperationHeaderItem(final String headerTitle, final String amount, final int type) {
        super(type);
        this.headerTitle = headerTitle;
        this.amount = amount;
    }

    public OperationHeaderItem(final int type) {
        super(type);
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getAmount() {
        return amount;
    }
}
