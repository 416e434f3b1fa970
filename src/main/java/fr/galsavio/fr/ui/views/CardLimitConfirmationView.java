package fr.galsavio.fr.ui.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.utils.SommeNumberFormat;

/**
 * Summary shown before a card limit change: the card, the current and new limits, the duration of
 * the change and how long the request takes to be handled.
 */
public class CardLimitConfirmationView extends LinearLayout {

    public CardLimitConfirmationView(Context context) {
        super(context);
        LinearLayout.inflate(getContext(), R.layout.view_card_limit_confirmation_summary, this);
    }

    public void setCard(Card card) {
        // A null card leaves the previous texts. A missing holder or number shows as empty, and
        // the values are trimmed.
        if (card != null) {
            ((TextView) findViewById(R.id.cardTextView)).setText(card.titulaire != null ? card.titulaire.trim() : "");
            ((TextView) findViewById(R.id.cardNumberTextView)).setText(card.numeroFormat != null ? card.numeroFormat.trim() : "");
        }
    }

    /**
     * The limits come as numbers in text ("1500"); one that does not parse is shown as it is.
     */
    public void setLimitInformation(String currentLimit, String newLimit, String duration) {
        ((TextView) findViewById(R.id.currentLimitTextView)).setText(formatLimit(currentLimit));
        ((TextView) findViewById(R.id.newLimitTextView)).setText(formatLimit(newLimit));
        ((TextView) findViewById(R.id.durationTextView)).setText(duration);
    }

    public void setTreatmentInformation(String treatment) {
        ((TextView) findViewById(R.id.treatmentTextView)).setText(treatment);
    }

    /**
     * Double.valueOf accepts a dot decimal ("1500.5") but not a comma one ("1500,5"), so comma
     * values are shown raw. A null limit ends up as null text.
     */
    private static String formatLimit(String limit) {
        try {
            return SommeNumberFormat.formatMoneyEntier(Double.valueOf(limit)) + " €";
        } catch (NumberFormatException | NullPointerException e) {
            return limit;
        }
    }
}
