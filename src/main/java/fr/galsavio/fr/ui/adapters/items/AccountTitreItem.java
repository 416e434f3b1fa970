/*
 * Wraps a Poste as an item tagged TITRE and keeps its montantTitres and montantCoupons sums for
 * display.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.Somme;

public class AccountTitreItem extends AccountItem {
    private Somme montantTitres;
    private Somme montantCoupons;
    private Poste titre;

    public AccountTitreItem(Poste titre) {
        super(AccountItemType.TITRE);
        this.titre = titre;
        // The poste is dereferenced here, so a null poste throws.
        this.montantTitres = titre.montantTitres;
        this.montantCoupons = titre.montantCoupons;
    }

    public Somme getMontantTitres() {
        return montantTitres;
    }

    public Somme getMontantCoupons() {
        return montantCoupons;
    }

    public Poste getTitre() {
        return titre;
    }
}
