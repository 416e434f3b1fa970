/*
 * Drives the step of a transfer flow where the user picks or types the account to credit, after a
 * debit poste has been chosen. The arguments carry the subscription, the transfer type string and
 * the debit poste. onCreateView uses the type, mapped through FlowTransferKey, to set the title
 * and limit the three radio choices: internal accounts, saved beneficiaries, or a one-off
 * IBAN/BBAN entry. It then asks FlowManager for creditor accounts and for transfer info, which
 * holds the country list. The network callbacks fill mCreditAccounts, mBeneficiaries and
 * mFlowTransferDetail, and the checked radio button decides which list is redrawn. A tapped row,
 * or a one-off account that passes the server check, pushes FlowTransferDetailFragment on top of
 * this screen.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.CreditAccounts;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Flow.FlowTransferDetail;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.AccountDetailAdapter;
import fr.galsavio.fr.ui.adapters.items.AccountItem;
import fr.galsavio.fr.ui.adapters.items.AccountItemType;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitleItem;
import fr.galsavio.fr.ui.adapters.items.ExternalAccountItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundCombo;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Listens for clicks only on the IBAN/BBAN toggle buttons; the next button and list rows use their
 * own lambdas. It also handles the back key so that only this screen is popped.
 */
public class FlowTransferCreditFragment extends BREDFragment implements View.OnClickListener, OnBackPressListener {

    private AppCompatButton ibanButton, bbanButton, next;
    private TextView title, subTitle;
    private LinearLayout switchContainer;
    private ListView list;
    private SearchView search;
    /**
     * The list swaps between these two adapters. The internal one holds account title rows plus
     * poste rows, and the beneficiary one holds external account rows.
     */
    private AccountDetailAdapter creditAccountAdapterBred;
    private AccountAdapter creditAccountAdapterBenef;

    private RadioGroup radioGroup;

    /**
     * Null until getComptesCrediteurs succeeds. Both display methods skip rebinding while their
     * list is null, so the list keeps its previous rows.
     */
    private List<Account> mCreditAccounts;
    private List<ExternalAccount> mBeneficiaries;

    /**
     * Raw type string from the arguments. Each method that needs it maps it again through
     * FlowTransferKey.getFlowIndex.
     */
    private String mTypeVirement;
    /**
     * Debit side chosen on the previous screen. It is compared with the picked creditor poste,
     * sent to the server as the account filter, and used to filter treasury beneficiaries.
     */
    private AccountPosteItem mPosteDebit;
    private ScrollView ibanContainer;
    private EditText ibanEdit, bbanEdit, bicEdit, nameEdit, addressEdit, cityEdit, zipcodeEdit;
    private BREDCompoundCombo countryCombo;
    /**
     * Filled by getVirementInfos. The position of each country in listePays equals its index in
     * countryCombo, and checkError relies on that when reading the selection.
     */
    private FlowTransferDetail mFlowTransferDetail;
    private TextInputLayout ibanTextInput, bbanTextInput, nameTextInput, addressTextInput, cityTextInput,
        bicTextInput, zipCodeTextInput;
    private FlowSubscription mFlowSubscription;
    private LoadingView loadingView;

    /**
     * Creates a new instance of the fragment.
     */
    public static FlowTransferCreditFragment newInstance(FlowSubscription mFlowSubscription, String mTypeVirement,
                                                         AccountPosteItem mPosteDebit) {
        // The bundle keys must match the ones read in onCreate.
        Bundle bundle = new Bundle();

        // Nothing is stored when the subscription is null, so the fragment starts with every
        // argument field null.
        if (mFlowSubscription != null) {
            bundle.putSerializable("SUBSCRIPTION_FLOW_HOME", mFlowSubscription);
            bundle.putSerializable("KEY_POSTE", mPosteDebit);
            bundle.putString("KEY_TYPE_VIREMENT", mTypeVirement);
        }

        FlowTransferCreditFragment fragment = new FlowTransferCreditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments, the three fields stay null and the type-dependent setup in
        // onCreateView is skipped.
        if (arguments != null) {
            mFlowSubscription = (FlowSubscription) arguments.getSerializable("SUBSCRIPTION_FLOW_HOME");
            mTypeVirement = arguments.getString("KEY_TYPE_VIREMENT");
            mPosteDebit = (AccountPosteItem) arguments.getSerializable("KEY_POSTE");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_flows_transfer, container, false);

        title = (TextView) v.findViewById(R.id.title);
        subTitle = (TextView) v.findViewById(R.id.subTitle);

        switchContainer = (LinearLayout) v.findViewById(R.id.switchContainer);
        LinearLayout ibanEditTextContainer = (LinearLayout) v.findViewById(R.id.ibanEditTextContainer);
        list = (ListView) v.findViewById(R.id.list);
        search = (SearchView) v.findViewById(R.id.search);
        radioGroup = (RadioGroup) v.findViewById(R.id.transferTypeRadioGroup);
        ibanContainer = (ScrollView) v.findViewById(R.id.ibanContainer);
        ibanButton = (AppCompatButton) v.findViewById(R.id.ibanButton);
        bbanButton = (AppCompatButton) v.findViewById(R.id.bbanButton);
        next = (AppCompatButton) v.findViewById(R.id.next);
        loadingView = (LoadingView) v.findViewById(R.id.loadingView);

        nameEdit = (EditText) v.findViewById(R.id.nameEdit);
        addressEdit = (EditText) v.findViewById(R.id.addressEdit);
        cityEdit = (EditText) v.findViewById(R.id.cityEdit);
        zipcodeEdit = (EditText) v.findViewById(R.id.zipcodeEdit);
        countryCombo = (BREDCompoundCombo) v.findViewById(R.id.countryCombo);
        ibanEdit = (EditText) v.findViewById(R.id.ibanEdit);
        bbanEdit = (EditText) v.findViewById(R.id.bbanEdit);
        bicEdit = (EditText) v.findViewById(R.id.bicEdit);
        ibanTextInput = (TextInputLayout) v.findViewById(R.id.ibanTextInput);
        bbanTextInput = (TextInputLayout) v.findViewById(R.id.bbanTextInput);
        nameTextInput = (TextInputLayout) v.findViewById(R.id.nameTextInput);
        addressTextInput = (TextInputLayout) v.findViewById(R.id.addressTextInput);
        cityTextInput = (TextInputLayout) v.findViewById(R.id.cityTextInput);
        zipCodeTextInput = (TextInputLayout) v.findViewById(R.id.zipCodeTextInput);
        bicTextInput = (TextInputLayout) v.findViewById(R.id.bicTextInput);
        final RadioButton radioButtonsPonctuel = (RadioButton) v.findViewById(R.id.radioPonctuel);
        final RadioButton radioButtonsBeneficiaries = (RadioButton) v.findViewById(R.id.radioBeneficiary);
        final RadioButton radioButtonsCompte = (RadioButton) v.findViewById(R.id.radioAccount);

        // The beneficiary adapter is attached first while it is still empty. The list only gets
        // rows once one of the display methods rebinds it.
        creditAccountAdapterBenef = new AccountAdapter(getActivity());
        creditAccountAdapterBred = new AccountDetailAdapter(getActivity(), false);

        list.setAdapter(creditAccountAdapterBenef);
        subTitle.setText("Compte \u00e0 cr\u00e9diter");
        // Next only does something for the one-off entry form; see checkError.
        next.setOnClickListener(v1 -> checkError());

        // Sets the title and which radio choices exist for each transfer type. The PERMANENT case
        // hides the one-off option, while TRESORERIE and INTERNATIONAL switch to beneficiaries up
        // front.
        if (mTypeVirement != null) {
            FlowTransferKey flowIndex = FlowTransferKey.getFlowIndex(mTypeVirement);

            switch (flowIndex) {
                case UNITAIRE: {
                    title.setText("Virement unitaire");
                    // When the debit poste's codeNature is anything other than "000", the one-off
                    // and beneficiary options are disabled, so only internal accounts remain
                    // selectable.
                    if (mPosteDebit != null && !mPosteDebit.poste.codeNature.equalsIgnoreCase("000")) {
                        radioButtonsPonctuel.setEnabled(false);
                        radioButtonsBeneficiaries.setEnabled(false);

                    }
                    break;
                }
                case PERMANENT: {
                    radioButtonsPonctuel.setVisibility(View.GONE);
                    title.setText("Virement permanent");
                    break;
                }
                case SALARIES: {
                    title.setText("Virement payer salari\u00e9s");
                    break;
                }
                case BENEFICIAIRES: {
                    title.setText("Virement b\u00e9n\u00e9ficiaires");
                    break;
                }
                case TRESORERIE: {
                    title.setText("Virement tr\u00e9sorerie");
                    // Treasury transfers only allow beneficiaries. performClick checks that radio
                    // before the group listener exists (it is set further down), so the
                    // beneficiary list is drawn later, when getComptesCrediteurs returns and sees
                    // radioBeneficiary checked.
                    radioButtonsPonctuel.setEnabled(false);
                    radioButtonsCompte.setEnabled(false);
                    radioButtonsBeneficiaries.performClick();
                    break;
                }
                case AUTRE: {
                    title.setText("Virement");
                    break;
                }
                case INTERNATIONAL: {
                    // International transfers can use beneficiaries or a one-off entry, but not
                    // internal accounts. Beneficiaries are checked by default, under the same
                    // listener timing as in the treasury case.
                    radioButtonsCompte.setEnabled(false);
                    radioButtonsBeneficiaries.performClick();
                    title.setText("Virement international");
                    break;
                }
                default:
                    break;
            }
        }


        // getComptesCrediteurs dereferences mPosteDebit, so the creditor lists are only requested
        // once a debit poste is known.
        if (mPosteDebit != null) {
            getComptesCrediteurs();
        }

        // The adapter currently set on the list decides which adapter a position belongs to, so
        // the rows shown and the rows read always match.
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Internal list: tapping a poste row goes on to the detail screen unless it is the
            // debit poste itself. Title rows and any other row type fall through to the toast.
            if (list.getAdapter() == creditAccountAdapterBred) {
                AccountItem item = creditAccountAdapterBred.getItem(position);
                if (item.itemType == AccountItemType.POSTE) {
                    AccountPosteItem posteItemCreditor = (AccountPosteItem) item;

                    // The same poste means both the same nature code and the same account number,
                    // compared case-insensitively. For example, a matching codeNature on a
                    // different account numero is allowed through.
                    if (posteItemCreditor.poste.codeNature.equalsIgnoreCase(mPosteDebit.poste.codeNature) &&
                        posteItemCreditor.account.numero.equalsIgnoreCase(mPosteDebit.account.numero)) {
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "\u00c9chec de la demande", "Le compte \u00e0 cr\u00e9diter ne peut \u00eatre identique au compte \u00e0 d\u00e9biter", null);
                    } else {
                        fragmentNavigation(FlowTransferDetailFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, posteItemCreditor));
                    }
                } else if (item.itemType == AccountItemType.EXTERNALACCOUNT) {
                    ExternalAccountItem externalAccountItem = (ExternalAccountItem) item;
                    fragmentNavigation(FlowTransferDetailFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, externalAccountItem));
                } else {
                    Toast.makeText(getActivity(), "Compte b\u00e9n\u00e9ficiaire non reconnu.", Toast.LENGTH_LONG).show();
                }
            } else {
                // Beneficiary list: no self-transfer check is needed here, since these rows are
                // external accounts.
                AccountItem item = creditAccountAdapterBenef.getItem(position);
                if (item.itemType == AccountItemType.POSTE) {
                    AccountPosteItem posteItemCreditor = (AccountPosteItem) item;
                    fragmentNavigation(FlowTransferDetailFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, posteItemCreditor));
                } else if (item.itemType == AccountItemType.EXTERNALACCOUNT) {
                    ExternalAccountItem externalAccountItem = (ExternalAccountItem) item;
                    fragmentNavigation(FlowTransferDetailFragment.newInstance(mFlowSubscription, mTypeVirement, mPosteDebit, externalAccountItem));
                } else {
                    Toast.makeText(getActivity(), "Compte b\u00e9n\u00e9ficiaire non reconnu.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Each radio choice swaps which panel is shown. Choosing internal accounts triggers a new
        // server request instead of reusing mCreditAccounts.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioAccount:
                    getComptesCrediteurs();
                    break;
                case R.id.radioBeneficiary:
                    updateBeneficiaryDisplay();
                    break;
                case R.id.radioPonctuel:
                    otherTransfer();
                    break;
                default:
                    break;
            }
        });



        // The group is made visible for every transfer type. Individual buttons may still be
        // hidden or disabled by the switch above.
        radioGroup.setVisibility(View.VISIBLE);

        ibanButton.setOnClickListener(this);
        bbanButton.setOnClickListener(this);
        // Runs onClick for the IBAN button, so the form opens in IBAN mode with the BBAN and BIC
        // inputs hidden and ibanButton selected.
        ibanButton.performClick();

        // On first creation mCreditAccounts is null, so this only sets the initial visibilities:
        // the list is shown and the search, form and next button are hidden.
        updateCreditAccountsDisplayBred();

        // Loads the country list needed by the international one-off form, in parallel with the
        // creditor request.
        getVirementInfos();

        return v;
    }


    /**
     * Loads the transfer details, including the list of countries.
     */
    private void getVirementInfos() {
        // The spinner is shown until either callback hides it. Both callbacks return early when
        // Safety.isSafeFragment reports false, so no view is touched after that.
        loadingView.setVisibility(View.VISIBLE);
        FlowManager.getVirementInfos(mFlowSubscription.idPM, new Callback<FlowTransferDetail>() {
            @Override
            public void success(FlowTransferDetail response) {
                if (!Safety.isSafeFragment(FlowTransferCreditFragment.this)) {
                    return;
                }
                mFlowTransferDetail = response;
                loadingView.setVisibility(View.GONE);
                if (mFlowTransferDetail != null && mFlowTransferDetail.listePays != null) {
                    // Country names are copied in listePays order, so index i in the combo is
                    // listePays.get(i).
                    ArrayList<String> countryNames = new ArrayList<>();
                    for (FlowTransferDetail.FlowCountry country : mFlowTransferDetail.listePays) {
                        countryNames.add(country.libellePays);
                    }
                    countryCombo.setValues(countryNames);
                    // Index -1 leaves no country chosen. checkError treats that as a missing
                    // country.
                    countryCombo.setSelectedIndex(-1);
                }
            }

            @Override
            public void failure(BREDError breDError) {
                if (!Safety.isSafeFragment(FlowTransferCreditFragment.this)) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                // Failures go to the host activity's error manager. The cast assumes the host is a
                // BREDActivity.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breDError);
                }
            }
        });
    }

    /**
     * Validates the one-off entry form and asks the server to check the account before moving on.
     * Only UNITAIRE and INTERNATIONAL with the one-off radio checked do anything, and every other
     * combination ignores the press.
     */
    private void checkError() {
        if (mTypeVirement != null) {
            FlowTransferKey   flowIndex = FlowTransferKey.getFlowIndex(mTypeVirement);

            switch (flowIndex) {
                case UNITAIRE: {
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioPonctuel) {
                        // Every empty required field is flagged before deciding, so the user sees
                        // all missing fields at once instead of one per press.
                        boolean hasError = false;
                        if (ibanEdit.getText().toString().isEmpty()) {
                            seterror(ibanTextInput, "IBAN manquant.", true);
                            hasError = true;
                        }

                        if (nameEdit.getText().toString().isEmpty()) {
                            seterror(nameTextInput, "Nom ou raison sociale manquant.", true);
                            hasError = true;
                        }

                        if (!hasError) {
                            HashMap<String, Object> contactInfoMap = new HashMap<>();
                            // The IBAN is uppercased before it is sent. The type of domiciliation
                            // tells the server which account fields to read.
                            contactInfoMap.put("iban", ibanEdit.getText().toString().toUpperCase());
                            contactInfoMap.put("nomOuRaisonSociale", nameEdit.getText().toString());
                            contactInfoMap.put("typeDomiciliation", "IBAN");

                            loadingView.setVisibility(View.VISIBLE);


                            // Checked on the "SEPA" channel. The detail screen only opens on
                            // success, and it is built from the current field values.
                            FlowManager.checkComptePonctuel(mFlowSubscription.idPM, "SEPA", contactInfoMap, new Callback<Boolean>() {
                                @Override
                                public void success(Boolean successMesage) {
                                    if (!Safety.isSafeFragment(FlowTransferCreditFragment.this)) {
                                        return;
                                    }
                                    loadingView.setVisibility(View.GONE);
                                    FlowTransferDetailFragment fragment = FlowTransferDetailFragment.newInstanceIBANSEPA(mFlowSubscription, mTypeVirement, mPosteDebit, ibanEdit.getText().toString().toUpperCase(), nameEdit.getText().toString());
                                    fragmentNavigation(fragment);
                                }

                                @Override
                                public void failure(BREDError breDError) {
                                    if (!Safety.isSafeFragment(FlowTransferCreditFragment.this)) {
                                        return;
                                    }
                                    loadingView.setVisibility(View.GONE);
                                    if (getActivity() != null) {
                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breDError);
                                    }
                                }
                            });
                        }
                    }
                    break;
                }
                case INTERNATIONAL: {
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioPonctuel) {
                        boolean hasError = false;
                        // The mode comes from the button selection state set in onClick. IBAN mode
                        // needs only the IBAN, while BBAN mode needs both BBAN and BIC.
                        if (ibanButton.isSelected()) {
                            if (ibanEdit.getText().toString().isEmpty()) {
                                seterror(ibanTextInput, "IBAN manquant.", true);
                                hasError = true;
                            } else {
                                // Passing null with false clears an error left by an earlier
                                // press, once the field has been filled.
                                seterror(ibanTextInput, null, false);
                            }
                        } else {
                            if (bbanEdit.getText().toString().isEmpty()) {
                                seterror(bbanTextInput, "BBAN manquant.", true);
                                hasError = true;
                            } else {
                                seterror(bbanTextInput, null, false);
                            }

                            if (bicEdit.getText().toString().isEmpty()) {
                                seterror(bicTextInput, "Code BIC manquant.", true);
                                hasError = true;
                            } else {
                                seterror(bicTextInput, null, false);
                            }
                        }

                        if (nameEdit.getText().toString().isEmpty()) {
                            seterror(nameTextInput, "Nom ou raison sociale manquant.", true);
                            hasError = true;
                        } else {
                            seterror(nameTextInput, null, false);
                        }

                        // Address and city are required for international entries. The zip code is
                        // not checked and is sent as typed, even when empty.
                        if (addressEdit.getText().toString().isEmpty()) {
                            seterror(addressTextInput, "Adresse manquante.", true);
                            hasError = true;
                        } else {
                            seterror(addressTextInput, null, false);
                        }

                        if (cityEdit.getText().toString().isEmpty()) {
                            seterror(cityTextInput, "Ville manquante.", true);
                            hasError = true;
                        } else {
                            seterror(cityTextInput, null, false);
                        }


                        // Reads mFlowTransferDetail.listePays, which getVirementInfos fills. The
                        // bounds check rejects the -1 "nothing chosen" index, and the null check
                        // rejects an empty slot. In both cases a dialog is shown and the method
                        // returns, even if field errors were just flagged.
                        if (countryCombo.getSelectedIndex() >= 0 && countryCombo.getSelectedIndex() < mFlowTransferDetail.listePays.size()) {
                            FlowTransferDetail.FlowCountry pays = mFlowTransferDetail.listePays.get(countryCombo.getSelectedIndex());
                            if (pays == null) {
                                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "\u00c9chec de la demande", "Pays manquant.", null);
                                return;
                            }
                        } else {
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "\u00c9chec de la demande", "Pays manquant.", null);
                            return;
                        }

                        if (!hasError) {

                            HashMap<String, Object> contactInfoMap = new HashMap<>();

                            // Builds the account part of the request for the chosen mode. BBAN and
                            // BIC are uppercased like the IBAN.
                            if (ibanButton.isSelected()) {
                                contactInfoMap.put("iban", ibanEdit.getText().toString().toUpperCase());
                                contactInfoMap.put("nomOuRaisonSociale", nameEdit.getText().toString());
                                contactInfoMap.put("typeDomiciliation", "IBAN");
                            } else {
                                FlowTransferDetail.FlowCountry country = mFlowTransferDetail.listePays.get(countryCombo.getSelectedIndex());

                                contactInfoMap.put("bban", bbanEdit.getText().toString().toUpperCase());
                                contactInfoMap.put("bic", bicEdit.getText().toString().toUpperCase());
                                contactInfoMap.put("nomOuRaisonSociale", nameEdit.getText().toString());
                                contactInfoMap.put("typeDomiciliation", "BBAN");
                            }

                            HashMap<String, Object> addressInfoMap = new HashMap<>();

                            // The selected index is safe to use here because the bounds check
                            // above already returned on anything out of range.
                            FlowTransferDetail.FlowCountry country = mFlowTransferDetail.listePays.get(countryCombo.getSelectedIndex());

                            addressInfoMap.put("adresse1", addressEdit.getText().toString());
                            addressInfoMap.put("codePostal", zipcodeEdit.getText().toString());
                            addressInfoMap.put("ville", cityEdit.getText().toString());
                            // The country is sent as its ISO code, not its label. For example,
                            // with index 2 selected, the code is listePays.get(2).codeISO.
                            addressInfoMap.put("pays", country.codeISO);

                            // The address travels as a nested map under its own key inside the
                            // contact map.
                            contactInfoMap.put("adresseBeneficiaire", addressInfoMap);

                            loadingView.setVisibility(View.VISIBLE);
                            // Checked on the "INTERNATIONAL" channel. On success the detail screen
                            // gets the country object, and uses the IBAN or BBAN variant according
                            // to the mode still selected.
                            FlowManager.checkComptePonctuel(mFlowSubscription.idPM, "INTERNATIONAL", contactInfoMap, new Callback<Boolean>() {
                                @Override
                                public void success(Boolean successMesage) {
                                    if (!Safety.isSafeFragment(FlowTransferCreditFragment.this)) {
                                        return;
                                    }
                                    loadingView.setVisibility(View.GONE);

                                    FlowTransferDetail.FlowCountry country = mFlowTransferDetail.listePays.get(countryCombo.getSelectedIndex());
                                    if (ibanButton.isSelected()) {
                                        FlowTransferDetailFragment fragment = FlowTransferDetailFragment.newInstanceIBAN(mFlowSubscription, mTypeVirement, mPosteDebit, ibanEdit.getText().toString(), nameEdit.getText().toString(),
                                            addressEdit.getText().toString(), cityEdit.getText().toString(), zipcodeEdit.getText().toString(), country);
                                        fragmentNavigation(fragment);
                                    } else {
                                        FlowTransferDetailFragment fragment = FlowTransferDetailFragment.newInstanceBBAN(mFlowSubscription, mTypeVirement, mPosteDebit, bbanEdit.getText().toString(), bicEdit.getText().toString(), nameEdit.getText().toString(),
                                            addressEdit.getText().toString(), cityEdit.getText().toString(), zipcodeEdit.getText().toString(), country);
                                        fragmentNavigation(fragment);
                                    }
                                }

                                @Override
                                public void failure(BREDError breDError) {
                                    if (!Safety.isSafeFragment(FlowTransferCreditFragment.this)) {
                                        return;
                                    }
                                    loadingView.setVisibility(View.GONE);
                                    if (getActivity() != null) {
                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(breDError);
                                    }
                                }
                            });
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }


    /**
     * The message and the enabled flag are always set together. Passing null with false removes
     * both the text and the space reserved for the error.
     */
    private void seterror(TextInputLayout inputLayout, String errorMessage, boolean errorEnabled) {
        inputLayout.setError(errorMessage);
        inputLayout.setErrorEnabled(errorEnabled);
    }

    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    private void fragmentNavigation(Fragment fragment) {
        if ((BREDActivity) getActivity() == null) {
            return;
        }

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Uses add rather than replace, so this fragment stays underneath with its state. The back
        // stack entry lets the detail screen be popped back to this one.
        ft.addToBackStack("FlowTransferDetailFragment");

        ft.add(R.id.content_frame, fragment);
        ft.commit();
    }


    /**
     * Update the creditor's account
     */
    private void updateCreditAccountsDisplayBred() {
        // Shows only the list, with no search box, form or next button.
        list.setVisibility(View.VISIBLE);
        search.setVisibility(View.GONE);
        ibanContainer.setVisibility(View.GONE);
        switchContainer.setVisibility(View.GONE);
        next.setVisibility(View.GONE);

        if (mCreditAccounts != null) {
            List<AccountItem> accountItems = new ArrayList<>();
            // Flattens each account into one title row followed by one row per poste. For example,
            // an account with 2 postes gives 3 rows. Each poste row keeps its Account so the click
            // handler can compare account numbers.
            for (Object mCreditAccount : mCreditAccounts) {

                if (mCreditAccount instanceof Account) {
                    Account mAccount = (Account) mCreditAccount;
                    accountItems.add(new AccountTitleItem(mAccount));

                    for (Poste poste : mAccount.postes) {
                        AccountPosteItem item = new AccountPosteItem(poste);
                        item.accountNumber = mAccount.numeroFormateInsecable;
                        item.account = mAccount;
                        accountItems.add(item);
                    }
                }
            }
            creditAccountAdapterBred.setAccountItems(accountItems);
            // Swapping the adapter is what tells the click listener to read rows from the internal
            // list.
            list.setAdapter(creditAccountAdapterBred);
        }
    }

    /**
     * Update the beneficiary's account
     */
    private void updateBeneficiaryDisplay() {
        list.setVisibility(View.VISIBLE);
        search.setVisibility(View.VISIBLE);
        ibanContainer.setVisibility(View.GONE);
        switchContainer.setVisibility(View.GONE);
        next.setVisibility(View.GONE);


        // Treasury transfers only list beneficiaries with a domiciliation poste whose numero
        // equals the debit poste's numeroSur9. All other types list every external account.
        FlowTransferKey flowIndex = FlowTransferKey.getFlowIndex(mTypeVirement);
        if (flowIndex == FlowTransferKey.TRESORERIE){

            if (mBeneficiaries != null) {
                List<AccountItem> accountItems = new ArrayList<>();

                for (Object mBeneficiaryItem : mBeneficiaries) {
                    if (mBeneficiaryItem instanceof ExternalAccount) {
                        ExternalAccount  mItem = (ExternalAccount) mBeneficiaryItem;
                        ArrayList<ExternalAccount.Domiciliation.FlowPoste> postes = (mItem != null && mItem.domiciliation != null) ? mItem.domiciliation.postes : null;
                        if (postes != null && !postes.isEmpty()) {
                            for (ExternalAccount.Domiciliation.FlowPoste poste : postes) {
                                // The break stops at the first match, so a beneficiary with
                                // several matching postes is added only once.
                                if (poste.numero.equalsIgnoreCase(mPosteDebit.numeroSur9)) {
                                    accountItems.add(new ExternalAccountItem(mItem));
                                    break;
                                }
                            }
                        }
                    }
                }
                creditAccountAdapterBenef.setAccountItems(accountItems);
                list.setAdapter(creditAccountAdapterBenef);
            }

        }else {
            if (mBeneficiaries != null) {
                List<AccountItem> accountItems = new ArrayList<>();
                for (Object mBeneficiaryItem : mBeneficiaries) {
                    if (mBeneficiaryItem instanceof ExternalAccount) {
                        ExternalAccount  mItem = (ExternalAccount) mBeneficiaryItem;
                        accountItems.add(new ExternalAccountItem(mItem));
                    }
                }
                creditAccountAdapterBenef.setAccountItems(accountItems);
                list.setAdapter(creditAccountAdapterBenef);
            }
        }
    }

    /**
     * Shows the entry form and the next button in place of the list.
     */
    private void otherTransfer() {
        list.setVisibility(View.GONE);
        search.setVisibility(View.GONE);
        ibanContainer.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);

        if (mTypeVirement != null) {
            FlowTransferKey flowIndex = FlowTransferKey.getFlowIndex(mTypeVirement);

            // Unit transfers only need IBAN and name, matching what checkError validates for them.
            // With the toggle hidden, the form stays in the IBAN mode chosen at creation.
            if (flowIndex == FlowTransferKey.UNITAIRE) {
                switchContainer.setVisibility(View.GONE);
                countryCombo.setVisibility(View.GONE);
                zipCodeTextInput.setVisibility(View.GONE);
                cityTextInput.setVisibility(View.GONE);
                addressTextInput.setVisibility(View.GONE);
            } else if (flowIndex == FlowTransferKey.INTERNATIONAL){
                // Only international transfers show the IBAN/BBAN toggle.
                switchContainer.setVisibility(View.VISIBLE);
            }else {
                switchContainer.setVisibility(View.GONE);
            }
        }
    }

    private void getComptesCrediteurs() {

        if (loadingView != null)
            loadingView.setVisibility(View.VISIBLE);

        // Get the creditor's account
        FlowManager.getComptesCrediteurs(mFlowSubscription.idPM, mTypeVirement, mPosteDebit.numero.trim(), new Callback<CreditAccounts>() {
            @Override
            public void success(CreditAccounts response) {
                if (!Safety.isSafeFragment(FlowTransferCreditFragment.this, loadingView)) {
                    return;
                }

                loadingView.setVisibility(View.GONE);

                if(response != null){
                    // Both lists come from one response and are stored even when neither list
                    // panel is showing. Switching later to beneficiaries reuses mBeneficiaries
                    // without a new request.
                    mCreditAccounts = response.listeComptesCInternes;
                    mBeneficiaries = response.listeComptesCExternes;

                    if(radioGroup != null ){
                        // Only the panel for the currently checked radio is redrawn. With the
                        // one-off option checked, the form stays on screen.
                        if(radioGroup.getCheckedRadioButtonId() == R.id.radioAccount){
                            updateCreditAccountsDisplayBred();
                        }else if(radioGroup.getCheckedRadioButtonId() == R.id.radioBeneficiary){
                            updateBeneficiaryDisplay();
                        }
                    }

                }

            }

            @Override
            public void failure(BREDError breDError) {
                if (!Safety.isSafeFragment(FlowTransferCreditFragment.this, loadingView)) {
                    return;
                }
                // On failure the spinner is hidden and no message is shown. The lists keep
                // whatever they held before.
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {

        // The active button is disabled so it cannot be pressed again. Its selected flag is what
        // checkError reads to pick IBAN or BBAN validation.
        switch (v.getId()) {
            case R.id.ibanButton:
                ibanButton.setEnabled(false);
                bbanButton.setEnabled(true);
                ibanButton.setSelected(true);
                bbanButton.setSelected(false);
                ibanEdit.setVisibility(View.VISIBLE);
                ibanTextInput.setVisibility(View.VISIBLE);
                bbanEdit.setVisibility(View.GONE);
                bbanTextInput.setVisibility(View.GONE);
                bicTextInput.setVisibility(View.GONE);
                break;
            case R.id.bbanButton:
                ibanEdit.setVisibility(View.GONE);
                ibanTextInput.setVisibility(View.GONE);
                bbanTextInput.setVisibility(View.VISIBLE);
                bbanEdit.setVisibility(View.VISIBLE);
                // BBAN mode also reveals the BIC input, since international BBAN entries require a
                // BIC.
                bicTextInput.setVisibility(View.VISIBLE);
                bbanButton.setEnabled(false);
                ibanButton.setEnabled(true);
                ibanButton.setSelected(false);
                bbanButton.setSelected(true);
                break;
        }
    }


    @Override
    public boolean onBackPressed() {
        if (getActivity() != null) {
            // Pops this screen itself and returns true, so the host does not pop the debit screen
            // below it as well.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return true;
    }

    /**
     * Adapter for rows built from the server response. It renders poste rows with a colored
     * balance and external account rows with their IBAN or BBAN.
     */
    private class AccountAdapter extends BaseAdapter {

        private ArrayList<AccountItem> mData = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public AccountAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Copies the given items into its own list. Later changes to the caller's list do not
         * reach the adapter until this is called again.
         */
        public void setAccountItems(List<AccountItem> items) {
            mData.clear();
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Selected rows get the type value plus 10, so they are recycled only into views of
            // selected rows of the same kind. The result stays below getViewTypeCount as long as
            // each getValue is below AccountItemType.getCount().
            return getItem(position).selected ?
                getItem(position).itemType.getValue() + 10 :
                getItem(position).itemType.getValue();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public int getViewTypeCount() {
            return AccountItemType.getCount() + 10;
        }

        @Override
        public AccountItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final AccountItem item = getItem(position);
            final AccountItemType type = item.itemType;

            // A new layout is inflated only when there is no recycled view, and the layout is
            // chosen by row type.
            if (view == null) {

                switch (type) {
                    case POSTE:
                        view = inflater.inflate(R.layout.transfer_account_poste_item, parent, false);
                        break;
                    case EXTERNALACCOUNT:
                        view = inflater.inflate(R.layout.transfer_external_account_item, parent, false);
                        break;
                }
            }

            // Then bind data to the view
            switch (type) {
                case POSTE:
                    final AccountPosteItem accountItem = (AccountPosteItem) item;

                    TextView itemTitleTextView = (TextView) ViewHolder.get(view, R.id.titleTextView);
                    TextView itemAmountTextView = (TextView) ViewHolder.get(view, R.id.amountTextView);

                    itemTitleTextView.setText(accountItem.posteLibelle);

                    // Amounts use the French locale with exactly two decimals, so 1234.5 shows as
                    // "1 234,50" with a space-like grouping separator, followed by the currency
                    // symbol.
                    if (accountItem.amount != null) {
                        NumberFormat amountFormatter = NumberFormat.getInstance(Locale.FRENCH);
                        amountFormatter.setMaximumFractionDigits(2);
                        amountFormatter.setMinimumFractionDigits(2);
                        itemAmountTextView.setText(amountFormatter.format(accountItem.amount) + " " + accountItem.deviseSymbole);
                        // The color is only set on unselected rows: red for negative amounts,
                        // black otherwise. Both branches set it, so a recycled view never keeps
                        // the color from its previous row.
                        if (!item.selected)
                        {
                            if(accountItem.amount < 0){
                                itemAmountTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
                            }else{
                                itemAmountTextView.setTextColor(ContextCompat.getColor(context, R.color.black));
                            }

                        }
                    }
                    break;
                case EXTERNALACCOUNT:
                    ExternalAccountItem externalAccountItem = (ExternalAccountItem) item;
                    TextView titleTextView = (TextView) ViewHolder.get(view, R.id.titleTextView);
                    TextView plafondTextView = (TextView) ViewHolder.get(view, R.id.plafondTextView);
                    TextView accountNumberTextView = (TextView) ViewHolder.get(view, R.id.accountNumberTextView);
                    plafondTextView.setVisibility(View.GONE);
                    // The name or company name goes in the number field, and the title shows the
                    // IBAN if there is one, else the BBAN, else a placeholder.
                    accountNumberTextView.setText(externalAccountItem.getAccount().nomOuRaisonSociale);
                    if (externalAccountItem.getAccount().domiciliation.iban != null) {
                        titleTextView.setText("IBAN " +externalAccountItem.getAccount().domiciliation.iban);
                    } else if (externalAccountItem.getAccount().domiciliation.bban != null) {
                        titleTextView.setText("BBAN " + externalAccountItem.getAccount().domiciliation.bban);
                    } else {
                        titleTextView.setText("IBAN : N/A");
                    }
                    break;

            }
            return view;
        }
    }
}
