/*
 * Item tagged INSURANCE_TRANSFER for one ListeChoixRib, copying its titulaire, bank name and iban
 * into public fields.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.ListeChoixRib;

public class AccountLifeInsuranceVersementItem extends AccountItem {

    public ListeChoixRib listeChoixRib;
    public String titulaire;
    public String iban;
    public String nomBanque;

    public AccountLifeInsuranceVersementItem(ListeChoixRib listeChoixRib) {
        super(AccountItemType.INSURANCE_TRANSFER);

        this.listeChoixRib = listeChoixRib;
        // A null ListeChoixRib leaves all three copied fields null.
        if( listeChoixRib != null )
        {
            this.titulaire = listeChoixRib.titulaire;
            this.nomBanque = listeChoixRib.nomBanque;
            this.iban = listeChoixRib.iban;
        }
    }
}
