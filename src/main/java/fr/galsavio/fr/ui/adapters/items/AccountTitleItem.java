/*
 * Header item for account lists, holding a titulaire text and, optionally, an account number and a
 * date text. Constructors without a type argument tag it TITLE, while those taking an
 * AccountItemType let the caller choose another tag. The Account, LifeInsurance and
 * ExternalAccount constructors read their text from that object, so it must be non-null, and any
 * field they don't set stays null.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;

public class AccountTitleItem extends AccountItem {
    public String titulaire;
    public String accountNumber;
    public String dateText;

    public AccountTitleItem(String titulaire) {
        super(AccountItemType.TITLE);
        this.titulaire = titulaire;
    }

    public AccountTitleItem(String titulaire, AccountItemType type) {
        super(type);
        this.titulaire = titulaire;
    }

    public AccountTitleItem(String titulaire, String accountNumber, String dateText) {
        super(AccountItemType.TITLE);
        this.titulaire = titulaire;
        this.accountNumber = accountNumber;
        this.dateText = dateText;
    }

    public AccountTitleItem(String titulaire, String accountNumber, String dateText, AccountItemType type) {
        super(type);
        this.titulaire = titulaire;
        this.accountNumber = accountNumber;
        this.dateText = dateText;
    }

    public AccountTitleItem(Account account) {
        super(AccountItemType.TITLE);
        this.titulaire = account.intitule;
        // numeroFormateInsecable becomes the account number; the date text stays null.
        this.accountNumber = account.numeroFormateInsecable;
    }

    public AccountTitleItem(LifeInsurance lifeInsurance) {
        super(AccountItemType.TITLE);
        this.titulaire = lifeInsurance.titulaire;
    }

    public AccountTitleItem(ExternalAccount externalAccount) {
        super(AccountItemType.TITLE);
        this.titulaire = externalAccount.libelle;
    }

    public String getTitulaire() {
        return titulaire;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getDateText() {
        return dateText;
    }
}
