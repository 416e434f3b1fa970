/*
 * Holds one row of a card combo list. bind shows an entity's raisonSociale and idPM, separated by
 * a space, and sends taps on the row to the listener with that entity. A null entity leaves the
 * text and click handler unchanged.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.CardPersonneMorale;

public class VHCardCombo extends RecyclerView.ViewHolder {

    public AppCompatTextView mText;
    private CardComboListener meetingComboListener;
    public View mView;

    public VHCardCombo(View itemView, CardComboListener listener) {
        super(itemView);
        meetingComboListener = listener;
        mText = (AppCompatTextView) itemView.findViewById(R.id.text);
        mView = itemView;
    }

    public void bind(CardPersonneMorale meeting) {
        if (meeting != null) {
            mText.setText(meeting.raisonSociale + " " + meeting.idPM);
            mView.setOnClickListener(view -> meetingComboListener.onClick(meeting));
        }

    }
}
