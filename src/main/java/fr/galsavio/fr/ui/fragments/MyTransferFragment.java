/*
 * Runs the first step of a transfer screen: the user picks a transfer type from a combo list, then
 * an item in the upper list, then an item in the lower list, and the fragment puts the next-step
 * fragment into step2Container. getMenu fetches a menu and initCombo turns it into listSelection.
 * updateDisplay reacts to the chosen type by loading debit accounts, life insurance contracts, a
 * single PAYLIB account or QR-code accounts into mDebitAdapter. Clicks in the upper list load
 * candidates into mCreditAdapter, and a click in the lower list calls nextStep, which fills a
 * CurrentTransfer and hands it on. Many network callbacks share the selection fields, so they
 * check the current combo type before writing results.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.Interfaces.LoadingInterface;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregator;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorTransfer;
import fr.galsavio.fr.data.models.CreditAccounts;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Epargnes;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActe;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActeItem;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleve;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersement;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.ListeChoixRib;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Paylib.PaylibContact;
import fr.galsavio.fr.data.models.Paylib.PaylibEligibility;
import fr.galsavio.fr.data.models.Paylib.PaylibInfo;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.EPAActivity;
import fr.galsavio.fr.ui.activities.ElevateSMSSBIDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.activities.PaylibActivity;
import fr.galsavio.fr.ui.activities.YoutubeActivity;
import fr.galsavio.fr.ui.adapters.ComboTransferAdapter;
import fr.galsavio.fr.ui.adapters.TransferAdapter;
import fr.galsavio.fr.ui.adapters.items.AccountAggregatorItem;
import fr.galsavio.fr.ui.adapters.items.AccountItem;
import fr.galsavio.fr.ui.adapters.items.AccountItemType;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceContractItem;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceVersementItem;
import fr.galsavio.fr.ui.adapters.items.AccountPayLibItem;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.AccountSelectionItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitleItem;
import fr.galsavio.fr.ui.adapters.items.AggregatorItem;
import fr.galsavio.fr.ui.adapters.items.ButtonItem;
import fr.galsavio.fr.ui.adapters.items.CustomAccountItem;
import fr.galsavio.fr.ui.adapters.items.DonationAccountItem;
import fr.galsavio.fr.ui.adapters.items.ExternalAccountItem;
import fr.galsavio.fr.ui.adapters.items.IBANAccountItem;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MenuManager;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccount;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountElements;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountOwnerItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccounts;
import fr.galsavio.fr.ui.fragments.LifeInsurance.InsuranceTransferStep1Fragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.LifeInsuranceSession;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewLight;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements transferNavigationInterface so that MyTransferStep2Fragment, which receives this
 * fragment through setTransferInterface, can call transferDone once it finishes. That call resets
 * the screen to a punctual transfer.
 */
public class MyTransferFragment extends BREDFragment implements MyTransferStep2Fragment.transferNavigationInterface {

    /**
     * Set by updateDisplay to false for the punctual and QR-code types and to true for the
     * permanent type. It is copied into every CurrentTransfer and step-two bundle and sent to
     * getCreditAccounts. The insurance and PAYLIB types leave it at whatever value it last held.
     */
    private boolean permanent;

	/**
	 * Argument keys read in onCreate. Each factory sets one of them to true so that a combo entry
	 * is preselected once the asynchronous combo setup has run.
	 */
	private static final String KEY_TYPE_PAYLIB = "TRANSFER_PAYLIB";
    private static final String KEY_TYPE_QRCODE = "QRCODE";
    private static final String KEY_TYPE_PREPAR = "VERSEMENT_PREPAR";

    // Transfer types shown in the combo
    private static final int TYPE_SELECTION_PUNCTUAL = 100;
    /**
     * These numbers are the index of each AccountSelectionItem.
     * ComboTransferAdapter.getTextByIndex and getIcon map them to a label and an icon, and
     * isIndexSelectionned compares the current selection against them.
     */
    private static final int TYPE_SELECTION_PERMANENT = 101;
    private static final int TYPE_SELECTION_PREPAR = 102;
    private static final int TYPE_SELECTION_PAYLIB = 103;
    private static final int TYPE_SELECTION_QRCODE = 105;

	/**
	 * Self reference used inside the nested eligibility callback in getInfosPaylib to call
	 * isRemoving() on this fragment.
	 */
	private MyTransferFragment thisRef;
	/**
	 * Set to true when getInsurance launches EPAActivity. While it is true a second getInsurance
	 * result returns early. onStart clears it instead of reloading the contracts, so the first
	 * return from that activity does not reload the list.
	 */
	boolean epaDisplay = false;

    private RecyclerView mDebitAccounts;
    private TransferAdapter mDebitAdapter;
    private RelativeLayout credit_container;
    private View step2Container;
    private RecyclerView mCreditAccounts;
    private TransferAdapter mCreditAdapter;
    private List<Account> debitAccounts;
    /**
     * Holds Account and ExternalAccount objects together, hence the Object type.
     * displayCreditAccountForAccount and displayDonation replace it with an empty list, and
     * updateDataCredit and updateDataCreditDonation only append to it.
     */
    private List<Object> creditAccounts;
    /**
     * Postes from getPELList whose numeroPoste equals "080". updateDataCredit inserts each one
     * under the internal credit account whose number equals the poste's numeroCompte. The list is
     * cleared before every credit load.
     */
    private List<Poste> epargneList;
    private List<LifeInsurance> lifeInsuranceList;
    /**
     * Both indexes start at -1. displayCreditAccountForAccount and displayDonation set
     * creditAccountSelectedIndex back to -1, and showErrorMessage builds its text from whichever
     * index is still negative.
     */
    private int debitAccountSelectedIndex = -1;
    private int creditAccountSelectedIndex = -1;
    private TextView titleDebit;
    private TextView titleCredit;
    private LoadingView mCreditLoadingView;
    private LoadingView loadingView;
    private View cacheView;
    /**
     * Contract passed in through newInstanceInsurance. updateInsuranceCredit preselects the list
     * entry whose cptRattachement (case ignored) and numero both match it.
     */
    private LifeInsuranceContract mLifeInsuranceContractSelected;
    /**
     * Both are filled by displayCreditInsurance and later passed to
     * InsuranceTransferStep1Fragment.newInstance in loadInsurance, so that chain has to complete
     * before nextStep reaches the insurance branch.
     */
    private LifeInsuranceActe mLifeInsuranceActe;
    private LifeInsuranceVersement mLifeInsuranceVersement;

    /**
     * Static, so it is shared by every instance of this fragment. onStart skips getInfosPaylib
     * while it is true, and mpaylibInterface clears it before forwarding a contact click to
     * creditItemClickListener.
     */
    public static boolean isPayLibScreenDisplayed = false;
    /**
     * When it is set, updateDataDebit appends its accounts grouped by bic, and
     * displayCreditAgregatorAccount looks up internal recipients among them by id.
     */
    private AccountAggregator mAgregator;

    //ComboBox
	private AppCompatButton buttonContainer;
	private BredAppCompatTextViewLight icon;
	private AppCompatTextView title;
	private AppCompatTextView subtitle;
	private AppCompatTextView tutoVideoButton;
	private RecyclerView comboTransferList;
	private LinearLayout comboContainer;
    private LinearLayout debit_container;
	private LinearLayout mCreditContainer;
    private LinearLayout titleDebitContainer;
    private ComboTransferAdapter comboAdapter;
    private ImageView iconPaylib;
    /**
     * Current items of the upper and lower lists. They are cleared by updateDisplay, onStart and a
     * deselect in the upper list, and nextStep reads both to build the transfer.
     */
    private AccountItem mDebitAccountSelected = null;
    private AccountItem mCreditAccountSelected = null;
	/**
	 * Consumed once: initCombo or comboDefaultList preselects the insurance type when it is true
	 * and then sets it back to false, so a later menu reload does not preselect again.
	 */
	private boolean isPrepar = false;
    /**
     * mIsPaylibTransfer is also consumed once, in the PAYLIB eligibility callbacks. mIsQRCode is
     * only read by initCombo.
     */
    private boolean mIsPaylibTransfer = false;
    private boolean mIsQRCode = false;
	/**
	 * getMenu rebuilds it from empty. initCombo appends entries synchronously and also from its
	 * two asynchronous checks, so showCombo runs several times while the list is still growing.
	 */
	private ArrayList<AccountSelectionItem> listSelection = new ArrayList<>();
    /**
     * The beneficiary that the user last chose to save permanently. The receiver retries
     * addBeneficiary with this pair when an ElevateSMSSBIDActivity result arrives, and only when
     * both strings are non-empty.
     */
    private String tmpAddBeneficiariesIban = "";
    private String tmpAddBeneficiariesName = "";

    /**
     * Stores idpm under "IDPM". onCreateView then loads that menu through getFluxPasAbonnement,
     * and getAccounts and displayCreditAccountForAccount pass the same value to TransferManager.
     */
    public static MyTransferFragment newInstance(String idpm) {
		Bundle args = new Bundle();
		args.putString("IDPM", idpm);
		MyTransferFragment fragment = new MyTransferFragment();
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Sets only the PAYLIB flag. The type is selected in initCombo or comboDefaultList, after the
     * eligibility check answers.
     */
    public static MyTransferFragment newInstancePaylib() {
        Bundle args = new Bundle();
        args.putBoolean(KEY_TYPE_PAYLIB,true);
        MyTransferFragment fragment = new MyTransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the insurance flag and stores the contract under "VERSEMENT_PREPAR_CONTRACT". The
     * contract travels as a Serializable, and updateInsuranceCredit later uses it to preselect the
     * matching list entry.
     */
    public static MyTransferFragment newInstanceInsurance(LifeInsuranceContract contract) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_TYPE_PREPAR,true);
		args.putSerializable("VERSEMENT_PREPAR_CONTRACT",contract);
        MyTransferFragment fragment = new MyTransferFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are read here, before any view exists, because the asynchronous combo setup
        // started in onCreateView relies on them. A missing key reads as false or null.
        Bundle bundle = getArguments();

        if (bundle != null) {
            isPrepar = bundle.getBoolean(KEY_TYPE_PREPAR);
            mLifeInsuranceContractSelected = (LifeInsuranceContract)bundle.getSerializable("VERSEMENT_PREPAR_CONTRACT");
            mIsPaylibTransfer = bundle.getBoolean(KEY_TYPE_PAYLIB);
            mIsQRCode = bundle.getBoolean(KEY_TYPE_QRCODE);

            Log.e("TRANSFER_DEBUG", " isPrepar = "+isPrepar);
            Log.e("TRANSFER_DEBUG", " mIsPaylibTransfer = "+mIsPaylibTransfer);
        }

		// The receiver is registered here and removed in onDestroyView. BROADCAST_ERROR is
		// included in the filter, but onReceive only acts on BROADCAST_RESULT beyond hiding the
		// loading view.
		thisRef = this;

		// We register a broadcast receiver to get the results of the asynchronous task
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.BROADCAST_RESULT);
        filter.addAction(App.BROADCAST_ERROR);
        App.getBroadcastManager()
			.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_transfer, container, false);
		icon = view.findViewById(R.id.icon);
        title = view.findViewById(R.id.title);
		buttonContainer = view.findViewById(R.id.buttonContainer);
		tutoVideoButton = view.findViewById(R.id.tutoVideoButton);

        iconPaylib = view.findViewById(R.id.iconPaylib);
        comboContainer = view.findViewById(R.id.comboContainer);
        subtitle = view.findViewById(R.id.subtitle);
		comboTransferList = view.findViewById(R.id.comboTransferList);
		titleCredit = view.findViewById(R.id.titleCredit);
		titleDebit = view.findViewById(R.id.titleDebit);
        loadingView = view.findViewById(R.id.loadingView);
        step2Container = view.findViewById(R.id.step2Container);
        cacheView = view.findViewById(R.id.cacheView);

		debit_container = view.findViewById(R.id.debit_container);
        titleDebitContainer = view.findViewById(R.id.titleDebitContainer);
        mDebitAccounts = view.findViewById(R.id.debit_account_recycler);
        mDebitAccounts.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Each list has its own listener. A click in the upper list loads the lower list, and a
        // click in the lower list moves on to nextStep. Stable ids require TransferAdapter to
        // return a stable getItemId for each position.
        mDebitAdapter = new TransferAdapter((BREDActivity) getActivity(), debitItemClickListener, mDebitAccounts,debit_container);
        mDebitAdapter.setHasStableIds(true);
        mDebitAccounts.setAdapter(mDebitAdapter);

        mCreditAccounts = view.findViewById(R.id.credit_account_recycler);
        mCreditLoadingView = view.findViewById(R.id.creditLoadingView);
        mCreditContainer = view.findViewById(R.id.creditContainer);
        credit_container = view.findViewById(R.id.credit_container);
        mCreditAccounts.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mCreditAdapter = new TransferAdapter((BREDActivity) getActivity(), creditItemClickListener, mCreditAccounts,credit_container);
        mCreditAdapter.setHasStableIds(true);
        // Only the lower adapter gets the fragment and the PAYLIB callback, because contacts are
        // chosen as lower-list items.
        mCreditAdapter.setFragment(this);
        mCreditAdapter.setPaylibAdapterInterface(mpaylibInterface);
        mCreditAccounts.setAdapter(mCreditAdapter);

        // The step-two area slides in from the right once, when the view is created. Later
        // replacements of its content are not animated here.
        Animation enterRightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_right_to_left_item);
        step2Container.startAnimation(enterRightAnimation);

        // Every path ends in getMenu. A missing bundle or a missing "IDPM" both load the main menu
        // through getMenu(null).
        Bundle bundle = this.getArguments();
		String idPm = null;
		if (bundle != null) {
			idPm = bundle.getString("IDPM");
			if (idPm != null) {
				getMenu(idPm);
			}
			else {
				getMenu(null);
			}
		}
		else {
			getMenu(null);
		}

        // When the user taps a type, both lists are hidden and updateDisplay rebuilds them for
        // that type. A tap that leaves no selection is ignored.
        comboAdapter = new ComboTransferAdapter(getActivity(), new MyComboTransferInterface() {

			@Override
			public void onTransferTypeSelected() {
				Log.e("TRANSFER_DEBUG", "onTransferTypeSelected()");

				if (comboAdapter.getSelectionSelected() != null)
				{
                    mCreditContainer.setVisibility(View.GONE);
                    debit_container.setVisibility(View.GONE);
					updateDisplay();
				}
			}
		});
        comboTransferList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        comboAdapter.setHasStableIds(true);
        comboTransferList.setAdapter(comboAdapter);

		// Tapping the header clears the chosen type. With no selection, showComboSelection hides
		// every account view and shows the type list again.
		buttonContainer.setOnClickListener(clickedView -> {
			comboAdapter.setSelectionSelected(null);
			showComboSelection();
		});

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreate.
        App.getBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    public void onStart() {
        super.onStart();
		// onStart also runs when the user comes back from EPAActivity, PaylibActivity or
		// YoutubeActivity, so it decides from the current combo type whether data must be
		// reloaded.
		User user = UserManager.getUser();
		if (comboAdapter.getSelectionSelected() != null) {
			// For the insurance type, both lists and selections are cleared and the contracts
			// reloaded. The exception is the first return after EPAActivity, where epaDisplay is
			// only reset so that the next start reloads.
			if (comboAdapter.getSelectionSelected().index == TYPE_SELECTION_PREPAR) {
				if(!epaDisplay) {
                    mCreditContainer.setVisibility(View.GONE);
                    credit_container.setVisibility(View.GONE);
					mDebitAccountSelected = null;
					mCreditAccountSelected = null;
					mCreditAdapter.isSelected = false;
					mDebitAdapter.isSelected = false;
					mCreditAdapter.clearDatas();
					mDebitAdapter.notifyDataSetChanged();
					mCreditAdapter.notifyDataSetChanged();
                    mDebitAccounts.setNestedScrollingEnabled(true);
                    step2Container.setVisibility(View.GONE);

                    getInsurance();
				}
				else {
					epaDisplay = false;
				}
			} else if (comboAdapter.getSelectionSelected().index == TYPE_SELECTION_PAYLIB && user != null && user.activationPaylib) {
				// PAYLIB data is reloaded only when the user has activationPaylib and the contact
				// picker is not already open.
				if(!isPayLibScreenDisplayed){
					getInfosPaylib();
				}
            }else if (comboAdapter.getSelectionSelected().index == TYPE_SELECTION_PREPAR) {
				Log.i("TRANSFER_DEBUG", "onStart() ---> TYPE_SELECTION_PREPAR");

			}else{
            	// For any other type, the combo is shown again only when no debit accounts are
            	// held yet and the menu produced at least one entry.
            	if(debitAccounts == null || debitAccounts.size() == 0) {
					if(listSelection != null && !listSelection.isEmpty())
					{
						showCombo();
					}
				}
			}
		}
		else {
			// Same rule with no type chosen: with an empty debit list and a non-empty
			// listSelection, showCombo displays the type list.
			if(debitAccounts == null || debitAccounts.size() == 0) {
				if(listSelection != null && !listSelection.isEmpty()) 
				{
					showCombo();
				}
			}
		}



	}

	public void updateViewCombo()
    {
		Log.e("TRANSFER_DEBUG", "updateViewCombo()");

		if (comboAdapter.getSelectionSelected() != null) {
			// getTextByIndex and getIcon return null for an index they do not know. Both null
			// checks below then fall through to the last branch.
			String textID = ComboTransferAdapter.getTextByIndex(comboAdapter.getSelectionSelected().index);
			title.setText(textID);

            String iconStr = ComboTransferAdapter.getIcon(comboAdapter.getSelectionSelected().index);
			tutoVideoButton.setVisibility(View.VISIBLE);
            // An icon string equal to "PAYLIB" (case ignored) swaps the text icon for iconPaylib
            // and shows the subtitle. A label containing "QRCode" hides the video button but
            // leaves the subtitle and iconPaylib as they were. Every other type hides both.
            if(iconStr != null && iconStr.equalsIgnoreCase("PAYLIB")){
                iconPaylib.setVisibility(View.VISIBLE);
                icon.setVisibility(View.INVISIBLE);
                subtitle.setVisibility(View.VISIBLE);
            }
			else if(textID != null && textID.contains("QRCode")){
				tutoVideoButton.setVisibility(View.INVISIBLE);
				icon.setVisibility(View.VISIBLE);
				icon.setText(iconStr);
			}
			else {
                subtitle.setVisibility(View.GONE);
                iconPaylib.setVisibility(View.INVISIBLE);
                icon.setVisibility(View.VISIBLE);
                icon.setText(iconStr);
            }
			// The listener is set again on each call. It opens YoutubeActivity with a fixed
			// VIDEO_ID extra, whatever the chosen type.
			tutoVideoButton.setOnClickListener(view -> {
				Intent intent = new Intent(getActivity(), YoutubeActivity.class);
				intent.putExtra("VIDEO_ID", "dGbRY113LcU");
				getActivity().startActivity(intent);
				});
		}
	}

	/**
	 * Reverse of the empty-selection branch of showComboSelection. It shows the debit area and its
	 * title, collapses the type list and keeps only the header row of the combo.
	 */
	private void hideComboSelection() {
        debit_container.setVisibility(View.VISIBLE);
        titleDebitContainer.setVisibility(View.VISIBLE);
        // announceForAccessibility reads the prompt aloud to screen-reader users, so they hear
        // which list to use next.
        titleDebitContainer.announceForAccessibility("Choisir compte à débiter");
		comboContainer.setVisibility(View.VISIBLE);
		comboTransferList.setVisibility(View.GONE);
	}

	/**
	 * Pushes the current listSelection into the adapter before showing it. The adapter may be null
	 * when a menu callback arrives before onCreateView has built it, and nothing is shown in that
	 * case.
	 */
	private void showCombo() {
		if(comboAdapter != null)
		{
			comboAdapter.setData(listSelection);
			comboTransferList.announceForAccessibility("sélectionner le type de virement");
			showComboSelection();
		}
	}

	/**
	 * With a type chosen, this hands over to updateDisplay, which reloads the data for that type.
	 * Otherwise every account area is hidden and the full type list is shown.
	 */
	private void showComboSelection() {
		if (comboAdapter.getSelectionSelected() != null)
		{
			updateDisplay();
		} else {
            mCreditContainer.setVisibility(View.GONE);
            credit_container.setVisibility(View.GONE);
            debit_container.setVisibility(View.GONE);
            titleDebitContainer.setVisibility(View.GONE);
            step2Container.setVisibility(View.GONE);

            comboContainer.setVisibility(View.GONE);
			comboTransferList.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Reports true when any item of a bank whose bred flag is set has the type "ASSURANCEVIE"
	 * (case ignored). The break only leaves the innermost loop, so scanning goes on, but the
	 * result cannot return to false. The failure handler is empty, so the callback gets no answer
	 * when the request fails.
	 */
	private void hasLifeInsurance(Callback<Boolean> callback) {
		UserManager.getAllInOne(false, "P", new Callback<MyAccounts>() {
			@Override
			public void success(MyAccounts myAccounts) {
				boolean result = false;
				// The first argument is false here and true in getInsurance. It is passed
				// unchanged to UserManager.getAllInOne.
				for (MyAccount bank : myAccounts.banques)
				{
					if (bank.bred)
					{
						for(MyAccountOwnerItems ownerItems : bank.ownerItems)
						{
							for(MyAccountElements myAccountElements : ownerItems.elements)
							{
								List<MyAccountItems> items = myAccountElements.items;
								for(MyAccountItems item : items)
								{
									if (item.type.equalsIgnoreCase("ASSURANCEVIE")) {
										result = true;
										break;
									}
								}
							}
						}
					}
				}
				// Exactly one answer per successful request. initCombo adds the insurance entry in
				// this callback, after the synchronous entries.
				callback.success(result);
			}

			@Override
			public void failure(BREDError error) {

			}
		});
	}

	/**
	 * Resets listSelection and starts the loading view, then fetches either the menu for idpm or
	 * the main menu. Both success paths flatten the menu into keys and call initCombo.
	 */
	public void getMenu(String idpm)
	{
		Log.e("TRANSFER_DEBUG", "getMenu()");
		listSelection = new ArrayList<>();

		if (idpm != null)
		{
			if (loadingView != null) loadingView.start();
			// On failure the idpm path shows an error dialog and whatever combo state exists. It
			// does not fall back to default entries as the main-menu path does.
			FlowManager.getFluxPasAbonnement(idpm, new Callback<MainMenu>() {

				@Override
				public void success(MainMenu data) {
					ArrayList<String> list = MenuManager.flatenMenu(data);
					initCombo(list);
				}

				@Override
				public void failure(BREDError error) {
					showComboSelection();
					loadingView.close();
					AlertDialogBuilder.errorDialog(error, getActivity());

				}
			});
		}
		else
		{
			if (loadingView != null) loadingView.start();
			UserManager.getMenuMain(new Callback<MainMenu>() {

				@Override
				public void success(MainMenu data) {
					ArrayList<String> list = MenuManager.flatenMenu(data);
					initCombo(list);
				}

				// If the main menu fails, comboDefaultList offers the punctual and permanent types
				// regardless of the menu.
				@Override
				public void failure(BREDError error) {
					comboDefaultList();
				}
			});
		}
	}

	/**
	 * Appends entries in this order: punctual, permanent and QR code synchronously, then the
	 * insurance and PAYLIB entries when their checks answer. The last two can arrive in either
	 * order, so their position in the list depends on timing.
	 */
	public void initCombo(ArrayList<String> transferMenu)
	{
		if(MenuManager.isMenuContains(transferMenu, "virement_ponctuel")) 
        {
			this.listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));	
		}
		if(MenuManager.isMenuContains(transferMenu, "virement_permanent")) 
		{
			this.listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PERMANENT));
		}
		MenuManager.isMenuContains(transferMenu, "virement_international");
        // The QR-code entry depends only on the user's activationGenerationQRCode flag, not on a
        // menu key.
        User user = UserManager.getUser();
        if(user != null && user.activationGenerationQRCode){
            this.listSelection.add(new AccountSelectionItem(TYPE_SELECTION_QRCODE));
        }
		// The insurance entry needs a contract in hasLifeInsurance and either the "assurance_vie2"
		// or the "virement_assurance" menu key. Without those, the combo is not refreshed from
		// this callback.
		hasLifeInsurance(new Callback<Boolean>() {
			@Override
			public void success(Boolean result) {
				if (result && (MenuManager.isMenuContains(transferMenu, "assurance_vie2") || MenuManager.isMenuContains(transferMenu, "virement_assurance")))
				{	Log.e("TRANSFER_DEBUG", "has LifeInsurance");
					listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PREPAR));
					// A pending insurance preselection is applied only here, once the entry
					// exists. Example: a fragment from newInstanceInsurance shows the combo with
					// the insurance type already selected, and showCombo then calls updateDisplay.
					if(isPrepar){
						Log.e("TRANSFER_DEBUG", "Selectionner prepare dans la combo");

						comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PREPAR));
						// The titles swap roles for insurance transfers. The upper list holds the
						// contracts to credit and the lower list the account to debit, because
						// updateInsuranceCredit fills mDebitAdapter with contracts.
						titleCredit.setText("Compte à débiter");
						titleDebit.setText("Contrat à créditer");
						isPrepar = false;
					}
					showCombo();
				}
				else{
					Log.e("TRANSFER_DEBUG", "has NOT LifeInsurance");
				}
			}
			@Override
			public void failure(BREDError error) {
                showCombo();
			}
		});

        // The PAYLIB entry is offered only when the user has activationPaylib and the eligibility
        // statut is not 0. This branch closes the loading view in its callbacks, and the last else
        // closes it straight away.
        if(UserManager.getUser() != null && UserManager.getUser().activationPaylib){
            PayLibManager.getEligibility(new Callback<PaylibEligibility>() {
                @Override
                public void success(PaylibEligibility data) {
                    loadingView.close();
                    // A null eligibility answer is treated like statut 0, so no PAYLIB entry is
                    // added.
                    if (data != null && data.statut != 0){
                        listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PAYLIB));
                    }
                    // A pending PAYLIB request selects that type even when the eligibility check
                    // added no entry for it.
                    if(mIsPaylibTransfer){
                        comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PAYLIB));
                        mIsPaylibTransfer = false;
                    }
					showCombo();
                }
                @Override
                public void failure(BREDError error) {
                    showCombo();
                    loadingView.close();
                }
            });
        } else if(mIsQRCode && user.activationGenerationQRCode){

            // Preselects the QR-code type when the "QRCODE" argument was set and the user may
            // generate codes.
            comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_QRCODE));
            showCombo();
        } else {
			showCombo();
			loadingView.close();
		}

	}

    /**
     * Callbacks use this check to drop results that arrive after the user has switched to another
     * type. A null selection gives false for every index.
     */
    public boolean isIndexSelectionned(int index)
    {
        return (comboAdapter.getSelectionSelected() != null && comboAdapter.getSelectionSelected().index == index);
    }

	/**
	 * Fallback list used when the main menu cannot be loaded. It always offers punctual and
	 * permanent, may preselect the insurance type from isPrepar even though that entry is not in
	 * the list, and adds PAYLIB after the same eligibility check as initCombo.
	 */
	public void comboDefaultList()
	{
		this.listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));
		this.listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PERMANENT));
		if(isPrepar)
		{
		    comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PREPAR));
            titleCredit.setText("Compte à débiter");
            titleDebit.setText("Contrat à créditer");
            isPrepar = false;
        }
        // Same PAYLIB rule as in initCombo: the flag must be on and the statut must not be 0.
        if(UserManager.getUser() != null && UserManager.getUser().activationPaylib){
            PayLibManager.getEligibility(new Callback<PaylibEligibility>() {
                @Override
                public void success(PaylibEligibility data) {
                    if (loadingView != null) loadingView.close();
                    if (data != null && data.statut != 0){
                        listSelection.add(new AccountSelectionItem(TYPE_SELECTION_PAYLIB));
                    }
                    // Unlike initCombo, this path calls updateDisplay right after preselecting
                    // PAYLIB. showComboSelection below then sees a selection and runs
                    // updateDisplay a second time.
                    if(mIsPaylibTransfer){
                        comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PAYLIB));
                        updateDisplay();
                        mIsPaylibTransfer = false;
                    }
                    // setData is called directly rather than through showCombo, which would only
                    // repeat it before calling showComboSelection.
                    comboAdapter.setData(listSelection);
                    showComboSelection();
                }
                // An eligibility failure still shows the punctual and permanent entries.
                @Override
                public void failure(BREDError error) {
                    comboAdapter.setData(listSelection);
                    showComboSelection();
                    loadingView.close();
                }
            });
		}
		else {
			// Without PAYLIB, the two default entries are shown at once.
			showCombo();
			if (loadingView != null) loadingView.close();
		}
	}

	/**
	 * Needs an installed user certificate, checked through CertificatManager. Without one, a
	 * mandatory dialog sends the user back to the transfer menu item. With one, the eligibility
	 * statut chooses the path: 0 shows an ineligibility alert, 1 and 2 open PaylibActivity, and 3
	 * loads the linked account and shows it as the only debit choice.
	 */
	public void getInfosPaylib(){
	    User user = UserManager.getUser();

        if(CertificatManager.isUserCertificateInstalled(getActivity(),user))
        {
            loadingView.start();
            if(user != null) {
                if(user.id != null) {
                    loadingView.start();
                    // user.id is checked before this call because the statut 3 branch uses it in
                    // getPhonePaymentUserInfo.
                    PayLibManager.getEligibility(new Callback<PaylibEligibility>() {
                        @Override
                        public void success(PaylibEligibility data) {
                            loadingView.close();
                            if(data != null) {
                                switch (data.statut) {
                                    // The ineligibility dialog's button does nothing more, and the
                                    // PAYLIB type stays selected.
                                    case 0:
                                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous n'êtes pas éligible à l'utilisation des services Paylib.", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        break;
                                    case 1:
                                    case 2:
                                        // The certificate is checked again before PaylibActivity
                                        // is opened with request code 540 and the extra 541.
                                        if (CertificatManager.isUserCertificateInstalled(getActivity(), UserManager.getUser()))
                                        {
                                            Intent intent = new Intent(getActivity(), PaylibActivity.class);
                                            intent.putExtra("PAYLIB_ACTIVITY_PARAM", 541);
                                            startActivityForResult(intent, 540);
                                        }
                                        else
                                        {
                                            // This dialog is built only while the fragment is
                                            // being removed and its activity still exists.
                                            // Activity.isDestroyed() needs API 17, hence the
                                            // JELLY_BEAN_MR1 check.
                                            if (thisRef.isRemoving()) {
                                                if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !getActivity().isDestroyed())
                                                {
                                                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Fonction " + "BREDSecure", "Cette action nécessite la fonction " + "BREDSecure" + ".\n\nMerci de vous reconnecter et de finaliser son activation."
                                                            , new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which)
                                                                {
                                                                    if(MainActivity.thisRef != null){
                                                                        MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                                                                    }
                                                                }
                                                            });
                                                }
                                            }
                                        }
                                        break;
                                    case 3:
                                        // Chain of three requests: the phone payment info supplies
                                        // numeroCompte, getAccountInfo must succeed, and then all
                                        // debit accounts are fetched to find the one whose
                                        // numeroSur11 equals numeroCompte (case ignored).
                                        PayLibManager.getPhonePaymentUserInfo(user.id, new Callback<PaylibInfo>() {
                                            @Override
                                            public void success(PaylibInfo info) {
                                                if(info != null) {
                                                    PayLibManager.getAccountInfo(info.numeroCompte, new Callback<PaylibAccount>() {
                                                        @Override
                                                        public void success(PaylibAccount paylibAccount) {
                                                            // The false and null arguments ask for the
                                                            // non-permanent debit list without an idpm, like
                                                            // getAccountsQRCODE.
                                                            TransferManager.getDebitAccounts(false,null,new Callback<List<Account>>() {
                                                                @Override
                                                                public void success(List<Account> data) {
                                                                    if(loadingView != null) loadingView.close();
                                                                    // The result is dropped when the user has left the
                                                                    // PAYLIB type during the three requests.
                                                                    if(data != null && isIndexSelectionned(TYPE_SELECTION_PAYLIB)) {
                                                                        Account account = null;
                                                                        AccountPosteItem accountPosteItem = null;
                                                                        // Only the first account with a matching number is
                                                                        // kept. With no match, nothing is shown and the
                                                                        // upper list keeps its previous content.
                                                                        for (Account acct : data) {
                                                                            if(acct.numeroSur11 != null && acct.numeroSur11.equalsIgnoreCase(info.numeroCompte)) {
                                                                                account = acct;
                                                                                break;
                                                                            }
                                                                        }
                                                                        if(account != null) {
																		    ArrayList<Account> debitAccountsPaylib = new ArrayList<>();
																		    debitAccountsPaylib.add(account);
																		    debitAccounts = debitAccountsPaylib;

                                                                            ArrayList<AccountItem> accountItems = new ArrayList<>();
                                                                            // For the single matched account, this adds a title
                                                                            // item and then only the first poste whose
                                                                            // codeNature is "000". accountPosteItem stays null
                                                                            // when there is none, and that null is passed as the
                                                                            // preselection.
                                                                            for (Account debitAccount : debitAccounts) {
                                                                                accountItems.add(new AccountTitleItem(debitAccount));

                                                                                List<Poste> postes = debitAccount.postes;
                                                                                if (postes != null) {
                                                                                    for (Poste poste : postes) {
                                                                                        if (poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000")) {
                                                                                            accountPosteItem = new AccountPosteItem(poste);
                                                                                            accountPosteItem.accountNumber = debitAccount.numeroFormateInsecable;
                                                                                            accountPosteItem.numero = debitAccount.numero;
                                                                                            accountPosteItem.account = debitAccount;
                                                                                            accountItems.add(accountPosteItem);
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // setDatasPaylib receives the list and the poste
                                                                            // item to preselect, and setPaylib(true) switches
                                                                            // the adapter into its PAYLIB mode.
                                                                            mDebitAdapter.setDatasPaylib(accountItems, accountPosteItem);
                                                                            mDebitAdapter.setPaylib(true);
                                                                            mDebitAdapter.notifyDataSetChanged();

                                                                            // Safety.isSafeFragment guards the second close. The
                                                                            // first close at the top of this callback runs
                                                                            // whenever loadingView is not null.
                                                                            if (Safety.isSafeFragment(MyTransferFragment.this)) {
                                                                                loadingView.close();
                                                                            }
                                                                        } // (account != null)
                                                                    }
                                                                }

                                                                @Override
                                                                public void failure(BREDError error) {
                                                                    if(loadingView != null) loadingView.close();
                                                                    if(getActivity() != null) AlertDialogBuilder.errorDialog(error, getActivity());
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void failure(BREDError error) {
                                                            if (loadingView != null) loadingView.close();
                                                            AlertDialogBuilder.errorDialog(error, getActivity());
                                                        }
                                                    });
                                                }
                                                else {
                                                    if (loadingView != null) loadingView.close();
                                                }
                                            }

                                            @Override
                                            public void failure(BREDError error) {
                                                if(loadingView != null) loadingView.close();
                                                AlertDialogBuilder.errorDialog(error, getActivity());
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                        @Override
                        public void failure(BREDError error)
                        {
                            loadingView.close();
                        }
                    });
                }
            }
        }
        else{
            // Without a certificate, the dialog's only button sends the user back to the transfer
            // menu through the static MainActivity.thisRef, when it is set.
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Fonction BREDSecure", "Cette action nécessite la fonction BREDSecure.\n\nMerci de vous reconnecter et de finaliser son activation."
                    , new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(MainActivity.thisRef != null){
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                            }
                        }
                    });
        }
    }

    /**
     * QR-code variant of nextStepNavigation. It needs only the debit poste, so the transfer
     * carries just its account number and the permanent flag, and step two opens with
     * KEY_ISGENERATEQRCODE set to true.
     */
    public void nextStpQRCode(){
        CurrentTransfer transfer = new CurrentTransfer();

        if (mDebitAccountSelected instanceof AccountPosteItem) {
            AccountPosteItem debitAccount = (AccountPosteItem) mDebitAccountSelected;
            // The number may contain U+00A0 non-breaking spaces, and they are removed before it is
            // sent. Any other debit item type leaves compteDebite unset.
            transfer.compteDebite = debitAccount.numero.replace("\u00A0", "");
        }

        // updateDisplay set permanent to false for the QR-code type, so this and the bundle flag
        // below are false on this path.
        transfer.permanent = permanent;

        Bundle arg = new Bundle();
        arg.putSerializable(MyTransferStep2Fragment.KEY_TRANSFER, transfer);
        arg.putBoolean(MyTransferStep2Fragment.KEY_DONATION, false);
        arg.putBoolean(MyTransferStep2Fragment.KEY_ISPERMANENT, permanent);
        arg.putBoolean(MyTransferStep2Fragment.KEY_ISGENERATEQRCODE, true);
        MyTransferStep2Fragment fragment = new MyTransferStep2Fragment();
        fragment.setTransferInterface(this);
        fragment.setArguments(arg);
        // The step-two fragment shows or hides loadingView and cacheView together through this
        // interface. cacheView is shown alongside the loading view while step two reports a load.
        fragment.setLoadingInterface(new LoadingInterface() {

            @Override
            public void start() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (cacheView != null) {
                    cacheView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void stop() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (cacheView != null) {
                    cacheView.setVisibility(View.GONE);
                }
            }
        });

        FragmentActivity activity = getActivity();
        // The replace is committed only while the host is a BREDActivity that is not stopping,
        // because FragmentTransaction.commit throws IllegalStateException once the activity state
        // has been saved.
        if(activity != null && activity instanceof BREDActivity) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (((BREDActivity) activity).isStopping() == false && transaction != null) {
                transaction.replace(R.id.step2Container, fragment);
                transaction.commit();
            }
        }
    }

    /**
     * Shows an information dialog and, without waiting for its button, loads donation recipients
     * for the debit poste's accountNumber with non-breaking spaces removed. Any other debit item
     * type gets a toast in addition to the dialog.
     */
    public void makedonation(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
        alertDialog.setTitle("Donation");
        alertDialog.setMessage("Grâce à votre LDDS, vous avec la possibilité de faire un don à une entreprise relevant de l'économie sociale et solidaire.");
        alertDialog.setPositiveButton("Valider", null);
        AlertDialog alert = alertDialog.create();
        alert.show();

        // accountNumber here is the formatted number the poste item was built with, not numero.
        if (mDebitAccountSelected instanceof AccountPosteItem) {
            AccountPosteItem debitAccount = (AccountPosteItem) mDebitAccountSelected;
            displayDonation(debitAccount.accountNumber.replace("\u00A0", ""));
        }
        else {
            Toast.makeText(this.getActivity(), "Donation impossible avec le compte débiteur sélectionné.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Central reset. It restores both containers to full size, hides every account area, clears
     * both selections and the lower list, then loads data for the chosen type. Every path that
     * changes the type goes through here: a combo tap, the receiver, transferDone and the failure
     * fallbacks. That is why no stale selection survives a type change.
     */
    public void updateDisplay()
    {
		Log.e("TRANSFER_DEBUG", "updateDisplay");

        // A new LayoutParams object is built for each container so that the two views do not share
        // one instance.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        credit_container.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        debit_container.setLayoutParams(params);
        mCreditContainer.setVisibility(View.GONE);
        credit_container.setVisibility(View.GONE);
        step2Container.setVisibility(View.GONE);
        debit_container.setVisibility(View.GONE);
        titleDebitContainer.setVisibility(View.GONE);
        // The selections are cleared before the loaders start, because debitItemClickListener and
        // updateDataCredit read them when new data arrives.
        mDebitAccountSelected = null;
        mCreditAccountSelected = null;
        mCreditAdapter.isSelected = false;
        mDebitAdapter.isSelected = false;
        mCreditAdapter.clearDatas();
        mDebitAdapter.notifyDataSetChanged();
        mCreditAdapter.notifyDataSetChanged();
        mDebitAccounts.setNestedScrollingEnabled(true);

        User user = UserManager.getUser();
        // updateViewCombo runs both before and after hideComboSelection, and the later run's
        // header values are the ones that stay on screen.
        if(comboAdapter.getSelectionSelected() != null) {
            updateViewCombo();
            hideComboSelection();
            int index = comboAdapter.getSelectionSelected().index;
            updateViewCombo();
			// Each case sets the list titles, permanent where it applies, and starts one loader.
			// An index not listed here leaves the screen reset but empty.
			switch (index) {
				case TYPE_SELECTION_PUNCTUAL:
					Log.e("TRANSFER_DEBUG", "----> PONCTUEL");
					titleCredit.setText("Compte à créditer");
					titleDebit.setText("Compte à débiter");
					permanent = false;
					getAccounts(false);
					break;

				case TYPE_SELECTION_PERMANENT:
					Log.e("TRANSFER_DEBUG", "----> PERMANENT");
					titleCredit.setText("Compte à créditer");
					titleDebit.setText("Compte à débiter");
					permanent = true;
					getAccounts(true);
					break;

				case TYPE_SELECTION_PREPAR:
                    Log.e("TRANSFER_DEBUG", "----> PREPAR");
					titleCredit.setText("Compte à débiter");
					titleDebit.setText("Contrat à créditer");
					getInsurance();
					break;

				// Without activationPaylib, the type falls back to punctual and updateDisplay runs
				// once more. That recursion ends because the punctual case never calls back into
				// this method.
				case TYPE_SELECTION_PAYLIB:
					Log.e("TRANSFER_DEBUG", "----> PAYLIB");
					if(user != null && user.activationPaylib){
						Log.e("TRANSFER_DEBUG", "----> Autorisé");
						getInfosPaylib();
					}else{
						comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));
						updateDisplay();
					}
					break;

				// The QR-code type uses only the upper list, so only titleDebit is changed, and
				// permanent is forced to false.
				case TYPE_SELECTION_QRCODE:
					Log.e("TRANSFER_DEBUG", "----> TYPE_SELECTION_QRCODE");
					permanent = false;
					titleDebit.setText("Compte à créditer");
					getAccountsQRCODE();
					break;
			}
		} else {
			// With no type chosen, debit accounts are requested as punctual only while none are
			// held.
			if(debitAccounts == null || debitAccounts.size() == 0) {
				getAccounts(false);
			}
		}
    }

    /**
     * Loads every product, decodes each "ASSURANCEVIE" item's raw JSON into a LifeInsurance with
     * Gson, then calls AccountManager.getEPA. A true answer opens EPAActivity once and empties the
     * upper list. A false answer stores the contracts and shows them through
     * updateInsuranceCredit. Having no contracts, or a getEPA failure, falls back to the punctual
     * type.
     */
    public void getInsurance() {
		loadingView.setVisibility(View.VISIBLE);
		// The loading view is shown through setVisibility rather than start(), and every branch
		// below hides it the same way.
		UserManager.getAllInOne(true, "P", new Callback<MyAccounts>() {
			@Override
			public void success(MyAccounts myAccounts) {
				final List<LifeInsurance> listInsurance = new ArrayList<>();
				// Only banks whose bred flag is set are scanned, the same filter as
				// hasLifeInsurance.
				for (MyAccount myAccount : myAccounts.banques)
				{
					if (myAccount.bred)
					{
						for(MyAccountOwnerItems ownerItems : myAccount.ownerItems) {
							for (MyAccountElements myAccountElements : ownerItems.elements) {
								List<MyAccountItems> items = myAccountElements.items;
								for (MyAccountItems item : items) {
									if (item.type.equalsIgnoreCase("ASSURANCEVIE"))
									{
										if (item.getRaw() != null)
										{
											Gson gson = new Gson();
											// Items whose getRaw() returns null are skipped. A new
											// Gson instance is created for each item.
											LifeInsurance insurance = gson.fromJson(item.getRaw(), new TypeToken<LifeInsurance>(){}.getType());
											listInsurance.add(insurance);
										}
									}
								}
							}
						}
					}
				}
				// With at least one contract, the getEPA answer decides whether the contracts are
				// shown.
				if (!listInsurance.isEmpty()){
					// Verification EPA
					AccountManager.getEPA(new Callback<Boolean>() {
						@Override
						public void success(Boolean result) {
							if (loadingView != null) loadingView.setVisibility(View.GONE);

							// The answer is dropped when the user has changed type while it was
							// loading.
							if (isIndexSelectionned(TYPE_SELECTION_PREPAR)) {

								if (result) {
									// initCombo shows the combo twice: the questionnaire opens once.
									if (epaDisplay)
										return;
									epaDisplay = true;
									Intent intent = new Intent(getActivity(), EPAActivity.class);
									startActivity(intent);
									// The upper list is emptied while EPAActivity is open. When
									// the user returns, onStart consumes epaDisplay, and the
									// receiver's "TRANSFER" extra can then reselect a type.
									mDebitAdapter.setDatas(new ArrayList<AccountItem>());
								} else {
									// The decoded list is kept in the field so that
									// updateInsuranceCredit can rebuild the list from it.
									lifeInsuranceList = listInsurance;
									updateInsuranceCredit();
								}
							}
						}

						@Override
						public void failure(BREDError error) {
							if (loadingView != null) loadingView.setVisibility(View.GONE);
							AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", error.getErrorMessage(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));
									updateDisplay();
								}
							});
						}
					});
				}
				else {
					// With no contract at all, the type falls back to punctual before the dialog
					// explains why.
					if (loadingView != null) loadingView.setVisibility(View.GONE);
                    comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));
					updateDisplay();
					AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", "Vous n'avez aucun contrat d'assurance vie.", null);
				}
			}

			@Override
			public void failure(BREDError error) {
				// A failure of the product request leaves the insurance type selected with an
				// empty list and hands the error to the activity's error manager.
				if (Safety.isSafeFragment(MyTransferFragment.this)) {
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
					if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
				}
			}
		});
	}

	/**
	 * Builds the upper list for insurance transfers: a title per LifeInsurance, followed by its
	 * contracts. A contract is preselected when it matches mLifeInsuranceContractSelected by
	 * cptRattachement (case ignored) and numero, or when it is the only contract overall. Example:
	 * two insurances holding one contract each give contractCount 2, so only a matching contract
	 * is preselected.
	 */
	public void updateInsuranceCredit() {
		ArrayList<AccountItem> accountItems = new ArrayList<>();
		boolean alreadyHasInsuranceSelection = false;
        AccountItem insuranceSelectedItem = null;
		int contractCount = 0;

		if(lifeInsuranceList != null && !lifeInsuranceList.isEmpty()) {
            for (final LifeInsurance insurance : lifeInsuranceList) {

                // Title items are added even for an insurance with no avoirs or contrats.
                accountItems.add(new AccountTitleItem(insurance));
                if (insurance.avoirs != null && insurance.avoirs.contrats != null) {
                    for (final LifeInsuranceContract contract : insurance.avoirs.contrats) {

                        AccountLifeInsuranceContractItem accountInsurance = new AccountLifeInsuranceContractItem(contract, insurance);
                        // The first matching pass, done while the list is built. The else branch
                        // below repeats the same test on the finished list.
                        if(mLifeInsuranceContractSelected != null &&
                                mLifeInsuranceContractSelected.cptRattachement.equalsIgnoreCase(accountInsurance.getContract().cptRattachement) &&
                                mLifeInsuranceContractSelected.numero == accountInsurance.getContract().numero)
                        {
                            accountInsurance.selected = true;
                            insuranceSelectedItem = accountInsurance;
                            alreadyHasInsuranceSelection = true;
                        }
                        accountItems.add(accountInsurance);
                    }
                }
            }

            // Counts only contract items, not titles.
            for (AccountItem item :accountItems)
            {
                if(item instanceof AccountLifeInsuranceContractItem)
                {
                    contractCount++;
                }
            }
            // With exactly one contract, that contract is selected whatever
            // mLifeInsuranceContractSelected holds, even when it is null.
            if(contractCount == 1)
            {

                for (AccountItem item :accountItems)
                {
                    if(item instanceof AccountLifeInsuranceContractItem)
                    {
                         insuranceSelectedItem = (AccountLifeInsuranceContractItem)item;
                        ((AccountLifeInsuranceContractItem)insuranceSelectedItem).selected = true;
                        alreadyHasInsuranceSelection = true;
                    }
                }
            }
            else
            {
                // With several contracts, only the one matching mLifeInsuranceContractSelected is
                // selected. When none matches, the list is shown without a preselection.
                for (AccountItem item :accountItems)
                {
                    if(item instanceof AccountLifeInsuranceContractItem)
                    {
                        AccountLifeInsuranceContractItem tmpItem = (AccountLifeInsuranceContractItem)item;
                        if(mLifeInsuranceContractSelected != null &&
                                mLifeInsuranceContractSelected.cptRattachement.equalsIgnoreCase(tmpItem.getContract().cptRattachement) &&
                                mLifeInsuranceContractSelected.numero == tmpItem.getContract().numero)
                        {
                            tmpItem.selected = true;
                            insuranceSelectedItem = tmpItem;
                            alreadyHasInsuranceSelection = true;
                        }
                    }
                }
            }
           // The two-argument setDatas receives the item to preselect, and the one-argument form
           // shows the list without a selection.
           if(alreadyHasInsuranceSelection && insuranceSelectedItem != null)
           {

               mDebitAdapter.setDatas(accountItems,insuranceSelectedItem);
           }
           else
           {

               mDebitAdapter.setDatas(accountItems);
           }
        }
        else {
            // A null or empty contract list leaves an empty upper list.
            mDebitAdapter.setDatas(accountItems);
        }
	}

    /**
     * Lists the postes whose codeNature is "000" across all debit accounts, without title items. A
     * single result is preselected.
     */
    private void getAccountsQRCODE(){
        loadingView.setVisibility(View.VISIBLE);
        TransferManager.getDebitAccounts(false,null,new Callback<List<Account>>() {
            @Override
            public void success(List<Account> data) {
                loadingView.setVisibility(View.GONE);
                // A null answer leaves the upper list as it was after the reset in updateDisplay.
                if (data != null)
                {
                    ArrayList<AccountItem> accountItems = new ArrayList<>();
                    for (Account account : data)
                    {
                        List<Poste> postes = account.postes;

                        if (postes != null)
                        {
                            for (Poste poste : postes)
                            {
                                // Unlike updateDataDebit, this keeps only "000" postes, and a null
                                // codeNature is skipped here.
                                if (poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000"))
                                {
                                    AccountPosteItem accountPosteItem = new AccountPosteItem(poste);
                                    accountPosteItem.accountNumber = account.numeroFormateInsecable;
                                    accountPosteItem.numero = account.numero;
                                    accountPosteItem.account = account;
                                    accountItems.add(accountPosteItem);
                                }
                            }
                        }
                    }
                    // With exactly one poste, it is passed to setDatas as the item to preselect.
                    if(accountItems.size() == 1 && !accountItems.isEmpty())
                    {
                        AccountPosteItem accountPosteItem = (AccountPosteItem) accountItems.get(0);
                        mDebitAdapter.setDatas(accountItems, accountPosteItem);
                    }
                    else {
                        mDebitAdapter.setDatas(accountItems);
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (Safety.isSafeFragment(MyTransferFragment.this)) {
                    loadingView.setVisibility(View.GONE);
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            }
        });
    }

    /**
     * Fetches debit accounts for punctual or permanent mode with the optional IDPM. The parameter
     * shadows the field of the same name, and updateDisplay passes the same value it just stored
     * in that field.
     */
    private void getAccounts(boolean permanent) {
        loadingView.setVisibility(View.VISIBLE);
		// The idpm is read from the arguments again on each call, so it follows newInstance.
		Bundle bundle = this.getArguments();
		String idPm = null;
		if (bundle != null) {
			idPm = bundle.getString("IDPM");
		}
        TransferManager.getDebitAccounts(permanent,idPm,new Callback<List<Account>>() {
            @Override
            public void success(List<Account> data) {
                if (Safety.isSafeFragment(MyTransferFragment.this)) {
                    // The result is kept only while the punctual or permanent type is still
                    // selected. The loading view is hidden in either case.
                    if(isIndexSelectionned(TYPE_SELECTION_PUNCTUAL) || isIndexSelectionned(TYPE_SELECTION_PERMANENT)) {
                        debitAccounts = data;
                        updateDataDebit();
                    }
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (Safety.isSafeFragment(MyTransferFragment.this)) {
                    loadingView.setVisibility(View.GONE);
                    if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Turns debitAccounts into a title item per account followed by its postes, leaving out postes
     * whose codeNature is "999" (case ignored). A poste with a null codeNature is kept. Aggregated
     * accounts from mAgregator follow, grouped by bic.
     */
    private void updateDataDebit() {
        ArrayList<AccountItem> accountItems = new ArrayList<>();

        for (Account account : debitAccounts) {
            accountItems.add(new AccountTitleItem(account));

            List<Poste> postes = account.postes;
            if (postes != null) {
                for (Poste poste : postes) {
                    // Example: an account with postes "000", "999" and a null code gives its title
                    // item plus two poste items.
                    if(poste.codeNature == null || !poste.codeNature.equalsIgnoreCase("999")) {
                        AccountPosteItem accountPosteItem = new AccountPosteItem(poste);
                        accountPosteItem.accountNumber = account.numeroFormateInsecable;
                        accountPosteItem.numero = account.numero;
                        accountPosteItem.account = account;
                        accountItems.add(accountPosteItem);
                    }
                }
            }
        }

        // Group order follows HashMap iteration, so it is not fixed. Within each group, accounts
        // keep the order of mAgregator.accounts. A null bic is a valid HashMap key and forms its
        // own group.
        if (mAgregator != null && mAgregator.accounts != null) {
            // Regroupement des comptes agreges par BIC
            // Chaque clef contient un ArrayList de comptes
            HashMap<String, ArrayList<AccountAggregator>> accountsFromAggregator = new HashMap<>();
            for (AccountAggregator account : mAgregator.accounts) {
                ArrayList<AccountAggregator> accountAggregators;
                if (accountsFromAggregator.containsKey(account.bic)) {
                    // Recuperer la liste de comptes de l'hashmap puis y ajouter le compte
					accountAggregators = accountsFromAggregator.get(account.bic);
                    accountAggregators.add(account);
                    // Puis remettre la liste dans l'hashmap
					accountsFromAggregator.remove(account.bic);
					accountsFromAggregator.put(account.bic, accountAggregators);
                } else {
                    // ajouter le compte dans un nouveau arraylist
                    accountAggregators = new ArrayList<>();
                    accountAggregators.add(account);
					accountsFromAggregator.put(account.bic, accountAggregators);
                }				
            }
			
			// Each group is headed by a title showing the name of its first account.
			for (String clef : accountsFromAggregator.keySet()) 
			{
				ArrayList<AccountAggregator> accountAggregators = accountsFromAggregator.get(clef);
				AccountAggregator value = accountAggregators.get(0);
				accountItems.add(new AccountTitleItem(value.name));
                for (AccountAggregator aggregator : accountAggregators) {
					AccountAggregatorItem agregatorItem = new AccountAggregatorItem();
					agregatorItem.accountNumber = aggregator.number;
					agregatorItem.aggregator = aggregator;
					accountItems.add(agregatorItem);
				}
			}
        }

        mDebitAdapter.setDatas(accountItems);
    }

    /**
     * Builds the lower list for a chosen debit poste. Internal accounts come first, each under its
     * title when at least one poste passes the filter, followed by the epargneList postes with a
     * matching numeroCompte. When the debit poste's codeNature is "097", only "000" postes of that
     * same account are offered, and everything after the internal accounts is skipped.
     */
    private void updateDataCredit(CreditAccounts creditAccount, AccountPosteItem sourceAccountPost) {
        ArrayList<AccountItem> accountItems = new ArrayList<>();
        AccountPosteItem debitAccount = null;
        boolean devise = false;
        boolean isDebitAccountExist = false;

        // SI Le compte débiteur est en devise on ne peux effectuer que des virement en devise
        if(mDebitAccountSelected instanceof AccountPosteItem){
            // The debit poste is read from mDebitAccountSelected, while sourceAccountPost is the
            // poste passed in. debitItemClickListener sets both to the same item.
            debitAccount = (AccountPosteItem)mDebitAccountSelected;
            isDebitAccountExist = true;
            if(debitAccount.poste != null && debitAccount.poste.codeNature != null && debitAccount.poste.codeNature.equalsIgnoreCase("097")){
                devise = true;
            }
        }

        // creditAccount is assumed non-null here. A null list of internal accounts skips straight
        // to the later sections.
        if(creditAccount.listeComptesCInternes != null) {

            for(Account account : creditAccount.listeComptesCInternes) {
                ArrayList<AccountPosteItem> accountPosteItems = new ArrayList<>();

                for (Poste postIn : account.postes) {
                    // sameDebitAccount is true only when every field the comparison below uses is
                    // non-null. It does not itself compare any accounts.
                    boolean sameDebitAccount = account.numero != null && sourceAccountPost.poste != null && sourceAccountPost.numero != null && sourceAccountPost.poste.codeNature != null && postIn.codeNature != null;

                        // Example: a debit poste "097" on account A makes this branch offer only
                        // the "000" postes of account A and nothing from other accounts.
                        if(devise) {
                            if(postIn.codeNature.equalsIgnoreCase("000")) {
                                if (isDebitAccountExist && debitAccount != null && debitAccount.account != null &&
                                        debitAccount.account.numero !=null && account.numero != null
                                        && debitAccount.account.numero.equalsIgnoreCase(account.numero)) {
                                        AccountPosteItem accountPosteItem = new AccountPosteItem(postIn);
                                        accountPosteItem.accountNumber = account.numeroFormateInsecable;
                                        accountPosteItem.account = account;
                                        accountPosteItem.isComptePro = account.comptePro;
                                        accountPosteItem.isCreditAccount = true;
                                        accountPosteItems.add(accountPosteItem);
                                }
                            }
                        } else {
                            Log.e("TRANSFERDEBUG","COMPTE DEBIT PAS EN DEVISE");
                            // For a debit poste that is not "097", a "097" credit poste is offered
                            // only when it belongs to the debited account. The ""+account.numero
                            // turns a null number into the text "null" instead of throwing.
                            if(postIn.codeNature.equalsIgnoreCase("097")) {
                                Log.e("TRANSFERDEBUG","POSTE CREDIT DEVISE (097)");
                                if (isDebitAccountExist && debitAccount != null && debitAccount.account != null &&
                                        debitAccount.account.numero !=null && (debitAccount.account.numero
                                .equalsIgnoreCase(""+account.numero))) {
                                    AccountPosteItem accountPosteItem = new AccountPosteItem(postIn);
                                    accountPosteItem.accountNumber = account.numeroFormateInsecable;
                                    accountPosteItem.account = account;
                                    accountPosteItem.isComptePro = account.comptePro;
                                    accountPosteItem.isCreditAccount = true;
                                    accountPosteItems.add(accountPosteItem);
                                }
                            } else {
                                // When a field needed for the comparison is null, the poste is
                                // offered without any check.
                                if (sameDebitAccount) {
                                    Log.e("TRANSFERDEBUG","POSTE CREDIT PAS DEVISE");
                                    // The empty branch leaves out the poste identical to the
                                    // source (same account number and the same codeNature, case
                                    // ignored), so a poste is never offered as its own credit.
                                    // Every other poste is offered.
                                    if (account.numero.equalsIgnoreCase(sourceAccountPost.numero) &&
                                            sourceAccountPost.poste.codeNature.equalsIgnoreCase(postIn.codeNature)) {
                                    } else {
                                        AccountPosteItem accountPosteItem = new AccountPosteItem(postIn);
                                        accountPosteItem.accountNumber = account.numeroFormateInsecable;
                                        accountPosteItem.account = account;
                                        accountPosteItem.isComptePro = account.comptePro;
                                        accountPosteItem.isCreditAccount = true;
                                        accountPosteItems.add(accountPosteItem);
                                    }
                                } else {
                                    Log.e("TRANSFERDEBUG","POSTE CREDIT PAS DEVISE 2");
                                    AccountPosteItem accountPosteItem = new AccountPosteItem(postIn);
                                    accountPosteItem.accountNumber = account.numeroFormateInsecable;
                                    accountPosteItem.account = account;
                                    accountPosteItem.isComptePro = account.comptePro;
                                    accountPosteItem.isCreditAccount = true;
                                    accountPosteItems.add(accountPosteItem);
                                }
                            }
                        }
                }

                // An account contributes a title only when at least one of its postes passed the
                // filter.
                if (!accountPosteItems.isEmpty()) {
                    accountItems.add(new AccountTitleItem(account));
                    accountItems.addAll(accountPosteItems);
                }

                // epargneList postes are added for every internal account whose number matches,
                // even when that account got no title item above. These items use the raw numero
                // as accountNumber rather than the formatted one.
                if(epargneList != null){
                    for(Poste epargnePoste: epargneList){
                        if(epargnePoste.numeroCompte.equalsIgnoreCase(account.numero)){
                            AccountPosteItem epargneItem = new AccountPosteItem(epargnePoste);
                            epargneItem.accountNumber = account.numero;
                            epargneItem.account = account;
                            epargneItem.isComptePro = account.comptePro;
                            epargneItem.isCreditAccount = true;
                            accountItems.add(epargneItem);
                        }
                    }
                }
            }
            // creditAccounts receives every internal account, including those that produced no
            // item.
            creditAccounts.addAll(creditAccount.listeComptesCInternes);
        }

        // The beneficiaries, the second accounts section, the donation button and the
        // add-beneficiary button below are built only when the debit poste is not "097".
        if(!devise) {
        if(creditAccount.listeComptesCExternes != null && !creditAccount.listeComptesCExternes.isEmpty()) {
            accountItems.add(new AccountTitleItem("BÉNÉFICIAIRES"));

            for (ExternalAccount account : creditAccount.listeComptesCExternes) {
                AccountItem accountItem = new ExternalAccountItem(account);
                accountItem.isCreditAccount = true;
                accountItems.add(accountItem);
            }

            creditAccounts.addAll(creditAccount.listeComptesCExternes);
        }

        // Every poste of these accounts is offered without a codeNature filter.
        if(creditAccount.listeComptesCInternesPartPro != null && creditAccount.listeComptesCInternesPartPro.comptes != null &&
                !creditAccount.listeComptesCInternesPartPro.comptes.isEmpty()) {

            accountItems.add(new AccountTitleItem("COMPTES"));

            for (Account account : creditAccount.listeComptesCInternesPartPro.comptes) {
                Iterator<Poste> postIterator = account.postes.iterator();
                while (postIterator.hasNext()) {
                    Poste item = postIterator.next();
                    AccountPosteItem accountPosteItem = new AccountPosteItem(item);
                    accountPosteItem.accountNumber = account.numeroFormateInsecable;
                    accountPosteItem.account = account;
                    accountPosteItem.isComptePro = account.comptePro;
                    accountPosteItem.isCreditAccount = true;
                    accountItems.add(accountPosteItem);
                }
            }

            creditAccounts.addAll(creditAccount.listeComptesCInternesPartPro.comptes);
        }

        User user = UserManager.getUser();
        // The donation button appears only when the user has activationVirementDon and the debit
        // poste's codeNature is "023".
        if(user != null && user.activationVirementDon){
            if(mDebitAccountSelected != null && mDebitAccountSelected instanceof AccountPosteItem) {
                Poste debitPoste = ((AccountPosteItem) mDebitAccountSelected).poste;
				if( debitPoste != null
                        && debitPoste.codeNature != null
                        && debitPoste.codeNature.equalsIgnoreCase("023")){
                    accountItems.add(new ButtonItem("DONATION", AccountItemType.DONATION_BUTTON));
                }
            }
        }

        // The add-beneficiary button is offered to users who are not flagged mineur, and only for
        // non-permanent transfers.
        if(user != null && !user.mineur && !permanent) {
            accountItems.add(new ButtonItem("VIREMENT VERS UN AUTRE COMPTE", AccountItemType.ADDBENEFICIARY));
        }
        }
        // setDatas replaces the whole lower list, including any custom beneficiary added earlier.
        mCreditAdapter.setDatas(accountItems);
    }

    /**
     * Used after makedonation. It appends both lists to creditAccounts, then shows each
     * ExternalAccount as a title relabelled "DON ASSOCIATION" followed by a DonationAccountItem.
     * Internal accounts are stored but never displayed.
     */
    private void updateDataCreditDonation(CreditAccounts creditAccount) {

        ArrayList<AccountItem> accountItems = new ArrayList<>();
        if (creditAccount.listeComptesCInternes != null) {
            creditAccounts.addAll(creditAccount.listeComptesCInternes);
        }
        if (creditAccount.listeComptesCExternes != null) {
            creditAccounts.addAll(creditAccount.listeComptesCExternes);
        }

        // Loops over the whole creditAccounts list, which displayDonation has just reset, so only
        // this response's accounts appear.
        for(Object object : creditAccounts){
            if(object instanceof ExternalAccount){
                ExternalAccount compte = (ExternalAccount)object;
                AccountTitleItem titleCompte = new AccountTitleItem(compte);
                titleCompte.titulaire = "DON ASSOCIATION";
                accountItems.add(titleCompte);
                accountItems.add(new DonationAccountItem(compte));
            }
        }

        mCreditAdapter.setDatas(accountItems);
    }

    /**
     * Actions raised by TransferAdapter. The debit and credit implementations below differ in
     * which actions they carry out.
     */
    public interface OnItemClickListener {
        void onItemClick(AccountItem item, boolean isSelected);
        void addBeneficiaries();

        void donation();

        void addIban(AccountItem addIbanAccountItem, boolean debit);
        void transferFromOtherBank();
    }

	/**
	 * Handles the upper list. A deselect hides and clears the lower list. A select shows it and
	 * then, depending on the item type and the current type, loads candidates. PAYLIB opens the
	 * contact picker, QR code skips the lower list and opens step two, a poste loads credit
	 * accounts, an aggregator item loads its recipients, and an insurance contract loads its RIB
	 * choices.
	 */
	OnItemClickListener debitItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AccountItem item, boolean isSelected) {
            // The lower container is reset to full size on every click, before its visibility is
            // decided.
            mCreditContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// On a deselect, the lower adapter is cleared and the upper list may scroll with its
			// parent again.
			if(!isSelected) {
                mCreditContainer.setVisibility(View.GONE);
                credit_container.setVisibility(View.GONE);
				mDebitAccountSelected = null;
				mCreditAccountSelected = null;
				mCreditAdapter.clearDatas();
                mDebitAccounts.setNestedScrollingEnabled(true);
                step2Container.setVisibility(View.GONE);
			}
            else {
                // The selection is stored before any loader starts, because updateDataCredit and
                // displayContactForPaylib read mDebitAccountSelected.
                mDebitAccountSelected = item;

                mCreditContainer.announceForAccessibility("Choisir compte à créditer");
                mCreditContainer.setVisibility(View.VISIBLE);
                credit_container.setVisibility(View.VISIBLE);
                // Nested scrolling of the upper list is turned off while an item is selected, and
                // turned back on by a deselect.
                mDebitAccounts.setNestedScrollingEnabled(false);
                step2Container.setVisibility(View.GONE);
			}

            if(isSelected && item != null) {
                if (item instanceof AccountPosteItem) {
                    AccountPosteItem posteItem = (AccountPosteItem) item;
                    User user = UserManager.getUser();
					// PAYLIB is handled first, and only when the user still has activationPaylib.
					// Otherwise a poste falls through to the QR-code or normal credit branch.
					if (comboAdapter.getSelectionSelected() != null && comboAdapter.getSelectionSelected().index == TYPE_SELECTION_PAYLIB && user != null && user.activationPaylib) {
						displayContactForPaylib();
					} else if(comboAdapter.getSelectionSelected() != null && comboAdapter.getSelectionSelected().index == TYPE_SELECTION_QRCODE){
						// QR code needs no lower list, so it is hidden and cleared and step two
						// opens straight away with just the debit account.
						credit_container.setVisibility(View.GONE);
						mCreditContainer.setVisibility(View.GONE);
						mCreditAdapter.clearDatas();
						step2Container.setVisibility(View.VISIBLE);
						nextStpQRCode();
					} else {
						displayCreditAccountForAccount(posteItem);
					}
                } else if (item instanceof AccountAggregatorItem) {
                    // Aggregated accounts are looked up by their aggregator id.
                    AccountAggregatorItem aggregatorItem = (AccountAggregatorItem)item;
                    displayCreditAgregatorAccount(aggregatorItem.aggregator.id);
                } else if (item instanceof AccountLifeInsuranceContractItem) {
                    // For insurance, the selected contract is the upper item and its RIB choices
                    // become the lower list.
                    AccountLifeInsuranceContractItem contract = (AccountLifeInsuranceContractItem) item;
                    displayCreditInsurance(contract);
                }
            }
		}

		@Override
		public void addBeneficiaries() {
			addBeneficiary();
		}

        @Override
        public void donation() {
            makedonation();
        }

        @Override
		public void addIban(AccountItem addIbanAccountItem, boolean debit) {
		}

		@Override
		public void transferFromOtherBank() {
		}
	};

    /**
     * Called by the lower adapter for a PAYLIB contact item. The first call opens the contact
     * picker. Once isPayLibScreenDisplayed is true, the flag is cleared and the item is handled as
     * a normal lower-list selection, which reaches nextStep.
     */
    public TransferAdapter.PaylibAdapaterInterface mpaylibInterface = new TransferAdapter.PaylibAdapaterInterface() {
        @Override
        public void setContact(AccountItem creditAccountSelected) {
            if (creditAccountSelected instanceof AccountPayLibItem) {
                // Items of any other type are ignored.
                if (!isPayLibScreenDisplayed) {
					displayContactForPaylib();
                } else {
                    isPayLibScreenDisplayed = false;
                    creditItemClickListener.onItemClick(creditAccountSelected, true);
                }
            }
        }
    };

    /**
     * Handles the lower list. Selecting an item shows step2Container and calls nextStep, and
     * deselecting hides it again. addIban with debit set to true acts like a selection of the
     * given item.
     */
    OnItemClickListener creditItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AccountItem item, boolean isSelected) {

			Log.e("DEBUG", "CREDIT LIST CLICKED isSelected : "+isSelected);
            // A deselect leaves mDebitAccountSelected untouched, so the user can pick another item
            // in the lower list.
            if(!isSelected) {
                mCreditAccountSelected = null;
                step2Container.setVisibility(View.GONE);
                mCreditAccounts.setNestedScrollingEnabled(true);
                step2Container.setVisibility(View.GONE);
            } else {
				// The step-two area is made visible before nextStep replaces its content, so the
				// new fragment appears at once.
				step2Container.setVisibility(View.VISIBLE);
                mCreditAccountSelected = item;
                mCreditAccounts.setNestedScrollingEnabled(false);
                step2Container.setVisibility(View.VISIBLE);
                nextStep();
            }
        }

        @Override
        public void addBeneficiaries() {
            addBeneficiary();
        }

        @Override
        public void donation() {
            makedonation();
        }

        @Override
        public void addIban(AccountItem addIbanAccountItem, boolean debit) {
            // Despite its name, the boolean here means "selected": false clears the lower
            // selection and true selects the given item.
            if(!debit) {
                mCreditAccountSelected = null;
                mCreditAccounts.setNestedScrollingEnabled(true);
                step2Container.setVisibility(View.GONE);
            } else {
                mCreditAccountSelected = addIbanAccountItem;
                mCreditAccounts.setNestedScrollingEnabled(false);
                step2Container.setVisibility(View.VISIBLE);
                nextStep();
            }
        }

        @Override
        public void transferFromOtherBank() {
        }
    };

	/**
	 * Hides loadingView on any broadcast, then handles only BROADCAST_RESULT. An
	 * ElevateSMSSBIDActivity result retries the pending beneficiary save. A "TRANSFER" extra
	 * switches to the insurance type when it is true and to punctual when it is false.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			if (loadingView != null) loadingView.setVisibility(View.GONE);
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase(App.BROADCAST_RESULT)) {

				// The retry needs both remembered strings to be non-empty. They are set only when
				// the user accepts the save dialog in addBeneficiary().
				if (intent.hasExtra(ElevateSMSSBIDActivity.BROADCAST_ELEVATESMSSBID)) {
					if (!tmpAddBeneficiariesName.isEmpty() && !tmpAddBeneficiariesIban.isEmpty()) {
						addBeneficiary(tmpAddBeneficiariesIban, tmpAddBeneficiariesName);
					}
				} else if (intent.hasExtra("TRANSFER")) {
					// Both branches go through updateDisplay, so the lists are rebuilt for the new
					// type.
					if (intent.getBooleanExtra("TRANSFER",true)) {
						comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PREPAR));
                        updateDisplay();
					} else {
						comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));
                        updateDisplay();
					}
				}
			}        
        }
    };

    /**
     * Makes sure the "NOUVEAU BÉNÉFICIAIRE" title is added only before the first custom
     * beneficiary. Nothing in this class sets it back to false.
     */
    private boolean isBenefAlreadyAdded = false;
    /**
     * Opens AddBeneficiaryDialogFragment, with setWithLimit(true) when the user has bredConnect
     * and an installed certificate. The entered name and the upper-cased IBAN become a
     * CustomAccountItem appended to the lower list. With a certificate, the user is then asked
     * whether to save it permanently.
     */
    private void addBeneficiary() {
        AddBeneficiaryDialogFragment dialog = new AddBeneficiaryDialogFragment();
		// L'ajout d'un beneficiaire se fait en fonction du BREDSecure
		// Il faut que le profil d'un utilisateur soit valide et que l'activation BREDSecure ai été effectuée avec succes
		User user = UserManager.getUser();

        // Without bredConnect or a certificate, the dialog opens with its default limit setting.
        if(user != null && user.bredConnect) {
            if(CertificatManager.isUserCertificateInstalled(getActivity(),user)){
                // cree un compte limite
                dialog.setWithLimit(true);
            }
        }	

        dialog.setAddBeneficiaryDialogListener(new AddBeneficiaryDialogFragment.AddBeneficiaryDialogListener() {

            @Override
            public void onFinishAddBeneficiaryDialog(
                    String name, String iban, String bic) {
                if(getActivity() != null) {
                    if(mCreditAdapter.getData() != null) {
                        ArrayList<AccountItem> accountItems = new ArrayList<>();
                        // The title row is added before the first custom item only. Later custom
                        // items are appended under it.
                        if(!isBenefAlreadyAdded) {
                            accountItems.add(new AccountTitleItem("NOUVEAU BÉNÉFICIAIRE"));
                        }
                        // The IBAN is upper-cased with the default locale here and with
                        // Locale.FRENCH when it is saved.
                        accountItems.add(new CustomAccountItem(name, iban.toUpperCase(Locale.getDefault())));
                        mCreditAdapter.addItems(accountItems);
                        isBenefAlreadyAdded = true;

                        User user = UserManager.getUser();

                        // Accepting stores the pair in the tmpAddBeneficiaries fields before
                        // saving, so the receiver can retry with the same values after an
                        // elevation broadcast.
                        if(user != null && CertificatManager.isUserCertificateInstalled(getActivity(),user)) {
                            AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Nouveau bénéficiaire", "Souhaitez-vous ajouter définitivement ce bénéficiaire dans votre liste ?", "Ajouter", (dialog1, which) -> {
                                tmpAddBeneficiariesIban = iban;
                                tmpAddBeneficiariesName = name;
                                addBeneficiary(iban, name);
                            });
                        }
                        mCreditAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

	/**
	 * Saves the beneficiary server-side and confirms it with a dialog. Errors go to the activity's
	 * error manager. The item already added to the lower list stays there whatever the outcome.
	 */
	private void addBeneficiary(String iban, String name) {
		if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
		TransferManager transferManager = new TransferManager();
		// A new TransferManager instance is used for this call, unlike the static getDebitAccounts
		// calls.
		transferManager.addBeneficiary(iban.toUpperCase(Locale.FRENCH), name, new Callback<Boolean>() {
			@Override
			public void success(Boolean result) {
				if (loadingView != null) loadingView.setVisibility(View.GONE);
				if (getActivity() != null)
					AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre bénéficiaire est maintenant dans votre liste.", null);
			}

			@Override
			public void failure(BREDError error) {
				if (loadingView != null) loadingView.setVisibility(View.GONE);
				if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
			}
		});
	}

    /**
     * Turns the two selections into a CurrentTransfer. For a poste in the upper list, the lower
     * item's type decides which fields are filled: poste, beneficiary, custom IBAN, donation, IBAN
     * or PAYLIB contact, each then passed to nextStepNavigation. A lower poste with numeroPoste
     * "080" under activationVirementPELNOE goes to TransferPELStep1Fragment instead. An insurance
     * contract in the upper list is stored in LifeInsuranceSession and loadInsurance runs.
     */
    private void nextStep() {

		Log.e("DEBUG", "nextStep !");
		Log.e("DEBUG", "mDebitAccountSelected = "+mDebitAccountSelected);
		Log.e("DEBUG", "mCreditAccountSelected = "+mCreditAccountSelected);

        // Both selections must exist. Otherwise a toast is shown and nothing else happens.
        if(mDebitAccountSelected == null || mCreditAccountSelected == null) {
            showErrorMessage();
            return;
        }

        // Any other kind of upper item, such as an aggregator item, matches none of these
        // branches, and no transfer is built.
        if (mDebitAccountSelected instanceof AccountPosteItem) {
            AccountPosteItem debitAccount = (AccountPosteItem) mDebitAccountSelected;

            CurrentTransfer transfer = new CurrentTransfer();
            // Non-breaking spaces are stripped from the number, and the poste code and currency
            // code are copied alongside it.
            transfer.compteDebite = debitAccount.numero.replace("\u00A0", "");
            transfer.posteDebite = debitAccount.poste.codeNature;
            transfer.deviseDebite = debitAccount.poste.monnaie.code;
            transfer.interne = debitAccount.interne;

            // Lower items of a type not listed below leave the transfer unsent.
            if (mCreditAccountSelected instanceof AccountPosteItem) {
                AccountPosteItem creditAccount = (AccountPosteItem) mCreditAccountSelected;
                boolean pelActivated = false;
                User user = UserManager.getUser();
                if(user != null)
                    pelActivated = user.activationVirementPELNOE;

				Log.e("PEADEBUG","AccountPosteItem transfer.isPea : "+transfer.isPea);
                // isPea comes from the lower account's comptePEA flag, and stays at its default
                // when the account is null.
                if(creditAccount != null && creditAccount.account != null) {
                    transfer.isPea = creditAccount.account.comptePEA;
					Log.e("PEADEBUG"," debitAccount.account : "+creditAccount.account.comptePEA);
				}
				else{
					Log.e("PEADEBUG"," debitAccount.account == null");
				}
                // The "080" route applies only when the user has activationVirementPELNOE.
                // Otherwise every lower poste follows the normal path below.
                if(pelActivated){
                    if(creditAccount.poste != null && creditAccount.poste.numeroPoste != null && creditAccount.poste.numeroPoste.equalsIgnoreCase("080")){
                        // When virementMax is below virementMin, no amount fits both, so only a
                        // toast is shown. Example: a max of 50 and a min of 100 block the
                        // transfer.
                        if(creditAccount.poste.virementMax.valeur < creditAccount.poste.virementMin.valeur){
                            Toast.makeText(this.getContext(), "Il vous est impossible d'effectuer un virement complémentaire PEL.", Toast.LENGTH_LONG).show();
                        }else{
                            // Virement complementaire PEL
                            transfer.permanent = permanent;
                            Bundle bundle = new Bundle();
                            // This route passes numero and accountNumber unchanged, without
                            // removing non-breaking spaces as the other paths do.
                            transfer.compteDebite = debitAccount.numero;
                            transfer.compteCredite = creditAccount.accountNumber;
                            transfer.posteCredite = creditAccount.poste.numeroPoste;
                            // The credit currency is fixed to "EUR" on this route instead of being
                            // read from the poste.
                            transfer.deviseCredite = "EUR";
                            transfer.poste = creditAccount.poste;
                            transfer.debitPoste = debitAccount;
                            transfer.creditPoste = creditAccount;

                            bundle.putSerializable(TransferPELStep1Fragment.KEY_TRANSFER, transfer);

                            Fragment fragment = new TransferPELStep1Fragment();
                            fragment.setArguments(bundle);

                            FragmentActivity activity = getActivity();
                            if(activity != null && activity instanceof BREDActivity ) {
                                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                if (((BREDActivity) activity).isStopping() == false && transaction != null) {
                                    transaction.replace(R.id.step2Container, fragment);
                                    transaction.commit();
                                }
                            }
                        }
                    }else{
                        // Normal poste-to-poste route: the lower account number has its
                        // non-breaking spaces removed and the poste's code and currency are
                        // copied.
                        transfer.compteCredite = creditAccount.accountNumber.replace("\u00A0", "");
                        transfer.posteCredite = creditAccount.poste.codeNature;
                        transfer.debitPoste = debitAccount;
                        transfer.poste = creditAccount.poste;
                        transfer.deviseCredite = creditAccount.poste.monnaie.code;
                        nextStepNavigation(transfer);
                    }
                }else{
                    transfer.compteCredite = creditAccount.accountNumber.replace("\u00A0", "");
                    transfer.posteCredite = creditAccount.poste.codeNature;
                    transfer.debitPoste = debitAccount;
                    transfer.poste = creditAccount.poste;
                    transfer.deviseCredite = creditAccount.poste.monnaie.code;
                    nextStepNavigation(transfer);
                }
            }
            else if (mCreditAccountSelected instanceof ExternalAccountItem) {
                ExternalAccountItem account = (ExternalAccountItem) mCreditAccountSelected;
                transfer.iban = account.getIBAN();
                // The monthly ceiling is turned into text by string concatenation.
                transfer.plafond = account.getAccount().plafondMensuel.valeur + "";
                transfer.beneficiaryName = account.getAccount().libelle;
                transfer.interne = account.getAccount().interne;
                nextStepNavigation(transfer);
            }
            else if (mCreditAccountSelected instanceof CustomAccountItem) {
                // fromList is false for a beneficiary typed in the dialog, as it is for IBAN
                // items.
                CustomAccountItem account = (CustomAccountItem) mCreditAccountSelected;
                transfer.iban = account.getIBAN();
                transfer.beneficiaryName = account.getBeneficiary();
                transfer.fromList = false;
                nextStepNavigation(transfer);
            }
            else if (mCreditAccountSelected instanceof DonationAccountItem) {
                // Donation: association is set, posteCredite is left empty, and the ceiling comes
                // from virementMax. The two-argument nextStepNavigation sets KEY_DONATION to true.
                DonationAccountItem account = (DonationAccountItem) mCreditAccountSelected;
                transfer.iban = account.getIBAN();
                transfer.permanent = permanent;
                transfer.association = true;
                transfer.compteCredite = account.account.numeroCompte;
                transfer.posteCredite = "";
                transfer.deviseCredite = account.account.monnaie.code;
                transfer.plafond = account.account.virementMax.valeur + "";
                transfer.beneficiaryName = account.account.libelle;
                nextStepNavigation(transfer, true);
            }
            else if (mCreditAccountSelected instanceof IBANAccountItem) {
                // IBAN items carry no beneficiary name, so the label "PONCTUEL" is used.
                IBANAccountItem account = (IBANAccountItem) mCreditAccountSelected;
                transfer.iban = account.getIBAN();
                transfer.fromList = false;
                transfer.beneficiaryName = "PONCTUEL";
                nextStepNavigation(transfer);
            } else if (mCreditAccountSelected instanceof AccountPayLibItem) {
				Log.e("DEBUG", "AccountPayLibItem ---> nextStepNavigation");
                // The whole PAYLIB item travels in the transfer, and step two reads the contact
                // from it.
                AccountPayLibItem account = (AccountPayLibItem) mCreditAccountSelected;
                transfer.payLibItem = account;
                nextStepNavigation(transfer);
            }
        } else if(mDebitAccountSelected instanceof AccountLifeInsuranceContractItem) {
            // The contract is stored in the session before loadInsurance, which continues from
            // there.
            AccountLifeInsuranceContractItem insurance = (AccountLifeInsuranceContractItem)mDebitAccountSelected;
            LifeInsuranceSession.getInstance().contract = insurance;

            loadInsurance(insurance);
        }
    }

    /**
     * Chains three contract requests (detail, infos, relevés), updates the loading text at each
     * step and stores every answer in LifeInsuranceSession. It then merges detail data into the
     * relevé compartments and marks which compartments and supports accept a payment. Finally it
     * either opens InsuranceTransferStep1Fragment with the allowed items or shows an error and
     * returns to the insurance transfer menu.
     */
    private void loadInsurance(AccountLifeInsuranceContractItem insurance){
        String codeContrat = ""+insurance.getContract().numero;
        if (codeContrat != null)
        {
            if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
            if (loadingView != null) loadingView.setLoadingText("Chargement des détails", Color.BLACK);
            AccountManager.getLifeInsuranceDetail(codeContrat, new Callback<LifeInsuranceDetail>() {
                @Override
                public void success(LifeInsuranceDetail data) {
                    // The detail's compartments are copied into a new list, so the later
                    // reassignment of the session field does not change data.contrat.
                    LifeInsuranceSession.getInstance().compartiments = new ArrayList<>(data.contrat.compartiments);
                    LifeInsuranceSession.getInstance().detail = data;

                    if (loadingView != null) loadingView.setLoadingText("Chargement des informations", Color.BLACK);
                    AccountManager.getLifeInsuranceInfos(codeContrat, new Callback<LifeInsuranceInfo>() {
                        @Override
                        public void success(LifeInsuranceInfo data) {
                            LifeInsuranceSession.getInstance().info = data;

                            if (loadingView != null) loadingView.setLoadingText("Chargement des relevés", Color.BLACK);
                            AccountManager.getLifeInsuranceReleves(codeContrat, new Callback<LifeInsuranceReleve>() {
                                @Override
                                public void success(LifeInsuranceReleve data) {

                                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                                    LifeInsuranceSession.getInstance().releve = data;

                                    // Merge step. For each detail compartment with the same
                                    // codeCompartiment (case ignored) in the relevé, descriptive
                                    // fields are copied onto the relevé compartment.
                                    if (LifeInsuranceSession.getInstance().compartiments != null) {
                                        for (LifeInsuranceCompartiment compartiment : LifeInsuranceSession.getInstance().compartiments) {
                                            if (LifeInsuranceSession.getInstance().releve.releve.compartiments != null) {
                                                for (LifeInsuranceCompartiment releveCompartiment : LifeInsuranceSession.getInstance().releve.releve.compartiments) {
                                                    if (releveCompartiment.codeCompartiment.equalsIgnoreCase(compartiment.codeCompartiment)) {
                                                        releveCompartiment.typeCompartiment = compartiment.typeCompartiment;
                                                        releveCompartiment.codeCompartiment = compartiment.codeCompartiment;
                                                        releveCompartiment.nomPdfDis = compartiment.nomPdfDis;
                                                        releveCompartiment.phraseDocInfos = compartiment.phraseDocInfos;
                                                        releveCompartiment.niveauRisque = compartiment.niveauRisque;
                                                        releveCompartiment.montant = compartiment.montant;
                                                        releveCompartiment.taux = compartiment.taux;
                                                        releveCompartiment.couleur = compartiment.couleur;
                                                        if (compartiment.garantiesDetenues != null) {
                                                            for (LifeInsuranceGaranty garantyDetenue : compartiment.garantiesDetenues) {
                                                                if (releveCompartiment.listeSupports != null) {
                                                                    for (LifeInsuranceGaranty garanty : releveCompartiment.listeSupports) {
                                                                        // For supports with the same codeSupport,
                                                                        // descriptive fields flow from the detail guarantee
                                                                        // to the relevé support and holding figures flow
                                                                        // back. The compartment colour ends as that of the
                                                                        // last matched support, and the break stops at the
                                                                        // first match per held guarantee.
                                                                        if (garantyDetenue.codeSupport.equalsIgnoreCase(garanty.codeSupport)) {
                                                                            garanty.libelleSupport = garantyDetenue.libelleSupport;
                                                                            garanty.codeIsin = garantyDetenue.codeIsin;
                                                                            garanty.sensibilite = garantyDetenue.sensibilite;
                                                                            garanty.taux = garantyDetenue.taux;
                                                                            garanty.couleur = garantyDetenue.couleur;
                                                                            releveCompartiment.couleur = garantyDetenue.couleur;
                                                                            garanty.codeSupport = garantyDetenue.codeSupport;
                                                                            garanty.codeGarantie = garantyDetenue.codeGarantie;
                                                                            garanty.codeNature = garantyDetenue.codeNature;
                                                                            garanty.libelleNature = garantyDetenue.libelleNature;
                                                                            garanty.codeCompartimentParent = compartiment.codeCompartiment;
                                                                            garantyDetenue.nombreUC = garanty.nombreUC;
                                                                            garantyDetenue.pourcentage = garanty.pourcentage;
                                                                            garantyDetenue.coursUC = garanty.coursUC;
                                                                            garantyDetenue.montantNet = garanty.montantNet;
                                                                            garantyDetenue.codeCompartimentParent = garanty.codeCompartimentParent;

                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // From here on, the enriched relevé compartments replace the
                                    // detail list in the session, and the relevé's info blocks are
                                    // copied beside them.
                                    LifeInsuranceSession.getInstance().compartiments = LifeInsuranceSession.getInstance().releve.releve.compartiments;
                                    LifeInsuranceSession.getInstance().infosReleve = LifeInsuranceSession.getInstance().releve.releve.infosReleve;
                                    LifeInsuranceSession.getInstance().infosGestionLibre = LifeInsuranceSession.getInstance().releve.releve.infosGestionLibre;
                                    LifeInsuranceSession.getInstance().infosCompartiment = LifeInsuranceSession.getInstance().releve.releve.infosCompartiment;
                                    LifeInsuranceSession.getInstance().infosClient = LifeInsuranceSession.getInstance().releve.releve.infosClient;
                                    LifeInsuranceSession.getInstance().infoGenerales = LifeInsuranceSession.getInstance().releve.releve.infoGenerales;

                                    // Counters used to choose automatic 100 percent allocations
                                    // and to decide whether any payment is possible.
                                    int nbCompartimentsVersementAllow = 0;
                                    int nbSuportsVersementAllow = 0;
                                    boolean isVersementGL = false;

                                    if (LifeInsuranceSession.getInstance().compartiments != null) {

                                        for (LifeInsuranceCompartiment tmpCompartiment : LifeInsuranceSession.getInstance().compartiments) {

                                            // Each compartment starts disallowed and becomes
                                            // allowed only when infos.repartPossible lists its
                                            // code. infos was set by displayCreditInsurance, so
                                            // that call must have succeeded first.
                                            tmpCompartiment.versementAllow = false;

                                            if (LifeInsuranceSession.getInstance().infos != null &&
                                                    LifeInsuranceSession.getInstance().infos.repartPossible != null &&
                                                    LifeInsuranceSession.getInstance().infos.repartPossible.infosSaisieCompartiment != null &&
                                                    LifeInsuranceSession.getInstance().infos.repartPossible.infosSaisieCompartiment.compartiments != null) {
                                                for (LifeInsuranceCompartiment compartiment : LifeInsuranceSession.getInstance().infos.repartPossible.infosSaisieCompartiment.compartiments) {

                                                    // The supports of an allowed compartment are
                                                    // themselves allowed only when listeChoixSupports
                                                    // holds their code (case ignored).
                                                    if (compartiment.code.equalsIgnoreCase(tmpCompartiment.codeCompartiment)) {
                                                        tmpCompartiment.versementAllow = true;

                                                        for (LifeInsuranceGaranty tmpGaranty : tmpCompartiment.listeSupports) {
                                                            tmpGaranty.versementAllow = false;

                                                            for (LifeInsuranceGaranty garanty : compartiment.listeChoixSupports) {
                                                                if (garanty.code.equalsIgnoreCase(tmpGaranty.codeSupport)) {
                                                                    tmpGaranty.versementAllow = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Counts allowed compartments and allowed supports across all
                                    // compartments.
                                    if (LifeInsuranceSession.getInstance().compartiments != null) {
                                        for (LifeInsuranceCompartiment tmpCompartiment : LifeInsuranceSession.getInstance().compartiments) {
                                            if (tmpCompartiment.versementAllow) {
                                                nbCompartimentsVersementAllow++;
                                            }
                                            for (LifeInsuranceGaranty tmpGaranty : tmpCompartiment.listeSupports) {
                                                if (tmpGaranty.versementAllow) {
                                                    nbSuportsVersementAllow++;
                                                }
                                            }
                                        }
                                    }

                                    // With exactly one allowed compartment, a non-"GL" compartment
                                    // gets 100 percent. A "GL" one sets isVersementGL, and when
                                    // exactly one support is allowed overall, both the compartment
                                    // and that support get 100 percent.
                                    if (nbCompartimentsVersementAllow == 1) {
                                        if (LifeInsuranceSession.getInstance().compartiments != null) {
                                            for (LifeInsuranceCompartiment tmpCompartiment : LifeInsuranceSession.getInstance().compartiments) {
                                                if (tmpCompartiment.versementAllow) {
                                                    // A null typeCompartiment here would throw, because
                                                    // this check has no null guard.
                                                    if (tmpCompartiment.typeCompartiment.equalsIgnoreCase("GL")) {
                                                        isVersementGL = true;

                                                        if (nbSuportsVersementAllow == 1) {
                                                            tmpCompartiment.tauxSelected = 100.0;
                                                            tmpCompartiment.isCompartimentUnique = true;

                                                            for (LifeInsuranceGaranty tmpGaranty : tmpCompartiment.listeSupports) {
                                                                if (tmpGaranty.versementAllow) {
                                                                    tmpGaranty.tauxSelected = 100.0;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        tmpCompartiment.tauxSelected = 100.0;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Continues when some compartment is allowed and, for "GL",
                                    // some support too. Example: one "GL" compartment with no
                                    // allowed support fails this test and the complementary
                                    // payment error is shown.
                                    if (nbCompartimentsVersementAllow != 0 && (!isVersementGL || (nbSuportsVersementAllow != 0))) {
                                        // Flat list holding each allowed compartment followed by
                                        // its allowed supports. It is stored in the session for
                                        // the next step.
                                        ArrayList<Object> listRepart = new ArrayList<>();
                                        if(LifeInsuranceSession.getInstance().compartiments != null) {
                                            for (LifeInsuranceCompartiment tmpCompartiment : LifeInsuranceSession.getInstance().compartiments) {
                                                if (tmpCompartiment.versementAllow) {
                                                    listRepart.add(tmpCompartiment);
                                                    if (tmpCompartiment.listeSupports != null && !tmpCompartiment.listeSupports.isEmpty()) {
                                                        for (LifeInsuranceGaranty tmpGaranty : tmpCompartiment.listeSupports) {
                                                            if (tmpGaranty.versementAllow) {
                                                                listRepart.add(tmpGaranty);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (!listRepart.isEmpty()) {
                                            // A single entry is a compartment with no allowed
                                            // support. It gets 100 percent unless both
                                            // typeCompartiment and typePoche are null or "GL". In
                                            // that case it needs an allowed entry in
                                            // listeChoixSupports, or the flow stops with a dialog
                                            // and returns to the insurance transfer menu.
                                            if (listRepart.size() == 1) {
                                                Object tmpObject = listRepart.get(0);
                                                if (tmpObject instanceof LifeInsuranceCompartiment) {
                                                    LifeInsuranceCompartiment tmpCompartiment = (LifeInsuranceCompartiment) tmpObject;
                                                    if (tmpCompartiment.typeCompartiment != null && !tmpCompartiment.typeCompartiment.equalsIgnoreCase("GL")) {
                                                        tmpCompartiment.tauxSelected = 100.0;
                                                        tmpCompartiment.isCompartimentUnique = true;
                                                    } else if (tmpCompartiment.typePoche != null && !tmpCompartiment.typePoche.equalsIgnoreCase("GL")) {
                                                        // typePoche is checked only when typeCompartiment
                                                        // did not already settle the case.
                                                        tmpCompartiment.tauxSelected = 100.0;
                                                        tmpCompartiment.isCompartimentUnique = true;
                                                    } else {
                                                        if (tmpCompartiment.listeChoixSupports != null && !tmpCompartiment.listeChoixSupports.isEmpty()) {
                                                            boolean isNotResoureAgregee = false;

                                                            for (LifeInsuranceGaranty tmpGaranty : tmpCompartiment.listeChoixSupports) {
                                                                if (tmpGaranty.versementAllow) {
                                                                    isNotResoureAgregee = true;
                                                                }
                                                            }

                                                            // No allowed support among the choices: the user is
                                                            // told that no payment is possible and sent back to
                                                            // the insurance transfer menu.
                                                            if (isNotResoureAgregee == false) {
                                                                AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information", "Versement complémentaire impossible sur ce contrat nous vous invitons à vous rapprochez de votre conseiller.", null);
                                                                MainActivity.thisRef.setSelectedItem(MenuItemKey.INSURANCE_TRANSFER);

                                                                return;
                                                            }
                                                        } else {
                                                            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Information", "Versement complémentaire impossible sur ce contrat nous vous invitons à vous rapprochez de votre conseiller.", null);
                                                            MainActivity.thisRef.setSelectedItem(MenuItemKey.INSURANCE_TRANSFER);

                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                            // The list is stored before the next fragment is
                                            // created, so it can be read from the session.
                                            LifeInsuranceSession.getInstance().listRepart = listRepart;

                                            // The next fragment receives the versement data and
                                            // acts from displayCreditInsurance together with the
                                            // contract item. Its loading callbacks drive this
                                            // fragment's loading view.
                                            if(isDetached() == false) {
											InsuranceTransferStep1Fragment fragment = InsuranceTransferStep1Fragment.newInstance(mLifeInsuranceVersement, mLifeInsuranceActe, insurance);

											fragment.setTransferInterface(new InsuranceTransferStep1Fragment.TransferLoadingInterface() {

											    @Override
											    public void startLoading() {
                                                    if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
											    }

                                                @Override
                                                public void endLoading() {
                                                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                                                }
                                            });
                                                // Same commit guard as nextStepNavigation, here also
                                                // requiring a non-stopping BREDActivity.
                                                FragmentActivity activity = getActivity();
                                                if(activity != null && activity instanceof BREDActivity && !((BREDActivity) activity).isStopping()) {
                                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                            transaction.replace(R.id.step2Container, fragment);
                                            transaction.commit();
                                        }
                                            }
                                        } else {
                                            // An empty listRepart returns to the insurance
                                            // transfer menu and shows an error dialog.
                                            MainActivity.thisRef.setSelectedItem(MenuItemKey.INSURANCE_TRANSFER);
                                            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Versement impossible sur le(s) support(s) détenu(s). Pour faire un versement sur un autre support, nous vous invitons à contacter votre Conseiller.", 0), getActivity());
                                        }
                                    } else {
                                        // Reached when no compartment is allowed, or for "GL" when
                                        // no support is allowed either.
                                        AlertDialogBuilder.errorDialog(new BREDError("Echec de la demande", "Versement complémentaire impossible sur ce contrat nous vous invitons à vous rapprochez de votre conseiller.", 0), getActivity());
                                        MainActivity.thisRef.setSelectedItem(MenuItemKey.INSURANCE_TRANSFER);
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                                    if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                                }
                            });
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (loadingView != null) loadingView.setVisibility(View.GONE);
                            if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    });
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) loadingView.setVisibility(View.GONE);
                    if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        }
    }


    /**
     * Default for every transfer that is not a donation.
     */
    private void nextStepNavigation(CurrentTransfer transfer) {
        nextStepNavigation(transfer, false);
    }

    /**
     * Copies permanent into the transfer and the bundle, then replaces step2Container with
     * MyTransferStep2Fragment. That fragment gets this fragment as its transferNavigationInterface
     * and calls transferDone when the transfer ends.
     */
    private void nextStepNavigation(CurrentTransfer transfer, boolean association) {
        transfer.permanent = permanent;
        Bundle bundle = new Bundle();
        bundle.putSerializable(MyTransferStep2Fragment.KEY_TRANSFER, transfer);
        bundle.putBoolean(MyTransferStep2Fragment.KEY_DONATION, association);
        bundle.putBoolean(MyTransferStep2Fragment.KEY_ISPERMANENT, permanent);

        MyTransferStep2Fragment fragment = new MyTransferStep2Fragment();
        fragment.setTransferInterface(this);
        fragment.setArguments(bundle);


        // The loading view and cacheView are toggled together, as in nextStpQRCode.
        fragment.setLoadingInterface(new LoadingInterface() {

            @Override
            public void start() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (cacheView != null) {
                    cacheView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void stop() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (cacheView != null) {
                    cacheView.setVisibility(View.GONE);
                }
            }
        });

        // The replace is skipped when there is no activity, when it is not a BREDActivity, or when
        // it is stopping. In those cases the step-two area stays as it was.
        FragmentActivity activity = getActivity();
        if(activity != null && activity instanceof BREDActivity) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            if (((BREDActivity) activity).isStopping() == false && transaction != null) {
                transaction.replace(R.id.step2Container, fragment);
                transaction.commit();
            }
        }
    }

    /**
     * Resets the type to punctual and reloads. Through updateDisplay this also clears both
     * selections and the lower list.
     */
    @Override
    public void transferDone() {
		Log.e("setSpecificValue", "TRANSFER DONE");

		comboAdapter.setSelectionSelected(new AccountSelectionItem(TYPE_SELECTION_PUNCTUAL));
        updateDisplay();
    }

    /**
     * Adds one sentence for each index still below zero. With both at -1, both sentences appear in
     * the toast.
     */
    private void showErrorMessage() {
        String errorMessage = "";
        if (debitAccountSelectedIndex < 0) {
            errorMessage += "Veuillez choisir un compte à débiter. ";
        }
        if (creditAccountSelectedIndex < 0) {
            errorMessage += "Veuillez choisir un compte à créditer. ";
        }

        Toast.makeText(this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the lower list with the single chosen contact, passed to setDatas as the
     * preselected item.
     */
    private void displayPaylibCredit(AccountPayLibItem account)
    {
        ArrayList<AccountItem> accountItems = new ArrayList<>();
        // Utiliser uniquement le compte selectionne

        accountItems.add(account);

        mCreditAdapter.setDatas(accountItems,account);

        mCreditAdapter.notifyDataSetChanged();
    }

	/**
	 * Loads the recipients of an aggregated account. "Interne" recipients are shown as the
	 * mAgregator account whose id equals id_target_account, and all others as AggregatorItem. With
	 * no recipients, the lower list is emptied.
	 */
	private void displayCreditAgregatorAccount(String idAccount) {

		mCreditLoadingView.setVisibility(View.VISIBLE);
        TransferManager transferManager = new TransferManager();
		transferManager.getAgregatorCreditor(idAccount, new Callback<AccountAggregatorTransfer>() {
			@Override
			public void success(AccountAggregatorTransfer data) {
				if (Safety.isSafeFragment(MyTransferFragment.this)) {
					mCreditLoadingView.setVisibility(View.GONE);
					ArrayList<AccountItem> accountItems = new ArrayList<>();

                    //Affichage des bénéficiaires s'ils existent
					if (data.recipients != null && !data.recipients.isEmpty()) {

						accountItems.add(new AccountTitleItem("BÉNÉFICIAIRES"));
						for(AccountAggregatorTransfer.AggregatorRecipients recipient : data.recipients){
							// Only the first account with a matching id is added. An internal
							// recipient with no match is left out.
							if(recipient.category != null && recipient.category.equalsIgnoreCase("Interne")){
								for(AccountAggregator account : mAgregator.accounts) {
                                    if (recipient.id_target_account.equalsIgnoreCase(account.id)) {
                                        AccountAggregatorItem item = new AccountAggregatorItem();
                                        item.accountNumber = account.number;
                                        item.aggregator = account;
                                        item.isCreditAccount = true;
                                        accountItems.add(item);
                                        break;
                                    }
                                }
							}
							else{
								// External recipients become items built directly from the
								// recipient data.
								AggregatorItem recipientItem = new AggregatorItem(recipient);
								recipientItem.isCreditAccount = true;
								accountItems.add(recipientItem);
							}
						}
					}
					// Runs only while the fragment passes Safety.isSafeFragment, like the rest of
					// this callback.
					mCreditAdapter.setDatas(accountItems);
				}
			}

			@Override
			public void failure(BREDError error) {
				if (Safety.isSafeFragment(MyTransferFragment.this)) {
					mCreditLoadingView.setVisibility(View.GONE);
					if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
				}
			}
		});
	}

	/**
	 * Loads the contract's acts. Error messages attached to the act with code "310" are joined and
	 * shown, and the flow stops there. Otherwise the versement infos are fetched and stored in the
	 * field and in LifeInsuranceSession, where loadInsurance needs them. Each RIB choice becomes a
	 * lower-list item, preselected when there is only one.
	 */
	private void displayCreditInsurance(final AccountLifeInsuranceContractItem account) {

		loadingView.setVisibility(View.VISIBLE);
		AccountManager.getLifeInsuranceActes(account.getContract().numero + "", new Callback<LifeInsuranceActe>() {
			@Override
			public void success(LifeInsuranceActe lifeInsuranceActe) {

				// A null answer or null acts leave the loading view visible and the lower list
				// unchanged.
				if(lifeInsuranceActe != null && lifeInsuranceActe .actes != null) {
                    LifeInsuranceSession.getInstance().actes = lifeInsuranceActe;
					mLifeInsuranceActe = lifeInsuranceActe;

					String errorMessage = "";
					if (lifeInsuranceActe != null && lifeInsuranceActe.actes != null)
					{
						for (LifeInsuranceActeItem item : lifeInsuranceActe.actes)
						{
							// Messages are concatenated with no separator between them.
							if (item.code.equalsIgnoreCase("310"))
							{
								if (item.erreurs != null && !item.erreurs.isEmpty())
								{
									for (LifeInsuranceActeItem.LifeInsuranceActeItemError erreur : item.erreurs)
									{
										errorMessage += erreur.message;
									}
								}
							}
						}

						// Any message blocks the payment. The dialog shows the joined text.
						if (!errorMessage.isEmpty()) {
							AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Information", errorMessage, null);
							loadingView.setVisibility(View.GONE);
						}
                        else {
                            // The contract number is turned into text by string concatenation for
                            // both requests.
                            AccountManager.getLifeInsuranceInfosVersement(account.getContract().numero + "", new Callback<LifeInsuranceVersement>() {
                                @Override
                                public void success(LifeInsuranceVersement data) {
                                    mLifeInsuranceVersement = data;
                                    LifeInsuranceSession.getInstance().infos = data;
                                    loadingView.setVisibility(View.GONE);
                                    ArrayList<AccountItem> accountItems = new ArrayList<>();

                                    AccountLifeInsuranceVersementItem insuranceVersement = null;
                                    if (data != null && data.ribs != null && data.ribs.ribs != null && data.ribs.ribs.listeChoixRib != null) {
                                        for (ListeChoixRib rib : data.ribs.ribs.listeChoixRib) {
                                            insuranceVersement = new AccountLifeInsuranceVersementItem(rib);
                                            accountItems.add(insuranceVersement);
                                        }
                                    }

                                    // A single RIB is passed to setDatas as the item to preselect.
                                    if (accountItems.size() == 1 && insuranceVersement != null) {
                                        mCreditAdapter.setDatas(accountItems, insuranceVersement);
                                        mCreditAdapter.notifyDataSetChanged();
                                    } else {
                                        mCreditAdapter.setDatas(accountItems);
                                        mCreditAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (Safety.isSafeFragment(MyTransferFragment.this)) {
                                        loadingView.setVisibility(View.GONE);
                                        if (getActivity() != null)
                                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                    }
                                }
                            });
                        }
					}
                }
			}

			@Override
			public void failure(BREDError error) {
				if (Safety.isSafeFragment(MyTransferFragment.this)) {
					loadingView.setVisibility(View.GONE);
					if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
				}
			}
		});
	}

    /**
     * Opens RetrieveContactDialogFragment, committed with commitAllowingStateLoss so it can be
     * added even after the activity state is saved. A chosen contact becomes an AccountPayLibItem
     * shown as the only lower choice. Cancelling returns to the transfer menu through
     * MainActivity.thisRef.
     */
    private void displayContactForPaylib()
    {
        final RetrieveContactDialogFragment retrieveContactDialogFragment = new RetrieveContactDialogFragment();
        retrieveContactDialogFragment.setRetrieveContactDialogListener(new RetrieveContactDialogFragment.RetrieveContactDialogListener() {

            @Override
            public void retrieveContact(PaylibContact contact) {
                retrieveContactDialogFragment.dismiss();
                AccountPosteItem accountPosteItem = null;
                // The upper item is passed on only when it is an AccountPayLibItem. Otherwise the
                // new item is built with a null poste.
                if(mDebitAccountSelected instanceof AccountPayLibItem)
                {
                    accountPosteItem = (AccountPosteItem) mDebitAccountSelected;
                }

                AccountPayLibItem accountPayLibItem = new AccountPayLibItem(contact,accountPosteItem);
                displayPaylibCredit(accountPayLibItem);
            }

            @Override
            public void cancel() {
                // Cancelling switches the main menu to the transfer item before dismissing the
                // picker.
                MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                retrieveContactDialogFragment.dismiss();
            }
        });

		// The picker is added only while the activity exists and is not finishing.
		if (getActivity() != null && !getActivity().isFinishing() && getActivity().getSupportFragmentManager() != null) {

			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(retrieveContactDialogFragment, "retrieveContactDialogFragment");
			fragmentTransaction.commitAllowingStateLoss();
		}
    }

    /**
     * Fetches credit accounts for the debit poste's numero, the current mode and the optional
     * IDPM. It resets creditAccounts and epargneList, and when the user has
     * activationVirementPELNOE it also fetches the PEL list, keeping "080" postes, before calling
     * updateDataCredit. If that list fails, the lower list is still built, without those postes.
     */
    private void displayCreditAccountForAccount(AccountPosteItem accountPosteItem) {
		Bundle bundle = this.getArguments();
		String idPm = null;
		if (bundle != null) {
			idPm = bundle.getString("IDPM");
		}
		mCreditLoadingView.setVisibility(View.VISIBLE);
        TransferManager transferManager = new TransferManager();
		transferManager.getCreditAccounts(accountPosteItem.numero, permanent, idPm, new Callback<CreditAccounts>() {
			@Override
			public void success(CreditAccounts result) {
				if (Safety.isSafeFragment(MyTransferFragment.this)) {
					// creditAccounts must start empty here, because updateDataCredit only appends
					// to it.
					creditAccountSelectedIndex = -1;
					creditAccounts = new ArrayList<>();
					if(epargneList != null){
                        epargneList.clear();
                    }else{
                        epargneList = new ArrayList<>();
                    }
					User user = UserManager.getUser();

                    // updateDataCredit waits for the second request, so that epargneList is filled
                    // before the lower list is built.
                    if(user != null && user.activationVirementPELNOE){
						//SHOW PEL Credit
                        TransferManager transferManager = new TransferManager();
                        transferManager.getPELList(new Callback<Epargnes>() {
                            @Override
                            public void success(Epargnes epargnes) {
                                if (Safety.isSafeFragment(MyTransferFragment.this)) {
                                    mCreditLoadingView.setVisibility(View.GONE);
                                    if(epargnes != null && epargnes.mesPel != null){
                                        for(Poste poste: epargnes.mesPel){
                                            // numeroPoste is compared without a null check. Only
                                            // "080" postes are kept.
                                            if(poste.numeroPoste.equalsIgnoreCase("080")){
                                                epargneList.add(poste);
                                            }
                                        }
                                    }
									updateDataCredit(result, accountPosteItem);
                                }
                            }

                            // A failure of the second request is not reported to the user. The
                            // lower list is built from the first answer alone.
                            @Override
                            public void failure(BREDError error) {
                                mCreditLoadingView.setVisibility(View.GONE);
                                updateDataCredit(result, accountPosteItem);
                            }
                        });
                    }else{
                        // Without the flag, the lower list is built at once and epargneList stays
                        // empty.
                        mCreditLoadingView.setVisibility(View.GONE);
                        updateDataCredit(result, accountPosteItem);
                    }
				}
			}

			@Override
			public void failure(BREDError error) {
				if (Safety.isSafeFragment(MyTransferFragment.this)) {
					mCreditLoadingView.setVisibility(View.GONE);
					if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
				}
			}
		});
    }

    /**
     * Loads donation recipients for the given account number and rebuilds the lower list through
     * updateDataCreditDonation. Errors go to the activity's error manager.
     */
    private void displayDonation(String accountNumero) {
        loadingView.setVisibility(View.VISIBLE);

        TransferManager transferManager = new TransferManager();
        transferManager.getCreditAccountsDonation(accountNumero, new Callback<CreditAccounts>() {
            @Override
            public void success(CreditAccounts result) {
                if(loadingView != null)loadingView.setVisibility(View.GONE);

                // The lists are reset before updateDataCreditDonation appends to creditAccounts
                // and iterates over it.
                creditAccountSelectedIndex = -1;
                creditAccounts = new ArrayList<Object>();
                if(epargneList != null){
                    epargneList.clear();
                }else{
                    epargneList = new ArrayList<>();
                }

                updateDataCreditDonation(result);
            }

            @Override
            public void failure(BREDError error) {
                if(loadingView != null)loadingView.setVisibility(View.GONE);
                if(getActivity() != null)((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

}
