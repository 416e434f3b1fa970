/*
 * Binds one row of a meeting choice list, filled either from an agency meeting or from a bank
 * office. Tapping the row hands the chosen value to the MeetingComboListener given at
 * construction: only the zipcode for a meeting, or the whole object for a bank office.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.AgencyMeeting;
import fr.galsavio.fr.data.models.BankOffice;

public class VHAgencyMeeting extends RecyclerView.ViewHolder {
    public View mView;
    public AppCompatTextView mText;
    private MeetingComboListener meetingComboListener;

    public VHAgencyMeeting(View itemView, int singleSelection, MeetingComboListener clickListener) {
        super(itemView);
        meetingComboListener = clickListener;
        mText = itemView.findViewById(R.id.text);
        mView = itemView;
    }

    public void bind(AgencyMeeting agencyMeeting) {
        // With a null meeting nothing is changed, so a recycled row keeps the text and click
        // handler from its earlier bind.
        if (agencyMeeting != null) {
            mText.setText(agencyMeeting.libelle);
            mView.setOnClickListener(v -> meetingComboListener.onClick(agencyMeeting.zipcode));
        }
    }

    public void bind(BankOffice bankOffice) {
         if (bankOffice!=null){
            mText.setText(bankOffice.town + " - " + bankOffice.street);
            mView.setOnClickListener(v -> {
                Log.e("VHAgencyMeeting", "VH---> bankOffice");
                meetingComboListener.onClick(bankOffice);
            });
        } else {
            Log.e("VHAgencyMeeting", "VH---> bankOffice est null");
        }
    }

}
