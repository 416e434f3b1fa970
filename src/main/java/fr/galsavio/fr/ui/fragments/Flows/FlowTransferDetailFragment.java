/*
 * Shows the detail form for one kind of transfer, fills it with options loaded from the server,
 * and on Next either shows an error or opens a recap fragment. One of five factories builds the
 * argument bundle. KEY_TYPE tells how the credited side is described: 0 for an internal account
 * position, 1 for an external account, 2 for a raw IBAN or a BBAN with BIC. onCreate copies the
 * bundle into fields, and onCreateView binds the views, picks the section and title from the
 * transfer type string, and then calls getVirementInfos, whose success fills the combos through
 * displayInfos. For a unit transfer, checkIpReachability may reveal an instant-payment choice
 * whose fee is fetched by a debounced runnable; permanent transfers are confirmed with the server
 * before the recap opens.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Flow.FlowTransferDetail;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.ExternalAccountItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.ui.views.components.BREDCompoundDate;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 *  Detail of a Transfer Flow
 */
public class FlowTransferDetailFragment extends BREDFragment {

    /**
     * Header text; onCreateView sets it from the transfer kind, and it stays as the layout defines
     * it when the type string is null.
     */
    private TextView title;
    private AppCompatButton nextButton;
    private LoadingView loadingView;

    /**
     * Only one of these three sections is made visible, chosen by the transfer key; the unit
     * section serves both UNITAIRE and TRESORERIE, and the remaining keys show none of them.
     */
    private ViewGroup internationalLayout;
    private ViewGroup unitaireLayout;
    private ViewGroup permanentLayout;

    /**
     * Fields of the unit section, read by checkErrors for both UNITAIRE and TRESORERIE; for
     * TRESORERIE, displayInfos hides the comment, nature and reference inputs, but their text is
     * still forwarded to the recap.
     */
    private EditText unitaireMotivation;
    private EditText unitaireAmount;
    private BREDCompoundDate unitaireDate;
    private EditText unitaireComment;
    private EditText unitaireReference;
    private TextInputLayout unitaireReferenceInput;
    private TextInputLayout unitaireCommentInput;
    /**
     * Its values always start with an empty entry, so combo position p above 0 maps to natures
     * entry p - 1, and position 0 means no nature was chosen.
     */
    private BREDCompoundCombo unitaireNature;

    /**
     * Stays out of sight until the reachability check answers true; checkErrors counts an instant
     * choice only while this group is visible.
     */
    private RadioGroup IpRadioGroup;
    private RadioButton ipRadioButton;

    /**
     * Fields of the international section; the positions of the currency, fee type and economic
     * motive combos index straight into the matching FlowTransferDetail lists, so their values
     * must keep list order.
     */
    private BREDCompoundCombo interDeviseCombo;
    private EditText interAmount;
    private EditText interMotivation;
    private BREDCompoundDate interDate;
    private BREDCompoundCombo interType;
    private BREDCompoundCombo interEcoMotivation;

    private TextInputLayout interAmountInput;

    /**
     * Fields of the permanent section; the period combo position indexes the periodicites list
     * directly, without the empty first entry used by the nature combo.
     */
    private BREDCompoundCombo permanentPeriodicite;
    private BREDCompoundDate permanentDateStart;
    private BREDCompoundDate permanentDateEnd;
    private EditText permanentComment;
    private EditText permanentMontant;
    private EditText permanentMotif;
    private TextInputLayout permanentMontantInput;

    /**
     * Transfer type string, mapped to a FlowTransferKey in onCreateView, displayInfos and
     * checkErrors, so all three always agree on the section in use.
     */
    private String mTypeVirement;
    private AccountPosteItem mPosteDebit;
    private AccountPosteItem mPosteCredit;
    private ExternalAccountItem mExternalAccount;

    /**
     * Null until the getVirementInfos call succeeds, which is why every list access in
     * displayInfos and checkErrors is guarded against a null detail.
     */
    private FlowTransferDetail mFlowTransferDetail;
    private FlowSubscription mFlowSubscription;
    /**
     * Starts at -1 but onCreate overwrites it from KEY_TYPE; Bundle.getInt gives 0 when the key is
     * absent, so an empty bundle ends as 0.
     */
    private int transferType = -1;

    /**
     * Credited-side data used only for KEY_TYPE 2; an IBAN factory fills mIBAN, the BBAN factory
     * fills mBBAN and mBIC and leaves mIBAN null.
     */
    private String mIBAN;
    private String mBBAN;
    private String mBIC;
    private String mName;
    private String mAddress;
    private String mCity;
    private String mZipcode;
    private FlowTransferDetail.FlowCountry mCountry;

    /**
     * Last fee returned by calculateTarifAmount, reset to 0 when the answer is zero, null or a
     * failure, and handed to the recap for unit transfers of types 1 and 2.
     */
    private double ipTarif = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; it
     * debounces the fee request posted from the amount watcher.
     */
    private Handler handler = new Handler();

    /**
     * Factory
     * @param flowSubscription flow identifier
     * @param type type of transfer
     * @param mPosteDebit Account position debited
     * @param mPosteCredit Account position credited
     * @return Fragment
     */
    public static FlowTransferDetailFragment newInstance(FlowSubscription flowSubscription, String type, AccountPosteItem mPosteDebit, AccountPosteItem mPosteCredit) {
        // Internal-to-internal variant: both positions are serialized and KEY_TYPE is 0, which
        // onCreate turns into transferType 0.
        Log.e("FLUX_DEBUG", "FlowTransferDetailFragment newInstance  1");
        FlowTransferDetailFragment detail = new FlowTransferDetailFragment();

        Bundle args = new Bundle();
        // With a null subscription nothing is put, so onCreate later reads null for every object
        // and 0 for KEY_TYPE.
        if (flowSubscription != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", flowSubscription);
            args.putSerializable("KEY_POSTE_DEBIT", mPosteDebit);
            args.putSerializable("KEY_POSTE_CREDIT", mPosteCredit);
            args.putString("KEY_TYPE_VIREMENT", type);
            args.putInt("KEY_TYPE", 0);
        }

        detail.setArguments(args);
        return detail;
    }

    /**
     * Factory
     * @param flowSubscription flow identifier
     * @param type type of transfer
     * @param mPosteDebit debit account position
     * @param mAccountCredit external credited account
     * @return Fragment
     */
    public static FlowTransferDetailFragment newInstance(FlowSubscription flowSubscription, String type, AccountPosteItem mPosteDebit, ExternalAccountItem mAccountCredit) {
        // External-beneficiary variant: KEY_TYPE 1, with the credited account stored under
        // KEY_POSTE_CREDIT_EXT, so onCreate leaves mPosteCredit null.
        Log.e("FLUX_DEBUG", "FlowTransferDetailFragment newInstance  2");
        FlowTransferDetailFragment detail = new FlowTransferDetailFragment();

        Bundle args = new Bundle();
        if (flowSubscription != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", flowSubscription);
            args.putSerializable("KEY_POSTE_DEBIT", mPosteDebit);
            // This key is the one checkIpReachability reads the domiciliation IBAN from when
            // transferType is 1.
            args.putSerializable("KEY_POSTE_CREDIT_EXT", mAccountCredit);
            args.putString("KEY_TYPE_VIREMENT", type);
            args.putInt("KEY_TYPE", 1);
        }

        detail.setArguments(args);
        return detail;
    }

    /**
     * Factory
     * @param flowSubscription flow identifier
     * @param type type of transfer creation
     * @param mPosteDebit debit account position
     * @param iban credited account IBAN
     * @param name credited account owner
     * @return Fragment
     */
    public static FlowTransferDetailFragment newInstanceIBANSEPA(FlowSubscription flowSubscription, String type, AccountPosteItem mPosteDebit, String iban, String name) {
        // Raw IBAN variant with only the IBAN and owner name; address, city, zipcode and country
        // stay absent and arrive as null in onCreate.
        Log.e("FLUX_DEBUG", "FlowTransferDetailFragment newInstanceIBANSEPA");
        FlowTransferDetailFragment detail = new FlowTransferDetailFragment();

        Bundle args = new Bundle();
        if (flowSubscription != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", flowSubscription);
            args.putSerializable("KEY_POSTE_DEBIT", mPosteDebit);
            args.putString("KEY_TYPE_VIREMENT", type);
            args.putString("KEY_POSTE_CREDIT_IBAN", iban);
            args.putString("KEY_POSTE_CREDIT_NAME", name);
            // KEY_TYPE 2 makes checkIpReachability use mIBAN and makes checkErrors build the recap
            // with newInstanceIBANSEPA.
            args.putInt("KEY_TYPE", 2);
        }

        detail.setArguments(args);
        return detail;
    }

    /**
     * Factory
     * @param flowSubscription flow identifier
     * @param type type of transfer creation
     * @param mPosteDebit debit account position
     * @param iban credited account IBAN
     * @param name credited account owner name
     * @param address credited account owner address
     * @param city credited account owner city
     * @param zipcode credited account owner zipcode
     * @param country credited account owner country
     * @return Fragment
     */
    public static FlowTransferDetailFragment newInstanceIBAN(FlowSubscription flowSubscription, String type, AccountPosteItem mPosteDebit, String iban, String name, String address, String city, String zipcode, FlowTransferDetail.FlowCountry country) {
        // Same as newInstanceIBANSEPA plus the owner's postal data, still KEY_TYPE 2, so the recap
        // receives the address fields instead of nulls.
        Log.e("FLUX_DEBUG", "FlowTransferDetailFragment newInstanceIBAN");
        FlowTransferDetailFragment detail = new FlowTransferDetailFragment();

        Bundle args = new Bundle();
        if (flowSubscription != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", flowSubscription);
            args.putSerializable("KEY_POSTE_DEBIT", mPosteDebit);
            args.putString("KEY_TYPE_VIREMENT", type);
            args.putString("KEY_POSTE_CREDIT_IBAN", iban);
            args.putString("KEY_POSTE_CREDIT_NAME", name);
            args.putInt("KEY_TYPE", 2);

            args.putString("KEY_POSTE_CREDIT_ADDRESS", address);
            args.putString("KEY_POSTE_CREDIT_CITY", city);
            args.putString("KEY_POSTE_CREDIT_ZIPCODE", zipcode);
            args.putSerializable("KEY_POSTE_CREDIT_COUNTRY", country);
        }

        detail.setArguments(args);
        return detail;
    }

    /**
     * Factory
     * @param flowSubscription flow identifier
     * @param type type of transfer creation
     * @param mPosteDebit debit account position
     * @param bban credited account BBAN
     * @param bic credited account BIC
     * @param name credited account owner name
     * @param address credited account owner address
     * @param city credited account owner city
     * @param zipcode credited account owner zipcode
     * @param country credited account owner country
     * @return Fragment
     */
    public static FlowTransferDetailFragment newInstanceBBAN(FlowSubscription flowSubscription, String type, AccountPosteItem mPosteDebit, String bban, String bic, String name, String address, String city, String zipcode, FlowTransferDetail.FlowCountry country) {
        // BBAN variant: KEY_TYPE 2 like the IBAN ones, but no IBAN key is written, so mIBAN stays
        // null in onCreate.
        Log.e("FLUX_DEBUG", "FlowTransferDetailFragment newInstanceBBAN");
        FlowTransferDetailFragment detail = new FlowTransferDetailFragment();

        Bundle args = new Bundle();
        if (flowSubscription != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", flowSubscription);
            args.putSerializable("KEY_POSTE_DEBIT", mPosteDebit);
            args.putString("KEY_TYPE_VIREMENT", type);

            args.putString("KEY_POSTE_CREDIT_ADDRESS", address);
            args.putString("KEY_POSTE_CREDIT_CITY", city);
            args.putString("KEY_POSTE_CREDIT_NAME", name);
            args.putString("KEY_POSTE_CREDIT_ZIPCODE", zipcode);
            args.putSerializable("KEY_POSTE_CREDIT_COUNTRY", country);
            // Only this factory writes the BBAN and BIC keys; in the international branch of
            // checkErrors a null mIBAN sends the flow to the BBAN recap factory.
            args.putString("KEY_POSTE_CREDIT_BBAN", bban);
            args.putString("KEY_POSTE_CREDIT_BIC", bic);

            args.putInt("KEY_TYPE", 2);
        }

        detail.setArguments(args);
        return detail;
    }

    /*
       Utils
     */
    private void checkIpReachability() {
        // Verifier l'eligibilite du virement instantane
        if (transferType == 1 || transferType == 2) {
            // The IBAN to test comes from the external account's domiciliation for type 1 and from
            // the IBAN argument for type 2; it stays null when a link in the chain is missing.
            String iban = null;
            if (transferType == 1) {
                if (mExternalAccount != null && mExternalAccount.getAccount() != null &&
                        mExternalAccount.getAccount().domiciliation != null &&
                        mExternalAccount.getAccount().domiciliation.iban != null)
                    iban = mExternalAccount.getAccount().domiciliation.iban;
            } else if (transferType == 2) {
                iban = mIBAN;
            }
            // Concatenating with an empty string turns the value into a String, so a null iban is
            // sent as the text "null".
            FlowManager.checkIpReachability(mFlowSubscription.idPM, iban + "", new Callback<Boolean>() {
                @Override
                public void success(Boolean isOk) {
                    // Only a true answer shows the instant-payment group; false or null hides it,
                    // and checkErrors then treats the transfer as non-instant.
                    if (isOk != null && isOk) {
                        IpRadioGroup.setVisibility(View.VISIBLE);
                        // Asks whether instant payment is allowed on the debit position using the
                        // amount "0"; the instant button is enabled only for a true answer, and a
                        // null answer or a failure disables it.
                        FlowManager.checkIpAmountAuthorized(mFlowSubscription.idPM, mPosteDebit.numero, "0", new Callback<Boolean>() {
                            @Override
                            public void success(Boolean isOk) {
                                if (isOk != null) {
                                    ipRadioButton.setEnabled(isOk);
                                } else {
                                    ipRadioButton.setEnabled(false);
                                }
                            }

                            @Override
                            public void failure(BREDError breDError) {
                                ipRadioButton.setEnabled(false);
                            }
                        });

                        // Fee requests are debounced: every edit removes the pending runnable and
                        // posts it again with a 1000 ms delay. Typing "1", "12" and "120" within a
                        // second therefore sends one request, with "120".
                        unitaireAmount.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (handler != null)
                                    handler.removeCallbacks(postToServerRunnable);

                                if (handler != null)
                                    handler.postDelayed(postToServerRunnable, 1000);
                            }
                        });

                        // Choosing instant hides the execution date and choosing the other button
                        // shows it again; the date keeps its value, so checkErrors still finds the
                        // date set by displayInfos.
                        IpRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                switch (i) {
                                    case R.id.ipRadioButton:
                                        unitaireDate.setVisibility(View.GONE);
                                        break;

                                    case R.id.noipRadioButton:
                                        unitaireDate.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        });
                    } else {
                        // A false or null answer hides the group, so an earlier instant choice is
                        // no longer counted by checkErrors.
                        IpRadioGroup.setVisibility(View.GONE);
                    }
                }

                // A failed reachability call changes nothing, so the group keeps the visibility it
                // already had.
                @Override
                public void failure(BREDError breDError) {

                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every argument is read here, before onCreateView, because the type string and
        // transferType decide which section the view step shows.
        super.onCreate(savedInstanceState);
        // Retrieve input arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            mFlowSubscription = (FlowSubscription) arguments.getSerializable("SUBSCRIPTION_FLOW_HOME");
            mTypeVirement = arguments.getString("KEY_TYPE_VIREMENT");
            mPosteDebit = (AccountPosteItem) arguments.getSerializable("KEY_POSTE_DEBIT");
            mPosteCredit = (AccountPosteItem) arguments.getSerializable("KEY_POSTE_CREDIT");
            mExternalAccount = (ExternalAccountItem) arguments.getSerializable("KEY_POSTE_CREDIT_EXT");
            // Bundle.getInt returns 0 for a missing key, so a bundle built with a null
            // subscription yields transferType 0.
            transferType = arguments.getInt("KEY_TYPE");
            mIBAN = arguments.getString("KEY_POSTE_CREDIT_IBAN");
            mBBAN = arguments.getString("KEY_POSTE_CREDIT_BBAN");
            mBIC = arguments.getString("KEY_POSTE_CREDIT_BIC");
            mName = arguments.getString("KEY_POSTE_CREDIT_NAME");
            mAddress = arguments.getString("KEY_POSTE_CREDIT_ADDRESS");
            mCity = arguments.getString("KEY_POSTE_CREDIT_CITY");
            mZipcode = arguments.getString("KEY_POSTE_CREDIT_ZIPCODE");
            mCountry = (FlowTransferDetail.FlowCountry) arguments.getSerializable("KEY_POSTE_CREDIT_COUNTRY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view below must be bound before the switch, because checkIpReachability's
        // callbacks and displayInfos write to these fields.
        View view = inflater.inflate(R.layout.fragment_flows_transfer_detail, container, false);

        // Views
        this.title = (TextView) view.findViewById(R.id.title);
        this.nextButton = (AppCompatButton) view.findViewById(R.id.nextButton);
        this.loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        this.internationalLayout = (ViewGroup) view.findViewById(R.id.internationalLayout);
        this.unitaireLayout = (ViewGroup) view.findViewById(R.id.unitaireLayout);
        this.permanentLayout = (ViewGroup) view.findViewById(R.id.permanentLayout);

        this.unitaireMotivation = (EditText) view.findViewById(R.id.unitaireMotivation);
        this.unitaireAmount = (EditText) view.findViewById(R.id.unitaireAmount);
        this.unitaireDate = (BREDCompoundDate) view.findViewById(R.id.unitaireDate);
        this.unitaireComment = (EditText) view.findViewById(R.id.unitaireComment);
        this.unitaireReference = (EditText) view.findViewById(R.id.unitaireReference);
        this.unitaireReferenceInput = (TextInputLayout) view.findViewById(R.id.unitaireReferenceInput);
        this.unitaireCommentInput = (TextInputLayout) view.findViewById(R.id.unitaireCommentInput);
        TextInputLayout unitaireCommentInput = (TextInputLayout) view.findViewById(R.id.unitaireCommentInput);
        TextInputLayout unitaireMotivationInput = (TextInputLayout) view.findViewById(R.id.unitaireMotivationInput);
        this.unitaireNature = (BREDCompoundCombo) view.findViewById(R.id.unitaireNature);
        // The instant-payment group and its button are used by checkIpReachability, checkErrors
        // and postToServerRunnable; the other button is looked up only as a local here.
        this.IpRadioGroup = (RadioGroup) view.findViewById(R.id.IpRadioGroup);
        RadioButton noipRadioButton = (RadioButton) view.findViewById(R.id.noipRadioButton);
        this.ipRadioButton = (RadioButton) view.findViewById(R.id.ipRadioButton);

        this.interDeviseCombo = (BREDCompoundCombo) view.findViewById(R.id.interDeviseCombo);
        this.interAmount = (EditText) view.findViewById(R.id.interAmount);
        this.interMotivation = (EditText) view.findViewById(R.id.interMotivation);
        this.interDate = (BREDCompoundDate) view.findViewById(R.id.interDate);
        this.interType = (BREDCompoundCombo) view.findViewById(R.id.interType);
        this.interEcoMotivation = (BREDCompoundCombo) view.findViewById(R.id.interEcoMotivation);
        TextInputLayout interMotivationInput = (TextInputLayout) view.findViewById(R.id.interMotivationInput);

        this.interAmountInput = (TextInputLayout) view.findViewById(R.id.interAmountInput);

        this.permanentPeriodicite = (BREDCompoundCombo) view.findViewById(R.id.permanentPeriodicite);
        this.permanentDateStart = (BREDCompoundDate) view.findViewById(R.id.permanentDateStart);
        this.permanentDateEnd = (BREDCompoundDate) view.findViewById(R.id.permanentDateEnd);
        this.permanentComment = (EditText) view.findViewById(R.id.permanentComment);
        this.permanentMontant = (EditText) view.findViewById(R.id.permanentMontant);
        this.permanentMotif = (EditText) view.findViewById(R.id.permanentMotif);
        this.permanentMontantInput = (TextInputLayout) view.findViewById(R.id.permanentMontantInput);

        // Actions
        if (mTypeVirement != null) {
            // Shows the section for the key and sets the title; UNITAIRE also starts the
            // instant-payment check right away, without waiting for the server options.
            FlowTransferKey key = FlowTransferKey.getFlowIndex(mTypeVirement);


            switch (key) {
                case INTERNATIONAL:
                    internationalLayout.setVisibility(View.VISIBLE);
                    title.setText("Virement international");
                    break;

                case UNITAIRE:
                    unitaireLayout.setVisibility(View.VISIBLE);
                    title.setText("Virement unitaire");
                    // Verifier l'eligibilite du virement instantane
                    checkIpReachability();
                    break;

                case PERMANENT:
                    permanentLayout.setVisibility(View.VISIBLE);
                    title.setText("Virement permanent");
                    break;

                // BENEFICIAIRES, SALARIES and AUTRE only change the title and leave all three
                // sections hidden.
                case BENEFICIAIRES:
                    title.setText("Virement bénéficiaires");
                    break;

                case SALARIES:
                    title.setText("Virement payer salariés");
                    break;

                // TRESORERIE reuses the unit section but skips the instant-payment check, so its
                // radio group never appears.
                case TRESORERIE:
                    unitaireLayout.setVisibility(View.VISIBLE);
                    title.setText("Virement trésorerie");
                    break;

                case AUTRE:
                    title.setText("Virement");
                    break;
            }
        }

        // Next runs the whole validation; the recap or a server call follows only when every check
        // for the current key passes.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkErrors();
            }
        });

        // Loading starts after the views are bound, because a successful answer immediately fills
        // the combos through displayInfos.
        getVirementInfos();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The superclass call comes first, so the view hierarchy is released before the pending
        // runnable is removed.
        super.onDestroyView();
        // A tariff request still waiting for the typed amount goes with the screen's views.
        handler.removeCallbacks(postToServerRunnable);
    }

    /**
     * Get virement infos for a Flow
     */
    private void getVirementInfos() {
        // The loading overlay covers the form until the options arrive; both callbacks hide it
        // again before doing anything else.
        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);
        // The subscription's idPM identifies the subscription for this request; the answer holds
        // the currencies, fee types, economic motives, natures and periods used in the combos.
        FlowManager.getVirementInfos(mFlowSubscription.idPM, new Callback<FlowTransferDetail>() {
            @Override
            public void success(FlowTransferDetail flowTransferDetail) {
                // Stored before displayInfos runs, because displayInfos and later checkErrors read
                // the lists from this field.
                mFlowTransferDetail = flowTransferDetail;

                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);

                // Fill Form with infos
                displayInfos();
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null)
                    loadingView.setVisibility(View.GONE);

                // On failure the form keeps its empty combos, and the dialog shows the server
                // error.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Fill Form with infos
     */
    private void displayInfos() {

        // Fills only the controls of the section shown for the current key; the other keys have no
        // case here and get nothing.
        if (mTypeVirement != null) {
            FlowTransferKey key = FlowTransferKey.getFlowIndex(mTypeVirement);
            switch (key) {
                case INTERNATIONAL:
                    // Date pickers need a fragment manager to open their dialog, and each is
                    // preset to today, so the date checks in checkErrors pass unless a date is
                    // cleared.
                    interDate.setFragmentManager(getFragmentManager());
                    interDate.setSelectedDate(Calendar.getInstance());
                    if (mFlowTransferDetail != null) {
                        // For a debit position with nature code "097" and a known currency, the
                        // currency combo lists only entries whose SWIFT code equals that currency
                        // or EUR. With a list of EUR, USD and GBP and a USD position, the combo
                        // shows EUR, USD in list order.
                        if (mPosteDebit != null &&
                                mPosteDebit.poste != null &&
                                mPosteDebit.poste.codeNature != null &&
                                mPosteDebit.poste.codeNature.equalsIgnoreCase("097") &&
                                mPosteDebit.poste.monnaie != null) {

                            if (mFlowTransferDetail.listeDevises != null) {
                                ArrayList<String> values = new ArrayList<String>();
                                for (FlowTransferDetail.FlowDevise mfd : mFlowTransferDetail.listeDevises) {
                                    if (mfd.typeDeviseSwift.code.equalsIgnoreCase(mPosteDebit.poste.monnaie.code) ||
                                            mfd.typeDeviseSwift.code.equalsIgnoreCase("EUR")) {
                                        values.add(mfd.libelle);
                                    }
                                }
                                interDeviseCombo.setValues(values);
                                // -1 leaves the combo with no selection, which checkErrors reports
                                // as a missing currency.
                                interDeviseCombo.setSelectedIndex(-1);
                            }
                        } else {

                            // Any other debit position shows the whole currency list, so combo
                            // positions equal list positions.
                            if (mFlowTransferDetail.listeDevises != null) {
                                ArrayList<String> values = new ArrayList<String>();
                                for (FlowTransferDetail.FlowDevise mfd : mFlowTransferDetail.listeDevises) {
                                    values.add(mfd.libelle);
                                }
                                interDeviseCombo.setValues(values);
                                interDeviseCombo.setSelectedIndex(-1);
                            }
                        }

                        // Economic motives in list order; selecting one is compulsory only above
                        // 50000, as checked in checkErrors.
                        if (mFlowTransferDetail.motifsEco != null) {
                            ArrayList<String> values = new ArrayList<String>();
                            for (FlowTransferDetail.FlowDeviseDetail mfd : mFlowTransferDetail.motifsEco) {
                                values.add(mfd.libelle);
                            }
                            interEcoMotivation.setValues(values);
                            interEcoMotivation.setSelectedIndex(-1);
                        }

                        // Fee types in list order; checkErrors refuses to continue while none is
                        // selected.
                        if (mFlowTransferDetail.typesDeFrais != null) {
                            ArrayList<String> values = new ArrayList<String>();
                            for (FlowTransferDetail.FlowDeviseDetail mfd : mFlowTransferDetail.typesDeFrais) {
                                values.add(mfd.libelle);
                            }
                            interType.setValues(values);
                            interType.setSelectedIndex(-1);
                        }
                    }

                    break;

                case UNITAIRE:
                case TRESORERIE:
                    // TRESORERIE hides the comment, nature and reference inputs, and checkErrors
                    // passes null as its nature.
                    if(key == FlowTransferKey.TRESORERIE){
                        unitaireCommentInput.setVisibility(View.GONE);
                        unitaireNature.setVisibility(View.GONE);
                        unitaireReferenceInput.setVisibility(View.GONE);
                    }

                    unitaireDate.setFragmentManager(getFragmentManager());
                    unitaireDate.setSelectedDate(Calendar.getInstance());
                    if (mFlowTransferDetail != null && mFlowTransferDetail.natures != null) {
                        ArrayList<String> values = new ArrayList<String>();
                        // The empty first entry lets the user choose no nature. With natures A and
                        // B the combo holds "", A, B, and selecting position 2 makes checkErrors
                        // pick natures.get(1), which is B.
                        values.add("");
                        for (FlowTransferDetail.FlowDeviseDetail mfd : mFlowTransferDetail.natures) {
                            values.add(mfd.libelle);
                        }
                        unitaireNature.setValues(values);
                        unitaireNature.setSelectedIndex(-1);
                    }
                    break;

                case PERMANENT:
                    // Periods go in without a blank entry, so the selected position is used
                    // directly as the list index.
                    if (mFlowTransferDetail != null && mFlowTransferDetail.periodicites != null) {
                        ArrayList<String> values = new ArrayList<String>();
                        for (FlowTransferDetail.FlowDeviseDetail mfd : mFlowTransferDetail.periodicites) {
                            values.add(mfd.libelle);
                        }
                        permanentPeriodicite.setValues(values);
                        permanentPeriodicite.setSelectedIndex(-1);
                    }

                    permanentDateStart.setFragmentManager(getFragmentManager());
                    permanentDateStart.setSelectedDate(Calendar.getInstance());

                    // The end date starts on today as well, so a transfer left as is has the same
                    // first and last date.
                    permanentDateEnd.setFragmentManager(getFragmentManager());
                    permanentDateEnd.setSelectedDate(Calendar.getInstance());
                    break;
            }
        }
    }

    /**
     * Validates the section for the current key in a fixed order and stops at the first problem,
     * showing a dialog or an input error. It then opens a recap fragment, or for permanent
     * transfers asks the server first and opens the recap on success.
     */
    private void checkErrors() {
        if (mTypeVirement != null) {
            FlowTransferKey key = FlowTransferKey.getFlowIndex(mTypeVirement);
            FlowTransferDetail.FlowDevise devise = null;
            FlowTransferDetail.FlowDeviseDetail motifEco = null;
            FlowTransferDetail.FlowDeviseDetail frais = null;

            // True only while the instant group is visible and its instant button is checked; only
            // the UNITAIRE branch forwards this flag, and only for types 1 and 2.
            boolean isCheckedIp = false;
            if (IpRadioGroup.getVisibility() == View.VISIBLE && IpRadioGroup.getCheckedRadioButtonId() == R.id.ipRadioButton) {
                isCheckedIp = true;
            } else {
                isCheckedIp = false;
            }

            switch (key) {
                case UNITAIRE:

                    // The execution date is checked before the amount, so with both missing only
                    // the date dialog appears.
                    if (unitaireDate.getCompoundValue() == null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Date d'éxécution manquante", null);
                        return;
                    }

                    // Only an empty amount is refused here; the amount text is forwarded as typed,
                    // without parsing.
                    if (unitaireAmount != null && unitaireAmount.getText().toString().isEmpty()) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Montant manquant", null);
                        return;
                    }

                    FlowTransferDetail.FlowDeviseDetail nature = null;
                    // Position 0 is the blank entry and -1 is no selection, so only positions
                    // above 0 pick a nature, shifted down by one.
                    if (mFlowTransferDetail != null && mFlowTransferDetail.natures != null && unitaireNature.getSelectedIndex() > 0) {
                        nature = mFlowTransferDetail.natures.get(unitaireNature.getSelectedIndex() - 1);
                    }

                    // Type 0 uses the shorter setParamsUnitaire, without the fee or the instant
                    // flag; types 1 and 2 also pass ipTarif and isCheckedIp.
                    if(transferType == 0){
                        // Si compte Bred
                        FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mPosteCredit);
                        recapFragment.setParamsUnitaire(unitaireDate.getCompoundValue().getTime(), unitaireAmount.getText().toString(), unitaireComment.getText().toString(), unitaireMotivation.getText().toString(), unitaireReference.getText().toString(), nature, transferType);
                        fragmentNavigation(recapFragment);
                    } else if(transferType == 1) {
                        // Si compte externe
                        FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mExternalAccount);
                        recapFragment.setParamsUnitaire(unitaireDate.getCompoundValue().getTime(), unitaireAmount.getText().toString(), unitaireComment.getText().toString(), unitaireMotivation.getText().toString(), unitaireReference.getText().toString(), nature, transferType, ipTarif, isCheckedIp);
                        fragmentNavigation(recapFragment);
                    } else if(transferType == 2){
                        // Si compte Iban Sepa
                        FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstanceIBANSEPA(mFlowSubscription, mTypeVirement, mPosteDebit, mIBAN, mName, mAddress, mCity, mZipcode, mCountry);
                        recapFragment.setParamsUnitaire(unitaireDate.getCompoundValue().getTime(), unitaireAmount.getText().toString(), unitaireComment.getText().toString(), unitaireMotivation.getText().toString(), unitaireReference.getText().toString(), nature, transferType, ipTarif, isCheckedIp);
                        fragmentNavigation(recapFragment);
                    } else {
                        // Format inconnu
                        Toast.makeText(getActivity(), "Impossible de trouver le type de virement", Toast.LENGTH_LONG).show();
                    }
                    break;

                case TRESORERIE:

                    // Same date and amount checks as UNITAIRE, but the recap always receives a
                    // null nature and never the instant-payment values.
                    if (unitaireDate.getCompoundValue() == null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Date d'éxécution manquante", null);
                        return;
                    }

                    if (unitaireAmount != null && unitaireAmount.getText().toString().isEmpty()) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Montant manquant", null);
                        return;
                    }

                    if(transferType == 0){
                        // Si compte Bred
                        FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mPosteCredit);
                        recapFragment.setParamsUnitaire(unitaireDate.getCompoundValue().getTime(), unitaireAmount.getText().toString(), unitaireComment.getText().toString(), unitaireMotivation.getText().toString(), unitaireReference.getText().toString(), null, transferType);
                        fragmentNavigation(recapFragment);
                    } else if(transferType == 1) {
                        // Si compte externe
                        FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mExternalAccount);
                        recapFragment.setParamsUnitaire(unitaireDate.getCompoundValue().getTime(), unitaireAmount.getText().toString(), unitaireComment.getText().toString(), unitaireMotivation.getText().toString(), unitaireReference.getText().toString(), null, transferType);
                        fragmentNavigation(recapFragment);
                    } else if(transferType == 2){
                        // Si compte Iban Sepa
                        FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstanceIBANSEPA(mFlowSubscription, mTypeVirement, mPosteDebit, mIBAN, mName, mAddress, mCity, mZipcode, mCountry);
                        recapFragment.setParamsUnitaire(unitaireDate.getCompoundValue().getTime(), unitaireAmount.getText().toString(), unitaireComment.getText().toString(), unitaireMotivation.getText().toString(), unitaireReference.getText().toString(), null, transferType);
                        fragmentNavigation(recapFragment);
                    } else {
                        // Format inconnu
                        Toast.makeText(getActivity(), "Impossible de trouver le type de virement", Toast.LENGTH_LONG).show();
                    }
                    break;

                case PERMANENT:

                    Log.e("DEBUG", "checkErrors PERMANENT");
                    // A missing list or a missing selection is reported as a missing period. The
                    // get just below uses the selected index directly, so it expects a selection
                    // of 0 or more.
                    if (mFlowTransferDetail == null || mFlowTransferDetail.periodicites == null || permanentPeriodicite.getSelectedIndex() == -1) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Période manquante", null);
                        return;
                    }

                    // Picked once here and captured by both success callbacks below for the recap.
                    FlowTransferDetail.FlowDeviseDetail periodicite = mFlowTransferDetail.periodicites.get(permanentPeriodicite.getSelectedIndex());

                    // The missing amount is shown as an error on its input layout rather than in a
                    // dialog; nothing clears that error.
                    if (permanentMontant != null && permanentMontant.getText().toString().isEmpty()) {
                        seterror(permanentMontantInput, "Montant manquant", true);
                        return;
                    }

                    // Start and end dates are checked after the amount, and neither is compared
                    // with the other.
                    if (permanentDateStart.getCompoundValue() == null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Date premier virement manquant", null);
                        return;
                    }

                    if (permanentDateEnd.getCompoundValue() == null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Date dernier virement manquant", null);
                        return;
                    }

                    // Type 1 posts a transfer to an external beneficiary (typeVirement "S",
                    // typeBeneficiaire "BENEFICIAIRE"); every other type posts an internal one
                    // ("C", "BRED") with the credited position under "compteBred".
                    if (transferType == 1) {
                        HashMap<String, Object> postJson = new HashMap<String, Object>();

                        postJson.put("commentaire", permanentComment.getText().toString());
                        postJson.put("montant", permanentMontant.getText().toString());
                        postJson.put("motif", permanentMotif.getText().toString());

                        // The dd/MM/yyyy pattern writes the day first, then the month, each padded
                        // to two digits, and then the four-digit year.
                        String dateStart = DateFormatter.format("dd/MM/yyyy", permanentDateStart.getCompoundValue().getTime());
                        postJson.put("dateDebut", dateStart);

                        String dateEnd = DateFormatter.format("dd/MM/yyyy", permanentDateEnd.getCompoundValue().getTime());
                        postJson.put("dateFin", dateEnd);

                        if (mPosteDebit != null) {
                            // The debit account number goes under both "compteDebite" and
                            // "numeroCompte", next to the position's currency code and nature
                            // code.
                            postJson.put("compteDebite", mPosteDebit.account.numero);
                            postJson.put("numeroCompte", mPosteDebit.account.numero);
                            postJson.put("deviseDebite", mPosteDebit.poste.monnaie.code);
                            postJson.put("posteDebite", mPosteDebit.poste.codeNature);
                        }

                        postJson.put("typeVirement", "S");
                        postJson.put("typeBeneficiaire", "BENEFICIAIRE");

                        HashMap<String, String> compteBeneficiaire = new HashMap<String, String>();
                        // The beneficiary is identified by the external account's beneficiary id
                        // and its domiciliation id.
                        compteBeneficiaire.put("idBeneficiaire", mExternalAccount.getAccount().idBeneficiaire);
                        compteBeneficiaire.put("idDomiciliation", mExternalAccount.getAccount().domiciliation.id);
                        postJson.put("compteBeneficiaire", compteBeneficiaire);

                        HashMap<String, String> periodiciteHash = new HashMap<String, String>();
                        // The earlier guard has already returned when the detail or its periods
                        // were missing, so this block always runs here and rebuilds the chosen
                        // period as code, infobulle and libelle.
                        if (mFlowTransferDetail != null && mFlowTransferDetail.periodicites != null) {
                            FlowTransferDetail.FlowDeviseDetail detail = mFlowTransferDetail.periodicites.get(permanentPeriodicite.getSelectedIndex());
                            periodiciteHash.put("code", detail.code);
                            periodiciteHash.put("infobulle", detail.infobulle);
                            periodiciteHash.put("libelle", detail.libelle);
                            postJson.put("periodicite", periodiciteHash);
                        }

                        if (loadingView != null)
                            loadingView.setVisibility(View.VISIBLE);

                        // The same map is kept for the recap, so the recap receives exactly the
                        // fields that were posted.
                        final HashMap<String, Object> finalPostJson = postJson;
                        // The recap opens only after the server confirms; a failure leaves the
                        // user on this form.
                        FlowManager.confirmVirementPermanent(mFlowSubscription.idPM, postJson, new Callback<Object>() {
                            @Override
                            public void success(Object result) {
                                if (loadingView != null)
                                    loadingView.setVisibility(View.GONE);

                                FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mExternalAccount);
                                recapFragment.setParamsPermanent(permanentDateStart.getCompoundValue().getTime(), permanentDateEnd.getCompoundValue().getTime(), permanentMontant.getText().toString(), periodicite, permanentMotif.getText().toString(), permanentComment.getText().toString(), transferType, finalPostJson);
                                fragmentNavigation(recapFragment);
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (loadingView != null)
                                    loadingView.setVisibility(View.GONE);

                                // Errors go to the host activity's error manager, so the host must
                                // be a BREDActivity for this cast to hold.
                                if (getActivity() != null)
                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        });
                    } else {
                        // Internal permanent transfer: the same common fields, followed by the
                        // credited position under "compteBred".
                        HashMap<String, Object> postJson = new HashMap<String, Object>();

                        postJson.put("commentaire", permanentComment.getText().toString());
                        postJson.put("montant", permanentMontant.getText().toString());
                        postJson.put("motif", permanentMotif.getText().toString());

                        String dateStart = DateFormatter.format("dd/MM/yyyy", permanentDateStart.getCompoundValue().getTime());
                        postJson.put("dateDebut", dateStart);

                        String dateEnd = DateFormatter.format("dd/MM/yyyy", permanentDateEnd.getCompoundValue().getTime());
                        postJson.put("dateFin", dateEnd);

                        postJson.put("typeVirement", "C");
                        postJson.put("typeBeneficiaire", "BRED");

                        // The credited account number, nature code and currency are grouped in
                        // their own map under "compteBred", and are left out when there is no
                        // credited position.
                        if (mPosteCredit != null) {
                            HashMap<String, String> compteBreditHash = new HashMap<String, String>();
                            compteBreditHash.put("compteCredite", mPosteCredit.account.numero);
                            compteBreditHash.put("posteCredite", mPosteCredit.poste.codeNature);
                            compteBreditHash.put("deviseCredite", mPosteCredit.poste.monnaie.code);
                            postJson.put("compteBred", compteBreditHash);
                        }

                        if (mPosteDebit != null) {
                            postJson.put("compteDebite", mPosteDebit.account.numero);
                            postJson.put("numeroCompte", mPosteDebit.account.numero);
                            postJson.put("deviseDebite", mPosteDebit.poste.monnaie.code);
                            postJson.put("posteDebite", mPosteDebit.poste.codeNature);
                        }

                        // Same period map as the external branch, built from the same selected
                        // position.
                        HashMap<String, String> periodiciteHash = new HashMap<String, String>();
                        if (mFlowTransferDetail != null && mFlowTransferDetail.periodicites != null) {
                            FlowTransferDetail.FlowDeviseDetail detail = mFlowTransferDetail.periodicites.get(permanentPeriodicite.getSelectedIndex());
                            periodiciteHash.put("code", detail.code);
                            periodiciteHash.put("infobulle", detail.infobulle);
                            periodiciteHash.put("libelle", detail.libelle);
                            postJson.put("periodicite", periodiciteHash);
                        }

                        if (loadingView != null)
                            loadingView.setVisibility(View.VISIBLE);

                        final HashMap<String, Object> finalPostJson = postJson;
                        FlowManager.confirmVirementPermanent(mFlowSubscription.idPM, postJson, new Callback<Object>() {
                            @Override
                            public void success(Object result) {
                                if (loadingView != null)
                                    loadingView.setVisibility(View.GONE);

                                // Built with mPosteCredit, so the recap has the BRED credit
                                // account that was posted.
                                FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mPosteCredit);
                                recapFragment.setParamsPermanent(permanentDateStart.getCompoundValue().getTime(), permanentDateEnd.getCompoundValue().getTime(), permanentMontant.getText().toString(), periodicite, permanentMotif.getText().toString(), permanentComment.getText().toString(), transferType, finalPostJson);
                                fragmentNavigation(recapFragment);
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (loadingView != null)
                                    loadingView.setVisibility(View.GONE);

                                if (getActivity() != null)
                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        });
                    }

                    break;

                // Checks run in this order: currency, amount, date, the economic motive above
                // 50000, and finally the fee type, which also decides the navigation.
                case INTERNATIONAL:

                    // A "097" debit poste picks the devise from the filtered list; any other poste
                    // picks it from the whole list, as displayInfos shows it.
                    if (mFlowTransferDetail != null && mFlowTransferDetail.listeDevises != null && interDeviseCombo.getSelectedIndex() == -1) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Devise manquante", null);
                        return;
                    }

                    // The filter must match the one in displayInfos exactly, or the selected combo
                    // position would point at a different currency. In the EUR, USD, GBP example
                    // with a USD position, position 1 picks USD.
                    if (mPosteDebit != null &&
                            mPosteDebit.poste != null &&
                            mPosteDebit.poste.codeNature != null &&
                            mPosteDebit.poste.codeNature.equalsIgnoreCase("097") &&
                            mPosteDebit.poste.monnaie != null &&
                            mFlowTransferDetail != null && mFlowTransferDetail.listeDevises != null) {
                        ArrayList<FlowTransferDetail.FlowDevise> values = new ArrayList<FlowTransferDetail.FlowDevise>();
                        for (FlowTransferDetail.FlowDevise mfd : mFlowTransferDetail.listeDevises) {
                            if (mfd.typeDeviseSwift.code.equalsIgnoreCase(mPosteDebit.poste.monnaie.code) ||
                                    mfd.typeDeviseSwift.code.equalsIgnoreCase("EUR")) {
                                values.add(mfd);
                            }
                        }
                        devise = values.get(interDeviseCombo.getSelectedIndex());
                    } else if (mFlowTransferDetail != null && mFlowTransferDetail.listeDevises != null) {
                        // With the unfiltered list, the combo position is the list index itself.
                        devise = mFlowTransferDetail.listeDevises.get(interDeviseCombo.getSelectedIndex());
                    }

                    // A missing amount is flagged on its input layout, as in the permanent branch.
                    if (interAmount != null && interAmount.getText().toString().isEmpty()) {
                        seterror(interAmountInput, "Montant manquant", true);
                        return;
                    }

                    if (interDate.getCompoundValue() == null) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Date d'éxécution manquante", null);
                        return;
                    }

                    // The motive is compulsory only above 50000 and only when the server sent a
                    // motive list: 50000 passes without one, 50000.01 does not.
                    if (interAmount != null && !interAmount.getText().toString().isEmpty() &&
                            Double.valueOf(interAmount.getText().toString()) > 50000 &&
                            mFlowTransferDetail != null && mFlowTransferDetail.motifsEco != null &&
                            interEcoMotivation.getSelectedIndex() == -1) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous devez indiquer un motif économique.", null);
                        return;
                    }

                    // The motive is optional at or below the limit; it stays null when none is
                    // selected.
                    if (mFlowTransferDetail != null && mFlowTransferDetail.motifsEco != null && interEcoMotivation.getSelectedIndex() != -1) {
                        motifEco = mFlowTransferDetail.motifsEco.get(interEcoMotivation.getSelectedIndex());
                    }

                    // The fee type must be selected; the recap is built only inside this block,
                    // and the else branch shows the missing-fee dialog.
                    if (mFlowTransferDetail != null && mFlowTransferDetail.typesDeFrais != null && interType.getSelectedIndex() > -1) {
                        frais = mFlowTransferDetail.typesDeFrais.get(interType.getSelectedIndex());


                        // All three types go through the same setParamsInternational call; only
                        // the recap factory changes with the credited side.
                        if(transferType == 0){
                            // Si compte Bred
                            FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mPosteCredit);
                            recapFragment.setParamsInternational(interDate.getCompoundValue().getTime(), interAmount.getText().toString(), devise, frais, interMotivation.getText().toString(), motifEco, transferType);
                            fragmentNavigation(recapFragment);
                        } else if(transferType == 1) {
                            // Si compte externe
                            FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, mExternalAccount);
                            recapFragment.setParamsInternational(interDate.getCompoundValue().getTime(), interAmount.getText().toString(), devise, frais, interMotivation.getText().toString(), motifEco, transferType);
                            fragmentNavigation(recapFragment);
                        } else if(transferType == 2){
                            // Si compte Iban Sepa
                            if(mIBAN != null) {
                                FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstanceIBANSEPA(mFlowSubscription, mTypeVirement, mPosteDebit, mIBAN, mName, mAddress, mCity, mZipcode, mCountry);
                                recapFragment.setParamsInternational(interDate.getCompoundValue().getTime(), interAmount.getText().toString(), devise, frais, interMotivation.getText().toString(), motifEco, transferType);
                                fragmentNavigation(recapFragment);
                            } else {
                                // Si compte Iban BBAN
                                FlowTransferRecapFragment recapFragment = FlowTransferRecapFragment.newInstanceBBAN(mFlowSubscription, mTypeVirement, mPosteDebit, mBBAN, mBIC, mName, mAddress, mCity, mZipcode, mCountry);
                                recapFragment.setParamsInternational(interDate.getCompoundValue().getTime(), interAmount.getText().toString(), devise, frais, interMotivation.getText().toString(), motifEco, transferType);
                                fragmentNavigation(recapFragment);
                            }
                        }

                    } else {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Type de frais manquant", null);
                        return;
                    }
                    break;

                // BENEFICIAIRES only logs; SALARIES and AUTRE have no case, so Next does nothing
                // for them.
                case BENEFICIAIRES:
                    Log.e("DEBUG", "checkErrors BENEFICIAIRES");
                    break;
            }
        }
    }

    /**
     * Sets the message and the enabled flag of the input layout together, so the error text shows
     * under that field.
     */
    private void seterror(TextInputLayout input, String error, boolean enable) {
        input.setError(error);
        input.setErrorEnabled(enable);
    }

    /**
     * Fragment navigation
     *
     * @param fragment next fragment
     */
    private void fragmentNavigation(Fragment fragment) {
        // The transaction runs only when Safety.isSafeFragment accepts this fragment; otherwise
        // the click does nothing.
        if (Safety.isSafeFragment(this)) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // add rather than replace keeps this form under the recap, and the back-stack entry
            // makes Back return to it with its input still in place.
            ft.add(R.id.content_frame, fragment);
            ft.addToBackStack("FlowSignatureDetailFragment");
            ft.commit();
        }
    }

    /*
     Runnable
    */

    /**
     * Runnable Calcul montant tarif
     */
    private Runnable postToServerRunnable = new Runnable() {

        @Override
        public void run() {
            // The button shows a placeholder fee text while the request runs.
            ipRadioButton.setText("Virement instantané\nTarif : Calcul en cours...");

            String montant = unitaireAmount.getText().toString();
            // The debit position number is trimmed, and an empty string is sent when there is no
            // position or number; the amount text goes as typed.
            String numCompte = (mPosteDebit != null && mPosteDebit.numero != null) ? mPosteDebit.numero.trim() : "";
            FlowManager.calculateTarifAmount(mFlowSubscription.idPM, numCompte, montant, new Callback<Double>() {
                @Override
                public void success(Double result) {
                    // Returns before touching the views or resources when the fragment is no
                    // longer usable by the time the answer arrives.
                    if (!Safety.isSafeFragment(FlowTransferDetailFragment.this)) {
                        return;
                    }
                    if (result != null) {
                        // A zero fee shows the text from the instant_payment_ip_moduleflux
                        // resource; any other value is kept in ipTarif and shown with
                        // SommeNumberFormat.formatMoney and a euro sign.
                        if (result == 0) {
                            ipTarif = 0;
                            if (ipRadioButton != null)
                                ipRadioButton.setText(StringFormatter.fromHtml(getString(R.string.instant_payment_ip_moduleflux)));
                        } else {
                            ipTarif = result;
                            if (ipRadioButton != null)
                                ipRadioButton.setText("Virement instantané \nTarif : " + SommeNumberFormat.formatMoney(ipTarif) + "€");
                        }
                    } else {
                        // A null answer resets the fee to 0 and shows the plain label without a
                        // fee.
                        ipTarif = 0;
                        if (ipRadioButton != null)
                            ipRadioButton.setText("Virement instantané");
                    }
                }

                @Override
                public void failure(BREDError error) {
                    // On failure the error dialog appears and the fee goes back to 0, so the recap
                    // receives no fee from an earlier request.
                    AlertDialogBuilder.errorDialog(error, getActivity());
                    ipTarif = 0;
                    if (ipRadioButton != null)
                        ipRadioButton.setText("Virement instantané");
                }
            });
        }
    };
}
