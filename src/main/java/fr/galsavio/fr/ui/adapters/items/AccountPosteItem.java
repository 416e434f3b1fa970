/*
 * Item tagged POSTE that caches display values from a Poste: balance, currency symbol, label and
 * update date. These are read only when the poste and its solde are non-null; otherwise amount
 * stays null and date stays 0. The remaining public fields are left for the caller.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.Somme;

import java.io.Serializable;

public class AccountPosteItem extends AccountItem implements Serializable {
    public Poste poste;
    public Account account;
    public String accountNumber;
    public boolean interne;

    public String numero;
    public String numeroSur9;

    public Double amount;
    public String deviseSymbole;
    public String posteLibelle;
    public long date;


    public AccountPosteItem(Poste poste) {
        super(AccountItemType.POSTE);

        this.poste = poste;
        if( poste != null )
        {
            if( poste.solde != null )
            {
                this.amount = poste.solde.valeur;
                // When solde is present, its monnaie must be non-null too, because its symbole is
                // read directly.
                this.deviseSymbole = poste.solde.monnaie.symbole;
                // libellePoste is used as the label when libelle is null.
                if( poste.libelle!=null )
                {
                    this.posteLibelle = poste.libelle;
                }
                else
                {
                    this.posteLibelle = poste.libellePoste;
                }

                this.date = poste.dateMAJ;
            }
        }
    }
}
