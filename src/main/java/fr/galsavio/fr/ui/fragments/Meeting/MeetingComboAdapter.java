/*
 * Shows a mixed list of BankOffice and AgencyMeeting items in a RecyclerView and narrows it by
 * typed text. Two lists are kept: mDataCopy is the source that the filter always searches, and
 * mDataFull is what the adapter counts and binds. The filter builds a new list of matches, then
 * publishResults replaces the contents of mDataFull and redraws. Every row uses the same
 * VHAgencyMeeting holder, which gets the type code and listener passed to the constructor.
 */
package fr.galsavio.fr.ui.fragments.Meeting;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.AgencyMeeting;
import fr.galsavio.fr.data.models.BankOffice;

import java.util.ArrayList;
import java.util.List;

public class MeetingComboAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {


    private int mType = -1;
    private MeetingComboListener meetingComboListener;
    /**
     * Rows currently shown. getItemCount and onBindViewHolder read only this list, and
     * publishResults refills it.
     */
    private ArrayList<Object> mDataFull = new ArrayList<>();
    /**
     * Unfiltered source that the filter searches. The constructor stores the caller's list itself
     * rather than a copy, so later changes to that list show up in the next filter pass.
     */
    private ArrayList<Object> mDataCopy = new ArrayList<>();

    public MeetingComboAdapter(ArrayList<Object> mData, int type, MeetingComboListener listener) {
        this.mType = type;
        this.meetingComboListener = listener;

        if (mData != null) {
            this.mDataCopy = mData;
            mDataFull.clear();
            mDataFull.addAll(mData);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {

        return mDataFull.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        return new VHAgencyMeeting(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.meeting_combo_item, viewGroup, false), mType, meetingComboListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {

        Object mData = mDataFull.get(position);

        // Only one holder type is ever created, so this cast always holds. Objects of other
        // classes are left unbound.
        VHAgencyMeeting vhagencyMeeting = (VHAgencyMeeting) viewHolder;

        if (mData instanceof BankOffice) {
            vhagencyMeeting.bind((BankOffice) mData);
        } else if (mData instanceof AgencyMeeting) {
            vhagencyMeeting.bind((AgencyMeeting) mData);
        }
    }

    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    private Filter exampleFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Object> filteredList = new ArrayList<>();

            // A null or empty query restores every source item, including items of other classes
            // that a non-empty query would drop.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(mDataCopy);
            } else {
                // Matching is a case-insensitive substring test: a query of " Rue " becomes "rue"
                // and matches a BankOffice whose street contains "RUE". Offices with a null street
                // never match, and AgencyMeeting items are matched on libelle.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (Object item : mDataCopy) {
                    if (item instanceof BankOffice && ((BankOffice) item).street != null && ((BankOffice) item).street.toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    } else if (item instanceof AgencyMeeting && ((AgencyMeeting) item).libelle.toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is cleared and refilled in place rather than reassigned, so mDataCopy
            // is left untouched.
            mDataFull.clear();
            mDataFull.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
