/*
 * Serializable account-list entry of the EXTERNALACCOUNT type that wraps one external account and
 * exposes its IBAN, its iban4 value and the account itself.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.ExternalAccount;

import java.io.Serializable;

public class ExternalAccountItem extends AccountItem implements Serializable {

    private ExternalAccount account;

    public ExternalAccountItem(ExternalAccount account) {
        super(AccountItemType.EXTERNALACCOUNT);

        this.account = account;
    }

    @Override
    public String getIBAN() {
        // Returns null if the account or its IBAN is null, and otherwise the IBAN trimmed of
        // surrounding whitespace.
        String newIban = null;
        if (null != account) {
            final String iban = account.iban;
            if (null != iban) {
                newIban = iban.trim();
            }
        }
        return newIban;
    }

    @Override
    public String getIBAN4() {
        // Unlike getIBAN there is no null check here, so the constructor must have received a
        // non-null account.
        return account.iban4;
    }

    /*
    ====================
     ACCESSOR
    ====================
     */

    public ExternalAccount getAccount() {
        return account;
    }

}
