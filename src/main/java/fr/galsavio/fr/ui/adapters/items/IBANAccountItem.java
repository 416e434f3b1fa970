/*
 * Serializable account-list entry of the IBAN type holding a raw IBAN string, which getIBAN
 * returns untrimmed.
 */
package fr.galsavio.fr.ui.adapters.items;

import java.io.Serializable;

public class IBANAccountItem extends AccountItem implements Serializable {

    private String mIban;

    public IBANAccountItem(String iban) {
        super(AccountItemType.IBAN);

        this.mIban = iban;
    }

    @Override
    public String getIBAN() {
        return mIban;
    }
}
