/*
 * Shows one card's payment and withdrawal limits, how much of each has been used, and a day-by-day
 * grid of the amounts still available, and lets the user pick a new limit from the permitted
 * values before moving on to a recap screen. onCreate reads the card and its index from the
 * arguments, and onCreateView binds the views, picks which tab is visible, seeds both calendar
 * grids with weekday headers and starts two requests. getplafond's callback applies the current
 * limits and fills the grids, then always calls consulterListePlafondsAutorises, which fills the
 * two selection combos. The validate buttons go through changeCardLimit to getdemande, which opens
 * either showReminder or the recap fragment straight away. cardCurrentLimit and
 * mCardLimitAuthorized are shared between these steps, and the enabled state of paymentButton
 * records which tab is active.
 */
package fr.galsavio.fr.ui.fragments.Card;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardCurrentLimit;
import fr.galsavio.fr.data.models.Card.CardLimit;
import fr.galsavio.fr.data.models.Card.CardLimitAuthorized;
import fr.galsavio.fr.data.models.Card.CardWithdrawLimit;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Tabs are marked by disabling the button of the tab being shown: a disabled paymentButton means
 * the payment container is visible. changeCardLimit and showReminder read
 * paymentButton.isEnabled() to learn which limit the user is working on.
 */
public class CardLimitFragment extends BREDFragment implements View.OnClickListener {

    //UI
    private LinearLayout modifyWidthdrawContainer;
    /**
     * The payment and withdrawal containers are shown one at a time; the tab buttons and the mode
     * chosen in onCreateView toggle them.
     */
    private ViewGroup withdrawContainer;
    private LinearLayout paymentContainer;
    private LinearLayout modifyContainer;
    private AppCompatButton withdrawButton;
    private AppCompatButton paymentButton;
    /**
     * Both validate buttons call changeCardLimit, so the limit that gets checked depends on the
     * active tab, not on which button was pressed.
     */
    private AppCompatButton validButton;
    private AppCompatButton validRetraitButton;
    private ProgressBar progressBar;
    private ProgressBar progressBarWidthdraw;
    /**
     * Each grid alternates with its textContainer button: a click on the button shows the grid,
     * and a touch on the grid hides it again.
     */
    private GridView calendar;
    private GridView calendarWidthdraw;
    private CalendarAdapter adapter;
    private CalendarAdapter adapterWidthdraw;
    /**
     * The seven weekday header cells are added first in onCreateView, and getplafond appends
     * padding cells and day cells to this same list, so the headers stay in the top row.
     */
    private ArrayList<CalendarCellInfo> calendarDatas = new ArrayList<>();
    private ArrayList<CalendarCellInfo> calendarDatasWidthdraw = new ArrayList<>();
    private LoadingView loadingView;
    private AppCompatButton textContainer;
    private AppCompatButton textContainerWidthdraw;
    private BREDCompoundCombo limitCombo;
    private BREDCompoundCombo limitRetraitCombo;
    private LinearLayout switchButton;
    private TextView ownerTextView;
    private TextView numberTextView;
    private ImageView urlImg;
    private TextView currentLimitTextView;
    private TextView usedMoney;
    private TextView usedMoneyWidthdraw;
    private TextView availableWidthdraw;
    private TextView usedMoneyInternational;
    private TextView moneyAvailable;
    private TextView currentLimitTextViewInternational;
    private TextView widthdrawHeader;
    private TextView title;
    private TextView limitInfo;
    private TextView temporaryDateWithdraw;
    private TextView temporaryPlafond;

    /**
     * Stays null when the arguments carry no Card; the owner, number, image and tab mode are then
     * left at their layout defaults.
     */
    private Card card;

    /**
     * Passed to every CardManager request and to the recap fragment. It stays -1 only when there
     * are no arguments at all; a bundle without "index" yields 0 through Bundle.getInt.
     */
    private int index = -1;

    /**
     * Filled by getplafond's success callback and null until then. onClick, changeCardLimit,
     * showReminder and getdemande all read it.
     */
    private CardCurrentLimit cardCurrentLimit;

    /**
     * Filled by consulterListePlafondsAutorises. The combo rows are built in the same order as its
     * two lists, so a selected combo index is also a list index.
     */
    private CardLimitAuthorized mCardLimitAuthorized;

    /**
     * Binds every view, wires the listeners, applies the card's mode, seeds both grids and starts
     * the two requests. The requests run again each time the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_limit, container, false);

        modifyWidthdrawContainer = (LinearLayout) rootView.findViewById(R.id.modifyWidthdrawContainer);
        withdrawContainer = (ViewGroup) rootView.findViewById(R.id.withdrawContainer);
        paymentContainer = (LinearLayout) rootView.findViewById(R.id.paymentContainer);
        modifyContainer = (LinearLayout) rootView.findViewById(R.id.modifyContainer);
        switchButton = (LinearLayout) rootView.findViewById(R.id.switchButton);
        limitRetraitCombo = (BREDCompoundCombo) rootView.findViewById(R.id.limitRetraitCombo);
        limitCombo = (BREDCompoundCombo) rootView.findViewById(R.id.limitCombo);
        numberTextView = (TextView) rootView.findViewById(R.id.numberTextView);
        ownerTextView = (TextView) rootView.findViewById(R.id.ownerTextView);
        TextView availableInternationalTextView = (TextView) rootView.findViewById(R.id.availableInternational);
        TextView limitInternationalTextView = (TextView) rootView.findViewById(R.id.limitInternational);
        TextView availableFranceTextView = (TextView) rootView.findViewById(R.id.availableFrance);
        moneyAvailable = (TextView) rootView.findViewById(R.id.moneyAvailable);
        TextView limitFranceTextView = (TextView) rootView.findViewById(R.id.limitFrance);
        usedMoney = (TextView) rootView.findViewById(R.id.usedMoney);
        usedMoneyWidthdraw = (TextView) rootView.findViewById(R.id.usedMoneyWidthdraw);
        availableWidthdraw = (TextView) rootView.findViewById(R.id.availableWidthdraw);
        usedMoneyInternational = (TextView) rootView.findViewById(R.id.usedMoneyInternational);
        currentLimitTextViewInternational = (TextView) rootView.findViewById(R.id.currentLimitTextViewInternational);
        title = (TextView) rootView.findViewById(R.id.title);
        withdrawButton = (AppCompatButton) rootView.findViewById(R.id.withdrawButton);
        textContainer = (AppCompatButton) rootView.findViewById(R.id.textContainer);
        textContainerWidthdraw = (AppCompatButton) rootView.findViewById(R.id.textContainerWidthdraw);
        paymentButton = (AppCompatButton) rootView.findViewById(R.id.paymentButton);
        validButton = (AppCompatButton) rootView.findViewById(R.id.validButton);
        validRetraitButton = (AppCompatButton) rootView.findViewById(R.id.validRetraitButton);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarWidthdraw = (ProgressBar) rootView.findViewById(R.id.progressBarWidthdraw);
        calendar = (GridView) rootView.findViewById(R.id.calendar);
        calendarWidthdraw = (GridView) rootView.findViewById(R.id.calendarWidthdraw);
        loadingView = (LoadingView) rootView.findViewById(R.id.loading);
        urlImg = (ImageView) rootView.findViewById(R.id.cardImageView);
        currentLimitTextView = (TextView) rootView.findViewById(R.id.currentLimitTextView);
        widthdrawHeader = (TextView) rootView.findViewById(R.id.widthdrawHeader);
        limitInfo = (TextView) rootView.findViewById(R.id.limitInfo);
        temporaryDateWithdraw = (TextView) rootView.findViewById(R.id.temporaryDateWithdraw);
        temporaryPlafond = (TextView) rootView.findViewById(R.id.temporaryPlafond);
        switchButton = (LinearLayout) rootView.findViewById(R.id.switchButton);

        // A maximum of 100 makes every progress value a percentage of the limit.
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // Returning false leaves the touch unconsumed, so the grid collapses back to its text
        // button and still receives the event.
        calendar.setOnTouchListener( (final View v, final MotionEvent event) -> {
            textContainer.setVisibility(View.VISIBLE);
            calendar.setVisibility(View.GONE);
            return false;
        });

        calendarWidthdraw.setOnTouchListener( (final View v, final MotionEvent event) -> {
            textContainerWidthdraw.setVisibility(View.VISIBLE);
            calendarWidthdraw.setVisibility(View.GONE);
            return false;
        });

        // On ajoute le gestionnaire de clics
        textContainer.setOnClickListener(this);
        textContainerWidthdraw.setOnClickListener(this);
        withdrawButton.setOnClickListener(this);
        paymentButton.setOnClickListener(this);
        validRetraitButton.setOnClickListener(this);
        validButton.setOnClickListener(this);

        // With no card, the header fields and the tab mode are skipped.
        if (this.card != null) {
            ownerTextView.setText(this.card.titulaire.trim());
            numberTextView.setText(this.card.numeroFormat);
            // The image is looked up by drawable name using the lowercased card type;
            // getIdentifier returns 0 when no drawable of that name exists.
            int drawable = getResources().getIdentifier(this.card.type.toLowerCase(), "drawable", getActivity().getPackageName());
            urlImg.setImageResource(drawable);

            // When both flags are set, the branch is empty, so the layout defaults apply and the
            // switch buttons stay visible for moving between tabs.
            if (this.card.activationPaiementGlissantInfo && this.card.activationRetraitGlissantInfo) {

            } else if (this.card.activationPaiementGlissantInfo) {
                // Payment only: the switch is hidden and the payment container is shown.
                // paymentButton is disabled because that is how the active tab is marked.
                switchButton.setVisibility(View.GONE);
                title.setText("MON PLAFOND DE PAIEMENT ET SON UTILISATION");
                paymentButton.setEnabled(false);
                withdrawButton.setEnabled(true);
                withdrawContainer.setVisibility(View.GONE);
                paymentContainer.setVisibility(View.VISIBLE);
                modifyContainer.setVisibility(View.GONE);
                modifyWidthdrawContainer.setVisibility(View.GONE);
            } else {
                // This branch covers withdrawal-only cards and also cards where neither flag is
                // set.
                switchButton.setVisibility(View.GONE);
                title.setText("MON PLAFOND DE RETRAIT ET LEUR UTILISATION");
                paymentButton.setEnabled(true);
                withdrawButton.setEnabled(false);
                withdrawContainer.setVisibility(View.VISIBLE);
                paymentContainer.setVisibility(View.GONE);
                modifyContainer.setVisibility(View.GONE);
                modifyWidthdrawContainer.setVisibility(View.GONE);
            }
        }

        //Set gridview Texte
        calendarDatas = new ArrayList<CalendarCellInfo>();
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "L"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "M"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "Me"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "J"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "V"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "S"));
        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "D"));

        // The adapter keeps a reference to this list, so cells appended later show up once
        // setDates calls notifyDataSetChanged.
        adapter = new CalendarAdapter(calendarDatas);
        calendar.setAdapter(adapter);

        calendarDatasWidthdraw = new ArrayList<CalendarCellInfo>();
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "L"));
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "M"));
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "Me"));
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "J"));
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "V"));
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "S"));
        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_HEADER, "D"));

        adapterWidthdraw = new CalendarAdapter(calendarDatasWidthdraw);
        calendarWidthdraw.setAdapter(adapterWidthdraw);

        // Both calls start the spinner. initializeWS stops it in its own callbacks, and getplafond
        // leaves the stop to consulterListePlafondsAutorises, which runs after it succeeds or
        // fails.
        initializeWS();
        getplafond();

        return rootView;
    }

    public CardLimitFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument bundle set by whoever created the fragment is read here, before
        // onCreateView uses card and index. A "card" entry is kept only when it really is a Card.
        Bundle b = this.getArguments();
        if (b != null) {
            if ((b.get("card") instanceof Card)) {
                this.card = (Card) b.get("card");
            }
            this.index = b.getInt("index");
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the view id; only the six views registered in onCreateView reach this
        // method.
        switch (v.getId()) {
            case R.id.withdrawButton:
                // Switches to the withdrawal tab. Its modify area appears only once
                // cardCurrentLimit has loaded and allows changing the withdrawal limit.
                paymentButton.setEnabled(true);
                withdrawButton.setEnabled(false);
                paymentContainer.setVisibility(View.GONE);
                withdrawContainer.setVisibility(View.VISIBLE);
                if (this.cardCurrentLimit != null && this.cardCurrentLimit.activationBoutonModificationPlafondRetrait) {
                    modifyWidthdrawContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.paymentButton:
                // Switches to the payment tab, shows the payment modify area under the same kind
                // of condition, and hides the withdrawal one.
                paymentButton.setEnabled(false);
                withdrawButton.setEnabled(true);
                withdrawContainer.setVisibility(View.GONE);
                paymentContainer.setVisibility(View.VISIBLE);
                if (this.cardCurrentLimit != null && this.cardCurrentLimit.activationBoutonModificationPlafondPaiement) {
                    modifyContainer.setVisibility(View.VISIBLE);
                }
                modifyWidthdrawContainer.setVisibility(View.GONE);
                break;
            case R.id.validRetraitButton:
            case R.id.validButton:
                changeCardLimit();
                break;
            case R.id.textContainer:
                // Swaps the text button for its calendar; the grid's touch listener swaps them
                // back.
                textContainer.setVisibility(View.GONE);
                calendar.setVisibility(View.VISIBLE);
                break;
            case R.id.textContainerWidthdraw:
                textContainerWidthdraw.setVisibility(View.GONE);
                calendarWidthdraw.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    
    /**
     * Requests the allowed limit values for the card at index and turns each one into a combo row.
     * It is triggered from both of getplafond's callbacks, so it runs after the current limits
     * have been requested, and it is what stops the spinner that getplafond started.
     */
    public void consulterListePlafondsAutorises() {
        CardManager cm = new CardManager();
        cm.consulterListePlafondsAutorises(index, new Callback<CardLimitAuthorized>() {
            @Override
            public void success(CardLimitAuthorized result) {
                // The UI is touched only when Safety.isSafeFragment accepts this fragment.
                if (Safety.isSafeFragment(CardLimitFragment.this)) {
                    loaderStop();
                    mCardLimitAuthorized = result;
                    if (result.plafondsRetraitAutorise != null) {
                        ArrayList<String> plafondRetrait = new ArrayList<String>();
                        for (CardLimitAuthorized.CardLimitAuthorizedDetailed cardLimit : result.plafondsRetraitAutorise) {
                            // Builds a withdrawal row from whole euros, truncated by intValue. For
                            // example, montantInterneGroupe 500 and montantInternational 300 give
                            // "500€ (FR 500€ / INT 300€) ".
                            plafondRetrait.add(cardLimit.montantInterneGroupe.intValue() + "\u20AC (FR " + cardLimit.montantInterneGroupe.intValue() +
                                    "\u20AC / INT " + cardLimit.montantInternational.intValue() + "\u20AC) ");
                        }
                        limitRetraitCombo.setValues(plafondRetrait);
                        // Index -1 clears any previous choice, so changeCardLimit sees no
                        // selection until the user picks a row.
                        limitRetraitCombo.setSelectedIndex(-1);
                    }
                    if (result.plafondsPaiementAutorise != null) {
                        ArrayList<String> plafondPaiement = new ArrayList<String>();
                        for (CardLimitAuthorized.CardLimitAuthorizedDetailed cardLimit : result.plafondsPaiementAutorise) {
                            // Builds a payment row such as "800 €" from the truncated group
                            // amount.
                            plafondPaiement.add(cardLimit.montantInterneGroupe.intValue() + " €");
                        }
                        limitCombo.setValues(plafondPaiement);
                        limitCombo.setSelectedIndex(-1);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // The spinner is stopped without the fragment check. The error goes to the host
                // activity's error manager, with false as the second argument.
                loaderStop();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false);
                }
            }
        });
    }
    
    /**
     * Starts the spinner and requests the card's current limits and usage. On success it starts
     * the allowed-limits request, then fills the captions, the progress bars and both calendar
     * grids.
     */
    public void getplafond() {
        loaderStart();
        CardManager.getplafond(this.index, new Callback<CardCurrentLimit>() {

            @Override
            public void success(CardCurrentLimit result) {
                if (Safety.isSafeFragment(CardLimitFragment.this)) {
                    // The allowed-limits request is launched before the current-limit data is
                    // applied to the views.
                    consulterListePlafondsAutorises();
                    cardCurrentLimit = result;
                    if (cardCurrentLimit != null) {
                        // A positive timestamp in milliseconds means a temporary withdrawal limit,
                        // whose expiry date is shown. Zero or a negative value hides the caption.
                        if (cardCurrentLimit.dateValiditePlafondTemporaireRetrait > 0) {
                            temporaryDateWithdraw.setText("Plafond temporaire valable jusqu'au "
                                    + DateFormatter.formatForDisplayFromTimeInMillis(cardCurrentLimit.dateValiditePlafondTemporaireRetrait));
                            temporaryDateWithdraw.setVisibility(View.VISIBLE);
                        } else {
                            temporaryDateWithdraw.setVisibility(View.GONE);
                        }

                        if (cardCurrentLimit.dateValiditePlafondTemporairePaiement > 0) {
                            temporaryPlafond.setText("Plafond temporaire valable jusqu'au "
                                    + DateFormatter.formatForDisplayFromTimeInMillis(cardCurrentLimit.dateValiditePlafondTemporairePaiement));
                            temporaryPlafond.setVisibility(View.VISIBLE);
                        } else {
                            temporaryPlafond.setVisibility(View.GONE);
                        }

                        if (cardCurrentLimit.plafondPaiement != null) {
                            // Picks singular or plural wording: a period of 7 gives "Plafond sur 7
                            // jours glissants", while 1 (and 0) gives "Plafond sur 1 jour
                            // glissant".
                            if (cardCurrentLimit.plafondPaiement.periodeGlissante > 1) {
                                limitInfo.setText("Plafond sur "
                                        + cardCurrentLimit.plafondPaiement.periodeGlissante
                                        + " jours glissants");
                            } else {
                                limitInfo.setText("Plafond sur "
                                        + cardCurrentLimit.plafondPaiement.periodeGlissante
                                        + " jour glissant");
                            }
                        }
                        // Plafond de retrait global dans l'en-tête
                        if ((cardCurrentLimit.listePlafondRetraitDTO != null) && (cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitGlobal != null)) {
                            // The withdrawal header uses formatMoney, while the payment caption
                            // below uses formatMoneyEntier.
                            widthdrawHeader.setText("Plafond de retrait : "
                                    + SommeNumberFormat.formatMoney(cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond) + " €");
                        }

                        if (cardCurrentLimit.plafondPaiement != null) {
                            String money = SommeNumberFormat.formatMoneyEntier(cardCurrentLimit.plafondPaiement.montantPlafond) + " €";
                            moneyAvailable.setText("Mon plafond de paiement : " + money);
                        }

                        // The payment modify area follows the flag both ways. The withdrawal one
                        // is only hidden here and is shown only from the withdrawal tab in
                        // onClick.
                        if (!cardCurrentLimit.activationBoutonModificationPlafondPaiement) {
                            modifyContainer.setVisibility(View.GONE);
                        } else {
                            modifyContainer.setVisibility(View.VISIBLE);
                        }

                        if (!cardCurrentLimit.activationBoutonModificationPlafondRetrait) {
                            modifyWidthdrawContainer.setVisibility(View.GONE);
                        }

                        if (cardCurrentLimit.listeEncours != null) {
                            // Day cells are built only when the payment list has entries. The
                            // first entry sets the grid's leading padding and provides the used
                            // and available totals.
                            if (cardCurrentLimit.listeEncours.encoursPaiement != null && !cardCurrentLimit.listeEncours.encoursPaiement.isEmpty()) {
                                CardCurrentLimit paymentUsage = null;
                                if (cardCurrentLimit.listeEncours.encoursPaiement != null) {
                                    paymentUsage = cardCurrentLimit.listeEncours.encoursPaiement.get(0);
                                }

                                if (paymentUsage != null) {
                                    Calendar cal = Calendar.getInstance();
                                    Date date = new Date(paymentUsage.dateCalendrier);
                                    cal.setFirstDayOfWeek(Calendar.MONDAY);
                                    cal.setTime(date);
                                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                                    // Sunday is the last column of the grid (L ... D)
                                    if (dayOfWeek == Calendar.SUNDAY) {
                                        dayOfWeek += 7;
                                    }
                                    // Calendar.DAY_OF_WEEK counts Sunday as 1 and Monday as 2,
                                    // whatever setFirstDayOfWeek says, so the loop adds dayOfWeek
                                    // - 2 blank cells. Monday (2) adds 0, Wednesday (4) adds 2,
                                    // and Sunday (1, raised to 8) adds 6, which puts the first day
                                    // under its weekday header.
                                    for (int i = 1; i < dayOfWeek - 1; i++) {
                                        calendarDatas.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_DIFFERENT_MONTH, ""));
                                    }
                                }
                                // Only the first day whose available amount equals the payment
                                // limit, by exact == comparison, is highlighted. With a limit of
                                // 1000 and days showing 1000, 1000 and 700, only the first day is
                                // selected.
                                boolean alreadySelected = false;
                                for (CardCurrentLimit currentLimit : cardCurrentLimit.listeEncours.encoursPaiement) {
                                    Calendar cal = Calendar.getInstance();
                                    Date date = new Date(currentLimit.dateCalendrier);
                                    cal.setTime(date);
                                    int day = cal.get(Calendar.DAY_OF_MONTH);
                                    // Calendar.MONTH is zero-based, so 1 is added; 5 March is
                                    // labelled "5/3".
                                    int month = cal.get(Calendar.MONTH) + 1;
                                    if (cardCurrentLimit.plafondPaiement != null
                                            && currentLimit.montantDisponible == cardCurrentLimit.plafondPaiement.montantPlafond && !alreadySelected) {
                                        // The available amount is cast to int, so 742.50 is shown
                                        // as "742 €".
                                        calendarDatas.add(new CalendarCellInfo(true, CalendarCellInfoType.TYPE_DAY, (int) currentLimit.montantDisponible + " €", day + "/" + month));
                                        alreadySelected = true;
                                    } else {
                                        calendarDatas.add(new CalendarCellInfo(false, CalendarCellInfoType.TYPE_DAY, (int) currentLimit.montantDisponible + " €", day + "/" + month));
                                    }
                                }
                                // The list is the one the adapter already holds; setDates is what
                                // triggers notifyDataSetChanged so the grid redraws.
                                adapter.setDates(calendarDatas);
                                usedMoney.setText(SommeNumberFormat.formatMoneyEntier(paymentUsage.montantEncours) + " €");
                                currentLimitTextView.setText(SommeNumberFormat.formatMoneyEntier(paymentUsage.montantDisponible) + " €");

                                int maxMontant = cardCurrentLimit.plafondPaiement == null ? 0 : (int)cardCurrentLimit.plafondPaiement.montantPlafond;
                                if (maxMontant > 0) {
                                    // The cast applies to montantEncours before the
                                    // multiplication, and the division is integer division. For
                                    // example, 250 used out of a 1000 limit gives 250 * 100 / 1000
                                    // = 25.
                                    int progress = (int) paymentUsage.montantEncours * 100 / maxMontant;
                                    progressBar.setProgress(progress);
                                    setProgressAnimate(progressBar, progress);
                                }
                            }
                            // Withdrawal usage is applied only when the list is non-null,
                            // non-empty and starts with a non-null entry.
                            if ((cardCurrentLimit.listeEncours.encoursRetrait != null) && !cardCurrentLimit.listeEncours.encoursRetrait.isEmpty() && (cardCurrentLimit.listeEncours.encoursRetrait.get(0) != null)) {
                                CardCurrentLimit withdrawalUsage = cardCurrentLimit.listeEncours.encoursRetrait.get(0);
                                // The first withdrawal entry fills four totals: domestic used and
                                // available, then international used and available.
                                usedMoneyWidthdraw.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantEncours) + " €");
                                availableWidthdraw.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantDisponible) + " €");
                                usedMoneyInternational.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantInternationalEncours) + " €");
                                currentLimitTextViewInternational.setText(SommeNumberFormat.formatMoney(withdrawalUsage.montantInternationalDisponible) + " €");

                                // Set progress Widthdraw
                                int maxMontant = (int)cardCurrentLimit.listePlafondRetraitDTO.montantPlafond;
                                if (maxMontant > 0) {
                                    // The withdrawal percentage is measured against
                                    // listePlafondRetraitDTO.montantPlafond, not the global limit
                                    // used for the header. For example, 150 used out of 500 gives
                                    // 30.
                                    int progress = (int) withdrawalUsage.montantEncours * 100 / maxMontant;
                                    progressBarWidthdraw.setProgress(progress);
                                    setProgressAnimate(progressBarWidthdraw, progress);
                                }

                                if (withdrawalUsage != null) {
                                    Calendar cal = Calendar.getInstance();
                                    Date date = new Date(withdrawalUsage.dateCalendrier);
                                    cal.setFirstDayOfWeek(Calendar.MONDAY);
                                    cal.setTime(date);
                                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                                    // Sunday is the last column of the grid (L ... D)
                                    if (dayOfWeek == Calendar.SUNDAY) {
                                        dayOfWeek += 7;
                                    }
                                    // Same weekday padding as the payment grid, based on the first
                                    // withdrawal entry's date.
                                    for (int i = 1; i < dayOfWeek - 1; i++) {
                                        calendarDatasWidthdraw.add(new CalendarCellInfo(CalendarCellInfoType.TYPE_DIFFERENT_MONTH, ""));
                                    }
                                }
                                // Only the first day whose domestic available amount equals the
                                // global withdrawal limit is highlighted; when that limit is null,
                                // no day is.
                                boolean alreadySelectedW = false;
                                for (CardCurrentLimit currentLimit : cardCurrentLimit.listeEncours.encoursRetrait) {
                                    Calendar cal = Calendar.getInstance();
                                    Date date = new Date(currentLimit.dateCalendrier);
                                    cal.setTime(date);
                                    int day = cal.get(Calendar.DAY_OF_MONTH);
                                    int month = cal.get(Calendar.MONTH) + 1;
                                    if (cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitGlobal != null
                                            && currentLimit.montantDisponible == cardCurrentLimit.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond && !alreadySelectedW) {
                                        // The five-argument constructor sets amountInternational,
                                        // which makes the adapter draw the two-amount layout with
                                        // the icon.
                                        calendarDatasWidthdraw.add(new CalendarCellInfo(true, CalendarCellInfoType.TYPE_DAY, (int) currentLimit.montantDisponible + " €", day + "/" + month, (int) currentLimit.montantInternationalDisponible + " €"));
                                        alreadySelectedW = true;
                                    } else {
                                        calendarDatasWidthdraw.add(new CalendarCellInfo(false, CalendarCellInfoType.TYPE_DAY, (int) currentLimit.montantDisponible + " €", day + "/" + month, (int) currentLimit.montantInternationalDisponible + " €"));
                                    }
                                }
                                adapterWidthdraw.setDates(calendarDatasWidthdraw);
                            }
                        }
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // The combos are loaded even after a failure, and that request's callbacks stop
                // the spinner. This error goes through the one-argument addErrorMessage.
                consulterListePlafondsAutorises();
                if (getActivity() != null) {
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Starts the spinner and calls CardManager's initialization. The Boolean result is ignored,
     * and the callbacks only stop the spinner or report an error.
     */
    private void initializeWS() {
        loaderStart();
        CardManager.initializeCardLimitInformation(new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                if (Safety.isSafeFragment(CardLimitFragment.this)) {
                    loaderStop();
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

    private void setProgressAnimate(ProgressBar pb, int progressTo) {
        // ObjectAnimator drives the "progress" property through the bar's setProgress, starting
        // from the bar's current value and ending at progressTo over one second, slowing down
        // towards the end.
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo);
        animation.setDuration(1000);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Maps the combo selections to allowed-limit entries, requires a choice for the active tab and
     * passes both entries to getdemande. It reads cardCurrentLimit and mCardLimitAuthorized, which
     * are filled by the two earlier requests.
     */
    private void changeCardLimit() {

        CardLimitAuthorized.CardLimitAuthorizedDetailed newLimit = null;
        if (this.cardCurrentLimit.activationBoutonModificationPlafondPaiement) {
            // The range check turns a cleared combo (-1) or an index outside the list into a null
            // entry.
            if (limitCombo != null && limitCombo.getSelectedIndex() >= 0
                    && limitCombo.getSelectedIndex() < mCardLimitAuthorized.plafondsPaiementAutorise.size()) {
                newLimit = mCardLimitAuthorized.plafondsPaiementAutorise.get(limitCombo.getSelectedIndex());
            }
        }
        CardLimitAuthorized.CardLimitAuthorizedDetailed newLimitRetrait = null;
        if (this.cardCurrentLimit.activationBoutonModificationPlafondRetrait) {
            if (limitRetraitCombo.getSelectedIndex() >= 0 && limitRetraitCombo.getSelectedIndex() < mCardLimitAuthorized.plafondsRetraitAutorise.size()) {
                newLimitRetrait = mCardLimitAuthorized.plafondsRetraitAutorise.get(limitRetraitCombo.getSelectedIndex());
            }
        }

        // When both limits can be changed, only the active tab's choice is required and the other
        // may be null. For example, on the payment tab, choosing 800 € with no withdrawal choice
        // calls getdemande(800 € entry, null).
        if (this.cardCurrentLimit.activationBoutonModificationPlafondPaiement && this.cardCurrentLimit.activationBoutonModificationPlafondRetrait) {
            if (!paymentButton.isEnabled()) {
                if (newLimit == null) {
                    // Shows a missing-information alert and returns without sending any request.
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Veuillez sélectionner votre plafond de paiement.", null);
                    return;
                }
                getdemande(newLimit, newLimitRetrait);
            } else {
                if (newLimitRetrait == null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Veuillez sélectionner votre plafond de retrait.", null);
                    return;
                }
                getdemande(newLimit, newLimitRetrait);
            }
        } else if (this.cardCurrentLimit.activationBoutonModificationPlafondPaiement) {
            // When only the payment limit can be changed, a validation from the withdrawal tab
            // does nothing.
            if (!paymentButton.isEnabled()) {
                if (newLimit == null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Veuillez sélectionner votre plafond de paiement.", null);
                    return;
                }
                getdemande(newLimit, newLimitRetrait);
            }
        } else if (this.cardCurrentLimit.activationBoutonModificationPlafondRetrait) {
            // When only the withdrawal limit can be changed, the check runs only while
            // paymentButton is enabled, which means the withdrawal tab is active.
            if (paymentButton.isEnabled()) {
                if (newLimitRetrait == null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Veuillez sélectionner votre plafond de retrait.", null);
                    return;
                }
                getdemande(newLimit, newLimitRetrait);
            }
        }
    }
    
    /**
     * Builds the card_limit_popup text with the active tab's type first and the other type second.
     * The "Non" button goes on to the recap, and "Oui" switches to the other tab so that limit can
     * be chosen as well.
     */
    private void showReminder(final CardLimitAuthorized.CardLimitAuthorizedDetailed newLimit, final CardLimitAuthorized.CardLimitAuthorizedDetailed newLimitRetrait) {
        Spanned message;
        if (!paymentButton.isEnabled()) {
            // On the payment tab the arguments are ("paiement", "retrait"); on the withdrawal tab
            // they are reversed.
            message = StringFormatter.fromHtml(getString(R.string.card_limit_popup, "paiement", "retrait"));
        } else {
            message = StringFormatter.fromHtml(getString(R.string.card_limit_popup, "retrait", "paiement"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Information");
        builder.setMessage(message);
        builder.setPositiveButton(
                "Non",
                (dialog, id) -> {
                    // The recap receives the current payment limit as a string, the current
                    // withdrawal limits and both chosen entries, either of which may be null.
                    String montantPlafondPaiementTemporaire = cardCurrentLimit.plafondPaiement.montantPlafond + "";
                    CardWithdrawLimit plafondRetraitDeactiveTemp = cardCurrentLimit.listePlafondRetraitDTO;
                    CardLimitRecapFragment cardLimitRecapFragment = CardLimitRecapFragment.newInstance(index, card, montantPlafondPaiementTemporaire, plafondRetraitDeactiveTemp, newLimit, newLimitRetrait);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // add is used instead of replace, and the transaction goes on the back stack,
                    // so the recap sits on top of this screen and Back returns to it.
                    transaction.addToBackStack("cardLimitRecapFrag");
                    transaction.add(R.id.fragment_container, cardLimitRecapFragment);
                    transaction.commit();
                });

        builder.setNegativeButton(
                "Oui",
                (dialog, id) -> {
                    // cancel
                    if (!paymentButton.isEnabled()) {
                        withdrawButton.performClick();
                    } else {
                        paymentButton.performClick();
                    }
                });

        AlertDialog alertDialog = builder.create();
        // Tapping outside the dialog dismisses it without opening the recap or switching tabs.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
    
    /**
     * Starts the spinner and sends a request whose type is "P" when only a payment entry is given
     * and "R" when only a withdrawal entry is given; it stays empty when both or neither are
     * given. The response decides whether the reminder dialog appears before the recap.
     */
    private void getdemande(final CardLimitAuthorized.CardLimitAuthorizedDetailed newLimit, final CardLimitAuthorized.CardLimitAuthorizedDetailed newLimitRetrait) {
        loaderStart();
        String typePlafond = "";
        if (newLimit != null && newLimitRetrait != null) {
            typePlafond = "";
        } else if (newLimit != null) {
            typePlafond = "P";
        } else if (newLimitRetrait != null) {
            typePlafond = "R";
        }
        CardManager cm = new CardManager();
        cm.getDemande(this.index, typePlafond, new Callback<CardLimit.CardlimitCheck>() {

            @Override
            public void success(CardLimit.CardlimitCheck result) {
                loaderStop();
                if (Safety.isSafeFragment(CardLimitFragment.this)) {
                    // When demandeAutreModif is true, the user is offered the other limit first
                    // through showReminder; otherwise the recap opens directly, built the same way
                    // as in showReminder.
                    if (result.demandeAutreModif) {
                        showReminder(newLimit, newLimitRetrait);
                    } else {
                        String montantPlafondPaiementTemporaire = cardCurrentLimit.plafondPaiement.montantPlafond + "";
                        CardWithdrawLimit plafondRetraitDeactiveTemp = cardCurrentLimit.listePlafondRetraitDTO;
                        CardLimitRecapFragment cardLimitRecapFragment = CardLimitRecapFragment.newInstance(index, card, montantPlafondPaiementTemporaire, plafondRetraitDeactiveTemp, newLimit, newLimitRetrait);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("cardLimitRecapFrag");
                        transaction.add(R.id.fragment_container, cardLimitRecapFragment);
                        transaction.commit();
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // On failure, the selections of the modifiable combos are cleared, so a new choice
                // is needed before validating again.
                if (cardCurrentLimit.activationBoutonModificationPlafondPaiement) {
                    if (limitCombo != null) {
                        if (limitCombo.getSelectedIndex() > -1) {
                            limitCombo.setSelectedIndex(-1);
                        }
                    }
                }
                if (cardCurrentLimit.activationBoutonModificationPlafondRetrait) {
                    if (limitRetraitCombo != null) {
                        if (limitRetraitCombo.getSelectedIndex() > -1) {
                            limitRetraitCombo.setSelectedIndex(-1);
                        }
                    }
                }
                loaderStop();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error, false);
                }
            }
        });
    }

    /**
     * Does nothing when the loading view is not bound.
     */
    private void loaderStart(){
        if (loadingView != null) {
            loadingView.startSpinner();
        }
    }

    private void loaderStop(){
        if (loadingView != null) {
            loadingView.stopSpinner();
        }
    }

    /**
     * The three kinds of grid cell: weekday header, a day with amounts, and a blank cell that pads
     * the first week.
     */
    public enum CalendarCellInfoType {
        TYPE_HEADER,
        TYPE_DAY,
        TYPE_DIFFERENT_MONTH
    }

    /**
     * Holds the data for one grid cell. For headers, amount holds the weekday letter; a null
     * amountInternational selects the single-amount layout.
     */
    public class CalendarCellInfo {

        CalendarCellInfoType cellType;
        boolean isSelected = false;
        String amount = "";
        String dateNumber = "";
        String amountInternational = null;

        /**
         * Used for header and blank cells, so isSelected stays false and dateNumber stays empty.
         */
        public CalendarCellInfo(CalendarCellInfoType cellType, String amount) {
            this.cellType = cellType;
            this.amount = amount;
        }

        /**
         * Used for payment days; amountInternational stays null.
         */
        public CalendarCellInfo(boolean isSelected, CalendarCellInfoType cellType, String amount, String dateNumber) {
            this.cellType = cellType;
            this.amount = amount;
            this.isSelected = isSelected;
            this.dateNumber = dateNumber;
        }

        /**
         * Used for withdrawal days, which show both a domestic and an international amount.
         */
        public CalendarCellInfo(boolean isSelected, CalendarCellInfoType cellType, String amount, String dateNumber, String amountInternational) {
            this.cellType = cellType;
            this.amount = amount;
            this.isSelected = isSelected;
            this.dateNumber = dateNumber;
            this.amountInternational = amountInternational;
        }
    }

    /**
     * An inner class, so it uses the fragment's getActivity() and getResources() when drawing
     * cells.
     */
    public class CalendarAdapter extends BaseAdapter {

        private ArrayList<CalendarCellInfo> dates = new ArrayList<>();

        /**
         * Keeps the caller's list itself, so later additions to that list are visible to the
         * adapter.
         */
        public CalendarAdapter(ArrayList<CalendarCellInfo> dates) {
            this.dates = dates;
        }

        /**
         * Replaces the list and notifies the GridView so it redraws every cell.
         */
        public void setDates(ArrayList<CalendarCellInfo> dates) {
            this.dates = dates;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public CalendarCellInfo getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when the grid passes one in and inflates calendar_cell_item
         * otherwise. It then fixes amountView's height and styles the sub-views according to the
         * cell type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CalendarCellInfo cell = getItem(position);

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.calendar_cell_item, null);
            }

            TextView dateNumberView = (TextView) rowView.findViewById(R.id.tv1);
            TextView amountView = (TextView) rowView.findViewById(R.id.tv2); // this textview contains L M Me J V S D and amount
            AppCompatTextView amountViewFr = (AppCompatTextView) rowView.findViewById(R.id.tv3);
            AppCompatTextView amountViewInt = (AppCompatTextView) rowView.findViewById(R.id.tv4);
            TextView iconView = (AppCompatTextView) rowView.findViewById(R.id.icon);
            LinearLayout internationalContainer = (LinearLayout) rowView.findViewById(R.id.internationalContainer);

            // The layout params are first replaced with MATCH_PARENT on both sides, then the
            // height is overridden to 30 dp in pixels, so the width stays MATCH_PARENT.
            amountView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) amountView.getLayoutParams();
            layoutParams.height = getPixelsFromDPs(getActivity(), 30);
            amountView.setLayoutParams(layoutParams);

            LinearLayout linearLayoutContainer = (LinearLayout) rowView.findViewById(R.id.linearLayoutContainer);

            if (cell != null) {
                switch (cell.cellType) {
                    // Header cell: the weekday letter is drawn in white at 8 dp, centred on the
                    // blue background, with the date hidden.
                    case TYPE_HEADER:
                        internationalContainer.setVisibility(View.GONE);
                        iconView.setVisibility(View.GONE);
                        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        amountView.setText(cell.amount);
                        amountView.setTextColor(Color.WHITE);
                        amountView.setGravity(Gravity.CENTER);
                        dateNumberView.setVisibility(View.GONE);
                        linearLayoutContainer.setBackgroundColor(getResources().getColor(R.color.blue));
                        break;

                    case TYPE_DAY:
                        // A non-null international amount means a withdrawal day, which shows the
                        // icon and both amounts. Otherwise it is a payment day with one amount in
                        // amountView.
                        if (cell.amountInternational != null) {
                            iconView.setVisibility(View.VISIBLE);
                            internationalContainer.setVisibility(View.VISIBLE);
                            amountView.setVisibility(View.GONE);
                            dateNumberView.setText(cell.dateNumber);
                            dateNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                            dateNumberView.setTextColor(Color.GRAY);
                            amountViewFr.setText(cell.amount);
                            amountViewFr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                            amountViewInt.setText(cell.amountInternational);
                            amountViewInt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                            // A selected day gets the highlight color with white text; the other
                            // days get a light gray background with black text.
                            if (cell.isSelected) {
                                linearLayoutContainer.setBackgroundColor(getResources().getColor(R.color.bred_blue));
                                dateNumberView.setTextColor(Color.WHITE);
                                amountViewFr.setTextColor(Color.WHITE);
                                amountViewInt.setTextColor(Color.WHITE);
                                iconView.setTextColor(Color.WHITE);
                            } else {
                                linearLayoutContainer.setBackgroundColor(Color.LTGRAY);
                                amountViewFr.setTextColor(Color.BLACK);
                                amountViewInt.setTextColor(Color.BLACK);
                                iconView.setTextColor(Color.BLACK);
                            }
                        } else {
                            iconView.setVisibility(View.GONE);
                            internationalContainer.setVisibility(View.GONE);
                            dateNumberView.setText(cell.dateNumber);
                            dateNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                            dateNumberView.setTextColor(Color.GRAY);
                            amountView.setText(cell.amount);
                            amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                            if (cell.isSelected) {
                                linearLayoutContainer.setBackgroundColor(getResources().getColor(R.color.bred_blue));
                                amountView.setTextColor(Color.WHITE);
                                dateNumberView.setTextColor(Color.WHITE);
                            } else {
                                linearLayoutContainer.setBackgroundColor(Color.LTGRAY);
                                amountView.setTextColor(Color.BLACK);
                            }
                        }
                        break;
                    // Padding cell: the amount text is cleared and the international parts and
                    // icon are hidden.
                    case TYPE_DIFFERENT_MONTH:
                        internationalContainer.setVisibility(View.GONE);
                        iconView.setVisibility(View.GONE);
                        amountView.setText("");
                        break;
                }
            }
            return rowView;
        }

        @Override
        public int getItemViewType(int position) {
            // BaseAdapter's defaults give one view type, so every kind of cell shares the same
            // recycled layout.
            return super.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        /**
         * Converts dp to pixels using the screen density and truncates the result: 30 dp is 45 px
         * at density 1.5, and at 2.625 it becomes 78.75, which truncates to 78.
         */
        public int getPixelsFromDPs(Activity activity, int dps){
            Resources r = activity.getResources();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
            return px;
        }
    }
}
