/*
 * Shows a card's payment and withdrawal limits with their current usage, and lets the user request
 * a new payment limit for a chosen duration. onCreate reads the card and its index from the
 * arguments. onCreateView binds the views, registers a broadcast receiver, seeds the calendar grid
 * with weekday headers and starts two requests. getplafond fills the usage figures and appends day
 * cells to the calendar, while initializeWS chains into getCardLimitInformation, which stores the
 * card's limit data and fills the amount and duration combos. The valid button then runs
 * changeCardLimit, showValidationDialog and confirmChangeCardLimit in that order, and the receiver
 * can repeat that last step from a relaunch broadcast.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.BroadcastRequest;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardCurrentLimit;
import fr.galsavio.fr.data.models.Card.CardLimit;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.ElevateSMSSBIDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.CardLimitConfirmationView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Handles clicks for the calendar toggle and the withdrawal/payment tabs through onClick; the
 * valid button uses its own lambda instead.
 */
public class CardLimitProFragment extends BREDFragment implements View.OnClickListener {
    /**
     * Taken from the arguments; it stays null when the "card" argument is missing or of another
     * type, in which case the card header block is skipped and displayCardLimitInformation returns
     * early.
     */
    private Card card;
    /**
     * Filled by displayCardLimitInformation, so they stay null until the limit data arrives;
     * changeCardLimit treats null combos as nothing selected.
     */
    private BREDCompoundCombo limitCombo, durationCombo;

    /**
     * One spinner shared by every request in this fragment; loaderStart and loaderStop check it
     * for null because it is set only in onCreateView.
     */
    private LoadingView loadingView;
    /**
     * Card position sent with every limit request. It stays -1 only when there is no arguments
     * bundle, because Bundle.getInt yields 0 for a missing key. changeCardLimit refuses to go on
     * while it is negative, and the receiver overwrites it on replay.
     */
    private int index = -1;

    // *************************************** DEMANDE DE RETRAIT ************************************

    private GridView calendar;
    private AppCompatButton withdrawButton, paymentButton, textContainer;
    /**
     * Only one of these is visible at a time, matching whichever tab button is disabled.
     */
    private LinearLayout withdrawContainer, paymentContainer;
    /**
     * Filled by getplafond from the usage and limit response, with amounts formatted and followed
     * by a euro sign.
     */
    private TextView usedMoney, moneyAvailable, availableGlobal, availableFrance, availableInternational, limitGlobal, limitFrance, limitInternational;
    /**
     * Shows payment usage as a percentage of the payment limit, on a 0 to 100 scale.
     */
    private ProgressBar progressBar;

    /**
     * Feeds the calendar GridView from the list passed at construction. The fragment keeps
     * appending to that same list object and then notifies the adapter, so both share one list.
     */
    public class CalendarAdapter extends BaseAdapter {

        private ArrayList<CalendarCellInfo> dates = new ArrayList<>();

        public CalendarAdapter(ArrayList<CalendarCellInfo> dates){
            this.dates = dates;
        }

        @Override
        public int getCount() {
            return this.dates.size();
        }

        @Override
        public CalendarCellInfo getItem(int position) {
            return this.dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every position reports id 0, so ids cannot tell cells apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from the host activity on every bind, so getActivity() must be
            // non-null while the grid draws.
            LayoutInflater mInflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            CalendarCellInfo cellCal = this.getItem(position);

            if (convertView == null) {
                // Inflated without a parent, so the root's layout params from XML are not applied;
                // tv2's size is set by hand below.
                convertView = mInflater.inflate(R.layout.calendar_cell_item, null);
            }

            TextView tv1 = (TextView) convertView.findViewById(R.id.tv1);
            TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);
            // tv2 gets full-width params with a fixed 30 dp height on every bind, so recycled
            // cells of any type end up the same size.
            tv2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup.LayoutParams layoutParams = tv2.getLayoutParams();
            layoutParams.height = getPixelsFromDPs(getActivity(), 30);

            tv2.setLayoutParams(layoutParams);

            LinearLayout linearLayoutContainer = (LinearLayout) convertView.findViewById(R.id.linearLayoutContainer);

            if(cellCal != null) {
                switch (cellCal.cellType) {
                    case TYPE_DAY: {
                        // Day cells show the "day/month" label small and grey above the available
                        // amount.
                        tv1.setText(cellCal.dateNumber);
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,6);
                        tv1.setTextColor(Color.GRAY);
                        tv2.setText(cellCal.amount);

                        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
                        // The selected cell is the first day whose available amount equals the
                        // payment limit, as chosen in getplafond.
                        if(cellCal.isSelected) {
                            linearLayoutContainer.setBackgroundColor(getResources().getColor(R.color.bred_blue));
                            tv2.setTextColor(Color.WHITE);
                            tv1.setTextColor(Color.WHITE);
                        }else{
                            // Only the amount turns black here; tv1 keeps the grey set above.
                            linearLayoutContainer.setBackgroundColor(Color.LTGRAY);
                            tv2.setTextColor(Color.BLACK);
                        }
                        break;
                    }
                    case TYPE_DIFFERENT_MONTH: {
                        // Filler cells push the first date under its weekday column and carry no
                        // amount text.
                        tv2.setText("");
                        break;
                    }
                    case TYPE_HEADER: {
                        // Header cells show the weekday letter held in amount, centred in white on
                        // blue, with the date line hidden.
                        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
                        tv2.setText(cellCal.amount);
                        tv2.setTextColor(Color.WHITE);
                        tv2.setGravity(Gravity.CENTER);
                        tv1.setVisibility(View.GONE);
                        linearLayoutContainer.setBackgroundColor(CardLimitProFragment.this.getResources().getColor(R.color.blue));
                        break;
                    }
                }
            }

            return convertView;
        }
        /**
         * Converts dp to whole pixels by scaling with the display density and truncating; for
         * example, 30 dp at density 2.625 gives 78.75, which the cast turns into 78.
         */
        public int getPixelsFromDPs(Activity activity, int dps){
            Resources r = activity.getResources();
            int  px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
            return px;
        }

        @Override
        public int getViewTypeCount() {
            // The BaseAdapter defaults apply: one view type for every position, so a recycled
            // convertView may come from a header, a filler or a day cell.
            return super.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
    }

    /**
     * A header is a weekday label, a day is a dated usage cell, and a different-month cell is an
     * empty filler placed before the first date.
     */
    public enum CalendarCellInfoType{
        TYPE_HEADER,TYPE_DAY,TYPE_DIFFERENT_MONTH
    }

    /**
     * One grid cell. amount is the main line's text, which is a weekday letter for headers and an
     * amount with a euro sign for days. dateNumber is the "day/month" line, set only by the
     * four-argument constructor.
     */
    public class CalendarCellInfo{
        boolean isSelected = false;
        String amount = "";
        String dateNumber = "";
        CalendarCellInfoType cellType;

        /**
         * Used for headers and fillers; such a cell is unselected and has an empty date line.
         */
        public CalendarCellInfo(CalendarCellInfoType cellType, String amount){
            this.cellType = cellType;
            this.amount = amount;
        }

        public CalendarCellInfo(boolean isSelected,CalendarCellInfoType cellType, String amount, String dateNumber){
            this.cellType = cellType;
            this.amount = amount;
            this.isSelected = isSelected;
            this.dateNumber = dateNumber;
        }
    }

    /**
     * Backing list of the calendar adapter. onCreateView resets it to the seven headers, and
     * getplafond then appends fillers and day cells.
     */
    private ArrayList<CalendarCellInfo> calendarDatas = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The instanceof check means a missing or differently typed value leaves card null
            // instead of failing on the cast.
            if (getArguments().get("card") instanceof Card) {
                card = (Card) getArguments().get("card");
            }
            index = getArguments().getInt("index");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, so the receiver listens only while the view
        // exists.
        App.getBroadcastManager().unregisterReceiver(requestReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_limit_pro, container, false);
        // Result and error broadcasts both reach requestReceiver. It hides the loader for either,
        // and it replays a card-limit change when the intent carries a relaunch request.
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.BROADCAST_RESULT);
        filter.addAction(App.BROADCAST_ERROR);
        App.getBroadcastManager().registerReceiver(requestReceiver, filter);



            LinearLayout switchButton = (LinearLayout)view.findViewById(R.id.switchButton);
            TextView title = (TextView)view.findViewById(R.id.title);
            loadingView = (LoadingView) view.findViewById(R.id.loading);

            withdrawButton = view.findViewById(R.id.withdrawButton);
            paymentButton = view.findViewById(R.id.paymentButton);
            textContainer = view.findViewById(R.id.textContainer);
            withdrawContainer = view.findViewById(R.id.withdrawContainer);
            paymentContainer = view.findViewById(R.id.paymentContainer);
            calendar = view.findViewById(R.id.calendar);
            usedMoney = view.findViewById(R.id.usedMoney);
            moneyAvailable = view.findViewById(R.id.moneyAvailable);
            availableGlobal = view.findViewById(R.id.availableGlobal);
            availableFrance = view.findViewById(R.id.availableFrance);
            availableInternational = view.findViewById(R.id.availableInternational);
            limitGlobal = view.findViewById(R.id.limitGlobal);
            limitFrance = view.findViewById(R.id.limitFrance);
            limitInternational = view.findViewById(R.id.limitInternational);
            progressBar = view.findViewById(R.id.progressBar);
            LinearLayout modifyContainer = (LinearLayout)ViewHolder.get(view, R.id.modifyContainer);
            // Progress is a percentage of the payment limit and stays at zero until getplafond
            // reports usage.
            progressBar.setProgress(0); // Main Progress
            progressBar.setMax(100); // Maximum Progress

            // Any touch on the grid collapses it back to textContainer. Returning false leaves the
            // event unconsumed, so the grid still processes it.
            calendar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                        textContainer.setVisibility(View.VISIBLE);
                        calendar.setVisibility(View.GONE);
                    return false;
                }
            });

            // All three buttons go to onClick, which branches on the view id.
            textContainer.setOnClickListener(this);
            withdrawButton.setOnClickListener(this);
            paymentButton.setOnClickListener(this);

            // *************************************** DEMANDE DE RETRAIT ************************************




        // Informations sur la carte

        if (card != null) {
            TextView ownerView = ViewHolder.get(view, R.id.ownerTextView);
            TextView cardNumberView = ViewHolder.get(view, R.id.numberTextView);
            ImageView cardTypeImageView = ViewHolder.get(view, R.id.cardImageView);

            // The owner name is trimmed before display; the formatted number is shown as received.
            ownerView.setText(card.titulaire.trim());
            cardNumberView.setText(card.numeroFormat);

            // The lowercased card type is used as a drawable resource name in the app package;
            // getIdentifier returns 0 when no drawable has that name.
            int resID = getResources().getIdentifier(card.type.toLowerCase(), "drawable", getActivity().getPackageName());
            cardTypeImageView.setImageResource(resID);

            // When both flags are set, the layout's default state is kept and the switch stays
            // visible for choosing a tab. With only payment, the payment tab is shown and the
            // switch is hidden. Every other case, including neither flag, falls back to the
            // withdrawal tab with the switch hidden.
            if(card.activationPaiementGlissantInfo && card.activationRetraitGlissantInfo) {
            }else if (card.activationPaiementGlissantInfo) {
                switchButton.setVisibility(View.GONE);
                title.setText("MON PLAFOND DE PAIEMENT ET SON UTILISATION");
                paymentButton.setEnabled(false);
                withdrawButton.setEnabled(true);
                withdrawContainer.setVisibility(View.GONE);
                paymentContainer.setVisibility(View.VISIBLE);
            } else {
                switchButton.setVisibility(View.GONE);
                title.setText("MON PLAFOND DE RETRAIT ET LEUR UTILISATION");
                paymentButton.setEnabled(true);
                withdrawButton.setEnabled(false);
                withdrawContainer.setVisibility(View.VISIBLE);
                paymentContainer.setVisibility(View.GONE);
            }
        }

        // Changer le plafond

        AppCompatButton validButton = ViewHolder.get(view, R.id.validButton);
        // A limit change can start only from this button, and changeCardLimit checks the combos
        // before anything is sent.
        validButton.setOnClickListener(view1 -> changeCardLimit());

        // CALENDAR DATAS
        calendarDatas = new ArrayList<>();
        // Seven weekday headers, Monday to Sunday, form the first row of a seven-column grid;
        // getplafond appends fillers and day cells after them.
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"L"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"M"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"Me"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"J"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"V"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"S"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER,"D"));

        CalendarAdapter calendarAdapter = new CalendarAdapter(calendarDatas);
        calendar.setAdapter(calendarAdapter);



        // Initialisation des WS

        initializeWS();
        // The two requests run at the same time and report back independently. initializeWS leads
        // to the combos being filled, while getplafond fills the usage figures and the calendar.
        getplafond();
        return view;
    }

    @Override
    public void onClick(View view) {
        // For textContainer this reverses the calendar touch listener. The two tabs stay
        // exclusive: the tapped tab's button is disabled and its container shown, while the other
        // button is re-enabled and its container hidden.
        int id = view.getId();
        if (id == R.id.textContainer) {
            textContainer.setVisibility(View.GONE);
            calendar.setVisibility(View.VISIBLE);
        } else if (id == R.id.withdrawButton) {
            paymentButton.setEnabled(true);
            withdrawButton.setEnabled(false);
            withdrawContainer.setVisibility(View.VISIBLE);
            paymentContainer.setVisibility(View.GONE);
        } else if (id == R.id.paymentButton) {
            paymentButton.setEnabled(false);
            withdrawButton.setEnabled(true);
            withdrawContainer.setVisibility(View.GONE);
            paymentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches current usage and limits for the card at index. It expects plafondPaiement and
     * listePlafondRetraitDTO to be present whenever listeEncours is, because those two are read
     * without a null check. Only the usage lists and their first entries are checked.
     */
    public void getplafond() {
        loaderStart();
        CardManager.getplafond(index, new Callback<CardCurrentLimit>() {
                    @Override
                    public void success(CardCurrentLimit cardCurrentLimit) {
                        loaderStop();
                        if(cardCurrentLimit != null) {
                            // listeEncours holds the usage lists: encoursPaiement has one entry
                            // per calendar date, and the first entry of encoursRetrait carries
                            // withdrawal availability.
                            fr.galsavio.fr.data.models.Card.CardCurrentLimit liste = cardCurrentLimit.listeEncours;
                            if(liste != null) {
                                if(liste.encoursPaiement != null && !liste.encoursPaiement.isEmpty()) {
                                    fr.galsavio.fr.data.models.Card.CardCurrentLimit paymentUsage = liste.encoursPaiement.get(0);

                                    if(paymentUsage != null) {
                                        // The first payment entry's date decides where the month
                                        // starts in the grid; dateCalendrier is read as
                                        // milliseconds since the epoch.
                                        Date date = new Date(paymentUsage.dateCalendrier);
                                        Calendar c = Calendar.getInstance();
                                        c.setFirstDayOfWeek(Calendar.MONDAY);
                                        c.setTime(date);

                                        // DAY_OF_WEEK counts Sunday as 1 through Saturday as 7, so
                                        // subtracting one gives Monday as 1. The loop then adds
                                        // dayOfWeek minus one fillers. For a Wednesday, 4 - 1 = 3,
                                        // so i = 1 and 2 add two blanks and the first date falls
                                        // under the third header, "Me".
                                        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;

                                        for (int i = 1; i < dayOfWeek; i++) {
                                            calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_DIFFERENT_MONTH, ""));
                                        }
                                    }

                                    // Makes sure only the first matching day is highlighted, even
                                    // if several days equal the limit.
                                    boolean setIsSelected = false;
                                    // Null entries are skipped. Each remaining entry becomes one
                                    // day cell after the fillers, and the adapter is then notified
                                    // once to redraw the shared list.
                                    for (fr.galsavio.fr.data.models.Card.CardCurrentLimit postCardCurrentLimit : cardCurrentLimit.listeEncours.encoursPaiement) {
                                        if (postCardCurrentLimit == null) {
                                            continue;
                                        }
                                        Date date = new Date(postCardCurrentLimit.dateCalendrier);
                                        Calendar c = Calendar.getInstance();
                                        c.setTime(date);

                                        // The label is day/month with the month made 1-based; for
                                        // example, 5 March gives "5/3".
                                        int day = c.get(Calendar.DAY_OF_MONTH);
                                        int month = c.get(Calendar.MONTH) + 1;

                                        // Exact double equality: a day is selected only when its
                                        // available amount equals the payment limit's amount.
                                        if (postCardCurrentLimit.montantDisponible == cardCurrentLimit.plafondPaiement.montantPlafond && setIsSelected == false) {
                                            // Day amounts use Double's default text, such as
                                            // "1500.0 €", unlike the formatted totals below.
                                            CalendarCellInfo dayCell = new CalendarCellInfo(true, CalendarCellInfoType.TYPE_DAY, postCardCurrentLimit.montantDisponible + " €", day + "/" + month);
                                            calendarDatas.add(dayCell);
                                            setIsSelected = true;
                                        } else {
                                            CalendarCellInfo dayCell = new CalendarCellInfo(false, CalendarCellInfoType.TYPE_DAY, postCardCurrentLimit.montantDisponible + " €", day + "/" + month);
                                            calendarDatas.add(dayCell);
                                        }
                                    }

                                    ((BaseAdapter) calendar.getAdapter()).notifyDataSetChanged();

                                    if (paymentUsage != null) {
                                        usedMoney.setText(SommeNumberFormat.formatMoney(paymentUsage.montantEncours) + " €");
                                        moneyAvailable.setText("Disponible : " + SommeNumberFormat.formatMoney(paymentUsage.montantDisponible) + " €");

                                        // Limit and usage are truncated to int before the
                                        // percentage is taken. With 300 used out of 1200,
                                        // 300*100/1200 gives 25. Integer division drops any
                                        // fraction, and a limit of zero or less leaves the bar
                                        // untouched.
                                        int plafond = (int) cardCurrentLimit.plafondPaiement.montantPlafond;

                                        if (plafond > 0) {
                                            int montant = (int) paymentUsage.montantEncours;
                                            int percent = (montant * 100) / plafond;
                                            progressBar.setProgress(percent);
                                            // The bar is set to percent first, then the animator
                                            // runs from the bar's current value to percent.
                                            setProgressAnimate(progressBar, percent);
                                        }
                                    }
                                }
                                // Withdrawal availability comes only from the first encoursRetrait
                                // entry, which holds global, national and international amounts.
                                if (liste.encoursRetrait != null) {
                                    if(!liste.encoursRetrait.isEmpty() && liste.encoursRetrait.get(0) != null) {
                                        fr.galsavio.fr.data.models.Card.CardCurrentLimit withdrawalUsage = liste.encoursRetrait.get(0);
                                        availableGlobal.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantDisponible) + " €");
                                        availableFrance.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantNationalDisponible) + " €");
                                        availableInternational.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantInternationalDisponible) + " €");
                                    }
                                }

                                // Each withdrawal limit is written only when its entry exists; a
                                // missing entry keeps the layout's text.
                                if(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitGlobal != null){
                                    limitGlobal.setText(SommeNumberFormat.formatMoney(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond) + " €");
                                }
                                if(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitNational != null) {
                                    limitFrance.setText(SommeNumberFormat.formatMoney(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitNational.montantPlafond) + " €");
                                }
                                if(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitInternational != null) {
                                    limitInternational.setText(SommeNumberFormat.formatMoney(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitInternational.montantPlafond) + " €");
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        loaderStop();
                        // The callback may arrive after the fragment has detached. When
                        // getActivity() is null, the error is not shown; otherwise the host
                        // activity's error manager displays it.
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false);
                        }
                    }
                });
    }

    /**
     * Animates the bar's progress property from its current value to percent over one second,
     * slowing toward the end.
     */
    private void setProgressAnimate(ProgressBar pb, int percent) {
            ObjectAnimator animation = ObjectAnimator.ofInt (pb, "progress", pb.getProgress(), percent);
            animation.setDuration (1000);
            animation.setInterpolator (new DecelerateInterpolator());
            animation.start ();
    }

    /**
     * Fills the current limit and the two combos from card.cardLimit. It returns without effect
     * when the view is gone or no limit data has been stored, so a late callback changes nothing.
     */
    private void displayCardLimitInformation() {
        View view = getView();
        if (view == null) {
            return;
        }

        if (card == null || card.cardLimit == null) {
            return;
        }

        TextView currentLimitView = ViewHolder.get(view, R.id.currentLimitTextView);
        // plafondNormal is a string parsed with Double.valueOf, so a non-numeric value throws
        // NumberFormatException.
        currentLimitView.setText(SommeNumberFormat.formatMoney(Double.valueOf(card.cardLimit.plafondNormal)) + " €");

        limitCombo = ViewHolder.get(view, R.id.limitCombo);

        ArrayList<String> values = new ArrayList<>();

        // Combo entries keep the order of plafondDisponible, so changeCardLimit can map a selected
        // index straight back to that list.
        for (Double d : card.cardLimit.plafondDisponible) {
            values.add(SommeNumberFormat.formatMoney(d) + " €");
        }

        limitCombo.setValues(values);
        // -1 means nothing is selected, and changeCardLimit treats a negative index as a missing
        // choice.
        limitCombo.setSelectedIndex(-1);

        durationCombo = ViewHolder.get(view, R.id.durationCombo);

        ArrayList<String> durations = new ArrayList<>();

        // The order matters: changeCardLimit maps indices 0 to 3 to durations 1, 2, 3 and 0, the
        // last one being "Définitif".
        durations.add("1 mois");
        durations.add("2 mois");
        durations.add("3 mois");
        durations.add("Définitif");

        durationCombo.setValues(durations);
        durationCombo.setSelectedIndex(-1);
    }

    // **********************************************************************
    // WEBSERVICES
    // **********************************************************************

    private void initializeWS() {
        // Prepares the card-limit data through CardManager, and on success fetches this card's
        // limits. On failure it reports the error and goes no further.
        loaderStart();
        CardManager.initializeCardLimitInformation(new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                loaderStop();

                // Stops here if the fragment detached while the request was running.
                if (getActivity() == null) {
                    return;
                }

                getCardLimitInformation(index);
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();

                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false);
                }
            }
        });
    }

    /**
     * Stores the result in card.cardLimit, where changeCardLimit and showValidationDialog read it,
     * then fills the combos. On failure it shows the error and pops this fragment off the back
     * stack.
     */
    private void getCardLimitInformation(int index) {
        loaderStart();
        CardManager cardManager = new CardManager();
        cardManager.retrieveCardLimitInformation(index, new Callback<CardLimit>() {
            @Override
            public void success(CardLimit result) {
                loaderStop();

                if (getActivity() == null) {
                    return;
                }

                // Requires card to be non-null at this point.
                card.cardLimit = result;
                displayCardLimitInformation();
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();

                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false);

                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });
    }

    // **********************************************************************
    // MODIFICATION DU PLAFOND
    // **********************************************************************

    private void changeCardLimit() {
        // null and -1 mean "not chosen"; if either is left unset, the missing-information alert is
        // shown.
        Double plafond = null;
        double duree = -1;

        if (limitCombo != null && durationCombo != null) {
            CardLimit cardLimit = card.cardLimit;

            // The bounds check keeps the combo index inside plafondDisponible, the list the combo
            // was built from.
            if (limitCombo.getSelectedIndex() >= 0 && limitCombo.getSelectedIndex() < cardLimit.plafondDisponible.size()) {
                plafond = card.cardLimit.plafondDisponible.get(limitCombo.getSelectedIndex());
            }

            if (durationCombo.getSelectedIndex() >= 0) {
                // Index 3, "Définitif", maps to duration 0; for example, choosing "2 mois" at
                // index 1 gives duree 2.
                switch (durationCombo.getSelectedIndex()) {
                    case 0: duree = 1; break;
                    case 1: duree = 2; break;
                    case 2: duree = 3; break;
                    case 3: duree = 0; break;
                }
            }
        }

        if (plafond == null || duree < 0) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Veuillez sélectionner le nouveau montant et la durée.", null);
            return;
        }

        // Demande de confirmation
        if (index < 0) {
            // Checked after the selection, so a missing card index gets its own message.
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations erronées", "Veuillez sélectionner à nouveau la carte bancaire.", null);
            return;
        }

        // Nothing is sent yet; the request goes out only when the user confirms in the dialog.
        showValidationDialog(plafond, duree);
    }

    /**
     * Sends the new limit for card index, with the duration cast to whole months (0 for
     * "Définitif"). On success a dialog offers two routes through MainActivity.thisRef: the
     * pending-requests screen or the card home. Either route does nothing when no main activity
     * instance is held.
     */
    private void confirmChangeCardLimit(Double plafond, double duree) {
        loaderStart();
        CardManager cardManager = new CardManager();
        cardManager.changeCardLimitPro(index, plafond, (int) duree, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                loaderStop();
            if (getActivity() != null) {
                AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Modification", "Vos modifications ont bien été prises en compte.\n\nRetrouvez-la dans \"Suivi de mes demandes\".", "Suivi de mes demandes", "Retour",
                    (dialog, which) -> {
                        // Open pending fragment
                        MainActivity activity = MainActivity.thisRef;
                        if (activity != null) {
                            activity.setSelectedItem(MenuItemKey.PENDING_DEMAND);
                        }
                    },
                    (dialog, which) -> {
                        // Open card home
                        MainActivity activity = MainActivity.thisRef;
                        if (activity != null) {
                            activity.setSelectedItem(MenuItemKey.CARD);
                        }
                    }
                );
            }
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false);
                }
            }
        });
    }

    private void showValidationDialog(Double plafond, double duree) {
        // The current limit string is shown as is. The new limit is passed as Double text such as
        // "1500.0", and the duration as the selected combo label, which relies on the selection
        // that changeCardLimit has already checked.
        String currentLimit = card.cardLimit.plafondNormal;

        CardLimitConfirmationView confirmationView = new CardLimitConfirmationView(getActivity());
        confirmationView.setTreatmentInformation(getString(R.string.cards_limit_treatment_duration));
        confirmationView.setCard(card);
        confirmationView.setLimitInformation(currentLimit, plafond + "", durationCombo.getValues().get(durationCombo.getSelectedIndex()));

        // Only the "Valider" action sends the request; closing the dialog any other way sends
        // nothing.
        AlertDialogBuilder.createViewAlertDialog(getActivity(), confirmationView, "Valider",
                (dialog1, which) -> confirmChangeCardLimit(plafond, duree)).show();
    }

    // **********************************************************************
    // LOADER
    // **********************************************************************

    private void loaderStart() {
        // Visibility and the spinner are toggled directly, without counting how many requests are
        // pending.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startSpinner();
        }
    }

    private void loaderStop() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.stopSpinner();
        }
    }

    // **********************************************************************
    // BROACAST RECEIVER
    // **********************************************************************

    protected BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every result or error broadcast hides the loader, even when it carries no relaunch
            // request.
            loaderStop();

            // A relaunch extra carries a BroadcastRequest whose key names the call to repeat; only
            // the card-limit change key is handled here.
            if (intent.hasExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_REQUEST_RELAUNCH)) {
                BroadcastRequest req = (BroadcastRequest)intent.getSerializableExtra(ElevateSMSSBIDActivity.BUNDLE_ELEVATESMSSBID_REQUEST_RELAUNCH);

                if (req != null) {
                    Map<String, Object> params = req.params;
                    String keyBroadcast = req.keyBroadcast;

                    if (keyBroadcast != null && keyBroadcast.equalsIgnoreCase(CardManager.BROADCAST_CARD_CHANGE_CARD_LIMIT)) {
                        // params must hold laCarte and laDuree as Integer and lePlafond as Double.
                        // Other types throw ClassCastException, and a missing key throws
                        // NullPointerException on unboxing. The card index from the request
                        // replaces index before the change is sent again.
                        int laCarte = (int)params.get("laCarte");
                        double lePlafond = (double)params.get("lePlafond");
                        int laDuree = (int)params.get("laDuree");
                        index = laCarte;
                        confirmChangeCardLimit(lePlafond, laDuree);
                    }
                }
            }
        }
    };
}
