/*
 * Backs a filterable RecyclerView of CardPersonneMorale items, binding each to a VHCardCombo that
 * is given the CardComboListener. mDataCopy holds the source list and mDataFull the currently
 * shown subset; the filter reads mDataCopy, rewrites mDataFull and refreshes the list.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.CardPersonneMorale;

import java.util.ArrayList;
import java.util.List;

public class CardPMComboAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Items currently displayed; getItemCount and onBindViewHolder read only from here.
     */
    private ArrayList<CardPersonneMorale> mDataFull = new ArrayList<>();
    private ArrayList<CardPersonneMorale> mDataCopy = new ArrayList<>();
    private CardComboListener cardComboListener;

    public CardPMComboAdapter(ArrayList<CardPersonneMorale> data, CardComboListener listener) {
        this.cardComboListener = listener;
        if (data != null) {
            // mDataCopy holds the caller's list itself, so later outside changes to it show up the
            // next time the filter runs.
            this.mDataCopy = data;
            mDataFull.clear();
            mDataFull.addAll(data);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mDataFull.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_combo_item, parent, false);
        return new VHCardCombo(itemView, this.cardComboListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardPersonneMorale cardPersonneMorale = mDataFull.get(position);
        ((VHCardCombo) holder).bind(cardPersonneMorale);
    }


    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    private Filter exampleFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<CardPersonneMorale> filteredList = new ArrayList<>();


            // A null or empty query restores every item.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(mDataCopy);
            } else {
                // Case-insensitive substring match on raisonSociale, e.g. query " ab " becomes
                // "ab" and matches "Cab Ltd"; items with a null raisonSociale are dropped unless
                // the query is empty.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (CardPersonneMorale c : mDataCopy) {
                    String raisonSociale = c.raisonSociale;
                    if (raisonSociale != null && raisonSociale.toLowerCase().contains(filterPattern)) {
                        filteredList.add(c);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread, so mDataFull only changes there, after
            // performFiltering has built the list in the background.
            mDataFull.clear();
            mDataFull.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
