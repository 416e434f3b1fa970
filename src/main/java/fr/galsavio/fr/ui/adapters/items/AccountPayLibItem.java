/*
 * Item tagged PAYLIB that pairs a PaylibContact with an optional debit account. No constructor
 * sets amount or libelle, so they stay null until the caller writes them.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Paylib.PaylibContact;

import java.io.Serializable;

public class AccountPayLibItem extends AccountItem implements Serializable {
    public PaylibContact paylibContact;
    public AccountPosteItem debitAccount;
    public Double amount;
    public String libelle;

    public AccountPayLibItem(PaylibContact paylibContact) {
        super(AccountItemType.PAYLIB);
        this.paylibContact = paylibContact;
    }

    public AccountPayLibItem(PaylibContact paylibContact, AccountPosteItem debitAccount) {
        super(AccountItemType.PAYLIB);
        this.paylibContact = paylibContact;
        this.debitAccount = debitAccount;
    }


}
