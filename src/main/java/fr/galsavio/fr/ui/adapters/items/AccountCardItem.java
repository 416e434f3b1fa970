/*
 * Wraps a card Poste as an item tagged CARD and keeps its montantCarte10 and montantCarteMois sums
 * for display through getters.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.Somme;

public class AccountCardItem extends AccountItem {
    private Somme montant10;
    private Somme montantMois;
    private Poste card;

    public AccountCardItem(Poste card) {
        super(AccountItemType.CARD);
        this.card = card;
        // The card is dereferenced here, so it must not be null. The two sums are the references
        // the poste held at construction.
        this.montant10 = card.montantCarte10;
        this.montantMois = card.montantCarteMois;
    }

    public Somme getMontant10() {
        return montant10;
    }

    public Somme getMontantMois() {
        return montantMois;
    }

    public Poste getCard() {
        return card;
    }
}
