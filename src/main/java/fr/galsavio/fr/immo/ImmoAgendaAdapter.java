/*
 * Shows a moving agenda as a flat list in which month header rows (ImmoDate) come before the
 * events of that month, and lets each header fold or unfold its events. setInitialData builds this
 * list from the raw events and tags each event with the index of its header. collapser writes a
 * header's visibility onto every event that shares that index, and reload replays every header's
 * displayCell flag and then refreshes the list once. Header holders receive the adapter at bind
 * time, and event holders receive the listener passed to the constructor.
 */
package fr.galsavio.fr.immo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoAgendaEvent;
import fr.galsavio.fr.immo.model.ImmoDate;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoDate;
import fr.galsavio.fr.immo.viewmodel.ViewHolderImmoEvent;
import fr.galsavio.fr.ui.activities.BREDActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ImmoAgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixed list of ImmoDate headers and ImmoAgendaEvent rows, in display order.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    public AppCompatActivity mContext;
    /**
     * Passed to each event holder when it is created.
     */
    private ImmoAgendaInterface mListener;

    public ImmoAgendaAdapter(Activity context, ImmoAgendaInterface listener) {
        // The activity must be the app's base activity class, or this cast throws
        // ClassCastException.
        mContext = (BREDActivity) context;
        this.mListener = listener;
    }

    /**
     * Returns the live list, not a copy, so callers can change rows without the adapter being
     * notified.
     */
    public ArrayList<Object> getData() {
        return mData;
    }

    /**
     * Replaces all rows with a copy of data and refreshes; a null data is ignored.
     */
    public void setData(ArrayList<Object> data)
    {
        if (data != null) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Groups events by calendar month and year in the order they are given, without sorting them.
     * An event in a month seen earlier, but not directly before it, starts a new header. An empty
     * list shows no rows.
     */
    public void setInitialData(ArrayList<ImmoAgendaEvent> events)
    {
        // A null list leaves the current rows unchanged.
        if (events != null) {
            ArrayList<Object> dataToShow = new ArrayList<>();
            // Counts header rows; each event stores the value current when it was placed.
            int indexDate = 0;

            if (events.isEmpty()) {
                setData(dataToShow);
                return;
            }

            // On ajoute d'abord la premiere date
            Calendar calendar = Calendar.getInstance();
            // The first event's date seeds both the first header and the month against which the
            // loop compares.
            long lastDate = events.get(indexDate).date;
            calendar.setTime(new Date(lastDate));
            dataToShow.add(new ImmoDate(indexDate, lastDate));

            // The loop starts again at the first event, which matches its own month and so gets
            // index 0 without a duplicate header.
            for (ImmoAgendaEvent event : events) {
                // On ajoute une infra entre les date différentes
                Calendar eventCalendar = Calendar.getInstance();
                eventCalendar.setTime(new Date(event.date));
                // Calendar.getInstance uses the device's default time zone, so an event near
                // midnight at a month boundary can fall into either month. Example: events on 5
                // Jan, 20 Jan and 3 Feb give [Date(0), ev, ev, Date(1), ev], with indexes 0, 0 and
                // 1.
                if (calendar.get(Calendar.MONTH) == eventCalendar.get(Calendar.MONTH) &&
                        calendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR)
                ) {
                    event.indexDate = indexDate;
                    dataToShow.add(event);
                }else{
                    calendar.setTime(new Date(event.date));
                    // A change of month or year starts a new header and moves the reference
                    // calendar to this event's date.
                    indexDate = indexDate+1;
                    dataToShow.add(new ImmoDate(indexDate, event.date));
                    event.indexDate = indexDate;
                    dataToShow.add(event);
                }
            }

            setData(dataToShow);
        }
    }

    /**
     * Sets the display flag on every event that carries the header index, but does not notify;
     * reload, or the caller, must refresh the list.
     */
    public void collapser(int index, boolean collapser)
    {
        if (getData() != null) {
            for (Object item : getData()) {
                if (item instanceof ImmoAgendaEvent) {
                    if (((ImmoAgendaEvent) item).indexDate == index) {
                        ((ImmoAgendaEvent) item).display = collapser;
                    }
                }
            }
        }
    }

    /**
     * Applies each header's displayCell flag to its events, then refreshes the whole list once.
     */
    public void reload(){
        if (getData() != null) {
            for (Object item : getData()) {
                if (item instanceof ImmoDate) {
                    collapser(((ImmoDate) item).index, ((ImmoDate) item).displayCell);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Ids are positions. The fragment turns on stable ids, so a row's id moves with its position.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    @Override public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (mData != null && position < mData.size()) {

            Object object = mData.get(position);

            // Events are type 1; headers and anything else are type 0 and use the date layout.
            if (object instanceof ImmoAgendaEvent) {
                return 1;
            } else {
                return 0;
            }
        }else{
            return 0;
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_date_item_adapter, parent, false);
                return new ViewHolderImmoDate(view, mContext);
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_event_item_adapter, parent, false);
                return new ViewHolderImmoEvent(view, mContext, mListener);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.immo_date_item_adapter, parent, false);
                return new ViewHolderImmoDate(view, mContext);
            }
        }
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Object object = mData.get(position);
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 0:
                ViewHolderImmoDate holderTitle = (ViewHolderImmoDate) holder;
                if (object instanceof ImmoDate) {
                    // The adapter itself is passed so the header holder can reach its methods.
                    holderTitle.bind((ImmoDate) object, this);
                }
                break;
            case 1:
                ViewHolderImmoEvent holderEvent = (ViewHolderImmoEvent) holder;
                if (object instanceof ImmoAgendaEvent) {
                    holderEvent.bind((ImmoAgendaEvent) object);
                }
                break;
        }
    }
}
