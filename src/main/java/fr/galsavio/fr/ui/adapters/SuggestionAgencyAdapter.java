/*
 * Shows agency search suggestions from a Cursor, but reads each row's BankOffice from a separate
 * list at the cursor's position, so the list and the cursor rows must line up one to one. Rows
 * show the title, the full address and, when known, a formatted distance. The map icon carries its
 * row index so one shared click listener can fetch the agency through getAgency.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.ui.activities.SearchableActivity;

import java.util.List;

public class SuggestionAgencyAdapter extends CursorAdapter {

    private List items;
    private View.OnClickListener iconClickListener;
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        BankOffice bankOfficeItem  = (BankOffice) items.get(cursor.getPosition());

        // Initialize textView with appropriate data
        TextView titleText = (TextView) view.findViewById(R.id.titleTextView);
        TextView addressText = (TextView) view.findViewById(R.id.addressTextView);
        TextView distanceText = (TextView) view.findViewById(R.id.distanceTextView);

            titleText.setText(bankOfficeItem.title);
            addressText.setText(bankOfficeItem.getFullAddress());
        // Zero or negative distances are treated as unknown and not written.
        if(bankOfficeItem.distance > 0) {
            distanceText.setText(SearchableActivity.formatDistance(bankOfficeItem.distance));
        }

        ImageView mapIcon = (ImageView) view.findViewById(R.id.iconView);
        mapIcon.setTag(cursor.getPosition());
        mapIcon.setOnClickListener(iconClickListener);

    }

    public SuggestionAgencyAdapter(Context context, Cursor cursor, List items) {
        // Passing false turns off auto-requery, so the cursor is not requeried when its content
        // changes.
        super(context, cursor, false);
        this.items = items;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.agency_list_item, parent, false);
    }

    public BankOffice getAgency(int index) {
        // Returns null for an index past the end of the list.
        if (items != null && items.size() > index) {
            return (BankOffice) items.get(index);
        }
        return null;
    }

    public void setIconClickListener(View.OnClickListener listener) {
        this.iconClickListener = listener;
        // Rebinding lets rows already on screen attach the new listener.
        notifyDataSetChanged();
    }

}
