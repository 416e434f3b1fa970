/*
 * Callback interface notified with the CardPersonneMorale that was clicked.
 */
package fr.galsavio.fr.ui.fragments.Card;

import fr.galsavio.fr.data.models.Card.CardPersonneMorale;

public interface CardComboListener {

    public void onClick(CardPersonneMorale card);
}
