/*
 * Account-list entry of the DONATION type. It is built either from an external account or from a
 * bare title, and its IBAN getters read from the wrapped account.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.Poste;

public class DonationAccountItem extends AccountItem {

    public ExternalAccount account;

    public String title;
    public Poste poste;

    public DonationAccountItem(ExternalAccount account) {
        super(AccountItemType.DONATION);

        this.account = account;
    }

    public DonationAccountItem(final String title) {
        super(AccountItemType.DONATION);
        this.title = title;
    }

    @Override
    public String getIBAN() {
        // Null when there is no account or the account has no IBAN; otherwise the IBAN with
        // leading and trailing whitespace trimmed.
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
        // The item must have been built with an account: with the title constructor, account is
        // null and this dereference throws NullPointerException.
        return this.account.iban4;
    }
}
