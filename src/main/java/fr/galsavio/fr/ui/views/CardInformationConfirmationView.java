/*
 * Inflates its summary layout into itself at construction. After that, setCard and
 * setOperationInformation each fill their own text views, so they can be called in any order.
 */
package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.Card;

/**
 * Summary shown before asking for information on a card operation: the card, then the amount,
 * merchant and date of the operation.
 */
public class CardInformationConfirmationView extends LinearLayout {

    public CardInformationConfirmationView(Context context) {
        super(context);
        LinearLayout.inflate(getContext(), R.layout.view_card_information_confirmation, this);
    }

    public void setCard(Card card) {
        // A null card leaves the card rows as the layout has them. A missing holder or number
        // shows empty text; present values are trimmed.
        if (card != null) {
            ((TextView) findViewById(R.id.cardTextView)).setText(card.titulaire != null ? card.titulaire.trim() : "");
            ((TextView) findViewById(R.id.cardNumberTextView)).setText(card.numeroFormat != null ? card.numeroFormat.trim() : "");
        }
    }

    /**
     * The amount is shown as given with a euro sign appended, so "12,50" becomes "12,50 €"; no
     * number formatting is applied.
     */
    public void setOperationInformation(String amount, String seller, String date) {
        ((TextView) findViewById(R.id.amountTextView)).setText(amount + " €");
        ((TextView) findViewById(R.id.sellerTextView)).setText(seller);
        ((TextView) findViewById(R.id.dateTextView)).setText(date);
    }
}
