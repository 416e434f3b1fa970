/*
 * Shows appointment availability as a list of day rows. Each day row can expand into a
 * three-column grid of hour buttons. Special rows for more slots, info and empty days are chosen
 * from flags on each item. The outer adapter owns a copy of the day list. Each day row builds a
 * nested TimeSlotAdapter, and a tap on one of its hour buttons writes the chosen hour into the day
 * model and into the AdvisorMeetingStepInfo singleton, then reports back through a listener set in
 * bind. That listener clears the hour on other days and refreshes the whole list. More and info
 * taps go out through the MeetingRdvInterface given to the constructor.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingCalendar;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeetingStepInfo;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MeetingRdvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Handed to each view holder, where the day row builds its grid layout manager from it, and
     * used by TimeSlotAdapter to load button backgrounds.
     */
    public FragmentActivity mContext;
    /**
     * When true, the next bind of position 0 expands its grid. bind then sets this to false, so it
     * happens once per setShowFirstItem(true).
     */
    private boolean showFirstItem = true;
    /**
     * Receives the more-slots and info taps. Hour selections are handled by the listener built in
     * bind and are not passed to this field.
     */
    public MeetingRdvInterface meetingRdvInterface;
    /**
     * Adapter-owned list that setData refills. The slot objects are shared with the caller, so
     * selections written into them are visible there too.
     */
    private ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> mData = new ArrayList<>();

    public MeetingRdvAdapter(FragmentActivity mContext, MeetingRdvInterface meetingRdvInterface) {
        this.mContext = mContext;
        this.meetingRdvInterface=meetingRdvInterface;
    }

    public void setShowFirstItem(boolean showFirstItem) {
        this.showFirstItem = showFirstItem;
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the list is replaced and
     * every row rebinds.
     */
    public void setData(ArrayList<AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot> data) {
        if (data != null) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Flags are tested in order, so an item with several set takes the first: more button
        // gives 1, info gives 2, no slot gives 3, and a plain day gives 0. These codes must match
        // the cases in onCreateViewHolder.
        if(mData!=null && mData.get(position).isMoreButton)return 1;
        else if(mData!=null && mData.get(position).isInfoButton)return 2;
        else if(mData!=null && mData.get(position).notTimeSlot)return 3;
        else return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {
            
            case 0:
                return new ViewHolderMeetingRdvItem(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_rdv_item, parent, false),
                        mContext
                );
            case 1:
                return new ViewHolderMeetingMoreItem(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_rdv_more_item, parent, false),
                        mContext
                );
            case 2:
                return new ViewHolderMeetingInfoItem(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_info_item, parent, false),
                        mContext
                );
            case 3:
                return new ViewHolderMeetingEmptyItem(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_empty_item, parent, false),
                        mContext
                );
            // Unknown view types fall back to a day row, the same as type 0.
            default:
                return new ViewHolderMeetingRdvItem(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_rdv_item, parent, false),
                        mContext
                );
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // More and info rows carry no per-item data; their tap handlers are wired in their
        // constructors.
        if(holder instanceof ViewHolderMeetingMoreItem || holder instanceof ViewHolderMeetingInfoItem)return;
        if(holder instanceof ViewHolderMeetingEmptyItem) {
            ViewHolderMeetingEmptyItem empty =(ViewHolderMeetingEmptyItem)holder;
            AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot timeSlot = mData.get(position);
            if(timeSlot != null){
                // String concatenation turns emptyText into text before it is set.
                empty.notTimeSlotTV.setText("" + timeSlot.emptyText);
            }
        }
        else ((ViewHolderMeetingRdvItem) holder).bind(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when rows are added or removed before
        // it.
        return position;
    }

    /**
     * Row whose only action is forwarding a tap on its text to getInfo.
     */
    public class ViewHolderMeetingInfoItem extends RecyclerView.ViewHolder {

        public TextView moreTimeSlot;
        public ViewHolderMeetingInfoItem(View view, Activity a) {
            super(view);

        moreTimeSlot=(TextView)view.findViewById(R.id.moreTimeSlot);
        moreTimeSlot.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              
              if(meetingRdvInterface!=null)meetingRdvInterface.getInfo();


          }
        });

        }
    }

    public class ViewHolderMeetingEmptyItem extends RecyclerView.ViewHolder {

        public AppCompatTextView notTimeSlotTV;

        public ViewHolderMeetingEmptyItem(View view, Activity a) {
            super(view);
            notTimeSlotTV=(AppCompatTextView) view.findViewById(R.id.notTimeSlotTV);
        }
    }

    public class ViewHolderMeetingMoreItem extends RecyclerView.ViewHolder {
        
        public TextView moreTimeSlot;

        
        public ViewHolderMeetingMoreItem(View view, Activity a) {
            super(view);
            
            moreTimeSlot=(TextView)view.findViewById(R.id.moreTimeSlot);
            // Forwards the tap to moreTimeSlot; the logs record whether a listener was present.
            moreTimeSlot.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  Log.e("MEETOINGDEBUG","## view holder moretimeslot ##");
                  if(meetingRdvInterface!=null) {
                      Log.e("MEETOINGDEBUG","## interface ok ##");
                      meetingRdvInterface.moreTimeSlot();
                  }
                  else Log.e("MEETOINGDEBUG","## interface KO ##");


              }
            });

        }
    }

    /**
     * Day row: a header with the formatted date and a chevron, above a collapsible grid of hour
     * buttons.
     */
    public class ViewHolderMeetingRdvItem extends RecyclerView.ViewHolder {

        public BredAppCompatTextViewV5 iconChevron;
        public LinearLayout header;
        public RecyclerView gridview;
        public TextView dateTextView = null;

        public ViewHolderMeetingRdvItem(View view, Activity a) {
            super(view);

            iconChevron = (BredAppCompatTextViewV5) view.findViewById(R.id.iconChevron);
            header = view.findViewById(R.id.header);
            gridview = (RecyclerView) view.findViewById(R.id.gridview);

            // Three hour buttons per grid row.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(a, 3);
            gridview.setLayoutManager(mLayoutManager);

            dateTextView = (TextView) view.findViewById(R.id.dateTextView);

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header taps toggle the grid between VISIBLE and GONE and set the matching
                    // chevron glyph. bind uses the same glyph for the row it opens.
                    if (gridview.getVisibility() == View.VISIBLE) {
                        gridview.setVisibility(View.GONE);
                        iconChevron.setText("\uF107");
                    } else {
                        gridview.setVisibility(View.VISIBLE);
                        iconChevron.setText("\uF106");
                    }
                }
            });
        }

        /**
         * Parses a dd/MM/yyyy string and reformats it as weekday, day number and full month name
         * in the device's default locale. If parsing fails, the stack trace is printed and null is
         * returned.
         */
        public String timeSlotDateFormat(String dateStr)
        {
            SimpleDateFormat spf=new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat spf2=new SimpleDateFormat("EEEE dd MMMM");
            Date newDate= null;
            String date=null;
            try {
                newDate = spf.parse(dateStr);
                date = spf2.format(newDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }

        public void bind(int position) {

            // Only position 0, on the first bind after setShowFirstItem(true), is forced open.
            // bind sets no visibility for other rows, so they keep whatever state their recycled
            // view had.
            if (showFirstItem && position == 0) {
                gridview.setVisibility(View.VISIBLE);
                iconChevron.setText("\uF106");
                showFirstItem = false;
            }
            AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot timeSlot = mData.get(position);
            dateTextView.setText(timeSlotDateFormat(timeSlot.date));
            // A fresh nested adapter is built on each bind, so every refresh of the outer list
            // rebuilds the hour buttons from the current horarySelected.
            TimeSlotAdapter adapter = new TimeSlotAdapter(timeSlot);
            gridview.setAdapter(adapter);

            // Receives the copy built by an hour button tap. moreTimeSlot only logs and getInfo
            // does nothing here.
            adapter.setListener(new MeetingRdvInterface() {
                @Override
                public void moreTimeSlot() {
                    Log.e("MEETOINGDEBUG","## ViewHolderMeetingRdvItem  moreTimeSlot##");
                }

                @Override
                public void itemSelected(AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot timeSlot) {
                    Log.e("RDV", "ViewHolderMeetingRdvItem bind 1 : "+timeSlot.date+" - "+timeSlot.horarySelected);
                    // Stores the selection in the shared step state again; the hour button already
                    // did this before calling here.
                    AdvisorMeetingStepInfo.getInstance().dateSelected = timeSlot;
                    AdvisorMeetingStepInfo.getInstance().horarySelected = timeSlot.horarySelected;
                    if (timeSlot.agendaAgent != null)
                        Log.e("RDV_DEBUG", "4 AGENT? : "+timeSlot.agendaAgent.intitule);
                    else
                        Log.e("RDV_DEBUG", "4 AGENT PAS AGENT pour : "+timeSlot.libelleDate+" à "+timeSlot.horarySelected);
                    // unselect other
                    for (AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot item : mData)
                        if (timeSlot.date.equalsIgnoreCase(item.date) && (item.horarySelected == null
                                || timeSlot.horarySelected.equalsIgnoreCase(item.horarySelected))) {
                        }
                        else {
                            // A row keeps its hour only if it is the same day and its hour is
                            // unset or equal to the chosen one; every other day loses its hour.
                            // Example: picking 10:00 on day A keeps A at 10:00, which the button
                            // set, and clears day B's 14:00.
                            item.horarySelected = null;
                        }
                    // Rebinds all rows, so the nested adapters redraw with the cleared hours and
                    // the chosen button disabled.
                    notifyDataSetChanged();
                }

                @Override
                public void getInfo() {

                }
              });
            }
    }

    /**
     * Adapter for the hour buttons of one day; it reads and writes horarySelected on that day's
     * model.
     */
    public class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.ViewHolder> {

        private AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot timeSlot;
        private List<AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation> scheduleList;
        private MeetingRdvInterface mListener;

        public TimeSlotAdapter(AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot timeSlot) {
            this.timeSlot = timeSlot;

            if (timeSlot!=null && timeSlot.scheduleAndLocationsSelected!=null) {
                // Sorts the model's own list in place by schedule text, ignoring case. This is
                // string order, so "09:00" comes before "10:00" but "9:00" would come after it.
                Collections.sort(timeSlot.scheduleAndLocationsSelected, (o1, o2) -> {
                    return o1.schedule.compareToIgnoreCase(o2.schedule);
                });
            }

            // Appointment types 1 and 2 show scheduleAndLocations in the order received. Any other
            // type shows the sorted scheduleAndLocationsSelected.
            switch (AdvisorMeetingStepInfo.getInstance().typeRdv) {
                case 1:
                case 2:
                    scheduleList = timeSlot.scheduleAndLocations;
                    break;
                default:
                    scheduleList = timeSlot.scheduleAndLocationsSelected;
                    break;
            }
        }

        public void setListener(MeetingRdvInterface listener) {
            this.mListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meeting_timeslot_item, null));
        }

        public AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation getItem(int position) {
            return scheduleList.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation = getItem(position);
            String label = scheduleAndLocation.schedule;
            holder.scheduleAndLocation = scheduleAndLocation;
            holder.timeslotButton.setText(label);
            // The button whose label equals the day's chosen hour, ignoring case, is disabled to
            // mark it. With no hour chosen, all buttons stay enabled.
            String horarySelected = timeSlot.horarySelected;
            if (horarySelected == null) {
                holder.timeslotButton.setEnabled(true);
            }
            else if (label.equalsIgnoreCase(horarySelected)) {
                holder.timeslotButton.setEnabled(false);
            }
            else {
                holder.timeslotButton.setEnabled(true);
            }

            // The background is green when the vacant-portfolio flag is set or the hour has its
            // own agent, and blue otherwise.
            if (AdvisorMeetingStepInfo.getInstance().isPortefeuilleVacant) {
                holder.timeslotButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.custom_roundedbutton_green_new_meeting));
            }
            else if (scheduleAndLocation.agendaAgent != null) {
                holder.timeslotButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.custom_roundedbutton_green_new_meeting));
            }
            else {
                holder.timeslotButton.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.custom_roundedbutton_blue_new_meeting));
            }
        }

        @Override
        public int getItemCount() { return scheduleList != null ? scheduleList.size() : 0; }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public AppCompatButton timeslotButton;
            /**
             * Set on every bind, so the tap handler knows which hour's agent to attach.
             */
            public AdvisorMeetingCalendar.AdvisorMeetingCalendarScheduleAndLocation scheduleAndLocation;
            public ViewHolder(View view) {
                super(view);

                timeslotButton = (AppCompatButton) view.findViewById(R.id.timeslotButton);
                //bouton time slot
                timeslotButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Written to the original day model, so the next rebind of this adapter
                        // disables this button.
                        timeSlot.horarySelected = timeslotButton.getText().toString();
                        // The selection is a copy of the day, so an hour's own agent goes with
                        // that hour only and the day keeps its agent for its other hours.
                        AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot selected = new AdvisorMeetingCalendar.AdvisorMeetingCalendarAvailableTimeSlot(timeSlot);
                        AdvisorMeetingStepInfo.getInstance().dateSelected = selected;
                        AdvisorMeetingStepInfo.getInstance().horarySelected = timeSlot.horarySelected;
                        if (scheduleAndLocation.agendaAgent != null) {
                            selected.agendaAgent = scheduleAndLocation.agendaAgent;
                            Log.e("RDV_DEBUG", "2AGENT : "+scheduleAndLocation.agendaAgent.intitule);
                        }
                        else
                            Log.e("RDV_DEBUG", "2AGENT PAS AGENT pour : "+timeSlot.libelleDate+" à "+scheduleAndLocation.schedule);
                        // Without a listener the selection is still stored in step state, but
                        // other days are neither cleared nor refreshed.
                        if (mListener != null) {
                            mListener.itemSelected(selected);
                        }
                    }
                });
            }
        }
    }
}
