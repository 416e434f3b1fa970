/*
 * Shows a read-only recap of a transfer prepared on earlier screens and lets the user sign it at
 * once or park it for later signature. A static factory fills the arguments with subscription,
 * debit poste and credit target, a setParams method adds amount, dates and labels, and onCreate
 * copies the arguments into fields. onCreateView wires the buttons by transfer kind, fills the
 * rows through displayInfos and asks the server whether signing is allowed. Signing chains
 * FlowManager calls: create, PDF preview, injection, signature, then a flux-list read that words
 * the confirmation; saving only creates the transfer, and permanent transfers send a caller-built
 * map.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.Flow.FlowDoc;
import fr.galsavio.fr.data.models.Flow.FlowSignature;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Flow.FlowTransferDetail;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.SignDocument;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.ExternalAccountItem;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.PDFViewerFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment's fields are the shared state of the whole recap flow, and every network callback
 * below reads them. Argument-derived fields are set in onCreate, setter-derived ones by a
 * setParams method before display, and view fields only once onCreateView has run, so no callback
 * may fire before the view exists.
 */
public class FlowTransferRecapFragment extends BREDFragment {

    private TextView title;

    /**
     * Execution date, shown in the recap and sent as day/month/four-digit-year text.
     * getUnitaireParams and getInternationalParams call getTime on it without a check, so the
     * unitaire, trésorerie and international paths need it set; displayInfos hides its row when it
     * is null.
     */
    private Date mDateExecution;
    /**
     * Start and end dates of a permanent transfer, filled by setParamsPermanent. They only drive
     * the two date rows in displayInfos, since the permanent request itself is sent from
     * mParamsPermanent.
     */
    private Date mPermanentDateStart;
    private Date mPermanentDateEnd;
    private String mReference;
    /**
     * Nature chosen on the unitaire screen. getUnitaireParams puts the whole object under the
     * nature key rather than its code, and displayInfos shows its libelle only when that is
     * non-empty.
     */
    private FlowTransferDetail.FlowDeviseDetail mNature;
    private String mBIC;
    private String mIBAN;
    private String mName;
    private String mCity;
    /**
     * Country of a one-off beneficiary. Only getInternationalParams reads it, taking codeISO for
     * the nested address map when mTransferType is 2, so that path needs it non-null.
     */
    private FlowTransferDetail.FlowCountry mCountry;
    private String mZipcode;

    /**
     * BBAN of a one-off beneficiary, used together with mBIC. Every consumer tests mIBAN first, so
     * the BBAN only takes effect in the payload when no IBAN was passed.
     */
    private String mBBAN;
    private String mAmount;
    private String mComment;
    private String mMotif;
    /**
     * Own-account credit poste, present when the fragment was built with KEY_TYPE 0. Both
     * parameter builders dereference it without a check when mTransferType is 0.
     */
    private AccountPosteItem mPosteCredit;
    /**
     * Saved external beneficiary, present for KEY_TYPE 1. Its idBeneficiaire and domiciliation id
     * are what the payloads carry, while displayInfos shows its name with its IBAN or BBAN.
     */
    private ExternalAccountItem mExternalAccount;

    private AppCompatButton signButton;
    private AppCompatButton registerButton;
    private LoadingView loadingView;
    private LinearLayout natureContainer;
    private LinearLayout refContainer;
    private LinearLayout motivationContainer;
    private LinearLayout deviseContainer;
    private LinearLayout dateExecutionContainer;
    private LinearLayout typeContainer;
    private LinearLayout motivationEcoContainer;
    private LinearLayout commentContainer;
    private TextView accountDebit;
    private TextView accountCredit;
    private TextView amount;
    private TextView motivation;
    private TextView motivationEco;
    private TextView dateExecution;
    private TextView nature;
    private TextView type;
    private TextView reference;
    private TextView devise;
    private TextView horaryInfos;
    private TextView comment;

    /**
     * Debit poste. verifierPouvoirVirement reads its numero unchecked, and the amount line in
     * displayInfos reads its currency when no mDevise is set, so each factory must be given a
     * non-null one.
     */
    private AccountPosteItem mPosteDebit;
    /**
     * Currency chosen for an international transfer. When set, its SWIFT code replaces the debit
     * poste currency in the amount text and in deviseDebite, and for an own-account credit in
     * deviseCredite as well.
     */
    private FlowTransferDetail.FlowDevise mDevise;
    private FlowTransferDetail.FlowDeviseDetail mMotifEco;
    private FlowTransferDetail.FlowDeviseDetail mTypeFrais;

    /**
     * Transfer kind as a string key. FlowTransferKey.getFlowIndex turns it into the enum that
     * onCreateView, verifierPouvoirVirement, signature and saveToParapheur each switch on; when it
     * is null, all four skip their switch.
     */
    private String mTypeVirement ;

    /**
     * Subscription whose idPM is passed to every FlowManager call. The factories write it, and all
     * other keys, only when it is non-null.
     */
    private FlowSubscription mFlowSubscription;
    /**
     * Beneficiary kind: 0 for an own account (mPosteCredit), 1 for a saved beneficiary
     * (mExternalAccount), 2 for a one-off IBAN or BBAN account. It starts at -1, but onCreate
     * reads KEY_TYPE, which comes back 0 when the key is absent.
     */
    private int mTransferType = -1;
    /**
     * Request body for a permanent transfer, built by the calling screen and handed unchanged to
     * FlowManager.validVirementPermanent.
     */
    private HashMap<String, Object> mParamsPermanent;

    private boolean isIP = false;
    /**
     * Instant payment fee, shown with a euro sign and sent as text under the tarif key.
     */
    private double ipTarif = 0;

    TextView transmissionText;
    private LinearLayout transmissionTypeContainer;
    private LinearLayout ipTarifContainer;
    private TextView ipTarifText;

    private LinearLayout mPermanentDateStartContainer;
    private LinearLayout mPermanentDateEndContainer;
    private TextView mPermanentDateStartView;
    private TextView mPermanentDateEndView;

    /**
     * Stores the international transfer values and returns this so it can be chained after a
     * factory call. Fields it does not touch, such as mComment or mReference, keep their earlier
     * values, so their recap rows stay hidden when never set.
     */
    public FlowTransferRecapFragment setParamsInternational(Date mDateExecution,
                                                            String mAmount, FlowTransferDetail.FlowDevise mDevise, FlowTransferDetail.FlowDeviseDetail mTypeFrais, String mMotif, FlowTransferDetail.FlowDeviseDetail motifEco, int mTransferType) {
        this.mDateExecution = mDateExecution;
        this.mAmount = mAmount;
        this.mDevise = mDevise;
        this.mTypeFrais = mTypeFrais;
        this.mMotif = mMotif;
        this.mTransferType = mTransferType;
        this.mMotifEco = motifEco;
        return this;
    }

    /**
     * Non-instant unitaire variant: forwards with a zero fee and isIP false.
     */
    public FlowTransferRecapFragment setParamsUnitaire(Date date, String amount, String mComment, String mMotif, String mReference, FlowTransferDetail.FlowDeviseDetail nature, int mTransferType) {
        setParamsUnitaire(date, amount, mComment, mMotif, mReference, nature, mTransferType, 0, false);
        return this;
    }

    /**
     * Stores unitaire and trésorerie values, including the instant payment flag and its fee;
     * chains like the other setters.
     */
    public FlowTransferRecapFragment setParamsUnitaire(Date date, String amount, String mComment, String mMotif, String mReference, FlowTransferDetail.FlowDeviseDetail nature, int mTransferType, double tarif, boolean isIP) {
        this.mDateExecution = date;
        this.mAmount = amount;
        this.mComment = mComment;
        this.mMotif = mMotif;
        this.mReference = mReference;
        this.mNature = nature;
        this.mTransferType = mTransferType;
        this.ipTarif = tarif;
        this.isIP = isIP;
        return this;
    }

    /**
     * Stores the permanent transfer values used for display plus the prepared request map; the
     * recap does not rebuild the permanent request from the display fields.
     */
    public FlowTransferRecapFragment setParamsPermanent(Date dateStart, Date dateEnd, String amount, FlowTransferDetail.FlowDeviseDetail mTypeFrais, String mMotif, String mComment, int mTransferType, HashMap<String, Object> params) {
        this.mPermanentDateStart = dateStart;
        this.mPermanentDateEnd = dateEnd;
        this.mAmount = amount;
        this.mMotif = mMotif;
        this.mTransferType = mTransferType;
        this.mComment = mComment;
        this.mParamsPermanent = params;
        return this;
    }

    /**
     * Builds the recap for a credit to one of the user's own postes; KEY_TYPE 0 makes
     * mTransferType 0 once onCreate runs.
     */
    public static FlowTransferRecapFragment newInstance(FlowSubscription pSubscriptionHome, String typeVirement, AccountPosteItem posteDebit, AccountPosteItem posteCredit) {

        Bundle args = new Bundle();
        // Keys are written only with a subscription; otherwise the bundle is empty and onCreate
        // reads nulls everywhere and a KEY_TYPE of 0.
        if (pSubscriptionHome != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", pSubscriptionHome);
            args.putSerializable("KEY_POSTE_DEBIT", posteDebit);
            args.putSerializable("KEY_POSTE_CREDIT", posteCredit);
            args.putString("KEY_TYPE_VIREMENT", typeVirement);
            args.putInt("KEY_TYPE", 0);
        }

        FlowTransferRecapFragment fragment = new FlowTransferRecapFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Builds the recap for a saved external beneficiary, stored under KEY_POSTE_CREDIT_EXT with
     * KEY_TYPE 1.
     */
    public static FlowTransferRecapFragment newInstance(FlowSubscription pSubscriptionHome, String typeVirement, AccountPosteItem posteDebit, ExternalAccountItem posteCreditExt) {

        Bundle args = new Bundle();
        if (pSubscriptionHome != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", pSubscriptionHome);
            args.putSerializable("KEY_POSTE_DEBIT", posteDebit);
            args.putSerializable("KEY_POSTE_CREDIT_EXT", posteCreditExt);
            args.putString("KEY_TYPE_VIREMENT", typeVirement);
            args.putInt("KEY_TYPE", 1);
        }

        FlowTransferRecapFragment fragment = new FlowTransferRecapFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Builds the recap for a one-off beneficiary given by IBAN, with a name and a postal address
     * that the international payload sends; KEY_TYPE 2.
     */
    public static FlowTransferRecapFragment newInstanceIBANSEPA(FlowSubscription pSubscriptionHome, String typeVirement, AccountPosteItem posteDebit, String iban, String name, String address, String city, String zipCode, FlowTransferDetail.FlowCountry country) {

        Bundle args = new Bundle();
        if (pSubscriptionHome != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", pSubscriptionHome);
            args.putSerializable("KEY_POSTE_DEBIT", posteDebit);
            args.putString("KEY_TYPE_VIREMENT", typeVirement);
            args.putString("KEY_POSTE_CREDIT_IBAN", iban);
            args.putString("KEY_POSTE_CREDIT_NAME", name);
            args.putInt("KEY_TYPE", 2);
            args.putString("KEY_POSTE_CREDIT_ADDRESS", address);
            args.putString("KEY_POSTE_CREDIT_CITY", city);
            args.putString("KEY_POSTE_CREDIT_ZIPCODE", zipCode);
            args.putSerializable("KEY_POSTE_CREDIT_COUNTRY", country);
        }

        FlowTransferRecapFragment fragment = new FlowTransferRecapFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Builds the recap for a one-off beneficiary given by BBAN and BIC. It shares KEY_TYPE 2 with
     * the IBAN factory, and the code tells the two apart by which of mIBAN and mBBAN is non-null.
     */
    public static FlowTransferRecapFragment newInstanceBBAN(FlowSubscription pSubscriptionHome, String typeVirement, AccountPosteItem posteDebit, String bban, String bic, String name, String address, String city, String zipCode, FlowTransferDetail.FlowCountry country) {

        Bundle args = new Bundle();
        if (pSubscriptionHome != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", pSubscriptionHome);
            args.putSerializable("KEY_POSTE_DEBIT", posteDebit);
            args.putString("KEY_TYPE_VIREMENT", typeVirement);
            args.putString("KEY_POSTE_CREDIT_ADDRESS", address);
            args.putString("KEY_POSTE_CREDIT_CITY", city);
            args.putString("KEY_POSTE_CREDIT_NAME", name);
            args.putString("KEY_POSTE_CREDIT_ZIPCODE", zipCode);
            args.putSerializable("KEY_POSTE_CREDIT_COUNTRY", country);
            args.putString("KEY_POSTE_CREDIT_BBAN", bban);
            args.putString("KEY_POSTE_CREDIT_BIC", bic);
            args.putInt("KEY_TYPE", 2);
        }

        FlowTransferRecapFragment fragment = new FlowTransferRecapFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments= getArguments();
        if (arguments != null) {
            // Copies every argument key into its field. Keys a factory did not write, such as the
            // IBAN keys for an own-account transfer, come back null, and the display and payload
            // code uses those nulls to choose branches.
            mFlowSubscription = (FlowSubscription) arguments.getSerializable("SUBSCRIPTION_FLOW_HOME");
            mTypeVirement = arguments.getString("KEY_TYPE_VIREMENT");
            mPosteDebit = (AccountPosteItem) arguments.getSerializable("KEY_POSTE_DEBIT");
            mPosteCredit = (AccountPosteItem) arguments.getSerializable("KEY_POSTE_CREDIT");
            mExternalAccount = (ExternalAccountItem) arguments.getSerializable("KEY_POSTE_CREDIT_EXT");
            // If a setParams method was called before the fragment is created, the mTransferType
            // it stored is replaced here by the factory's KEY_TYPE.
            mTransferType = arguments.getInt("KEY_TYPE");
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


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned root itself.
        // Every view field below must be bound before displayInfos and the network callbacks touch
        // them.
        final View mRootView = inflater.inflate(R.layout.fragment_flows_transfer_recap, container, false);

        title = (TextView) mRootView.findViewById(R.id.title);

        registerButton = (AppCompatButton) mRootView.findViewById(R.id.registerButton);
        signButton = (AppCompatButton) mRootView.findViewById(R.id.signButton);
        loadingView = (LoadingView) mRootView.findViewById(R.id.loadingView);
        accountDebit = (TextView) mRootView.findViewById(R.id.accountDebit);
        accountCredit = (TextView) mRootView.findViewById(R.id.accountCredit);
        amount = (TextView) mRootView.findViewById(R.id.amount);
        motivation = (TextView) mRootView.findViewById(R.id.motivation);
        motivationEco = (TextView) mRootView.findViewById(R.id.motivationEco);
        dateExecution = (TextView) mRootView.findViewById(R.id.dateExecution);
        type = (TextView) mRootView.findViewById(R.id.type);
        horaryInfos = (TextView) mRootView.findViewById(R.id.horaryInfos);
        comment = (TextView) mRootView.findViewById(R.id.comment);

        nature = (TextView) mRootView.findViewById(R.id.nature);
        devise = (TextView) mRootView.findViewById(R.id.devise);
        reference = (TextView) mRootView.findViewById(R.id.reference);

        natureContainer = (LinearLayout) mRootView.findViewById(R.id.natureContainer);
        refContainer = (LinearLayout) mRootView.findViewById(R.id.refContainer);
        deviseContainer = (LinearLayout) mRootView.findViewById(R.id.deviseContainer);
        motivationContainer = (LinearLayout) mRootView.findViewById(R.id.motivationContainer);

        typeContainer = (LinearLayout) mRootView.findViewById(R.id.typeContainer);
        motivationEcoContainer = (LinearLayout) mRootView.findViewById(R.id.motivationEcoContainer);
        commentContainer = (LinearLayout) mRootView.findViewById(R.id.commentContainer);

        ipTarifContainer = (LinearLayout) mRootView.findViewById(R.id.ipTarifContainer);
        ipTarifText = (TextView) mRootView.findViewById(R.id.ipTarifText);


        transmissionTypeContainer = (LinearLayout) mRootView.findViewById(R.id.transmissionTypeContainer);
        transmissionText = (TextView) mRootView.findViewById(R.id.transmissionText);

        dateExecutionContainer = (LinearLayout) mRootView.findViewById(R.id.dateExecutionContainer);
        mPermanentDateStartContainer = (LinearLayout) mRootView.findViewById(R.id.permanentDateStartContainer);
        mPermanentDateStartView = (TextView) mRootView.findViewById(R.id.permanentDateStart);
        mPermanentDateEndContainer = (LinearLayout) mRootView.findViewById(R.id.permanentDateEndContainer);
        mPermanentDateEndView = (TextView) mRootView.findViewById(R.id.permanentDateEnd);

        // only the permanent transfer is not a simple flux
        boolean isSimpleFlux = true;
        // Each kind sets its own title. AUTRE, BENEFICIAIRES and SALARIES get only a title here,
        // as the later switches act only on the unitaire, trésorerie, international and permanent
        // kinds.
        if (mTypeVirement != null) {
            FlowTransferKey typeVirement = FlowTransferKey.getFlowIndex(mTypeVirement);
            switch (typeVirement) {
                case UNITAIRE:
                    title.setText("Virement unitaire");
                    horaryInfos.setText(getHoraryInfo("15h"));
                    break;
                case TRESORERIE:
                    title.setText("Virement trésorerie");
                    horaryInfos.setText(getHoraryInfo("14h"));
                    break;
                case AUTRE:
                    title.setText("Virement");
                    horaryInfos.setText(getHoraryInfo("15h"));
                    break;
                case INTERNATIONAL:
                    title.setText("Virement international");
                    horaryInfos.setText(getHoraryInfo("11h30"));
                    break;
                case BENEFICIAIRES:
                    title.setText("Virement bénéficiaires");
                    horaryInfos.setText(getHoraryInfo("23h30"));
                    break;
                case SALARIES:
                    title.setText("Virement payer salariés");
                    horaryInfos.setText(getHoraryInfo("15h"));
                    break;
                // Permanent is the only kind that clears isSimpleFlux, which selects the
                // single-button layout below.
                case PERMANENT:
                    title.setText("Virement permanent");
                    isSimpleFlux = false;
                    horaryInfos.setText(getHoraryInfo("23h30"));
                    break;
            }
        }

        // Simple flows keep two buttons, sign now or register for later signature. The permanent
        // end-date row is hidden here, and displayInfos never makes it visible again.
        if(isSimpleFlux) {
            mPermanentDateEndContainer.setVisibility(View.GONE);

            User user = UserManager.getUser();
            // Signing needs a user with bredConnect set. Otherwise the sign button stays visible
            // but is greyed and disabled, while register still works; a null user also takes the
            // disabled branch.
            if(user != null && user.bredConnect) {
                signButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sign click first asks for confirmation. Only the positive button
                        // starts signature(), and the negative one does nothing, so cancelling
                        // leaves the recap as it is.
                        AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(), "Information", "Votre opération sera transmise aux bénéficiaires sous réserve qu'elle soit conforme à vos plafonds.", "SIGNER", "ANNULER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                signature();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                });

                signButton.setTextColor(getResources().getColor(R.color.bred_blue_new));
            }
            else {
                signButton.setTextColor(Color.GRAY);
                signButton.setEnabled(false);
            }

            registerButton.setOnClickListener(view -> saveToParapheur());

            // This is the listener that remains on the button, since a View holds one click
            // listener. A click asks for confirmation, and only the positive choice calls
            // saveToParapheur.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(), "Information", "Votre opération sera mise en attente de signature dans le parapheur. Elle ne sera donc pas transmise aux bénéficiaires.", "VALIDER", "ANNULER", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveToParapheur();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }
        else {
            // Permanent transfers show only the register button plus the end-date row. Its click
            // goes through signature(), whose PERMANENT case calls validVirementPermanent.
            mPermanentDateEndContainer.setVisibility(View.VISIBLE);
            signButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.VISIBLE);

            registerButton.setOnClickListener(view -> saveToParapheur());

            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signature();
                }
            });
        }

        // displayInfos runs before the power check so the rows are filled while the request is in
        // flight; the check's answer can only hide the sign button, never change the rows.
        displayInfos();
        verifierPouvoirVirement();

        return mRootView;
    }

    /**
     * Asks the server whether the user may sign this transfer and hides the sign button on a false
     * answer. A null answer or a failure leaves the button as it is; instant payment failures show
     * an error dialog, the others go to the activity's error manager. Kinds other than unitaire,
     * international and trésorerie send no request.
     */
    public void verifierPouvoirVirement() {

        HashMap<String, Object> params = new HashMap<>();
        if (mTypeVirement != null) {
            FlowTransferKey typeVirement = FlowTransferKey.getFlowIndex(mTypeVirement);
            switch (typeVirement) {
                //Virement unitaire
                case UNITAIRE:
                    // Starts from the full creation payload, then sets montant, montantEuro,
                    // numeroCompte and typeVirement, so the check sees the same beneficiary data
                    // as the later creation call.
                    params = getUnitaireParams();
                    params.put("montant", mAmount);
                    params.put("montantEuro", "");
                    params.put("numeroCompte", mPosteDebit.numero);
                    if (mTransferType == 0) {
                        params.put("typeVirement", "C");
                    } else if (mTransferType == 1) {
                        if (isIP) {
                            params.put("typeVirement", "I");
                        } else {
                            params.put("typeVirement", "S");
                        }
                    } else if (mTransferType == 2) {
                        if (isIP) {
                            params.put("typeVirement", "I");
                        } else {
                            params.put("typeVirement", "S");
                        }
                    }

                    // instant payments check the authorized amount instead of verifierPouvoirVirementUnitaire
                    if (isIP) {
                        loadingView.setVisibility(View.VISIBLE);
                        // The instant check passes only idPM, the debit account number and the
                        // amount; the params map assembled above is not sent on this branch.
                        FlowManager.checkIpAmountAuthorized(mFlowSubscription.idPM, mPosteDebit.numero, mAmount, new Callback<Boolean>() {
                            @Override
                            public void success(Boolean aBoolean) {
                                if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                // A null answer keeps the sign button, exactly like true. Hiding
                                // rather than disabling it leaves the register button as the only
                                // action on a refusal.
                                if (aBoolean != null) {
                                    boolean doHaveRights = aBoolean.booleanValue();
                                    if (!doHaveRights) {
                                        signButton.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                AlertDialogBuilder.errorDialog(error, getActivity());
                            }
                        });
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        FlowManager.verifierPouvoirVirementUnitaire(mFlowSubscription.idPM, params, new Callback<Boolean>() {
                            @Override
                            public void success(Boolean aBoolean) {
                                if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                if (aBoolean != null) {
                                    boolean doHaveRights = aBoolean.booleanValue();
                                    if (!doHaveRights) {
                                        signButton.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                    loadingView.setVisibility(View.GONE);
                                }
                                if (getActivity() != null) {
                                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                }
                            }
                        });
                    }
                    break;
                //Virement International
                case INTERNATIONAL:
                    params = getInternationalParams();
                    params.put("montant", mAmount);
                    params.put("numeroCompte", mPosteDebit.numero);
                    if (mTransferType == 0) {
                        params.put("typeVirement", "C");
                    } else if (mTransferType == 1) {
                        params.put("typeVirement", "S");
                    } else if (mTransferType == 2) {
                        params.put("typeVirement", "I");
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    FlowManager.verifierPouvoirVirementInternational(mFlowSubscription.idPM, params, new Callback<Boolean>() {
                        @Override
                        public void success(Boolean aBoolean) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (aBoolean != null) {
                                boolean doHaveRights = aBoolean.booleanValue();
                                if (!doHaveRights) {
                                    signButton.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
                // Trésorerie reuses the unitaire payload; only an own-account credit gets C, both
                // other kinds get S, and isIP is not consulted.
                case TRESORERIE:
                    params = getUnitaireParams();
                    params.put("montant", mAmount);
                    params.put("montantEuro", "");
                    params.put("numeroCompte", mPosteDebit.numero);
                    if (mTransferType == 0) {
                        params.put("typeVirement", "C");
                    } else if (mTransferType == 1) {
                        params.put("typeVirement", "S");
                    } else if (mTransferType == 2) {
                        params.put("typeVirement", "S");
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    FlowManager.verifierPouvoirVirementTresorerie(mFlowSubscription.idPM, params, new Callback<Boolean>() {
                        @Override
                        public void success(Boolean aBoolean) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {

                                loadingView.setVisibility(View.GONE);
                            }
                            if (aBoolean != null) {
                                boolean doHaveRights = aBoolean.booleanValue();
                                if (!doHaveRights) {
                                    signButton.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Fills each recap row from the fields and hides rows with nothing to show. The credit line is
     * written by several blocks in turn, so the last applicable one wins: own poste, saved
     * beneficiary, IBAN, then BBAN. Hidden rows never reappear, except the execution date,
     * transmission, fee and currency rows, whose visibility is set explicitly either way.
     */
    private void displayInfos() {
        if (mPosteDebit != null) {
            // Poste label followed by its account number, e.g. a label L with number 123 shows as
            // L n°123.
            accountDebit.setText(mPosteDebit.posteLibelle + " n°" + mPosteDebit.accountNumber);
        }
        if (mPosteCredit != null) {
            accountCredit.setText(mPosteCredit.posteLibelle + " n°" + mPosteCredit.accountNumber);
        }
        // A saved beneficiary shows its name over its IBAN, or over its BBAN when there is no
        // IBAN; with neither, the line shows a fixed placeholder instead.
        if (mExternalAccount != null) {
            ExternalAccount externalAccount = mExternalAccount.getAccount();
            if (externalAccount.domiciliation.iban != null)
                accountCredit.setText(externalAccount.nomOuRaisonSociale + "\nIBAN " + externalAccount.domiciliation.iban);
            else if (externalAccount.domiciliation.bban != null) {
                accountCredit.setText(externalAccount.nomOuRaisonSociale + "\nBBAN " + externalAccount.domiciliation.bban);
            } else {
                accountCredit.setText("IBAN : N/A");
            }

        }

        if (mDateExecution != null) {
            String dateStr = DateFormatter.format("dd/MM/yyyy", mDateExecution.getTime());
            dateExecution.setText(dateStr);
        }

        // Instant payments swap the execution date row for the transmission mode and fee rows;
        // otherwise those two rows are hidden and the date row shows only when a date exists.
        if (isIP) {
            transmissionTypeContainer.setVisibility(View.VISIBLE);
            transmissionText.setText("Virement instantané (crédit immédiat)");

            ipTarifContainer.setVisibility(View.VISIBLE);
            dateExecutionContainer.setVisibility(View.GONE);
            // The fee is a double joined to the euro sign, so 0.5 shows as 0.5€ and 1 as 1.0€.
            ipTarifText.setText(ipTarif + "€");
        } else {
            ipTarifContainer.setVisibility(View.GONE);
            transmissionTypeContainer.setVisibility(View.GONE);

            dateExecutionContainer.setVisibility(View.VISIBLE);
            if (mDateExecution == null)
                dateExecutionContainer.setVisibility(View.GONE);
        }

        // A one-off IBAN replaces any earlier credit text; the name line is added only when a name
        // was passed.
        if (mIBAN != null) {
            if (mName != null) {
                accountCredit.setText(mName +"\nIBAN : " + mIBAN);
            } else {
                accountCredit.setText("IBAN : " + mIBAN);
            }
        }

        // The BBAN text is written last, so it replaces the IBAN line when both are set, and lists
        // the BIC under it.
        if (mBBAN != null) {
            if (mName != null) {
                accountCredit.setText(mName +"\nBBAN : " + mBBAN + "\nBIC : " + mBIC );
            } else {
                accountCredit.setText("BBAN : " + mBBAN + "\nBIC : " + mBIC );;
            }
        }

        // Amount text is the raw amount plus a currency code, the chosen currency's SWIFT code for
        // international transfers or else the debit poste currency; 250.00 with EUR gives 250.00
        // EUR.
        if (mAmount != null){
            String amountStr = mAmount;
            if (mDevise != null) {
                amountStr += " " + mDevise.typeDeviseSwift.code;
            } else {
                amountStr += " " + mPosteDebit.poste.monnaie.code;
            }

            amount.setText(amountStr);
        }

        if (mDevise != null) {
            devise.setText(mDevise.libelle);
            deviseContainer.setVisibility(View.VISIBLE);
        } else {
            deviseContainer.setVisibility(View.GONE);
        }

        // Motif and comment rows need non-empty text; an empty string hides them just as null
        // does.
        if (mMotif != null && !mMotif.isEmpty()) {
            motivation.setText(mMotif);
        } else {
            motivationContainer.setVisibility(View.GONE);
        }

        if (mMotifEco != null) {
            motivationEco.setText(mMotifEco.libelle);
        } else {
            motivationEcoContainer.setVisibility(View.GONE);
        }

        if (mComment != null && !mComment.isEmpty()) {
            comment.setText(mComment);
        } else {
            commentContainer.setVisibility(View.GONE);
        }

        // Outside the permanent flow both date fields stay null, so both permanent date rows end
        // up hidden.
        if(mPermanentDateStart != null) {
            String dateStr = DateFormatter.format("dd/MM/yyyy", mPermanentDateStart.getTime());
            mPermanentDateStartView.setText(dateStr);
        }
        else {
            mPermanentDateStartContainer.setVisibility(View.GONE);
        }

        if(mPermanentDateEnd != null) {
            String dateStr = DateFormatter.format("dd/MM/yyyy", mPermanentDateEnd.getTime());
            mPermanentDateEndView.setText(dateStr);
        }
        else {
            mPermanentDateEndContainer.setVisibility(View.GONE);
        }

        if (mTypeFrais != null) {
            type.setText(mTypeFrais.libelle);
        } else {
            typeContainer.setVisibility(View.GONE);
        }

        // The nature row shows only with a non-empty libelle; a nature object without one hides
        // the row but is still sent by getUnitaireParams.
        if (mNature != null && mNature != null && mNature.libelle != null && !mNature.libelle.isEmpty()) {
            nature.setText(mNature.libelle);
        } else {
            natureContainer.setVisibility(View.GONE);
        }

        if (mReference != null && !mReference.isEmpty()) {
            reference.setText(mReference);
        } else {
            refContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Beneficiary street address from KEY_POSTE_CREDIT_ADDRESS. Only getInternationalParams reads
     * it, writing it both flat in the one-off account map and inside adresseBeneficiaire.
     */
    private String mAddress;

    /**
     * Runs the sign-now flow for the current kind. Unitaire, international and trésorerie share
     * one chain: create the transfer, wrap the returned id in a one-element JSON array, fetch a
     * PDF preview, show it, and on the user's Signer action inject the flux and sign it through
     * signDocument. PERMANENT posts mParamsPermanent instead; other kinds do nothing.
     */
    public void signature() {
        if (mTypeVirement != null) {
            FlowTransferKey typeVirement = FlowTransferKey.getFlowIndex(mTypeVirement);
            switch (typeVirement) {
                //Virement Unitaire
                case UNITAIRE:
                    // The loader stays up through creation and preview, its text following the
                    // step, and is hidden when the preview arrives, before the user reads the PDF.
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.setLoadingText("Création du virement");
                    // Creation sends the getUnitaireParams payload without the keys the power
                    // check added on top of it.
                    FlowManager.creationVirementUnitaire(mFlowSubscription.idPM, getUnitaireParams(), new Callback<Object>() {
                        @Override
                        public void success(Object o) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {

                                Log.e("DEBUG", "creationVirementUnitaire : " + o);
                                // The creation result's string form is taken as the flux id; it
                                // feeds the preview request and, later, getListeFlux to find this
                                // transfer's status.
                                final String idFlux = o.toString();
                                // getApercuDoc takes an array of flux descriptors; a single
                                // transfer sends one entry.
                                JSONArray array = new JSONArray();
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("id", idFlux);
                                    object.put("modeTransmission", "UNITAIRE");
                                    // typeOperation is INSTANT_PAYMENT when instant, otherwise
                                    // VIREMENT_INTERNE for an own-account credit and VIREMENT_SEPA
                                    // for the other two kinds.
                                    if (isIP) {
                                        object.put("typeOperation", "INSTANT_PAYMENT");
                                    }
                                    else {
                                        object.put("typeOperation", (mTransferType == 0 ? "VIREMENT_INTERNE" : "VIREMENT_SEPA"));
                                    }
                                    array.put(object);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                loadingView.setLoadingText("Génération du document");
                                // The preview response carries the PDF as Base64 plus the
                                // idSignatureProcess the injection step needs; a null PDF only
                                // hides the loader and ends the flow without a dialog.
                                FlowManager.getApercuDoc(mFlowSubscription.idPM, array, new Callback<FlowDoc>() {
                                    @Override
                                    public void success(final FlowDoc pFlowDocApercu) {
                                        loadingView.setVisibility(View.GONE);
                                        String pdfBase64 = pFlowDocApercu.pdfBase64;
                                        if (pdfBase64 != null) {
                                            try {
                                                // The Base64 text is trimmed and stripped of line
                                                // breaks before it reaches the viewer; Signer labels
                                                // the viewer's action, which triggers the listener
                                                // set below.
                                                PDFViewerFragment signDialog = PDFViewerFragment.newInstance(
                                                        "Consultation",
                                                        "Signer",
                                                        pdfBase64.trim().replaceAll("\n", "").replaceAll("\r", ""), false);

                                                // Runs only when the user confirms in the viewer.
                                                // The loader comes back for injection and signing
                                                // and stays until getListeFlux or an error handler
                                                // hides it.
                                                signDialog.setActionListener((dialog, which) -> {
                                                    loadingView.setVisibility(View.VISIBLE);
                                                    loadingView.setLoadingText("Signature en cours...");
                                                    // Injection is called with the preview's
                                                    // idSignatureProcess; the FlowDoc it returns
                                                    // supplies the uid used to sign.
                                                    FlowManager.injectionFlux(mFlowSubscription.idPM, pFlowDocApercu.idSignatureProcess, new Callback<FlowDoc>() {
                                                        @Override
                                                        public void success(final FlowDoc pFlowDoc) {
                                                            // The signing code is the uid placed between a fixed
                                                            // prefix and suffix; the flux id is passed along so
                                                            // the confirmation can check this transfer's status.
                                                            signDocument("IPAB*" + pFlowDoc.uid + "*F", idFlux);
                                                        }

                                                        @Override
                                                        public void failure(BREDError error) {
                                                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                                                loadingView.setVisibility(View.GONE);
                                                            }
                                                            if (getActivity() != null) {
                                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                            }
                                                        }
                                                    });
                                                });

                                                signDialog.show(getFragmentManager(), "");
                                            } catch (Exception e) {
                                                // Any exception while building or showing the viewer
                                                // only hides the loader, leaving the recap usable
                                                // for another attempt.
                                                loadingView.setVisibility(View.GONE);
                                            }
                                        } else {
                                            loadingView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        loadingView.setVisibility(View.GONE);
                                        if (getActivity() != null) {
                                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
                case INTERNATIONAL:
                    loadingView.setVisibility(View.VISIBLE);
                    // Same flow as UNITAIRE, using the international payload and typeOperation
                    // VIREMENT_INTERNATIONAL.
                    FlowManager.creationVirementInternational(mFlowSubscription.idPM, getInternationalParams(), new Callback<Object>() {
                        @Override
                        public void success(Object o) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                final String idFlux = o.toString();
                                JSONArray array = new JSONArray();
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("id", idFlux);
                                    object.put("modeTransmission", "UNITAIRE");
                                    object.put("typeOperation", "VIREMENT_INTERNATIONAL");
                                    array.put(object);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                FlowManager.getApercuDoc(mFlowSubscription.idPM, array, new Callback<FlowDoc>() {
                                    @Override
                                    public void success(final FlowDoc pFlowDocApercu) {
                                        loadingView.setVisibility(View.GONE);
                                        String pdfBase64 = pFlowDocApercu.pdfBase64;
                                        if (pdfBase64 != null) {

                                            try {
                                                PDFViewerFragment signDialog = PDFViewerFragment.newInstance(
                                                        "Consultation",
                                                        "Signer",
                                                        pdfBase64.trim().replaceAll("\n", "").replaceAll("\r", ""), false);

                                                signDialog.setActionListener((dialog, which) -> {
                                                    loadingView.setVisibility(View.VISIBLE);
                                                    FlowManager.injectionFlux(mFlowSubscription.idPM, pFlowDocApercu.idSignatureProcess, new Callback<FlowDoc>() {
                                                        @Override
                                                        public void success(FlowDoc pFlowDoc) {
                                                            signDocument("IPAB*" + pFlowDoc.uid + "*F", idFlux);

                                                        }

                                                        // An injection failure hides the loader and is reported
                                                        // through the activity's error manager.
                                                        @Override
                                                        public void failure(BREDError error) {
                                                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                                                loadingView.setVisibility(View.GONE);
                                                            }
                                                            if (getActivity() != null) {
                                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                            }
                                                        }
                                                    });
                                                });

                                                // Only the international flow sets a cancel
                                                // listener; closing the viewer there hides the
                                                // loader.
                                                signDialog.setCancelListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        loadingView.setVisibility(View.GONE);
                                                    }
                                                });

                                                signDialog.show(getFragmentManager(), "");
                                            } catch (Exception e) {
                                                loadingView.setVisibility(View.GONE);
                                            }

                                        } else {
                                            loadingView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        loadingView.setVisibility(View.GONE);
                                        if (getActivity() != null) {
                                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
                case TRESORERIE:
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.setLoadingText("Création du virement");
                    FlowManager.creationVirementTresorerie(mFlowSubscription.idPM, getUnitaireParams(), new Callback<Object>() {
                        @Override
                        public void success(Object o) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {

                                Log.e("DEBUG", "creationVirementUnitaire : " + o);
                                final String idFlux = o.toString();
                                JSONArray array = new JSONArray();
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("id", idFlux);
                                    object.put("modeTransmission", "UNITAIRE");
                                    // Trésorerie differs from unitaire only in calling
                                    // creationVirementTresorerie and tagging the operation
                                    // VIREMENT_TRESORERIE; the instant flag is not consulted.
                                    object.put("typeOperation", "VIREMENT_TRESORERIE");
                                    array.put(object);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                loadingView.setLoadingText("Génération du document");
                                FlowManager.getApercuDoc(mFlowSubscription.idPM, array, new Callback<FlowDoc>() {
                                    @Override
                                    public void success(final FlowDoc pFlowDocApercu) {
                                        loadingView.setVisibility(View.GONE);
                                        String pdfBase64 = pFlowDocApercu.pdfBase64;
                                        if (pdfBase64 != null) {
                                            try {
                                                PDFViewerFragment signDialog = PDFViewerFragment.newInstance(
                                                        "Consultation",
                                                        "Signer",
                                                        pdfBase64.trim().replaceAll("\n", "").replaceAll("\r", ""), false);

                                                signDialog.setActionListener((dialog, which) -> {
                                                    loadingView.setVisibility(View.VISIBLE);
                                                    FlowManager.injectionFlux(mFlowSubscription.idPM, pFlowDocApercu.idSignatureProcess, new Callback<FlowDoc>() {
                                                        @Override
                                                        public void success(final FlowDoc pFlowDoc) {
                                                            signDocument("IPAB*" + pFlowDoc.uid + "*F", idFlux);
                                                        }

                                                        @Override
                                                        public void failure(BREDError error) {
                                                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                                                loadingView.setVisibility(View.GONE);
                                                            }
                                                            if (getActivity() != null) {
                                                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                                            }
                                                        }
                                                    });
                                                });

                                                signDialog.show(getFragmentManager(), "");
                                            } catch (Exception e) {
                                                loadingView.setVisibility(View.GONE);
                                            }
                                        } else {
                                            loadingView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void failure(BREDError error) {
                                        loadingView.setVisibility(View.GONE);
                                        if (getActivity() != null) {
                                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
                //Virement permanent
                case PERMANENT:
                    // Permanent transfers skip creation, preview and signing and go straight to
                    // validation.
                    validVirementPermanent();
                    break;
            }
        }
    }

    /**
     * Hands the signing code to SignDocument with the hosting activity and, on success, re-reads
     * the flux list. Failures hide the loader and go to the error manager; an exception thrown
     * during the call only hides the loader.
     */
    private void signDocument(String codeFacteur, final String idFlux) {
        try {
            SignDocument.getStringTosignDoc(codeFacteur, (BREDActivity) getActivity(), new Callback<Boolean>() {
                @Override
                public void success(Boolean aBoolean) {
                    // The success Boolean is not inspected; any success moves on to the status
                    // lookup.
                    getListeFlux(idFlux);
                }

                @Override
                public void failure(BREDError error) {
                    if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        } catch (Exception ex) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads every flux of the subscription to learn whether the just-signed transfer still waits
     * for a second signer, then shows the matching confirmation and returns to the transfer home
     * screen. Nothing runs when the subscription is null.
     */
    private void getListeFlux(final String idFlux) {
        if (mFlowSubscription != null) {
            FlowManager.getListeFlux(mFlowSubscription.idPM, new Callback<ArrayList<FlowSignature>>() {
                @Override
                public void success(ArrayList<FlowSignature> list) {
                    boolean needSecondSignature = false;
                    if (idFlux != null) {
                        // Linear search with case-insensitive matches on both id and statut,
                        // stopping at the first match; a null idFlux skips the search and yields
                        // the single-signature message.
                        for (FlowSignature flowSignature : list) {
                            if (flowSignature.id.equalsIgnoreCase(idFlux) && flowSignature.statut.equalsIgnoreCase("EN_ATTENTE_DEUXIEME_SIGNATURE")) {
                                needSecondSignature = true;
                                break;
                            }
                        }
                    }

                    // Two messages: signed, or signed but awaiting a second authorised mandatary
                    // in the parapheur.
                    String dialogMessage = "Le virement a bien été signé.";
                    if (idFlux != null && needSecondSignature)
                        dialogMessage = "Votre opération a bien été signée.\n\nIl est nécessaire qu'un deuxième mandataire habilité sur le compte signe l'opération enregistrée dans le parapheur.";
                    if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                        loadingView.setVisibility(View.GONE);
                    }
                    // The dialog's only button leads home, and does nothing when the fragment has
                    // lost its activity.
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Confirmation", dialogMessage, (dialogInterface, i) -> {

                        if (getActivity() != null) {
                            FlowTransferHomeFragment fragment = new FlowTransferHomeFragment();
                            if (MainActivity.thisRef != null) {
                                MainActivity.thisRef.displayBottomMenu(fragment, null);
                            }

                            // Replacing content_frame and recording the step under
                            // transferFragment lets Back return to this recap; the bottom menu is
                            // updated first through the static MainActivity reference when it
                            // exists.
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.addToBackStack("transferFragment");
                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();
                        }
                    });
                }

                @Override
                public void failure(BREDError error) {
                    // This failure handler reports the error only while the fragment passes the
                    // Safety check.
                    if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        Log.e("DEBUG", "getListeFlux FAILED");
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the creation payload shared by unitaire and trésorerie, also the base of their power
     * checks. Common keys come first, then a nested map whose key depends on the beneficiary kind.
     * mDateExecution must be set and the field matching mTransferType must be non-null; null
     * values such as an absent comment are still put as keys.
     */
    public HashMap<String, Object> getUnitaireParams() {

        HashMap<String, Object> params = new HashMap<>();

        params.put("montant", mAmount);
        params.put("commentaire", mComment);
        params.put("motif", mMotif);
        params.put("reference", mReference);
        // Date text in dd/MM/yyyy form, the same pattern the recap displays.
        params.put("dateExecution", DateFormatter.format("dd/MM/yyyy", mDateExecution.getTime()));

        if (mNature != null) {
            params.put("nature", mNature);
        }
        // Debit side: account number, currency code and poste nature code, all skipped when there
        // is no debit poste.
        if (mPosteDebit != null) {
            params.put("compteDebite", mPosteDebit.account.numero);
            params.put("deviseDebite", mPosteDebit.poste.monnaie.code);
            params.put("posteDebite", mPosteDebit.poste.codeNature);
        }

        // Own-account credit: the nested map mirrors the debit keys for the credit poste.
        if (mTransferType == 0) {
            params.put("typeBeneficiaire", "BRED");
            HashMap<String, Object> formParams = new HashMap<>();
            formParams.put("compteCredite", mPosteCredit.account.numero);
            formParams.put("posteCredite", mPosteCredit.poste.codeNature);
            formParams.put("deviseCredite", mPosteCredit.poste.monnaie.code);
            params.put("compteBred", formParams);
        }
        else if (mTransferType == 1) {
            params.put("typeBeneficiaire", "BENEFICIAIRE");
            HashMap<String, Object> formParams = new HashMap<>();
            formParams.put("idBeneficiaire", mExternalAccount.getAccount().idBeneficiaire);
            formParams.put("idDomiciliation", mExternalAccount.getAccount().domiciliation.id);
            params.put("compteBeneficiaire", formParams);

            if (isIP)
                params.put("typeVirement", "I");
            if (isIP)
                params.put("tarif", "" + ipTarif);
        }
        else if (mTransferType == 2) {
            // One-off account: typeDomiciliation is written both at top level and in the nested
            // map, and IBAN takes priority over BBAN when both exist.
            final HashMap<String, Object> formParams = new HashMap<>();
            params.put("typeBeneficiaire", "PONCTUEL");

            if (mIBAN != null) {
                params.put("typeDomiciliation", "IBAN");
                formParams.put("typeDomiciliation", "IBAN");
            } else if (mBBAN != null) {
                params.put("typeDomiciliation", "BBAN");
                formParams.put("typeDomiciliation", "BBAN");
                formParams.put("bban", mBBAN);
                formParams.put("bic", mBIC);
            }
            // IBAN and name are added for both domiciliation types, as passed and without
            // upper-casing, unlike the international payload.
            formParams.put("iban", mIBAN);
            formParams.put("nomOuRaisonSociale", mName);
            params.put("comptePonctuel", formParams);

            if (isIP)
                params.put("typeVirement", "I");

            if (isIP)
                params.put("tarif", "" + ipTarif);
        }

        return params;
    }

    /**
     * Builds the international creation payload, also the base of its power check. It requires
     * mDateExecution, and mCountry when mTransferType is 2; kind 2 also gets typeVirement I, kinds
     * 0 and 1 get none.
     */
    public HashMap<String, Object> getInternationalParams() {

        HashMap<String, Object> params = new HashMap<>();
        // deviseDebite first holds the currency label, but when a debit poste exists it is
        // overwritten below with a code: a chosen currency whose SWIFT code is USD ends as USD,
        // and without one the poste currency is used.
        if (mDevise != null) {
            params.put("deviseDebite", mDevise.libelle);
        }
        params.put("montant", mAmount);
        params.put("dateExecution", DateFormatter.format("dd/MM/yyyy", mDateExecution.getTime()));
        if (mTypeFrais != null) {
            params.put("frais", mTypeFrais.code);
        }
        if (mMotifEco != null) {
            params.put("motifEco", mMotifEco.code);
        }

        params.put("motif", mMotif);

        // numeroCompte repeats compteDebite, and devisePosteDebite keeps the poste's own currency
        // even when deviseDebite holds the chosen one.
        if (mPosteDebit != null) {
            params.put("compteDebite", mPosteDebit.account.numero);
            params.put("numeroCompte", mPosteDebit.account.numero);
            if (mDevise != null) {
                params.put("deviseDebite", mDevise.typeDeviseSwift.code);
            } else {
                params.put("deviseDebite", mPosteDebit.poste.monnaie.code);
            }
            params.put("posteDebite", mPosteDebit.poste.codeNature);
            params.put("devisePosteDebite", mPosteDebit.poste.monnaie.code);
        }

        // For an own-account credit, deviseCredite follows the chosen currency too, falling back
        // to the credit poste's currency.
        if (mTransferType == 0) {
            params.put("typeBeneficiaire", "BRED");
            HashMap<String, Object> formParams = new HashMap<>();
            formParams.put("compteCredite", mPosteCredit.account.numero);
            formParams.put("numeroCompte", mPosteCredit.account.numero);
            formParams.put("posteCredite", mPosteCredit.poste.codeNature);
            if (mDevise != null) {
                formParams.put("deviseCredite", mDevise.typeDeviseSwift.code);
            } else {
                formParams.put("deviseCredite", mPosteCredit.poste.monnaie.code);
            }

            params.put("compteBred", formParams);
        } else if (mTransferType == 1) {
            params.put("typeBeneficiaire", "BENEFICIAIRE");
            HashMap<String, Object> formParams = new HashMap<>();
            formParams.put("idBeneficiaire", mExternalAccount.getAccount().idBeneficiaire);
            formParams.put("idDomiciliation", mExternalAccount.getAccount().domiciliation.id);
            params.put("compteBeneficiaire", formParams);

        } else if (mTransferType == 2) {
            final HashMap<String, Object> formParams = new HashMap<>();
            params.put("typeBeneficiaire", "PONCTUEL");

            // One-off identifiers are upper-cased, so an IBAN entered as fr76... is sent as
            // FR76...; the BBAN branch also writes typeDomiciliation at top level.
            if (mIBAN != null) {
                formParams.put("typeDomiciliation", "IBAN");
                formParams.put("iban", mIBAN.toUpperCase());
            } else if (mBBAN != null) {
                params.put("typeDomiciliation", "BBAN");
                formParams.put("typeDomiciliation", "BBAN");
                formParams.put("bban", mBBAN.toUpperCase());
                formParams.put("bic", mBIC.toUpperCase());
            }
            formParams.put("nomOuRaisonSociale", mName);

            formParams.put("codePostal", mZipcode);
            formParams.put("ville", mCity);
            formParams.put("adresse1", mAddress);

            // The address is sent twice: flat keys in the one-off account map, and a nested
            // adresseBeneficiaire map that adds the country ISO code.
            final HashMap<String, Object> adresseMap = new HashMap<>();
            adresseMap.put("adresse1", mAddress);
            adresseMap.put("codePostal", mZipcode);
            adresseMap.put("ville", mCity);
            adresseMap.put("pays", mCountry.codeISO);

            formParams.put("adresseBeneficiaire", adresseMap);

            params.put("comptePonctuel", formParams);
            params.put("typeVirement", "I");
        }
        return params;
    }

    /**
     * Registers the transfer for later signature: only the creation call runs, with the same
     * payload as signing, and no preview or signature step follows. Only unitaire, international
     * and trésorerie are handled; for other kinds the click does nothing.
     */
    public void saveToParapheur() {
        if (mTypeVirement != null) {
            FlowTransferKey typeVirement = FlowTransferKey.getFlowIndex(mTypeVirement);

            switch (typeVirement) {
                //Virement Unitaire
                case UNITAIRE:
                    loadingView.setVisibility(View.VISIBLE);
                    FlowManager.creationVirementUnitaire(mFlowSubscription.idPM, getUnitaireParams(), new Callback<Object>() {
                        @Override
                        public void success(Object o) {
                            // The success dialog appears only while the fragment passes the Safety
                            // check; otherwise the creation completes with nothing shown.
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                                // Two exits: Terminer replaces this screen with the transfer home
                                // and records it on the back stack, while Aller au parapheur
                                // switches the main menu to the signature section without a
                                // transaction here.
                                AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(),
                                        "Information",
                                        "Le virement est bien enregistré dans l'espace parapheur.",
                                        "Terminer",
                                        "Aller au parapheur",
                                        (dialog, which) -> {
                                            if (getActivity() != null) {
                                                FlowTransferHomeFragment fragment = new FlowTransferHomeFragment();
                                                if (MainActivity.thisRef != null) {
                                                    MainActivity.thisRef.displayBottomMenu(fragment, null);
                                                }

                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                transaction.addToBackStack("transferFragment");
                                                transaction.replace(R.id.content_frame, fragment);
                                                transaction.commit();
                                            }
                                        },
                                        (dialog, which) -> {
                                            if (MainActivity.thisRef != null) {
                                                MainActivity.thisRef.setSelectedItem(MenuItemKey.FLOW_SIGNATURE);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
                //Virement International
                case INTERNATIONAL:
                    loadingView.setVisibility(View.VISIBLE);
                    FlowManager.creationVirementInternational(mFlowSubscription.idPM, getInternationalParams(), new Callback<Object>() {
                        @Override
                        public void success(Object o) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                                AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(),
                                        "Information",
                                        "Le virement est bien enregistré dans l'espace parapheur.",
                                        "Terminer",
                                        "Aller au parapheur",
                                        (dialog, which) -> {
                                            if (getActivity() != null) {
                                                FlowTransferHomeFragment fragment = new FlowTransferHomeFragment();
                                                if (MainActivity.thisRef != null) {
                                                    MainActivity.thisRef.displayBottomMenu(fragment, null);
                                                }

                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                transaction.addToBackStack("transferFragment");
                                                transaction.replace(R.id.content_frame, fragment);
                                                transaction.commit();
                                            }
                                        },
                                        (dialog, which) -> {
                                            if (MainActivity.thisRef != null) {
                                                MainActivity.thisRef.setSelectedItem(MenuItemKey.FLOW_SIGNATURE);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
                //Virement trésorerie
                case TRESORERIE:
                    loadingView.setVisibility(View.VISIBLE);
                    FlowManager.creationVirementTresorerie(mFlowSubscription.idPM, getUnitaireParams(), new Callback<Object>() {
                        @Override
                        public void success(Object o) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                                AlertDialogBuilder.createDoubleMandatoryAlertDialog(getActivity(),
                                        "Information",
                                        "Le virement est bien enregistré dans l'espace parapheur.",
                                        "Terminer",
                                        "Aller au parapheur",
                                        (dialog, which) -> {
                                            if (getActivity() != null) {
                                                FlowTransferHomeFragment fragment = new FlowTransferHomeFragment();
                                                if (MainActivity.thisRef != null) {
                                                    MainActivity.thisRef.displayBottomMenu(fragment, null);
                                                }

                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                transaction.addToBackStack("transferFragment");
                                                transaction.replace(R.id.content_frame, fragment);
                                                transaction.commit();
                                            }
                                        },
                                        (dialog, which) -> {
                                            if (MainActivity.thisRef != null) {
                                                MainActivity.thisRef.setSelectedItem(MenuItemKey.FLOW_SIGNATURE);
                                            }
                                        });
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                                loadingView.setVisibility(View.GONE);
                            }
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Sends the caller-built permanent request, then shows a one-button confirmation that leads to
     * the transfer home screen. Failures hide the loader and go to the activity's error manager.
     */
    private void validVirementPermanent() {

        loadingView.setVisibility(View.VISIBLE);
        FlowManager.validVirementPermanent(mFlowSubscription.idPM, mParamsPermanent, new Callback<Object>() {
            @Override
            public void success(Object o) {
                loadingView.setVisibility(View.GONE);
                if (Safety.isSafeFragment(FlowTransferRecapFragment.this)) {
                    loadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(),
                        "Information",
                        "Le virement permanent est bien enregistré dans l'espace historique.",
                        (dialog, which) -> {
                            if (getActivity() != null) {
                                FlowTransferHomeFragment fragment = new FlowTransferHomeFragment();
                                if (MainActivity.thisRef != null) {
                                    MainActivity.thisRef.displayBottomMenu(fragment, null);
                                }

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.addToBackStack("transferFragment");
                                transaction.replace(R.id.content_frame, fragment);
                                transaction.commit();
                            }
                        }
                        );
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    String getHoraryInfo(String hour){
        return  "";
    }
}
