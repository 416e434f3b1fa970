/*
 * Account item tagged PFM when built empty, or POSTE when built from a Poste, carrying display
 * values taken from that poste. The Poste constructor reads the balance value, currency symbol,
 * label and update date only when the poste and its solde are non-null. The aggregator, account,
 * accountNumber and numero fields are left for the caller to fill.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregator;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.Somme;

public class AccountAggregatorItem extends AccountItem {
    public AccountAggregator aggregator;
    public String accountNumber;
    public Account account;
    public Poste poste;
    public Double amount;
    public String numero;

    public String deviseSymbole;
    public String posteLibelle;
    public long date;


    public AccountAggregatorItem() {
        super(AccountItemType.PFM);
    }

    public AccountAggregatorItem(Poste poste) {
        super(AccountItemType.POSTE);

        this.poste = poste;
        if( poste != null )
        {
            if( poste.solde != null )
            {
                this.amount = poste.solde.valeur;
                this.deviseSymbole = poste.solde.monnaie.symbole;
                if( poste.libelle!=null )
                {
                    this.posteLibelle = poste.libelle;
                }
                else
                {
                    // libellePoste is the fallback label used when libelle is null.
                    this.posteLibelle = poste.libellePoste;
                }

                this.date = poste.dateMAJ;
            }
        }
    }
}
