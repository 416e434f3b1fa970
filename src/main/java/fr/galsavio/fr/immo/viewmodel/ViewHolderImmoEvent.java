/*
 * Shows one agenda event as a card row that can be expanded, and turns the row's buttons into
 * server updates. The constructor caches the views and sends six action buttons to a single click
 * handler, while the collapse strip toggles the detail area locally. bind stores the event in
 * mEvent, and every action reads it from there, so bind must run before any tap is handled. Each
 * server action starts loadingView and calls an ImmoManager method with a callback: success stops
 * the loader and asks the listener to reload, and failure stops it and shows an error dialog.
 * Sharing instead hands the event to the system calendar.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.immo.ImmoAgendaInterface;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.model.ImmoAgendaEvent;
import fr.galsavio.fr.immo.model.ImmoAgendaThematic;
import fr.galsavio.fr.immo.model.ImmoThematic;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5Light;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Viewholder d'un evenement immobilier
 */
public class ViewHolderImmoEvent extends RecyclerView.ViewHolder implements View.OnClickListener {

    // VIEWS

    public AppCompatTextView mTitle, description, subtitle, dateNumber;
    public LinearLayout cellBackground, detailContainer, collapseBigButton;
    public View lineView, mView;
    public LoadingView loadingView;
    public BredAppCompatButtonV5Light shareButton, modifyButton, dateButton, trashButton, checkButton, bellButton;
    public BredAppCompatTextViewV5Regular900 collapseButton;
    public BredAppCompatTextViewV5Light dot, checkView, icon;

    // DATAS

    public AppCompatActivity mContext;
    /**
     * Set only by bind and read by every action method. It is null until the first bind, which is
     * why most actions check it first.
     */
    public ImmoAgendaEvent mEvent;
    /**
     * May be null. Each success callback checks it before calling reload, and reload is the only
     * way server changes reach the screen.
     */
    public ImmoAgendaInterface mListener;

    /**
     * Looks up every child by id in the row layout. The buttons must exist in that layout, because
     * setOnClickListener is called on them straight away and a null result would throw
     * NullPointerException.
     */
    public ViewHolderImmoEvent(View item, AppCompatActivity context, ImmoAgendaInterface listener) {
        super(item);

        mListener = listener;
        mContext = context;

        mTitle = item.findViewById(R.id.title);
        description = item.findViewById(R.id.description);
        lineView = item.findViewById(R.id.lineView);
        loadingView = item.findViewById(R.id.loadingView);
        cellBackground = item.findViewById(R.id.cellBackground);
        subtitle = item.findViewById(R.id.subtitle);
        dateNumber = item.findViewById(R.id.dateNumber);
        collapseButton = item.findViewById(R.id.collapseButton);
        checkView = item.findViewById(R.id.checkView);

        collapseBigButton = item.findViewById(R.id.collapseBigButton);
        dateButton = item.findViewById(R.id.dateButton);
        modifyButton = item.findViewById(R.id.modifyButton);
        shareButton = item.findViewById(R.id.shareButton);
        trashButton = item.findViewById(R.id.trashButton);
        checkButton = item.findViewById(R.id.checkButton);
        bellButton = item.findViewById(R.id.bellButton);

        // All six buttons share this holder's onClick, which picks the action from the clicked
        // view's id.
        dateButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        trashButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        bellButton.setOnClickListener(this);

        dot = item.findViewById(R.id.dot);
        detailContainer = item.findViewById((R.id.detailContainer));
        icon = item.findViewById(R.id.icon);
        mView = item;
        // Rows start collapsed, which matches the glyph the collapse button is given when
        // collapsing.
        detailContainer.setVisibility(View.GONE);

        // Flips the detail area between visible and gone and switches collapseButton between two
        // glyphs so the arrow follows the state. The state belongs to the recycled holder and not
        // to the event. bind resets it only for events without a thematic.
        collapseBigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detailContainer.getVisibility() == View.VISIBLE) {
                    collapseButton.setText("\uf107");
                    detailContainer.setVisibility(View.GONE);
                } else {
                    detailContainer.setVisibility(View.VISIBLE);
                    collapseButton.setText("\uf106");
                }
            }
        });
    }

    /**
     * Sets the bell glyph, row visibility, colours, texts and check mark from the event. It picks
     * one of two layouts, depending on whether the event's thematic id resolves through
     * ImmoManager.getImmoThematic.
     */
    public void bind(ImmoAgendaEvent event) {

        mEvent = event;

        // The bell glyph mirrors the alert flag, which modifyAlert asks the server to invert.
        if(mEvent.alert) {
            bellButton.setText("\uf0f3");
        } else {
            bellButton.setText("\uf1f6");
        }

        // Hidden events get zero-height layout params as well as GONE, so the RecyclerView gives
        // them no space. Visible ones get full width and wrap-content height back, since a
        // recycled holder may have been collapsed to zero.
        if (event.display) {
            mView.setVisibility(View.VISIBLE);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            mView.setLayoutParams(params);
        } else {
            mView.setVisibility(View.GONE);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0);
            mView.setLayoutParams(params);
        }

        // The lookup runs only when both event.thematic and its idThematic are present. Otherwise
        // thematic stays null and the plain branch below is used.
        ImmoThematic thematic = null;
        if (event.thematic != null) {
            if (event.thematic.idThematic != null) {
                thematic = ImmoManager.getImmoThematic(event.thematic.idThematic);
            }
        }

        // event.date is a millisecond timestamp, and "dd" gives a two-digit day of month, so the
        // fifth day becomes "05".
        String jour = new SimpleDateFormat("dd").format(event.date);

        if (thematic != null) {
            cellBackground.setBackground(ContextCompat.getDrawable(mContext, R.drawable.custom_rounded_white));
            collapseButton.setVisibility(View.VISIBLE);

            ViewCompat.setBackgroundTintList(dot, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.bred_blue_new)));
            dateNumber.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));
            lineView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bred_blue_new));

            // thematic.color is stored without the leading '#', so "FF8800" becomes "#FF8800".
            // Color.parseColor throws IllegalArgumentException if the text is not a valid colour.
            int color = Color.parseColor("#" + thematic.color);

            ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(color));

            subtitle.setTextColor(color);
            mTitle.setText(event.name);
            subtitle.setText(thematic.name);
            icon.setText(thematic.picto);
            dateNumber.setText(jour);
            description.setText(event.description);

            // The comparison is against the current instant, time of day included, so an event
            // earlier today already counts as past. Only the date number, line and dot turn grey,
            // and the icon and subtitle keep the thematic colour.
            if (new Date(event.date).before(new Date())) {
                color = ContextCompat.getColor(mContext, R.color.grey_medium);
                dateNumber.setTextColor(color);
                lineView.setBackgroundColor(color);
                ViewCompat.setBackgroundTintList(dot, ColorStateList.valueOf(color));
            }

            // The check mark shows only when status equals "CLOSE", ignoring case. A null status
            // or any other value hides it.
            if (event.status != null) {
                if (event.status.equalsIgnoreCase("CLOSE")) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.GONE);
                }
            } else {
                checkView.setVisibility(View.GONE);
            }
        } else {
            // Events with no resolvable thematic use one fixed colour for dot, icon, line and date
            // number. They get a transparent background and an empty subtitle, and have no
            // collapse control. The detail area is forced closed and the glyph reset, so a
            // recycled holder cannot stay expanded here.
            int color = Color.parseColor("#16D216");
            mTitle.setText(event.name);
            ViewCompat.setBackgroundTintList(dot, ColorStateList.valueOf(color));
            ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(color));

            lineView.setBackgroundColor(color);
            dateNumber.setTextColor(color);

            icon.setText("\uf00c");

            dateNumber.setText(jour);
            cellBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
            collapseButton.setVisibility(View.GONE);
            subtitle.setText("");
            description.setText(event.description);
            checkView.setVisibility(View.GONE);
            detailContainer.setVisibility(View.GONE);
            collapseButton.setText("\uf107");

        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here fall through and do nothing.
        switch (view.getId()) {
            case R.id.dateButton:
                modifyDate();
                break;
            case R.id.modifyButton:
                modifyEvent();
                break;
            case R.id.shareButton:
                shareEvent();
                break;
            case R.id.trashButton:
                deleteEvent();
                break;
            case R.id.checkButton:
                modifyCheckStatus();
                break;
            case R.id.bellButton:
                modifyAlert();
                break;
        }
    }

    /**
     * Modifie le statut
     */
    public void modifyCheckStatus() {

        // Toggles the status. A current "CLOSE" in any case sends "OPEN", and a null or any other
        // status sends "CLOSE". The initial "OPEN" is always overwritten by one of the two
        // branches.
        if (mEvent != null) {

            if(loadingView != null) {
                loadingView.start();
            }

            String status = "OPEN";

            if(mEvent.status != null && mEvent.status.equalsIgnoreCase("CLOSE")) {
                status = "OPEN";
            } else {
                status = "CLOSE";
            }

            ImmoManager.modifyStatus("" + status, mEvent, new Callback<Object>() {

                @Override
                public void success(Object response) {

                    if(loadingView != null) {
                        loadingView.stop();
                    }

                    if (mListener != null) {
                        mListener.reload();
                    }
                }

                @Override
                public void failure(BREDError error) {

                    if(loadingView != null) {
                        loadingView.stop();
                    }

                    AlertDialogBuilder.errorDialog(error, mContext);
                }
            });
        }
    }

    /**
     * Modifie l'alert
     */
    public void modifyAlert() {

        if (mEvent != null) {

            if(loadingView != null) {
                loadingView.start();
            }

            // Sends the inverse of the current flag without changing mEvent.alert locally. The
            // bell glyph changes only once reload leads to a new bind.
            boolean alert = !mEvent.alert;

            ImmoManager.modifyAlert(alert, mEvent, new Callback<Object>() {

                @Override
                public void success(Object response) {

                    if(loadingView != null) {
                        loadingView.stop();
                    }

                    if (mListener != null) {
                        mListener.reload();
                    }
                }

                @Override
                public void failure(BREDError error) {

                    if(loadingView != null) {
                        loadingView.stop();
                    }
                    AlertDialogBuilder.errorDialog(error, mContext);

                }
            });
        }
    }

    /**
     * Supprime l'evenement
     */
    public void deleteEvent() {
        // Runs on a single tap with no confirmation step. The row goes away only when the
        // listener's reload refreshes the list.
        if(loadingView != null) {
            loadingView.start();
        }
        ImmoManager.deleteEvent(mEvent, new Callback<Object>() {
            @Override
            public void success(Object response) {

                if(loadingView != null) {
                    loadingView.stop();
                }

                if (mListener != null) {
                    mListener.reload();
                }
            }

            @Override
            public void failure(BREDError error) {

                if(loadingView != null) {
                    loadingView.stop();
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Partage sur agenda externe
     */
    public void shareEvent() {

        // Builds an all-day insert intent for the system calendar, starting at the event's
        // timestamp. String concatenation turns a null name or description into the text "null".
        if (mEvent != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(mEvent.date));
            long startTime = cal.getTimeInMillis();

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                    .putExtra(CalendarContract.Events.TITLE, "" + mEvent.name)
                    .putExtra(CalendarContract.Events.ALL_DAY, true)
                    .putExtra(CalendarContract.Events.DESCRIPTION, "" + mEvent.description);

            mContext.startActivity(intent);
        }

    }

    /**
     * Opens a bottom sheet showing the event name, its date as dd/MM/yyyy and an editable
     * description. If mEvent is null, the fields keep their layout defaults.
     */
    public void modifyEvent() {

        final BottomSheetDialog BSDModifyEvent = new BottomSheetDialog(mContext);
        BSDModifyEvent.setContentView(R.layout.immo_bottom_dialog_modify_event);
        BSDModifyEvent.setCanceledOnTouchOutside(true);

        TextView title = BSDModifyEvent.findViewById(R.id.title);
        TextView date = BSDModifyEvent.findViewById(R.id.date);
        final AppCompatEditText editText = BSDModifyEvent.findViewById(R.id.editText);
        Button bsdValidButton = BSDModifyEvent.findViewById(R.id.bsdValidButton);

        if (mEvent != null) {
            if (mEvent.name != null) {
                title.setText(mEvent.name);
            }

            SimpleDateFormat simpl = new SimpleDateFormat("dd/MM/yyyy");
            date.setText(simpl.format(mEvent.date));

            if (mEvent.description != null) {
                editText.setText(mEvent.description);
            }
        }
        bsdValidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEvent.description = editText.getText().toString();
                BSDModifyEvent.cancel();
            }
        });


        // On validate the sheet closes and the edited text is written into mEvent.description
        // before the server call. That local value therefore remains even if modifyDescription
        // fails, until a reload rebinds the row.
        bsdValidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSDModifyEvent.cancel();
                mEvent.description = editText.getText().toString();

                if(loadingView != null) {
                    loadingView.start();
                }

                ImmoManager.modifyDescription("" + mEvent.description, mEvent, new Callback<Object>() {

                    @Override
                    public void success(Object response) {

                        if(loadingView != null) {
                            loadingView.stop();
                        }

                        if (mListener != null) {
                            mListener.reload();
                        }
                    }

                    @Override
                    public void failure(BREDError error) {

                        if(loadingView != null) {
                            loadingView.stop();
                        }

                        AlertDialogBuilder.errorDialog(error, mContext);
                    }
                });
            }
        });

        BSDModifyEvent.show();
    }


    /**
     * Bsd modification de date
     */
    public void modifyDate() {

        // Opens a bottom sheet whose date field shows the event date as dd/MM/yyyy. Tapping the
        // field opens a DatePickerDialog, and the chosen day is written back as text.
        final BottomSheetDialog BSDModifyDate = new BottomSheetDialog(mContext);
        BSDModifyDate.setContentView(R.layout.immo_bottom_dialog_modify_date);
        BSDModifyDate.setCanceledOnTouchOutside(true);

        final AppCompatEditText editTextDate = BSDModifyDate.findViewById(R.id.editTextDate);
        Button bsdValidButton = BSDModifyDate.findViewById(R.id.bsdValidButton);

        if (mEvent != null) {

            SimpleDateFormat simpl = new SimpleDateFormat("dd/MM/yyyy");
            editTextDate.setText(simpl.format(mEvent.date));

            // The calendar outlives each picker dialog and is updated on every pick, so reopening
            // the picker starts from the last choice rather than from the event date.
            final Calendar myCalendar = Calendar.getInstance();
            myCalendar.setTime(new Date(mEvent.date));

            final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    // DatePicker months are zero-based like Calendar.MONTH, so the value passes
                    // straight through. Month index 2 is formatted as "03".
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    SimpleDateFormat simpl = new SimpleDateFormat("dd/MM/yyyy");
                    String date = simpl.format(myCalendar.getTimeInMillis());

                    editTextDate.setText(date);
                }

            };

            editTextDate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // the picker opens on the currently selected date
                    new DatePickerDialog(mContext, date,
                            myCalendar.get(Calendar.YEAR),
                            myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }

        bsdValidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSDModifyDate.cancel();

                if(loadingView != null) {
                    loadingView.start();
                }

                // Sends the field's text, not myCalendar, so the server receives a dd/MM/yyyy
                // string. If mEvent was null the field was never filled, and its current text is
                // sent as is.
                ImmoManager.modifyDate("" + editTextDate.getText().toString(), mEvent, new Callback<Object>() {

                    @Override
                    public void success(Object response) {

                        if(loadingView != null) {
                            loadingView.stop();
                        }

                        if (mListener != null) {
                            mListener.reload();
                        }
                    }

                    @Override
                    public void failure(BREDError error) {

                        if(loadingView != null) {
                            loadingView.stop();
                        }

                        AlertDialogBuilder.errorDialog(error, mContext);
                    }
                });
            }
        });

        BSDModifyDate.show();
    }
}
