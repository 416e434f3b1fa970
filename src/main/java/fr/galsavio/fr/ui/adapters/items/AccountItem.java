/*
 * Serializable base for every account list item: it holds the item type tag, a selection flag, and
 * two flags that default to false.
 */
package fr.galsavio.fr.ui.adapters.items;

import java.io.Serializable;

public class AccountItem implements Serializable {
    public AccountItemType itemType;
    public boolean selected;
    public boolean isComptePro = false;
    public boolean isCreditAccount = false;

    public AccountItem(AccountItemType itemType) {
        this.itemType = itemType;
    }

    /**
     * Returns null here; CustomAccountItem overrides both IBAN getters.
     */
    public String getIBAN() {
        return null;
    }

    public String getIBAN4() {
        return null;
    }
}
