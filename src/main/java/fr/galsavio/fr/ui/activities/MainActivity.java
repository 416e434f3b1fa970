/*
 * Hosts the signed-in home screen. It is one activity that swaps fragments into content_frame and
 * drives a side drawer menu, a bottom navigation bar with a second-level strip, a keyword search
 * over menu items and a floating quick-action button. Most navigation paths end in selectItem: the
 * drawer, the bottom bar, search results, deep-link extras, and fragments calling setSelectedItem
 * through the static thisRef. selectItem either starts another activity or builds a fragment and
 * passes it to displayFragmentOnRoot with a matching bottom menu. constructMenu loads the current
 * space's menu asynchronously and then builds the drawer, floating menu, badges and bottom bar.
 * changeSpace and changeAccountList rerun that chain after a server-side change. Shared state
 * lives in static fields and in UserManager's current user, so callbacks check for null or
 * isStillActive before touching views.
 */
package fr.galsavio.fr.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.brilenex.android.topsheet.TopSheetDialog;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.AdvisorManager;
import fr.galsavio.fr.data.managers.BannerManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.managers.ChatManager;
import fr.galsavio.fr.data.managers.MailManager;
import fr.galsavio.fr.data.managers.SSOManager;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.data.models.BourseInfo;
import fr.galsavio.fr.data.models.CRM.CRMOffer;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransactions;
import fr.galsavio.fr.data.models.LaunchingParameters;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.MailListType;
import fr.galsavio.fr.data.models.Meeting.AdvisorMeeting;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.MoneyPitchTemp;
import fr.galsavio.fr.data.models.OperationTemp;
import fr.galsavio.fr.data.models.PendingValidation;
import fr.galsavio.fr.data.models.SecureMessage;
import fr.galsavio.fr.data.models.Survey;
import fr.galsavio.fr.data.models.Univers;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.ImmoFinanceFragment;
import fr.galsavio.fr.immo.ImmoHomeFragment;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.ImmoMovingFragment;
import fr.galsavio.fr.immo.ImmoPrepareFragment;
import fr.galsavio.fr.immo.model.ImmoPartner;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.adapters.BottomMenuAdapter;
import fr.galsavio.fr.ui.adapters.ExpandableMenuAdapter;
import fr.galsavio.fr.ui.adapters.FloatingMenuAdapter;
import fr.galsavio.fr.ui.adapters.SearchAdapter;
import fr.galsavio.fr.ui.adapters.items.BREDMenuItem;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.AccountAggregator.AccountAggregatorFragment;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.BottomMenuManager;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.HomeFragment;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MenuManager;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyBudgetFragment;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyBudgetItemFragment;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyCardFragment;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyLifeInsuranceStatsFragment;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MySearchFragment;
import fr.galsavio.fr.ui.fragments.AlertFragment;
import fr.galsavio.fr.ui.fragments.BeneficiariesFragment;
import fr.galsavio.fr.ui.fragments.CagnotteFragment;
import fr.galsavio.fr.ui.fragments.ChatFragment;
import fr.galsavio.fr.ui.fragments.CheckCommandFragment;
import fr.galsavio.fr.ui.fragments.CurrencyFragment;
import fr.galsavio.fr.ui.fragments.EcodeFragment;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.ECHomeFragment;
import fr.galsavio.fr.ui.fragments.Flows.FlowHistoryFragment;
import fr.galsavio.fr.ui.fragments.Flows.FlowSignatureFragment;
import fr.galsavio.fr.ui.fragments.Flows.FlowSubscriptionFragment;
import fr.galsavio.fr.ui.fragments.Flows.FlowSummaryFragment;
import fr.galsavio.fr.ui.fragments.Flows.FlowTransferHomeFragment;
import fr.galsavio.fr.ui.fragments.FundOrderFragment;
import fr.galsavio.fr.ui.fragments.FundOrderHistoryFragment;
import fr.galsavio.fr.ui.fragments.IBANFragment;
import fr.galsavio.fr.ui.fragments.IntradayFragment;
import fr.galsavio.fr.ui.fragments.LegalInformationsFragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.InsuranceFragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.LifeInsuranceCompartimentFragment;
import fr.galsavio.fr.ui.fragments.LifeInsurance.LifeInsuranceDetailFragment;
import fr.galsavio.fr.ui.fragments.Mail.MailFolderFragment;
import fr.galsavio.fr.ui.fragments.Mail.MailListFragment;
import fr.galsavio.fr.ui.fragments.Mail.MailRealmListFragment;
import fr.galsavio.fr.ui.fragments.Mail.NewMailActivity;
import fr.galsavio.fr.ui.fragments.MoneyPitchFragment;
import fr.galsavio.fr.ui.fragments.MyAccountListFragment;
import fr.galsavio.fr.ui.fragments.Operations.MyOperationFragment;
import fr.galsavio.fr.ui.fragments.ParametersV2Fragment;
import fr.galsavio.fr.ui.fragments.Pending.PendingApplicationContractFragment;
import fr.galsavio.fr.ui.fragments.Pending.PendingApplicationOtherFragment;
import fr.galsavio.fr.ui.fragments.Pending.PendingApplicationTransferFragment;
import fr.galsavio.fr.ui.fragments.Pending.PendingApplicationTransferIncomingFragment;
import fr.galsavio.fr.ui.fragments.PosteDetailFragment;
import fr.galsavio.fr.ui.fragments.PrelevementCreancierFragment;
import fr.galsavio.fr.ui.fragments.PrelevementOperationsFragment;
import fr.galsavio.fr.ui.fragments.PrelevementOppositionFragment;
import fr.galsavio.fr.ui.fragments.PviFragment;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementDashboardFragment;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementExpertsFragment;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementFragment;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementSimulationMenuFragment;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementUtil;
import fr.galsavio.fr.ui.fragments.Safe.SafeEntityFragment;
import fr.galsavio.fr.ui.fragments.Safe.SafeFragment;
import fr.galsavio.fr.ui.fragments.SignFragment;
import fr.galsavio.fr.ui.fragments.SimulatorListFragment;
import fr.galsavio.fr.ui.fragments.Subscription.SubscriptionListFragment;
import fr.galsavio.fr.ui.fragments.TransferFragment;
import fr.galsavio.fr.ui.fragments.TutoFragment;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.AnimRevealCircular;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.AppRater;
import fr.galsavio.fr.utils.BREDIcon;
import fr.galsavio.fr.utils.Dim;
import fr.galsavio.fr.utils.HardwareButtonBroadcastReceiver;
import fr.galsavio.fr.utils.LegalInfos;
import fr.galsavio.fr.utils.OnBackPressListener;
import fr.galsavio.fr.utils.Popup;
import fr.galsavio.fr.utils.PopupInfo;
import fr.galsavio.fr.utils.SpaceManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the profile and disconnect buttons wired in init. The
 * drawer, bottom bar, search list and floating menu each install their own listeners in onCreate,
 * init or generateFabMenu.
 */
public class MainActivity extends BREDActivity implements View.OnClickListener {

    /**
     * Static handle to the live activity. init sets it, while onDestroy and the DISCONNECT case
     * clear it. Static methods, adapters and network callbacks reach the activity through it, so
     * code running after destruction sees null and must check before use.
     */
    public static MainActivity thisRef;
    /**
     * Menu of the space currently shown. Each successful constructMenu replaces it. After the
     * first load, the fab, badge, top sheet and token code read its universKey without checking it
     * for null.
     */
    public static MainMenu mMainMenu;
    public boolean displayPfmSearchScreen;
    private LoadingView mainLoadingView;
    private ExpandableMenuAdapter menuAdapter;
    private BottomMenuAdapter bottomMenuAdapter;
    private RecyclerView mBottomMenuSecond;
    private HardwareButtonBroadcastReceiver mReceiver;
    /**
     * Key of the screen last committed by selectItem or loadFirstScreen. selectItem compares it
     * with SAFE_RELEVE to decide on a second delayed commit. changeSpace and changeAccountList
     * reset it to null.
     */
    private MenuItemKey currentItem;
    /**
     * Static parent for PopupInfo banners, used by displayPopup and getP3FTransactions. Both skip
     * showing anything while it is null.
     */
    private static ViewGroup mainContainer;
    private FloatingMenuAdapter fabMenuListAdapter;
    /**
     * Count returned by getNewContractCount. Together with pending_email_count it decides in
     * displayMenuBadge whether the fab badge shows: it shows when either count is above zero.
     */
    private int pending_action_count = 0;
    /**
     * Unread-message count from retrieveNewMessageCount. descreaseNewMailCount lowers it by one
     * when a message is read, never below zero.
     */
    private int pending_email_count = 0;
    /**
     * Message id passed into MailListFragment on the next mail selection. setIdMsg sets it and
     * nothing here clears it, so a later mail screen reuses the same id.
     */
    private String idMsg = null;

    /**
     * JSON parsed from the launching_parameters extra. SIMULATORS passes it on and keeps it.
     * OFFERS, PENDING_APPLICATION, PENDING_CONTRACT and PENDING_DEMAND pass or drop it and then
     * set it to null, so those screens use it at most once.
     */
    private JsonObject crmParams;
    /**
     * Flipped by the search field's focus listener and forced true by its click listener.
     * showSearchBar turns it into the visibility of the search results panel.
     */
    private boolean isSearchButtonDisplayed = false;
    private EditText searchViewEdittext;
    private LinearLayout searchResultContainer;
    private LinearLayout searchDefaultContainer;
    private SearchAdapter searchAdapter;
    private ListView listSearch;
    private RelativeLayout spaceTopButton;
    private RelativeLayout headerButton;
    private FloatingActionButton fabMenuActions;
    /**
     * Items of the floating quick-action menu, rebuilt by initFloatingMenu. The carousel reads it
     * to pick the icon shown on the fab.
     */
    private ArrayList<BREDMenuItem> fabList = new ArrayList<BREDMenuItem>();
    /**
     * Guard read by every delayed carousel runnable before it acts. Clearing it in fabAnimationEnd
     * or onDestroy makes steps already posted do nothing when they fire.
     */
    private boolean isFabAnimationStarted = false;
    /**
     * Position in fabList of the icon the carousel shows. carrouselAnimation advances it and
     * resets it to 0 when it reaches the end or a redirect is flagged.
     */
    private int carrousselIndex = 0;
    private AppCompatImageView hideBackground;
    /**
     * Open state of the floating quick-action panel. displayFloatingMenu toggles it on each fab
     * tap.
     */
    private boolean isFabMenuOpen = false;
    private BredAppCompatTextViewV5ProRegular badgeFab;
    private FrameLayout fabMenu;
    private AppCompatTextView headerTitle;
    private RecyclerView fabMenuList;
    private LoadingView loadingViewTopMenu;
    /**
     * Set by the IMMO_REDIRECT and RETIREMENT_REDIRECT cases. The next carousel step then resets
     * the index and clears this flag instead of rotating the icon, and a pending 250 ms icon swap
     * is skipped.
     */
    private boolean isRedirect = false;
    /**
     * Static PopupInfo currently shown. displayPopup and the P3F popup dismiss it before creating
     * a replacement.
     */
    private static PopupInfo popup;
    private LinearLayout fabRetirement;
    /**
     * Contract handed over by setSelectedItemInsurance for the INSURANCE_TRANSFER screen. It is
     * set to null right after that screen is built.
     */
    private LifeInsuranceContract mLifeInsuranceContract;
    /**
     * True from init until onDestroy. CRM, Bourse and space-change callbacks check it so they do
     * not open dialogs or rebuild menus on a destroyed activity.
     */
    private boolean isStillActive;
    private ChipGroup mChipsContainer;
    /**
     * Bottom navigation item last chosen outside the Menu entry. Only the debug logging in the
     * navigation listener reads it.
     */
    private MenuItem menuItemSelected = null;
    private ExpandableListView mExpandableListView;
    private AppCompatTextView spaceAccountTitle;
    private LinearLayout bottomMenuContainer;
    private FrameLayout mPopupContainer;
    private Popup mPopup;
    /**
     * Makes the SELECT_ITEM deep-link extra apply only once in onResume. Later resumes of the same
     * intent do not navigate again.
     */
    private boolean isAlreadyRedirect = false;
    /**
     * Drawer panel, found under the id left_drawer. Its visibility is the only record of whether
     * the menu is open: displayMenu sets it and isMenuExpand reads it.
     */
    private LinearLayout mDrawerRight;
    /**
     * Fragment whose commit threw in displayFragmentOnRoot. onPostResume commits it once the
     * activity has resumed and then clears it.
     */
    private Fragment pendingFragment;
    /**
     * Menu key taken from the launching_parameters extra in onCreate.
     */
    private MenuItemKey pendingItem;
    private BottomNavigationView navigationView;


    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before init, because init looks up every view with
        // findViewById and would get nulls otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(null);

        // When the broadcast fires, the receiver's callback shows the hideBackground overlay
        // through setScreenSecure. onResume removes the overlay again through deleteScreenSecure.
        mReceiver = new HardwareButtonBroadcastReceiver(view -> setScreenSecure());

        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered for ACTION_CLOSE_SYSTEM_DIALOGS. onDestroy unregisters it; the two calls must
        // stay paired or the receiver leaks.
        registerReceiver(mReceiver, filter);

        // Binds views and sets thisRef. It must run before the listeners below are attached and
        // before loadFirstScreen, which uses the bottom menu container and the badge view.
        init();

        // The extra carries a menu key and a JSON string of parameters. Any cast or parse failure
        // is swallowed, leaving crmParams null, while pendingItem may already have been set.
        if (getIntent().getSerializableExtra("launching_parameters") != null) {
            String params = "{}";
            try {
                LaunchingParameters launchingParameters = (LaunchingParameters) getIntent().getSerializableExtra("launching_parameters");
                pendingItem = launchingParameters.menuItemKey;
                params = launchingParameters.params;

                // The params string must hold a JSON object. Any other JSON value fails the
                // JsonObject cast and ends in the empty catch.
                crmParams = (JsonObject) new JsonParser().parse(params);
            } catch (Exception e) {

            }
        }

        // Without a loaded user there is nothing to show, so the activity finishes.
        if (UserManager.getUser() == null) {
            finish();
        }

        // After a recreate, onSaveInstanceState has emptied the bundle but the framework still
        // passes it in as non-null, so the first screen is loaded whenever no fragment was restored.
        if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            loadFirstScreen();
        }

        // A tap on a search result opens that item's screen. pos is checked against the adapter
        // data, and an item with no key shows an information dialog instead of navigating.
        listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (searchAdapter != null && searchAdapter.getData() != null) {
                    ArrayList<BREDMenuItem> mData = searchAdapter.getData();
                    if (pos < mData.size()) {
                        BREDMenuItem item = mData.get(pos);
                        if (item != null) {
                            if (item.getItemKey() != null) {
                                selectItem(item.getItemKey());
                            } else {
                                AlertDialogBuilder.createSimpleInformationAlertDialog(thisRef,
                                        "Information", "Fonctionnalité introuvable", null);
                            }
                        } else {
                            AlertDialogBuilder.createSimpleInformationAlertDialog(thisRef,
                                    "Information", "Fonctionnalité introuvable", null);
                        }
                    }
                }
            }
        });

        // add a listener for text changes
        searchViewEdittext.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Matching runs on every keystroke against all menu keywords. For example, "mon rib"
            // passes the length test and splits into "mon" and "rib". "rib" then matches any item
            // with a keyword such as "RIB / IBAN", because that keyword, once lowercased, contains
            // it.
            public void onTextChanged(final CharSequence searchString, int start, int before, int count) {
                // only search with more than two characters
                String search = searchString.toString().replaceAll("[^a-zA-Z0-9]", " ");
                // The first replace turns every character outside a-z, A-Z and 0-9 into a space,
                // so punctuation and accented letters split words. The query, spaces included,
                // must be longer than two characters before any search runs.
                if (search.length() > 2) {
                    // Consecutive spaces give empty pieces. The length check on each term below
                    // skips them, along with any term of one or two letters.
                    String[] searchTerms = search.split(" ");
                    ArrayList<BREDMenuItem> itemsFound = new ArrayList<BREDMenuItem>();
                    ArrayList<BREDMenuItem> itemsNonUnique = new ArrayList<BREDMenuItem>();
                    ArrayList<BREDMenuItem> menuItems = MenuManager.getMenuItems();
                    for (String searchTerm : searchTerms) {

                        // NFD splits accented letters into base letter plus mark, and dropping
                        // non-ASCII keeps the base letter. Keywords go through the same steps, so
                        // the comparison ignores case and accents.
                        searchTerm = Normalizer.normalize(searchTerm, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
                        if (searchTerm.length() > 2 && menuItems != null && !menuItems.isEmpty()) {
                            //iterate through all the items from the menu
                            for (BREDMenuItem menuItem : menuItems) {
                                ArrayList<String> keywords = menuItem.getKeywords();
                                String keyword = null;
                                if (keywords != null && !searchTerm.isEmpty()) {
                                    // Matching works both ways: a keyword containing the term, or
                                    // the term containing a keyword. A hit can add the same item
                                    // twice, and the label filter below removes such repeats.
                                    for (String key : keywords) {
                                        keyword = Normalizer.normalize(key, Normalizer.Form.NFD);
                                        keyword = keyword.replaceAll("[^\\p{ASCII}]", "");
                                        keyword = keyword.toLowerCase();
                                        // keyword contains search term
                                        if (keyword.contains(searchTerm)) {
                                            itemsNonUnique.add(menuItem);
                                        }
                                        // search term contains keyword
                                        if (searchTerm.contains(keyword)) {
                                            itemsNonUnique.add(menuItem);
                                        }
                                    }
                                }
                                // Make sure we also add the subitems to the research
                                if (menuItem.getSubItems() != null && !menuItem.getSubItems().isEmpty()) {
                                    for (BREDMenuItem subItem : menuItem.getSubItems()) {
                                        keywords = subItem.getKeywords();
                                        keyword = null;
                                        if (keywords != null) {
                                            for (String key : keywords) {
                                                keyword = Normalizer.normalize(key, Normalizer.Form.NFD);
                                                keyword = keyword.replaceAll("[^\\p{ASCII}]", "");
                                                keyword = keyword.toLowerCase();
                                                // keyword contains search term
                                                if (keyword.contains(searchTerm)) {
                                                    itemsNonUnique.add(subItem);
                                                }
                                                // search term contains keyword
                                                if (searchTerm.contains(keyword)) {
                                                    itemsNonUnique.add(menuItem);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Items are kept in first-hit order. A later item is dropped when an already
                    // kept item has the same label, ignoring case.
                    if (!itemsNonUnique.isEmpty()) {
                        // Filter the duplicates
                        for (BREDMenuItem item : itemsNonUnique) {
                            boolean isUnique = false;
                            for (BREDMenuItem itemFound : itemsFound) {
                                // Despite its name, isUnique marks an item to skip. Here that
                                // means an earlier result already carries this label.
                                if (item.getLabel() != null && itemFound.getLabel() != null && item.getLabel().equalsIgnoreCase(itemFound.getLabel())) {
                                    isUnique = true;
                                    break;
                                }
                                if (item.getItemKey() == null) {
                                    isUnique = true;
                                }
                            }
                            if (!isUnique) {
                                itemsFound.add(item);
                            }
                        }
                    }
                    // Results replace the suggestion panel only when something matched. A query
                    // with no matches leaves the list and panel as they were.
                    if (!itemsFound.isEmpty()) {
                        searchDefaultContainer.setVisibility(View.GONE);
                        listSearch.setVisibility(View.VISIBLE);
                        searchAdapter.setData(itemsFound);
                    }
                } else {
                    // Queries of two characters or fewer bring back the default suggestion chips
                    // and hide the result list.
                    searchDefaultContainer.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);
                }
            }
        });

        /*
         * Set focus on toggle search bar when search editext is focused
         */
        searchViewEdittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs on both focus gain and focus loss, so the flag normally flips to shown on
                // gain and back to hidden on loss.
                isSearchButtonDisplayed = !isSearchButtonDisplayed;
                showSearchBar(isSearchButtonDisplayed);
            }
        });

        // A view keeps one click listener, so this lambda replaces the listener set to this in
        // init. A tap always shows the results panel, even when focus was already held.
        searchViewEdittext.setOnClickListener(v -> {
            isSearchButtonDisplayed = true;
            showSearchBar(isSearchButtonDisplayed);
        });

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Groups without a key act as folders only. Tapping one expands it without
                // navigating.
                BREDMenuItem group = (BREDMenuItem) menuAdapter.getGroup(groupPosition);
                if (group.getItemKey() != null) {
                    setSelectedItem(group.getItemKey());
                }
                // Returning false lets ExpandableListView carry on with its default expand or
                // collapse after the selection.
                return false;
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                BREDMenuItem group = (BREDMenuItem) menuAdapter.getGroup(groupPosition);
                // Children always navigate. Their key is read from the group's subItems list at
                // childPosition.
                setSelectedItem(group.getSubItems().get(childPosition).getItemKey());
                return false;
            }
        });

        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Log.e("DEBUG_MENU", "onNavigationItemSelected : " + item.getTitle());
                // The entry titled Menu toggles the drawer instead of navigating. Every other
                // entry maps its item id to a MenuItemKey and goes through selectItem.
                if (item.getTitle().toString().equalsIgnoreCase("Menu")) {
                    Log.e("DEBUG_MENU", "Menu detected !");
                    if (isMenuExpand()) {
                        Log.e("DEBUG_MENU", "Menu ouvert");
                        displayMenu(false);
                        Log.e("DEBUG_MENU", "Menu --> On referme");
                        if (menuItemSelected != null) {
                            Log.e("DEBUG_MENU", "menuItemSelected setchecked = true : " + menuItemSelected.getTitle());
                            Log.e("DEBUG_MENU", "menuItemSelected setchecked = false : " + item.getTitle());
                        } else {
                            Log.e("DEBUG_MENU", "menuItemSelected == NULL");
                        }

                        // When the drawer closes on an entry that has a submenu, the second-level
                        // strip is shown again. This happens when the adapter's data is null or
                        // not empty.
                        if (BottomMenuManager.hasSubMenu(item.getItemId()) && (bottomMenuAdapter.getData() == null || !bottomMenuAdapter.getData().isEmpty()))
                            bottomMenuAdapter.displayMenu();
                    } else {
                        /*
                         * On cache la recycler de la bottom navigation pour afficher le menu
                         */
                        bottomMenuAdapter.hideMenuWithNoclear();
                        Log.e("DEBUG_MENU", "Menu fermé");
                        Log.e("DEBUG_MENU", "Menu --> On ouvre");
                        // Opening the drawer hides any open search results so the two panels do
                        // not stack. The strip above was hidden without clearing its items so it
                        // can be restored on close.
                        searchResultContainer.setVisibility(View.GONE);
                        displayMenu(true);
                    }
                } else {
                    menuItemSelected = item;
                    // MenuItemKey.valueOf with an int looks up the key from the bottom menu item's
                    // id. The item is stored first only for the debug logging of the Menu branch.
                    selectItem(MenuItemKey.valueOf(item.getItemId()));
                }
                // Returning true lets BottomNavigationView mark the tapped item as selected.
                return true;
            }
        });

        // Starts the asynchronous load of the space menu. Drawer content, fab items, badges and
        // the default bottom menu are only built once it succeeds.
        constructMenu();
        // Passes the launch to AppRater, the helper in fr.galsavio.fr.utils that may show a rating
        // prompt.
        AppRater.app_launched(this);

        bottomMenuAdapter = new BottomMenuAdapter(this, mBottomMenuSecond);
        mBottomMenuSecond.setNestedScrollingEnabled(false);
        // Fixed size lets RecyclerView skip re-measuring the strip when its adapter content
        // changes. Nested scrolling is off so it does not join the coordinator's scroll handling.
        mBottomMenuSecond.setHasFixedSize(true);

        mBottomMenuSecond.setAdapter(bottomMenuAdapter);

        // Links the bottom navigation bar to the second-level strip inside BottomMenuManager. Its
        // static set... methods then fill both when displayBottomMenu or displayDefaultBottomMenu
        // runs.
        BottomMenuManager.setMenu(navigationView, bottomMenuAdapter);

    }

    /**
     * Null-safe, because these helpers can be called from network callbacks before init or after
     * the views are gone.
     */
    protected void loadingViewStart() {
        if (mainLoadingView != null) mainLoadingView.setVisibility(View.VISIBLE);
    }

    protected void loadingViewStop() {
        if (mainLoadingView != null) mainLoadingView.setVisibility(View.GONE);
    }

    /**
     * Looks up every view the activity needs and builds the adapters. It sets thisRef and
     * isStillActive first, so the lambdas and adapters created here can reach the activity through
     * the static reference.
     */
    public void init() {
        isStillActive = true;
        thisRef = this;
        mainLoadingView = (LoadingView) findViewById(R.id.mainLoadingView);

        fabRetirement = (LinearLayout) findViewById(R.id.fabRetirement);
        // The retirement contact button posts a CRM event tag and opens the meeting screen with
        // the RETRPART preselection. generateFabMenu and carrouselAnimation decide whether it is
        // visible.
        fabRetirement.setOnClickListener(v -> {
            CRMManager.postEventTag("contact_conseiller");
            AdvisorMeetingActivity.launchWithPreselection(this, "RETRPART");
        });

        mDrawerRight = (LinearLayout) findViewById(R.id.left_drawer);

        mBottomMenuSecond = (RecyclerView) findViewById(R.id.bottomMenuSecond);
        // The second-level bottom menu scrolls horizontally under the navigation bar.
        mBottomMenuSecond.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        mPopupContainer = (FrameLayout) findViewById(R.id.popupContainer);
        mainContainer = (ViewGroup) findViewById(R.id.mainContainer);
        hideBackground = (AppCompatImageView) findViewById(R.id.hideBackground);
        loadingViewTopMenu = (LoadingView) findViewById(R.id.loadingViewTopMenu);
        badgeFab = (BredAppCompatTextViewV5ProRegular) findViewById(R.id.badge);
        headerButton = (RelativeLayout) findViewById(R.id.headerButton);
        headerTitle = (AppCompatTextView) findViewById(R.id.headerTitle);
        bottomMenuContainer = (LinearLayout) findViewById(R.id.bottomMenuContainer);
        searchViewEdittext = (EditText) findViewById(R.id.searchView);
        FrameLayout bottomMenuSecondContainer = (FrameLayout) findViewById(R.id.bottomMenuSecondContainer);
        // The space header spinner runs until the univers menu callback in constructMenu hides it.
        // If that request fails, the activity finishes instead.
        loadingViewTopMenu.start();

        spaceTopButton = (RelativeLayout) findViewById(R.id.spaceTopButton);
        spaceAccountTitle = (AppCompatTextView) findViewById(R.id.spaceAccountTitle);
        // Tapping the space header posts a CRM event and opens the top sheet used to switch space.
        spaceTopButton.setOnClickListener(view -> {
            CRMManager.postEventTag("bredconnect_univers_switch");
            displayTopMenu();
        });
        mChipsContainer = (ChipGroup) findViewById(R.id.chipsContainer);

        listSearch = (ListView) findViewById(R.id.listSearch);
        searchAdapter = new SearchAdapter(this);
        listSearch.setAdapter(searchAdapter);
        searchResultContainer = (LinearLayout) findViewById(R.id.searchResultContainer);
        searchDefaultContainer = (LinearLayout) findViewById(R.id.searchDefaultContainer);

        FlexboxLayout flexbox = (FlexboxLayout) findViewById(R.id.flexboxLayout);
        // Each chip's click only writes its label into the search field. That triggers the
        // TextWatcher, so a chip behaves like typing its label.
        flexbox.addView(generateChip("Souscrire un livret", MenuItemKey.SUBSCRIPTION, mChipsContainer));
        flexbox.addView(generateChip("Editer un RIB", MenuItemKey.IBAN, mChipsContainer));
        flexbox.addView(generateChip("Signer un contrat", MenuItemKey.PENDING_CONTRACT, mChipsContainer));
        flexbox.addView(generateChip("Contacter mon conseiller", MenuItemKey.ADVISOR, mChipsContainer));
        flexbox.addView(generateChip("Télécharger mes relevés", MenuItemKey.SAFE_RELEVE, mChipsContainer));
        flexbox.addView(generateChip("Modifier mes plafonds", MenuItemKey.CARD, mChipsContainer));
        flexbox.addView(generateChip("j'ai perdu ma carte", MenuItemKey.CARD, mChipsContainer));
        flexbox.addView(generateChip("Prendre un rendez-vous", MenuItemKey.MEETING, mChipsContainer));
        flexbox.addView(generateChip("Opposer un prélèvement", MenuItemKey.PRELEVEMENT_OPERATION, mChipsContainer));
        flexbox.addView(generateChip("Commander un chéquier", MenuItemKey.CHECK, mChipsContainer));
        flexbox.addView(generateChip("Souscrire un livret", MenuItemKey.SUBSCRIPTION, mChipsContainer));

        fabMenu = (FrameLayout) findViewById(R.id.fabMenu);
        fabMenuActions = (FloatingActionButton) findViewById(R.id.fabMenuActions);
        fabMenuList = (RecyclerView) findViewById(R.id.fabMenuList);

        /*
         * Layout manager
         */
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        // The layout is reversed so the first item sits at the bottom, next to the fab the panel
        // opens from.
        fabMenuList.setLayoutManager(linearLayoutManager);
        /*
         * Init the adapter
         */
        fabMenuListAdapter = new FloatingMenuAdapter(this, fabMenuList);
        // The adapter stays empty until initFloatingMenu fills it once chat availability is known.
        fabMenuList.setAdapter(fabMenuListAdapter);

        // Sets the default closed-state glyph. displayFloatingMenu and selectItem restore this
        // same glyph when the panel closes or a screen is chosen.
        setFabIcon("\uf086");
        findViewById(R.id.profilButton).setOnClickListener(this);
        searchViewEdittext = (EditText) findViewById(R.id.searchView);
        // The lambda attached in onCreate later replaces this listener, so onClick never receives
        // the search field.
        searchViewEdittext.setOnClickListener(this);
        findViewById(R.id.disconnectButton).setOnClickListener(this);

        mExpandableListView = (ExpandableListView) findViewById(R.id.listviewMenu);
        navigationView = (BottomNavigationView) findViewById(R.id.bottomMenuNavigation);
        // Item background drawables are applied on API 21 and up only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationView.setItemBackground(ContextCompat.getDrawable(this, R.drawable.custom_indicator));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The clear must come after super, which is what writes the fragment and view state into
        // outState.
        super.onSaveInstanceState(outState);
        // drop the saved state so nothing gets restored
        outState.clear();
    }


    /**
     * Converts the Font Awesome glyph string into a drawable. The drawable's size comes from the
     * size_icon_fab_menu integer resource in dp converted to pixels, and the text size from
     * size_text_main_fab_menu. If conversion returns null the current icon stays.
     */
    public void setFabIcon(String icon) {
        if (fabMenuActions != null) {
            Drawable drawable = BREDIcon.fontAwesomeToDrawable(this, icon, Dim.dpToPx(getResources().getInteger(R.integer.size_icon_fab_menu)), getResources().getInteger(R.integer.size_text_main_fab_menu));
            if (drawable != null)
                fabMenuActions.setImageDrawable(drawable);
        }
    }

    /**
     * Static so code without an activity reference can show an information banner. Any earlier
     * popup is dismissed and replaced, and nothing is shown while mainContainer is null.
     */
    public static void displayPopup(String message, String title) {
        if (popup != null) {
            if (mainContainer != null) {
                popup.dismiss();
                popup = new PopupInfo(thisRef, mainContainer);
                popup.setTitle(title);
                popup.setText(message);
                popup.show(10);
            }
        } else {
            if (mainContainer != null) {
                popup = new PopupInfo(thisRef, mainContainer);
                popup.setTitle(title);
                popup.setText(message);
                popup.show(10);
            }
        }
    }

    /**
     * Refreshes per-visit state on every start: titles, CRM banner or offer, one pending action
     * validation, the meeting badge and the popin request. It reads the current user from
     * UserManager, which may differ from the one at creation after a space change.
     */
    @Override
    protected void onStart() {
        super.onStart();
        User user = UserManager.getUser();

        // CHECK SURVEY
        UserManager.getSurveyList(new Callback<Survey>() {
            @Override
            public void success(Survey result) {

            }

            @Override
            public void failure(BREDError error) {

            }
        });

        // The header reads "Mes comptes" only for a non-service space whose key is P when the user
        // has exactly one other univers. In every other case the title comes from SpaceManager for
        // the key.
        if (user != null && user.universKey != null) {
            if (SpaceManager.isNotServiceSpace(user.universKey)) {
                if (user.otherUnivers != null && user.otherUnivers.size() == 1 && user.universKey.equalsIgnoreCase("P")) {
                    spaceAccountTitle.setText("Mes comptes");
                    headerTitle.setText("Mes comptes");
                } else {
                    spaceAccountTitle.setText(SpaceManager.getTitleFromUnivers(user.universKey));
                    headerTitle.setText(SpaceManager.getTitleFromUnivers(user.universKey));
                }
            } else {
                spaceAccountTitle.setText(SpaceManager.getTitleFromUnivers(user.universKey));
                headerTitle.setText(SpaceManager.getTitleFromUnivers(user.universKey));
            }
        }
        // A CRM session is opened once and the offer is then fetched. Once a session exists, later
        // starts fetch the offer directly.
        if (user != null && user.campagneCrmMobileActive) {
            if (!CRMManager.isCrmSessionStarted()) {
                getCRMBanner();
            } else {
                getCRMOffer();
            }
        }
        List<PendingValidation> pendingValidations;
        // The list is the user's own authentificationInfosList. handlePendingValidations removes
        // the entry it launches, so each start handles at most one validation.
        if (user != null && (pendingValidations = user.authentificationInfosList) != null) {
            handlePendingValidations(pendingValidations);
        }
        // Meeting indicator for the quick-action menu. It only runs when both meeting activation
        // flags are set on the user.
        getAdvisorBadge();
        if (user != null && user.activationPopin) {
            AccountManager.getPopin(new Callback<Object>() {
                @Override
                public void success(Object result) {
                    if (result != null) {
                        if (result instanceof String) {
                            String action = (String) result;
                            if (action.equalsIgnoreCase("glowup_rdv_en_ligne")) {
                            }
                        }
                    }
                }

                @Override
                public void failure(BREDError error) {

                }
            });
        }
    }

    /**
     * Applies a fragment whose commit failed earlier. It runs after resume, when transactions can
     * be committed normally.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (pendingFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Pops up to and including the first entry, which empties the back stack before the
            // replace so the pending fragment becomes the root.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                int first = getSupportFragmentManager().getBackStackEntryAt(0).getId();
                getSupportFragmentManager().popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            transaction.replace(R.id.content_frame, pendingFragment);
            transaction.commit();
            // Cleared so the same fragment is not committed again on the next resume.
            pendingFragment = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops any carousel step still queued on the Handler. Clearing thisRef
        // stops static callers from reaching this instance.
        isFabAnimationStarted = false;
        isStillActive = false;
        thisRef = null;
        // Pairs with the registerReceiver call in onCreate. Destruction without it would leak the
        // receiver.
        unregisterReceiver(mReceiver);
        // The session password kept by SessionManager is dropped whenever this activity is
        // destroyed.
        SessionManager.newInstance().clearSessionPassword();
        BottomMenuManager.menuSelected = -1;

        // isFinishing separates a real exit from a configuration-change destruction. Only a real
        // exit sets the Crashlytics custom key.
        if (isFinishing()) {
            FirebaseCrashlytics.getInstance().setCustomKey("main_activity_destroyed", true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 100 and 101 come from the secure-login and biometric screens, and both
        // paths end by showing ParametersV2Fragment at the root.
        switch (requestCode) {
            case 100:
                Log.e("DEBUG", "LOGIN_BREDSECURE_ACTIVITY");
            case 101:
                Log.e("DEBUG", "BIOMETRIC_ACTIVITY");
                displayFragmentOnRoot(new ParametersV2Fragment());
            default:
                break;
        }

        // Answers the WebView file chooser opened through RetirementUtil. On API 21 and up the
        // callback takes a Uri array, and null signals a cancelled or empty pick.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == RetirementUtil.FILECHOOSER_RESULTCODE
                    && RetirementUtil.mFilePathCallback != null) {
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }

                }

                // The WebView waits for onReceiveValue, even with null, before it can open another
                // chooser. The static callback is cleared afterwards so a stale one is not reused.
                RetirementUtil.mFilePathCallback.onReceiveValue(results);
                RetirementUtil.mFilePathCallback = null;

            }
        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            // Older path for API 19 and below. It uses the single-Uri callback and falls back to
            // the URI of the captured image when the result intent is null.
            if (requestCode == RetirementUtil.FILECHOOSER_RESULTCODE && RetirementUtil.mUploadMessage != null) {
                if (requestCode == RetirementUtil.FILECHOOSER_RESULTCODE) {
                    if (null == RetirementUtil.mUploadMessage) {
                        return;
                    }

                    Uri result = null;

                    try {
                        if (resultCode != RESULT_OK) {
                            result = null;
                        } else {
                            // retrieve from the private variable if the intent is null
                            result = data == null ? RetirementUtil.mCapturedImageURI : data.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "activity :" + e,
                                Toast.LENGTH_LONG).show();
                    }

                    // Delivers the chosen or null URI and clears the static callback so the next
                    // upload starts fresh.
                    RetirementUtil.mUploadMessage.onReceiveValue(result);
                    RetirementUtil.mUploadMessage = null;
                }
            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only receives changes that the manifest declares as handled by the activity. Here it
        // just logs and defers to the default handling.
        Log.e("RETIREMENT_FILE", "onConfigurationChanged called");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeMenuButton:
                displayMenu(false);
                break;
            case R.id.profilButton:
                setSelectedItem(MenuItemKey.PREFERENCES);
                displayMenu(false);
                break;
            // Logging out through this button only clears the selected direct-debit account and
            // finishes. The DISCONNECT case in selectItem also clears the session and logs the
            // user off.
            case R.id.disconnectButton:
                UserManager.getUser();
                User.prelevementAccountSelected = null;
                finish();
                break;
            case R.id.closeButton:
                displayMenu(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the innermost layer first: search results, then the drawer, then whatever
        // the current fragment consumes.
        if (searchResultContainer != null && searchResultContainer.getVisibility() == View.VISIBLE) {
            searchResultContainer.setVisibility(View.GONE);
            searchViewEdittext.setText("");
        } else if (isMenuExpand()) {
            displayMenu(false);
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // A fragment implementing OnBackPressListener returns true when it handled back
            // itself. Otherwise the back stack is popped.
            if (currentFragment instanceof OnBackPressListener) {
                boolean backplessed = ((OnBackPressListener) currentFragment).onBackPressed();
                if (!backplessed) {
                    // super is only called while the back stack has entries. On the root screen
                    // back does nothing, so this activity is never finished by the back key.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        super.onBackPressed();
                    }
                }
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause forgets the selected direct-debit account held statically in User.
        UserManager.getUser();
        User.prelevementAccountSelected = null;
    }

    /**
     * Shows the full-screen hideBackground image so the content is covered. The receiver calls
     * this when system dialogs close.
     */
    public void setScreenSecure() {
        if (hideBackground != null && hideBackground.getVisibility() != View.VISIBLE) {
            hideBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the cover image shown by setScreenSecure. It is called from onResume before super.
     */
    public void deleteScreenSecure() {
        if (hideBackground != null && hideBackground.getVisibility() != View.GONE) {
            hideBackground.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Called before super.onResume so the cover is already gone when the window comes back.
        deleteScreenSecure();
        super.onResume();
        // Called on every resume so the server session is kept alive.
        UserManager.keepSessionAlive(null);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.e("DEEPLINK", "Mainactivity Bundle pas null");
            MenuItemKey deepLinkItemKey;
            // The SELECT_ITEM extra stays on the intent, so isAlreadyRedirect keeps repeated
            // resumes from navigating to it again.
            if ((deepLinkItemKey = (MenuItemKey) extras.getSerializable("SELECT_ITEM")) != null) {
                Log.e("DEEPLINK", "Mainactivity Oncreate itemKEY pas null");
                if (!isAlreadyRedirect) {
                    isAlreadyRedirect = true;
                    selectItem(deepLinkItemKey);
                }
            }
        } else {
            Log.e("DEEPLINK", "Mainactivity Bundle null");
        }
    }

    /**
     * Starts a CRM session and then fetches the offer. Nothing happens when accessibility or touch
     * exploration is on, or when the activity is no longer active.
     */
    private void getCRMBanner() {
        if (isStillActive) {
            AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean isAccessibilityEnabled = am.isEnabled();
            boolean isExploreByTouchEnabled = am.isTouchExplorationEnabled();
            // Reads campagneCrmMobileActive from UserManager's current user, so a user must be
            // loaded when this runs.
            if (UserManager.getUser().campagneCrmMobileActive && !isAccessibilityEnabled && !isExploreByTouchEnabled) {
                CRMManager.startSession(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean result) {
                        getCRMOffer();
                    }

                    @Override
                    public void failure(BREDError error) {

                    }
                });
            }
        }
    }

    /**
     * Shows a CRM banner for the current offer. The offer must have a codeOffre; the banner URL is
     * then requested, the mobile banners are fetched, and the first one is queued into the shared
     * Popup.
     */
    private void getCRMOffer() {
        CRMManager.getOffer(new Callback<CRMOffer>() {
            @Override
            public void success(CRMOffer result) {
                if (result != null && result.codeOffre != null) {
                    User user = UserManager.getUser();
                    if (user != null) {
                        // The first argument tells the banner URL call whether the user's univers
                        // equals UserManager.SPACE_PRO, ignoring case.
                        CRMManager.getCRMBannerURL(user.univers.equalsIgnoreCase(UserManager.SPACE_PRO), result.referenceBanniere, result.codeOffre, result.codeTraitement);
                        CRMManager.getBannieremobile(result.codeOffre, new Callback<ArrayList<Banner>>() {
                            @Override
                            public void success(ArrayList<Banner> banners) {
                                if (banners != null && !banners.isEmpty()) {
                                    // Only the first banner is used. Popup.getInstance returns the
                                    // shared popup, which is pointed at this activity's container
                                    // before show.
                                    Banner banner = banners.get(0);
                                    mPopup = Popup.getInstance();
                                    mPopup.setContainer(mPopupContainer);
                                    mPopup.setContext(MainActivity.thisRef);
                                    mPopup.addToQueue(banner);
                                    mPopup.show();
                                }
                            }

                            @Override
                            public void failure(BREDError error) {

                            }
                        });
                    }
                }
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * Builds the space-switch sheet from scratch on each call: saved banner or tutorial, the
     * user's non-service spaces, the service spaces and the dismiss button. Picking another space
     * dismisses the sheet and calls changeSpace.
     */
    public void displayTopMenu() {
        TopSheetDialog topSheetDialog = new TopSheetDialog(thisRef);
        topSheetDialog.setContentView(R.layout.space_top_header_dialog);
        final LinearLayout topMenuSpaceContainer = (LinearLayout) topSheetDialog.findViewById(R.id.topMenuSpaceContainer);
        final LinearLayout serviceContainer = (LinearLayout) topSheetDialog.findViewById(R.id.serviceContainer);
        final AppCompatTextView spaceTitle = (AppCompatTextView) topSheetDialog.findViewById(R.id.spaceTitle);
        final LinearLayout tutoContainer = (LinearLayout) topSheetDialog.findViewById(R.id.tutoContainer);
        final FrameLayout bannerContainer = (FrameLayout) topSheetDialog.findViewById(R.id.bannerContainer);
        final WebView webviewBanner = (WebView) topSheetDialog.findViewById(R.id.webviewBanner);
        AppCompatButton buttonCell = (AppCompatButton) topSheetDialog.findViewById(R.id.buttonCell);

        final TopSheetDialog dialog = topSheetDialog;

        boolean isServiceSpaceSelected = false;

        if (mMainMenu != null) {
            spaceTitle.setText(SpaceManager.getTitleFromUnivers(mMainMenu.universKey));
        }
        final User user = UserManager.getUser();
        if (user != null) {
            if (user.cleTechnique != null) {
                // Looks up the banner BannerManager saved for the user's cleTechnique. Its source
                // URL fills the WebView; with no banner or source the tutorial block shows
                // instead.
                final Banner banner = BannerManager.getSavedBanner(user.cleTechnique, this);
                if (banner != null && banner.source != null) {
                    webviewBanner.loadUrl(banner.source);
                    tutoContainer.setVisibility(View.GONE);
                    bannerContainer.setVisibility(View.VISIBLE);
                } else {
                    tutoContainer.setVisibility(View.VISIBLE);
                    bannerContainer.setVisibility(View.GONE);
                }
                // The call-to-action maps the banner's lien to a MenuItemKey. It navigates only
                // when the link is set and maps to a known key.
                buttonCell.setOnClickListener(view -> {
                    String link = banner.lien;
                    MenuItemKey menuItemKey;
                    if (link != null && (menuItemKey = MenuItemKey.getItemValue(link)) != null) {
                        setSelectedItem(menuItemKey);
                    }
                });
            } else {
                tutoContainer.setVisibility(View.VISIBLE);
                bannerContainer.setVisibility(View.GONE);
            }

            // Same title rule as onStart. isServiceSpaceSelected ends up true only for key P with
            // exactly one other univers, and then the P row below is also titled "Mes comptes".
            if (mMainMenu.universKey != null) {
                if (SpaceManager.isNotServiceSpace(mMainMenu.universKey)) {
                    if (user.otherUnivers != null && user.otherUnivers.size() == 1 && mMainMenu.universKey.equalsIgnoreCase("P")) {
                        isServiceSpaceSelected = true;
                        spaceTitle.setText("Mes comptes");
                    } else {
                        spaceTitle.setText(SpaceManager.getTitleFromUnivers(mMainMenu.universKey));
                        isServiceSpaceSelected = false;
                    }
                } else {
                    isServiceSpaceSelected = false;
                    spaceTitle.setText(SpaceManager.getTitleFromUnivers(mMainMenu.universKey));
                }
            }

            if (user.menus != null) {
                // One row per space in user.menus. generateTokenMenu fills that list with
                // non-service spaces only.
                for (final MainMenu menu : user.menus) {
                    View view = View.inflate(this, R.layout.topmenu_item_adapter, null);
                    AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
                    View headerSpaceSelected = view.findViewById(R.id.headerSpaceSelected);
                    BredAppCompatTextViewV5ProRegular icon = (BredAppCompatTextViewV5ProRegular) view.findViewById(R.id.icon);

                    if (menu != null) {
                        SpaceManager.getItem(menu);
                        if (SpaceManager.isNotServiceSpace(menu.universKey) && isServiceSpaceSelected && menu.universKey.equalsIgnoreCase("P")) {
                            title.setText("Mes comptes");
                        } else {
                            title.setText(menu.title + "");
                        }

                        if (menu.picto != null) {
                            icon.setText(menu.picto + "");
                        }

                        if (menu.color != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(menu.color)));
                        }
                    }

                    // The row of the space being shown is marked and only dismisses the sheet.
                    // Every other row dismisses and switches space.
                    if (mMainMenu.universKey.equalsIgnoreCase(menu.universKey)) {
                        headerSpaceSelected.setVisibility(View.VISIBLE);
                        view.setOnClickListener(v -> dialog.dismiss());
                    } else {
                        headerSpaceSelected.setVisibility(View.INVISIBLE);
                        view.setOnClickListener(v -> {
                            dialog.dismiss();
                            changeSpace(menu.universKey);
                        });
                    }
                    topMenuSpaceContainer.addView(view);
                }
            } else {
                topMenuSpaceContainer.setVisibility(View.GONE);
            }

            //service menu
            if (user.otherUnivers != null) {
                // Service spaces come from otherUnivers, filtered to those SpaceManager does not
                // class as non-service.
                for (final Univers univers : user.otherUnivers) {
                    if (!SpaceManager.isNotServiceSpace(univers.universKey)) {
                        View view = View.inflate(this, R.layout.topmenu_item_adapter, null);
                        AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
                        BredAppCompatTextViewV5ProRegular icon = (BredAppCompatTextViewV5ProRegular) view.findViewById(R.id.icon);

                        if (univers != null) {
                            SpaceManager.getItem(univers);
                            title.setText(SpaceManager.getTitleFromUnivers(univers.universKey) + "");
                            icon.setText(univers.picto + "");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && univers != null && univers.color != null) {
                                icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(univers.color)));
                            }
                        }
                        view.setOnClickListener(v -> {
                            dialog.dismiss();
                            changeSpace(univers.universKey);
                        });

                        serviceContainer.addView(view);
                    }
                }
            } else {
                serviceContainer.setVisibility(View.GONE);
            }

            // When the space shown is itself a service space, a row for it is added to the service
            // list as well. Tapping it calls changeSpace with the same key.
            if (mMainMenu.universKey != null && !SpaceManager.isNotServiceSpace(mMainMenu.universKey)) {
                View view = View.inflate(this, R.layout.topmenu_item_adapter, null);
                final AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
                final BredAppCompatTextViewV5ProRegular icon = (BredAppCompatTextViewV5ProRegular) view.findViewById(R.id.icon);
                if (mMainMenu.universKey != null) {
                    SpaceManager.getItem(mMainMenu);
                    title.setText(SpaceManager.getTitleFromUnivers(mMainMenu.universKey) + "");
                    icon.setText(mMainMenu.picto + "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(mMainMenu.color)));
                    }
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        changeSpace(mMainMenu.universKey);
                    }
                });
                serviceContainer.addView(view);
            }
        }

        // Loads each link inside the banner WebView and returns true, so taps do not leave the
        // sheet for an external browser.
        webviewBanner.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        AppCompatButton dimiss = (AppCompatButton) topSheetDialog.findViewById(R.id.dissmissButton);
        dimiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        topSheetDialog.show();
    }

    /**
     * Rebuilds user.menus as the non-service spaces: mMainMenu itself when it qualifies, plus its
     * child menus that qualify. Each entry takes the token of the user's earlier menu with the
     * same universKey, so tokens survive a reload of the menu. The result is saved with
     * saveCurrentUser.
     */
    private void generateTokenMenu() {
        final User user = UserManager.getUser();
        if (user != null && mMainMenu.menus != null) {
            ArrayList<MainMenu> menuList = new ArrayList<MainMenu>();
            if (SpaceManager.isNotServiceSpace(mMainMenu.universKey)) {
                menuList.add(mMainMenu);
            }
            for (MainMenu menuItem : mMainMenu.menus) {
                if (SpaceManager.isNotServiceSpace(menuItem.universKey)) {
                    menuList.add(menuItem);
                }
            }
            if (user.menus != null) {
                for (MainMenu main : menuList) {
                    for (MainMenu sub : user.menus) {
                        // Keys are compared ignoring case. The first earlier menu with the same
                        // key and a non-null token supplies it, and menus without a match keep
                        // their own token.
                        if (main.universKey != null && main.universKey.equalsIgnoreCase(sub.universKey)) {
                            if (sub.token != null) {
                                main.token = sub.token;
                                break;
                            }
                        }
                    }
                }
                // The previous list is replaced only after the token pass, because that pass reads
                // the old entries.
                user.menus = menuList;
            } else {
                user.menus = new ArrayList<MainMenu>();
                user.menus.addAll(menuList);
            }
            UserManager.saveCurrentUser(this);
        }
    }

    /**
     * The switchable header shows when the user has other univers and the loaded menu has child
     * menus. Otherwise a plain title shows and the header button's click listener is removed.
     */
    private void spaceHeaderManager() {
        final User user = UserManager.getUser();
        if (user != null && user.otherUnivers != null) {
            if (mMainMenu != null
                    && mMainMenu.menus != null
                    && user != null
                    && user.otherUnivers != null) {
                headerTitle.setVisibility(View.GONE);
                headerButton.setVisibility(View.VISIBLE);
            } else {
                spaceTopButton.setOnClickListener(null);
                headerTitle.setVisibility(View.VISIBLE);
                headerButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the quick-action list. The chat entry is first and is added only when isChat is
     * true; the other five entries are always present in a fixed order.
     */
    private void initFloatingMenu(boolean isChat) {
        if (fabMenuActions != null) {
            fabList = new ArrayList<>();
            if (isChat) {
                fabList.add(new BREDMenuItem(MenuItemKey.CHAT, "Dialoguer avec un conseiller", "\uf27a"));
            }
            fabList.add(new BREDMenuItem(MenuItemKey.AGENCIES, "Localiser une agence", "\uf1ad"));
            fabList.add(new BREDMenuItem(MenuItemKey.USEFULL_NUMBERS, "Afficher les numéros utiles", "\uf095"));
            fabList.add(new BREDMenuItem(MenuItemKey.ADVISOR, "Mon conseiller", "\uf508"));
            fabList.add(new BREDMenuItem(MenuItemKey.MAIL, "Ecrire / Lire un message", "\uf674"));
            fabList.add(new BREDMenuItem(MenuItemKey.MEETING, "Prendre un rendez-vous", "\uf073"));
            fabMenuListAdapter.setData(fabList);
        }
    }

    /**
     * The fab is hidden with no loaded menu and in the M and V spaces, whatever display is.
     * Elsewhere display shows or hides it.
     */
    private void displayFab(boolean display) {
        if (mMainMenu == null || mMainMenu.universKey == null) {
            fabMenuActions.hide();
        } else if (mMainMenu.universKey.equalsIgnoreCase("M")
                || mMainMenu.universKey.equalsIgnoreCase("V")) {
            fabMenuActions.hide();
        } else {
            if (display) {
                fabMenuActions.show();
            } else {
                fabMenuActions.hide();
            }
        }
    }

    /**
     * Sets up the quick-action button for a space. The retirement contact button shows only for V;
     * M and V hide the fab and badge; other spaces get the badge, a chat-dependent item list and a
     * click handler. The carousel starts in every case.
     */
    private void generateFabMenu(String universKey) {

        if (universKey != null && universKey.equalsIgnoreCase("V")) {
            fabRetirement.setVisibility(View.VISIBLE);
        } else {
            fabRetirement.setVisibility(View.GONE);
        }

        // && binds tighter than ||, so this reads as "key is M" or "mMainMenu's key is V". The
        // second test reads mMainMenu directly, so it must be loaded here.
        if (universKey != null && universKey.equalsIgnoreCase("M") || mMainMenu.universKey.equalsIgnoreCase("V")) {
            fabMenuActions.setVisibility(View.GONE);
            displayMenuBadge(false);
        } else {
            displayMenuBadge(true);
            fabMenuActions.setVisibility(View.VISIBLE);

            // GET CHAT AVAILABILITY
            final User user = UserManager.getUser();
            // The list is only built after the chat availability answer, and a failure builds it
            // without the chat entry. Users without the chat flag never get it.
            if (user != null && user.chat) {
                final ChatManager chatManager = ChatManager.getSharedInstance();

                chatManager.getChatAvailability(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean result) {
                        initFloatingMenu(result != null && result);
                    }

                    @Override
                    public void failure(BREDError error) {
                        initFloatingMenu(false);
                    }
                });
            } else {
                initFloatingMenu(false);
            }

            fabMenuActions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayFloatingMenu();
                }
            });
        }
        // Starts after 5 s. carrouselAnimation stops it in M and V, where it hides the fab.
        fabAnimationStart();
    }

    /**
     * The first step runs after 5000 ms. Resetting the index makes each start count through the
     * list from the beginning.
     */
    private void fabAnimationStart() {
        carrousselIndex = 0;
        isFabAnimationStarted = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fabMenuActions != null && isFabAnimationStarted)
                    carrouselAnimationStart();
            }
        }, 5000);
    }

    /**
     * Schedules the next step after 3000 ms while the list has items and the flag is set. An empty
     * list ends the animation at once and restores full opacity.
     */
    private void carrouselAnimationStart() {
        if (fabMenuActions != null && isFabAnimationStarted && fabList != null && !fabList.isEmpty()) {
            new Handler().postDelayed(() -> {
                if (fabMenuActions != null && isFabAnimationStarted)
                    carrouselAnimation();
            }, 3000);
        } else {
            fabAnimationEnd();
        }
    }

    /**
     * One carousel tick: it rotates the fab and shows the next item's glyph. With 5 items, a start
     * at 0 s rotates at 8, 11, 14 and 17 s for indices 1 to 4; at 20 s the index reaches 5, the
     * fab and badge dim to 0.2 and the index returns to 0.
     */
    private void carrouselAnimation() {
        boolean isImmo = false;
        if (mMainMenu != null && mMainMenu.universKey != null) {
            isImmo = mMainMenu.universKey.equalsIgnoreCase("M");
        }
        boolean isRetirement = false;
        if (mMainMenu != null && mMainMenu.universKey != null) {
            isRetirement = mMainMenu.universKey.equalsIgnoreCase("V");
        }
        if (isRetirement) {
            fabRetirement.setVisibility(View.VISIBLE);
        } else {
            fabRetirement.setVisibility(View.GONE);
        }
        if (!isImmo && !isRetirement) {
            // A redirect flagged by selectItem cancels this tick and ends the sequence, because no
            // further step is scheduled on this branch.
            if (!isRedirect) {
                carrousselIndex++;
                if (fabList != null && carrousselIndex < fabList.size()) {
                    // init the animation
                    Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
                    // set animation into the fab
                    fabMenuActions.startAnimation(rotateAnimation);
                    // wait in animation and change data in the button fab
                    new Handler().postDelayed(() -> {
                        // The glyph swaps 250 ms into the rotate animation so the change happens
                        // mid-turn. The swap is skipped when a redirect started meanwhile.
                        if (!isRedirect)
                            setFabIcon(fabList.get(carrousselIndex).getIcon());
                    }, 250);

                    carrouselAnimationStart();
                } else {
                    // The dimmed state stays until fabAnimationEnd restores full opacity, when the
                    // panel opens or the list turns out empty.
                    fabMenuActions.setAlpha(0.2f);
                    carrousselIndex = 0;
                    badgeFab.setAlpha(0.2f);
                }
            } else {
                carrousselIndex = 0;
                isRedirect = false;
            }
        } else {
            // The M and V spaces have no quick actions, so the fab and its badge are hidden.
            badgeFab.setVisibility(View.GONE);
            fabMenuActions.setVisibility(View.GONE);
        }
    }

    /**
     * Restores full opacity and clears the flag, so the next posted carousel step finds it false
     * and does nothing.
     */
    private void fabAnimationEnd() {
        isFabAnimationStarted = false;
        fabMenuActions.setAlpha(1.0f);
        badgeFab.setAlpha(1.0f);
    }

    /**
     * Toggles the quick-action panel from the fab. Closing restarts the carousel and badge, and
     * opening stops the carousel, reveals the panel and swaps to the close glyph. It reads
     * mMainMenu.universKey without a null check, so the menu must be loaded.
     */
    private void displayFloatingMenu() {
        if (mMainMenu.universKey.equalsIgnoreCase("V")) {
            fabRetirement.setVisibility(View.VISIBLE);
        } else {
            fabRetirement.setVisibility(View.GONE);
        }
        if (mMainMenu.universKey.equalsIgnoreCase("M") || mMainMenu.universKey.equalsIgnoreCase("V")) {
            badgeFab.setVisibility(View.GONE);
            fabMenuActions.setVisibility(View.GONE);
        } else {

            // Close path: the carousel restarts from index 0 and the badge bell plays again.
            if (isFabMenuOpen) {
                isFabMenuOpen = !isFabMenuOpen;
                fabAnimationStart();
                displayMenuBadge(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AnimRevealCircular revealCircular = new AnimRevealCircular(fabMenu);
                    revealCircular.setCornerPosition(3);
                    revealCircular.gone();
                } else {
                    fabMenu.setVisibility(View.GONE);
                }
                fabMenu.setVisibility(View.GONE);
                fabMenuList.setVisibility(View.GONE);
                setFabIcon("\uf086");
                fabMenuActions.setContentDescription("Afficher le menu des actions rapides");
            } else {
                // Open path: the carousel is stopped before the reveal, so a queued step cannot
                // change the icon while the panel is open.
                fabAnimationEnd();
                isFabMenuOpen = !isFabMenuOpen;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AnimRevealCircular revealCircular = new AnimRevealCircular(fabMenu);
                    // AnimRevealCircular is only used on API 21 and up; below that the panel
                    // simply becomes visible.
                    revealCircular.setCornerPosition(3);
                    revealCircular.show();
                } else {
                    fabMenu.setVisibility(View.VISIBLE);
                }

                if (fabMenuListAdapter != null) {
                    // The adapter data is refreshed on every opening, so items rebuilt after a
                    // chat check appear.
                    fabMenuListAdapter.setData(fabList);
                }

                fabMenuList.setVisibility(View.VISIBLE);
                setFabIcon("\uf00d");
                fabMenuActions.setContentDescription("fermer le menu des actions rapides");
            }
        }
    }

    /**
     * Two chained requests. The univers menu sets mMainMenu, titles, tokens and header; then
     * MenuManager builds the item tree that fills the fab menu, drawer, bottom bar, badges and P3F
     * check. Failure of either finishes the activity.
     */
    private void constructMenu() {
        menuAdapter = new ExpandableMenuAdapter(this);

        UserManager.getMenuUnivers(new Callback<MainMenu>() {
            @Override
            public void success(MainMenu result) {
                mMainMenu = result;


                final User user = UserManager.getUser();
                // Same title rule as onStart, but driven by the newly loaded menu's key instead of
                // the user's.
                if (user != null && mMainMenu.universKey != null) {
                    if (SpaceManager.isNotServiceSpace(mMainMenu.universKey)) {
                        if (user.otherUnivers != null && user.otherUnivers.size() == 1 && mMainMenu.universKey.equalsIgnoreCase("P")) {
                            spaceAccountTitle.setText("Mes comptes");
                            headerTitle.setText("Mes comptes");
                        } else {
                            spaceAccountTitle.setText(SpaceManager.getTitleFromUnivers(result.universKey));
                            headerTitle.setText(SpaceManager.getTitleFromUnivers(result.universKey));
                        }
                    } else {
                        spaceAccountTitle.setText(SpaceManager.getTitleFromUnivers(result.universKey));
                        headerTitle.setText(SpaceManager.getTitleFromUnivers(result.universKey));
                    }
                }
                // Token merging must run after mMainMenu is replaced, because both methods read
                // the new menu.
                generateTokenMenu();
                spaceHeaderManager();
                if (loadingViewTopMenu != null) {
                    loadingViewTopMenu.setVisibility(View.GONE);
                }
                MenuManager.constructMenu(new Callback<ArrayList<BREDMenuItem>>() {
                    @Override
                    public void success(ArrayList<BREDMenuItem> result) {
                        generateFabMenu((mMainMenu != null ? mMainMenu.universKey : null));
                        if (result != null) {
                            ArrayList<BREDMenuItem> menu = new ArrayList<>();
                            // Hidden items are left out of the drawer. The search reads
                            // MenuManager.getMenuItems, not this filtered list.
                            for (BREDMenuItem item : result) {
                                if (item.isVisible()) menu.add(item);
                            }
                            // With a SELECT_ITEM deep link the transfer bottom menu is set up for
                            // the incoming screen. With no extras at all, the space's default
                            // bottom menu is used.
                            Bundle extras = getIntent().getExtras();
                            if (extras != null) {
                                Log.e("BottomMenuAdapter_DEBUG", "Mainactivity Bundle pas null");
                                MenuItemKey deepLinkItemKey;
                                if ((deepLinkItemKey = (MenuItemKey) extras.getSerializable("SELECT_ITEM")) != null) {
                                    Log.e("BottomMenuAdapter_DEBUG", "Mainactivity Oncreate itemKEY pas null");
                                    BottomMenuManager.setTransferDefaultBottomMenu(thisRef);
                                }
                            } else {
                                displayDefaultBottomMenu();
                            }
                            menuAdapter.setData(menu);
                            mExpandableListView.setAdapter(menuAdapter);
                            // M and V have no badge. Other spaces load the contract count and then
                            // the mail count.
                            if (mMainMenu.universKey.equalsIgnoreCase("M") || mMainMenu.universKey.equalsIgnoreCase("V")) {
                                displayMenuBadge(false);
                            } else {
                                loadBadges();
                            }
                            // The P3F check reads the user captured before the first request, so
                            // it reflects the user at the time the univers menu arrived.
                            if (user.activationP3F) {
                                getP3FTransactions(null);
                            }
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        finish();
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                finish();
            }
        });
    }

    public void setIdMsg(String id) {
        // Remembered until replaced; the next mail list built by selectItem receives it.
        idMsg = id;
    }

    public void setSelectedItemInsurance(LifeInsuranceContract insuranceContract) {
        // Stores the contract before navigating, because the INSURANCE_TRANSFER case reads it and
        // then clears it.
        mLifeInsuranceContract = insuranceContract;
        selectItem(MenuItemKey.INSURANCE_TRANSFER);
    }

    /**
     * Navigation requests from fragments and dialogs are ignored unless App reports this instance
     * as the current activity. This keeps a background MainActivity from switching screens.
     */
    public void setSelectedItem(MenuItemKey menuItemKey) {
        if (App.getSharedInstance().getCurrentActivity() == thisRef)
            selectItem(menuItemKey);
    }

    /**
     * Clears the query, closes the results panel and hides the keyboard. Every selectItem call
     * runs this first, so navigation always leaves search.
     */
    private void hideSearchView() {
        searchViewEdittext.setText("");
        isSearchButtonDisplayed = false;
        showSearchBar(isSearchButtonDisplayed);
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(searchViewEdittext.getWindowToken(), 0);
        searchResultContainer.setVisibility(View.GONE);

    }

    /**
     * Central dispatcher for menu keys. It resets search and fab UI, then each case either returns
     * early after starting an activity, switching space or showing a dialog, or sets newFragment,
     * often after choosing its bottom menu. The common tail commits the fragment at the root and
     * closes the drawer.
     */
    @SuppressWarnings({"unchecked", "incomplete-switch"})
    private void selectItem(MenuItemKey item) {

        Fragment newFragment = null;

        // Resets the fab to its closed glyph and hides the quick-action panel, since any selection
        // closes it.
        setFabIcon("\uf086");

        if (searchResultContainer != null) {
            searchResultContainer.setVisibility(View.GONE);
        }

        if (fabMenu != null) {
            fabMenu.setVisibility(View.GONE);
        }

        if (fabMenuList != null) {
            fabMenuList.setVisibility(View.GONE);
        }

        hideSearchView();
        final User user = UserManager.getUser();
        switch (item) {
            // Switches to the M space unless already there. isRedirect makes the running carousel
            // stop at its next tick.
            case IMMO_REDIRECT:
                isRedirect = true;
                Log.e("IMMO", "IMMO_REDIRECT");
                if (user.universKey == null || !user.universKey.equalsIgnoreCase("M")) {
                    loadingViewStart();
                    changeSpace("M");
                }
                return;
            case RETIREMENT_REDIRECT:
                isRedirect = true;
                Log.e("RETIREMENT", "RETIREMENT_REDIRECT");
                if (user.universKey == null || !user.universKey.equalsIgnoreCase("V")) {
                    loadingViewStart();
                    changeSpace("V");
                }
                return;
            // Clears the session, drops the static reference, logs the user off and finishes. The
            // return skips the closing displayMenu call, which needs live views.
            case DISCONNECT:
                SessionManager.clearSession();
                thisRef = null;
                UserManager.logoff();
                finish();
                return;
            // Cases that start another activity return early, so the drawer is left as it was.
            case ADVISOR:
                App.getSharedInstance().sendScreenName("Conseiller Screen");
                startActivity(new Intent(this, AdvisorActivity.class));
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                return;
            case MEETING:
                App.getSharedInstance().sendScreenName("RDV en ligne Screen");
                startActivity(new Intent(this, AdvisorMeetingActivity.class));
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                return;
            // executePendingTransactions forces the fragment to attach before enableChat is called
            // on it. The break then runs the common tail with a null newFragment, which only
            // closes the drawer.
            case CHAT:
                ChatFragment chatFragment = new ChatFragment();
                displayFragmentOnRoot(chatFragment);
                getSupportFragmentManager().executePendingTransactions();
                chatFragment.enableChat(true);
                break;
            case USEFULL_NUMBERS:
                App.getSharedInstance().sendScreenName("Numero Utils Screen");
                startActivity(new Intent(this, UsefullPhoneNumbersActivity.class));
                return;
            case BOURSE:
                App.getSharedInstance().sendScreenName("Bourse Screen");
                loadBourse();
                return;
            case WEBSITE:
                try {
                    // Builds an https URL from the website string resource. If no browser can
                    // handle it, the exception is only logged.
                    String url = "https://" + getString(R.string.website);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                displayMenu(false);
                return;
            case SIGN:
                // Signing needs an installed user certificate. Without one, users with bredConnect
                // see the activation dialog and others the subscription dialog.
                if (!CertificatManager.isUserCertificateInstalled(this, UserManager.getUser())) {
                    App.getSharedInstance().sendScreenName("Signature Screen");
                    if (UserManager.getUser().bredConnect) {
                        AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(this);
                    } else {
                        AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(this);
                    }
                    return;
                } else {
                    App.getSharedInstance().sendScreenName("Signature Screen");
                    newFragment = new SignFragment();
                    displayBottomMenu(newFragment, MenuItemKey.SIGN);
                }
                break;
            case FRIENDLY_APP_1:
                App.getSharedInstance().sendScreenName("External app");
                CRMManager.postEventTag("devis_assur_auto");
                String tag = "com.cronos.natixis";
                // Opens the package named in tag when it is installed. Otherwise it tries a
                // market: store intent if an activity resolves it, and falls back to the store's
                // web page.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(tag);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                } else {
                    String link = "market://details?id=" + tag;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        startActivity(intent);
                    } else {
                        String gStoreLink = "https://play.google.com/store/apps/details?id=" + tag;
                        Intent goToStoreIntent = new Intent();
                        goToStoreIntent.setAction(Intent.ACTION_VIEW);
                        goToStoreIntent.setData(Uri.parse(gStoreLink));
                        startActivity(goToStoreIntent);
                    }
                }
                return;
            case RECLAMATION:
                Intent myIntent = new Intent(this, WebViewActivity.class);
                myIntent.putExtra("url", "https://www.bank.example/plainte-et-reclamation");
                startActivity(myIntent);
                return;
            case ACCOUNTS:
                // Refreshes the CRM offer each time the accounts home is opened, but only while
                // the user's CRM campaign flag is on.
                if (user != null && user.campagneCrmMobileActive) {
                    getCRMOffer();
                }
                newFragment = new HomeFragment();
                App.getSharedInstance().sendScreenName("Liste des Comptes Screen");
                displayBottomMenu(newFragment, MenuItemKey.ACCOUNTS);
                break;
            case INSURANCE:
                App.getSharedInstance().sendScreenName("Insurance Screen");
                newFragment = new InsuranceFragment();
                displayBottomMenu(newFragment, MenuItemKey.INSURANCE);
                break;
            case AGENCIES:
                App.getSharedInstance().sendScreenName("Agence Screen");
                startActivity(new Intent(this, AgenciesActivity.class));
                break;
            case BENEFICIARY:
                App.getSharedInstance().sendScreenName("Bénéficiaire Screen");
                Fragment beneficiariesFragment = new BeneficiariesFragment();
                // The drawer closes first. With a missing certificate and bredConnect set, only
                // the activation dialog shows; otherwise the bottom menu is set and the fragment
                // is committed directly, skipping the common tail.
                displayMenu(false);
                if (user != null && !CertificatManager.isUserCertificateInstalled(this, user) && user.bredConnect) {
                    AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(thisRef);
                } else {
                    displayBottomMenu(beneficiariesFragment, MenuItemKey.BENEFICIARY);
                    if (!isStopping()) {
                        displayFragmentOnRoot(beneficiariesFragment);
                    }
                }
                return;
            case BUDGET:
                newFragment = new MyBudgetFragment();
                displayBottomMenu(newFragment, MenuItemKey.BUDGET);
                break;
            case BUDGET_ITEM:
                // Opens the budget item for the account of the stored OperationTemp. If that
                // account is missing, the overall budget screen opens instead.
                OperationTemp myOperation = SessionManager.newInstance().getOperationTemp();
                if (myOperation != null && myOperation.poste != null && myOperation.poste.account != null) {
                    newFragment = MyBudgetItemFragment.newInstance(myOperation.poste.account, 0, 0);
                } else {
                    newFragment = new MyBudgetFragment();
                }
                break;
            case ECODE:
                // initEcode shows the relevant dialog itself when it returns false. newFragment
                // then stays null and only the drawer closes.
                boolean canEcode = initEcode();
                if (canEcode) {
                    App.getSharedInstance().sendScreenName("eCode Screen");
                    newFragment = new EcodeFragment();
                    displayBottomMenu(newFragment, MenuItemKey.ECODE);
                }
                break;
            case ECODE_MENU:
                canEcode = initEcode();
                if (canEcode) {
                    newFragment = new EcodeFragment();
                    displayMenu(false);
                }
                break;
            case IBAN:
                App.getSharedInstance().sendScreenName("RIB / IBAN Screen");
                newFragment = new IBANFragment();
                // RIB/IBAN sets its own bottom menu instead of going through displayBottomMenu.
                BottomMenuManager.setIbanBottomMenu(this);
                break;
            case CARD:
                App.getSharedInstance().sendScreenName("Card Screen");
                newFragment = new MyCardFragment();
                displayBottomMenu(newFragment, MenuItemKey.CARD);
                break;
            case OPERATION:
                App.getSharedInstance().sendScreenName("Operation Screen");
                // Reads the OperationTemp last stored in SessionManager. The caller must store one
                // before selecting this key.
                OperationTemp operation = SessionManager.newInstance().getOperationTemp();
                newFragment = MyOperationFragment.newInstance(operation.numero, operation.poste, true);
                BottomMenuManager.setOperationBottomMenu(operation.poste);
                break;
            case OPERATION_DETAIL:
                App.getSharedInstance().sendScreenName("Operation Screen");
                OperationTemp detailOperation = SessionManager.newInstance().getOperationTemp();
                newFragment = PosteDetailFragment.newInstance(detailOperation.poste);
                break;
            case OPERATION_OTHER:
                optionOperation();
                break;
            case LEGAL_INFORMATIONS:
                App.getSharedInstance().sendScreenName("Mentions Legales Screen");
                newFragment = new LegalInformationsFragment();
                displayBottomMenu(newFragment, MenuItemKey.LEGAL_INFORMATIONS);
                break;
            case LIST:
                App.getSharedInstance().sendScreenName("Personnes Morales - Liste Screen");
                newFragment = new MyAccountListFragment();
                displayBottomMenu(newFragment, MenuItemKey.LIST);
                break;
            case PREFERENCES:
                App.getSharedInstance().sendScreenName("Preferences Screen");
                startActivity(new Intent(this, PreferenceActivity.class));
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                break;
            case PREFERENCES_OPTION:
                Intent preferencesV2Intent = new Intent(this, PreferenceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("PREF_PAGE", ParametersV2Fragment.PARAMETER_OPTION);
                preferencesV2Intent.putExtras(bundle);
                startActivity(preferencesV2Intent);
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                App.getSharedInstance().sendScreenName("Preferences Screen");
                break;
            case PREFERENCES_ACCESS:
                Intent paramIntent = new Intent(this, PreferenceActivity.class);
                Bundle accessBundle = new Bundle();
                accessBundle.putSerializable("PREF_PAGE", ParametersV2Fragment.PARAMETER_ACCESS);
                paramIntent.putExtras(accessBundle);
                startActivity(paramIntent);
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                App.getSharedInstance().sendScreenName("Preferences Screen");
                break;
            case PREFERENCES_INFOS:
                Intent preferencesInfosIntent = new Intent(this, PreferenceActivity.class);
                Bundle infosBundle = new Bundle();
                infosBundle.putSerializable("PREF_PAGE", ParametersV2Fragment.PARAMETER_INFOS);
                preferencesInfosIntent.putExtras(infosBundle);
                startActivity(preferencesInfosIntent);
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                App.getSharedInstance().sendScreenName("Preferences Screen");
                break;
            case P3F:
                displayP3FScreen(null);
                break;
            case SAFE_BANK:
                App.getSharedInstance().sendScreenName("e-Coffre Screen");
                // The int picks the safe screen's tab: 0 bank, 1 personal, 2 e-invoice, 3
                // statements (SAFE_RELEVE, which also triggers the delayed second commit below).
                newFragment = SafeFragment.newInstance(0);
                displayBottomMenu(newFragment, MenuItemKey.SAFE_BANK);
                break;
            case SAFE_RELEVE:
                App.getSharedInstance().sendScreenName("e-Coffre Screen");
                newFragment = SafeFragment.newInstance(3);
                break;
            case SAFE_PERSONAL:
                App.getSharedInstance().sendScreenName("e-Coffre Screen");
                newFragment = SafeFragment.newInstance(1);
                displayBottomMenu(newFragment, MenuItemKey.SAFE_PERSONAL);
                break;
            case SAFE_E_FACTURE:
                App.getSharedInstance().sendScreenName("e-Coffre Screen");
                newFragment = SafeFragment.newInstance(2);
                displayBottomMenu(newFragment, MenuItemKey.SAFE_E_FACTURE);
                break;
            case SAFE_MANDATAIRE:
                newFragment = new SafeEntityFragment();
                displayBottomMenu(newFragment, MenuItemKey.SAFE_MANDATAIRE);
                break;
            case SAVES:
                App.getSharedInstance().sendScreenName("Cagnotte Screen");
                newFragment = new CagnotteFragment();
                displayBottomMenu(newFragment, MenuItemKey.SAVES);
                break;
            case CURRENCIES:
                App.getSharedInstance().sendScreenName("Commande Devise Screen");
                newFragment = new CurrencyFragment();
                displayBottomMenu(newFragment, MenuItemKey.CURRENCIES);
                break;
            case CHECK:
                App.getSharedInstance().sendScreenName("Commande Chequier Screen");
                newFragment = new CheckCommandFragment();
                displayBottomMenu(newFragment, MenuItemKey.CHECK);
                break;
            case SIMULATORS:
                App.getSharedInstance().sendScreenName("Simulateurs Screen");
                // crmParams is passed on but kept, unlike in OFFERS where it is cleared after use.
                newFragment = new SimulatorListFragment();
                ((SimulatorListFragment) newFragment).setCRMParams(crmParams);
                displayBottomMenu(newFragment, MenuItemKey.SIMULATORS);
                break;
            case MONEYPITCH:
                MoneyPitchTemp moneyPitchTemp = SessionManager.newInstance().getMoneyPitch();
                // A route chosen earlier in SessionManager opens that route. Otherwise the default
                // screen opens and a CRM access event is posted.
                if (moneyPitchTemp != null && moneyPitchTemp.routeSelected != null) {
                    App.getSharedInstance().sendScreenName("MoneyPitch Screen");
                    newFragment = MoneyPitchFragment.newInstance(moneyPitchTemp.routeSelected);
                    Log.e("MONEYPITCH", "MainActivity MoneyPitch Route : " + moneyPitchTemp.routeSelected);
                } else {
                    Log.e("MONEYPITCH", "MainActivity MoneyPitch Route : PAS de selection");
                    App.getSharedInstance().sendScreenName("MoneyPitch Screen");
                    newFragment = MoneyPitchFragment.newInstance();
                    CRMManager.postEventTag("accesmoneypitch");
                }
                break;
            case PARAM_DATA:
                LegalInfos.bsdData(thisRef);
                LegalInfos.bsdPersonalData(thisRef);
                break;
            case PARAM_PERSONAL_DATA:
                LegalInfos.bsdPersonalData(thisRef);
                break;
            case OFFERS:
                App.getSharedInstance().sendScreenName("Souscription Screen");
                newFragment = new SubscriptionListFragment();
                ((SubscriptionListFragment) newFragment).setCRMParams(crmParams);
                // The CRM parameters are consumed by this one screen.
                crmParams = null;
                break;
            case TRANSFER_INCOMING:
                newFragment = new PendingApplicationTransferIncomingFragment();
                break;
            case TRANSFER:
                // Users with activationModuleFlux get the flow subscription screen. All others get
                // the classic transfer form.
                newFragment = (user != null && user.activationModuleFlux) ? new FlowSubscriptionFragment() : new TransferFragment();
                App.getSharedInstance().sendScreenName("Nouveau virement Screen");
                displayBottomMenu(newFragment, MenuItemKey.TRANSFER);
                break;
            case PAYLIB_TRANSFER:
                newFragment = TransferFragment.newInstancePaylib();
                displayBottomMenu(newFragment, MenuItemKey.PAYLIB_TRANSFER);
                break;
            case QRCODE_GENERATION:
                newFragment = TransferFragment.newQrcode();
                displayBottomMenu(newFragment, MenuItemKey.TRANSFER);
                break;
            case INSURANCE_TRANSFER:
                newFragment = TransferFragment.newInstanceInsurance(mLifeInsuranceContract);
                App.getSharedInstance().sendScreenName("Nouveau virement Screen");
                displayBottomMenu(newFragment, MenuItemKey.INSURANCE_TRANSFER);
                // The contract is cleared after building the fragment, so a later plain selection
                // of this key gets null.
                mLifeInsuranceContract = null;
                break;
            case ACCOUNT_OTHER:
                App.getSharedInstance().sendScreenName("Autres comptes Screen");
                newFragment = new AccountAggregatorFragment();
                break;
            case TRANSFER_HISTORY:
                App.getSharedInstance().sendScreenName("Alerte virement Screen");
                newFragment = new PendingApplicationTransferFragment();
                displayBottomMenu(newFragment, MenuItemKey.TRANSFER_HISTORY);
                break;
            case PENDING_APPLICATION:
            case PENDING_CONTRACT:
                App.getSharedInstance().sendScreenName("Alerte contrat Screen");
                newFragment = new PendingApplicationContractFragment();
                // Dropping crmParams here keeps stale CRM context from a launch out of later
                // simulator or offer screens.
                crmParams = null;
                displayBottomMenu(newFragment, MenuItemKey.PENDING_CONTRACT);
                break;
            case PENDING_DEMAND:
                newFragment = new PendingApplicationOtherFragment();
                crmParams = null;
                displayBottomMenu(newFragment, MenuItemKey.PENDING_DEMAND);
                break;
            case CONTRAT_PM:
                newFragment = new PviFragment();
                displayBottomMenu(newFragment, MenuItemKey.CONTRAT_PM);
                break;
            case MAIL_FOLDER:
                App.getSharedInstance().sendScreenName("Messagerie Screen");
                newFragment = new MailFolderFragment();
                displayBottomMenu(newFragment, MenuItemKey.MAIL_FOLDER);
                break;
            case MAIL_TRASH:
                App.getSharedInstance().sendScreenName("Messagerie Screen");
                newFragment = MailListFragment.newInstance(MailListType.TRASH, idMsg);
                displayBottomMenu(newFragment, MenuItemKey.MAIL_TRASH);
                break;
            case MAIL_SEND:
                App.getSharedInstance().sendScreenName("Messagerie Screen");
                newFragment = MailListFragment.newInstance(MailListType.SEND, idMsg);
                displayBottomMenu(newFragment, MenuItemKey.MAIL_SEND);
                break;
            case MAIL_NEW:
                App.getSharedInstance().sendScreenName("Messagerie Screen");
                startActivity(new Intent(this, NewMailActivity.class));
                overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
                break;
            case MAIL_RECEIVED:
            case MAIL:
                App.getSharedInstance().sendScreenName("Messagerie Screen");
                // Users with at least one other univers get the realm-based received list, without
                // idMsg. Others get the plain received list opened on idMsg.
                if (UserManager.getUser() != null && UserManager.getUser().otherUnivers != null && UserManager.getUser().otherUnivers.size() > 0) {
                    newFragment = new MailRealmListFragment();
                    ((MailRealmListFragment) newFragment).setMailListType(MailListType.RECEIVED);
                    displayBottomMenu(newFragment, MenuItemKey.MAIL_RECEIVED);
                } else {
                    newFragment = MailListFragment.newInstance(MailListType.RECEIVED, idMsg);
                    displayBottomMenu(newFragment, MenuItemKey.MAIL_RECEIVED);
                }
                break;
            case ALERT:
                App.getSharedInstance().sendScreenName("Alert Screen");
                newFragment = new AlertFragment();
                break;
            case INTRADAY:
                App.getSharedInstance().sendScreenName("Personnes Morales - Intraday Screen");
                newFragment = new IntradayFragment();
                displayBottomMenu(newFragment, MenuItemKey.INTRADAY);
                break;
            case EPARGNE_CONNECTEE:
                App.getSharedInstance().sendScreenName("Epargne connectée Comptes Screen");
                newFragment = new ECHomeFragment();
                break;
            case FUND_ORDER:
                App.getSharedInstance().sendScreenName("Commande de fonds Screen");
                newFragment = new FundOrderFragment();
                displayBottomMenu(newFragment, MenuItemKey.FUND_ORDER);
                break;
            case FUND_ORDER_HISTORY:
                App.getSharedInstance().sendScreenName("Historique commande de fonds Screen");
                newFragment = new FundOrderHistoryFragment();
                displayBottomMenu(newFragment, MenuItemKey.FUND_ORDER_HISTORY);
                break;
            case SUBSCRIPTION:
                App.getSharedInstance().sendScreenName("Subscription Screen");
                newFragment = new SubscriptionListFragment();
                displayBottomMenu(newFragment, MenuItemKey.SUBSCRIPTION);

                break;
            case AUGMENTATION_CAPITAL:
                App.getSharedInstance().sendScreenName("Subscription Screen");
                newFragment = SubscriptionListFragment.newInstanceRedirectAK();
                displayBottomMenu(newFragment, MenuItemKey.SUBSCRIPTION);

                break;
            case SEARCH:
                newFragment = new MySearchFragment();
                break;
            case FLOW_SUMMARY:

                newFragment = new FlowSummaryFragment();

                break;
            case FLOW_TRANSFER:

                newFragment = new FlowTransferHomeFragment();

                break;
            case FLOW_SIGNATURE:

                newFragment = new FlowSignatureFragment();

                break;
            case FLOW_HISTORY:

                newFragment = new FlowHistoryFragment();

                break;
            case PRELEVEMENT_OPERATION:

                newFragment = new PrelevementOperationsFragment();
                displayBottomMenu(newFragment, MenuItemKey.PRELEVEMENT_OPERATION);
                break;

            case PRELEVEMENT_CREANCIER:

                newFragment = new PrelevementCreancierFragment();
                displayBottomMenu(newFragment, MenuItemKey.PRELEVEMENT_CREANCIER);


                break;
            case PRELEVEMENT_OPPOSITION:

                newFragment = new PrelevementOppositionFragment();
                displayBottomMenu(newFragment, MenuItemKey.PRELEVEMENT_OPPOSITION);

                break;
            case INSURANCE_CATEGORY:

                newFragment = MyLifeInsuranceStatsFragment.newInstance(User.lifeInsuranceSelected, null, false, true);
                displayBottomMenu(newFragment, MenuItemKey.INSURANCE_CATEGORY);
                break;
            case INSURANCE_CONTRACT:
                newFragment = MyLifeInsuranceStatsFragment.newInstance(User.lifeInsuranceSelected, null, true, true);
                displayBottomMenu(newFragment, MenuItemKey.INSURANCE_CONTRACT);
                break;
            case INSURANCE_CONTRACT_DETAIL:
                newFragment = new LifeInsuranceDetailFragment();
                displayBottomMenu(newFragment, MenuItemKey.INSURANCE_CONTRACT_DETAIL);
                break;
            case INSURANCE_COMPARTIMENTS:
                newFragment = new LifeInsuranceCompartimentFragment();
                break;
            case TUTORIAL:
                newFragment = new TutoFragment();
                displayBottomMenu(newFragment, MenuItemKey.TUTORIAL);
                break;
            case IMMO_HOME:
                newFragment = new ImmoHomeFragment();
                displayBottomMenu(newFragment, MenuItemKey.IMMO_HOME);
                break;
            case IMMO_PREPARE:
                newFragment = new ImmoPrepareFragment();
                displayBottomMenu(newFragment, MenuItemKey.IMMO_PREPARE);
                break;
            case IMMO_FINANCE:
                newFragment = new ImmoFinanceFragment();
                displayBottomMenu(newFragment, MenuItemKey.IMMO_FINANCE);
                break;
            case IMMO_MOVING:
                newFragment = new ImmoMovingFragment();
                displayBottomMenu(newFragment, MenuItemKey.IMMO_MOVING);
                break;
            case RETIREMENT:
                newFragment = new RetirementFragment();
                displayBottomMenu(newFragment, MenuItemKey.RETIREMENT);
                break;
            case RETIREMENT_SIMULATION:
                newFragment = new RetirementSimulationMenuFragment();
                displayBottomMenu(newFragment, MenuItemKey.RETIREMENT_SIMULATION);
                break;
            case RETIREMENT_BOARD:
                newFragment = new RetirementDashboardFragment();
                displayBottomMenu(newFragment, MenuItemKey.RETIREMENT_BOARD);
                break;
            case RETIREMENT_EXPERTS:
                newFragment = new RetirementExpertsFragment();
                displayBottomMenu(newFragment, MenuItemKey.RETIREMENT_EXPERTS);
                break;
            case PASSWORD:
                startActivity(new Intent(this, PasswordSettingActivity.class));
                break;
            case FLOW_CALL:
                flowCallDialog();
                break;
            default:
                break;
        }
        // Cases that started an activity, showed a dialog or hit an unknown key leave newFragment
        // null. Only the drawer is then closed.
        if (newFragment != null) {
            // Leaving the statements tab for another item commits the new fragment at once and
            // again 500 ms later. Both commits are skipped while the activity is stopping. Any
            // other transition commits once.
            if (currentItem == MenuItemKey.SAFE_RELEVE && item != MenuItemKey.SAFE_RELEVE) {
                currentItem = item;
                if (!isStopping()) {
                    displayFragmentOnRoot(newFragment);
                } else {
                    Log.d("MainActivity", "newFragment : ISSTOPPING ");
                }
                Fragment finalnewFragment = newFragment;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopping()) {
                            displayFragmentOnRoot(finalnewFragment);
                        } else {
                            Log.d("MainActivity", "2 newFragment : ISSTOPPING ");
                        }
                    }
                }, 500);
            } else {
                currentItem = item;
                if (!isStopping()) {
                    displayFragmentOnRoot(newFragment);
                } else {
                    Log.d("MainActivity", "newFragment : ISSTOPPING ");
                }
            }
        }
        // Reached by every case that does not return, so any screen chosen from the drawer closes
        // it.
        displayMenu(false);
    }

    private void optionOperation() {
        // Quick actions shown over the operation screen. Each button routes through
        // thisRef.setSelectedItem and dismisses the sheet, so taps are ignored while this instance
        // is not the current activity.
        final BottomSheetDialog bottomSheet = new BottomSheetDialog(MainActivity.this);
        View sheetView = MainActivity.this.getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_myoperation, null);
        final AppCompatButton advisor = (AppCompatButton) sheetView.findViewById(R.id.advisor);
        final AppCompatButton transfer = (AppCompatButton) sheetView.findViewById(R.id.transfer);
        final AppCompatButton card = (AppCompatButton) sheetView.findViewById(R.id.card);
        final AppCompatButton check = (AppCompatButton) sheetView.findViewById(R.id.check);
        final AppCompatButton iban = (AppCompatButton) sheetView.findViewById(R.id.iban);
        advisor.setOnClickListener(v -> {
            if (thisRef != null) {
                thisRef.setSelectedItem(MenuItemKey.ADVISOR);
                bottomSheet.dismiss();
            }
        });
        transfer.setOnClickListener(v -> {
            if (thisRef != null) {
                thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                bottomSheet.dismiss();
            }
        });
        // The card entry is hidden when UserManager reports a mandataire.
        if (UserManager.isMandataire()) {
            card.setVisibility(View.GONE);
        }
        card.setOnClickListener(v -> {
            if (thisRef != null) {
                thisRef.setSelectedItem(MenuItemKey.CARD);
                bottomSheet.dismiss();
            }
        });
        check.setOnClickListener(v -> {
            if (thisRef != null) {
                thisRef.setSelectedItem(MenuItemKey.CHECK);
                bottomSheet.dismiss();
            }
        });
        iban.setOnClickListener(v -> {
            if (thisRef != null) {
                thisRef.setSelectedItem(MenuItemKey.IBAN);
                bottomSheet.dismiss();
            }
        });
        bottomSheet.setContentView(sheetView);
        bottomSheet.show();

    }

    /**
     * Asks for a phone number in a themed dialog. VALIDER passes the raw text to requestRecall,
     * which validates its length, and Annuler only closes.
     */
    private void flowCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisRef, R.style.AlertDialogTheme);
        final EditText reason = new EditText(new ContextThemeWrapper(thisRef, R.style.BredTextInputLayout));
        reason.setSingleLine();
        reason.setHint("Saissisez votre n° de téléphone et validez");
        builder.setMessage("Un conseiller vous rappelle gratuitement.\n");
        builder.setTitle("Besoin d'aide?");
        reason.setInputType(InputType.TYPE_CLASS_PHONE);
        TextInputLayout textInputLayout = new TextInputLayout(new ContextThemeWrapper(thisRef, R.style.BredTextInputLayout));
        textInputLayout.addView(reason);

        FrameLayout container = new FrameLayout(thisRef);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The 20 dp margins are converted to pixels for the current density and truncated by the
        // cast. At density 2.0 they become 40 px, at 3.0 they become 60 px.
        params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        reason.setLayoutParams(params);
        container.addView(textInputLayout);

        builder.setView(container);
        //Replace the OK with VALIDER
        builder.setPositiveButton("VALIDER", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is sent as typed, with no trimming; requestRecall decides whether it is
                // acceptable.
                if (reason != null) {
                    String field = reason.getText().toString();
                    if (field != null) {
                        requestRecall(field);
                    }
                }
            }
        });

        builder.setNegativeButton("Annuler",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();

    }

    /**
     * Opens ActionValidatorActivity for the first pending validation only. The JSON payload holds
     * its id, the user's cleTechnique and its context, plus authStrongContext when present.
     */
    private void handlePendingValidations(List<PendingValidation> pendingValidations) {
        if (pendingValidations != null && pendingValidations.size() > 0) {
            PendingValidation validation = pendingValidations.get(0);
            JSONObject data = new JSONObject();
            try {
                data.put("uuid", validation.id);
                data.put("cleTechnique", UserManager.getUser().cleTechnique);
                data.put("description", validation.context);
                if (validation.authStrongContext != null) {
                    data.put("authStrongContext", validation.authStrongContext);
                }
                Intent intent = new Intent(this, ActionValidatorActivity.class);
                intent.putExtra(ActionValidatorActivity.KEY_PUSH_INFORMATIONS, data.toString());
                startActivity(intent);
                // Removing the launched entry from the shared list means the next onStart offers
                // the following one. If building the JSON throws, the entry stays and is retried.
                pendingValidations.remove(validation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lowers the mail count after a message is read, then refreshes the drawer badge and the fab
     * badge. At zero it does nothing, so the count never goes negative.
     */
    public void descreaseNewMailCount() {
        if (pending_email_count > 0) {
            pending_email_count--;
            updateMailBadge(pending_email_count);
            loadMenuBadge();
        }
    }

    /**
     * Finds the mail entry by its exact label, ignoring case. A positive count sets its badge and
     * the mail flag of the fab list. A zero count only clears that flag and leaves the item's
     * earlier badge value.
     */
    private void updateMailBadge(int count) {
        if (menuAdapter != null && menuAdapter.mData != null) {
            for (BREDMenuItem item : menuAdapter.mData) {
                if (item.getLabel().equalsIgnoreCase("Ecrire / Lire mes messages")) {
                    // if item count is bigger than 0, display it
                    if (count > 0) {
                        item.setBadge(count);
                        if (fabMenuListAdapter != null)
                            fabMenuListAdapter.setHasMail(true);
                        if (menuAdapter != null) {
                            menuAdapter.notifyDataSetChanged();
                        }

                    } else {
                        if (fabMenuListAdapter != null)
                            fabMenuListAdapter.setHasMail(false);
                    }


                }
            }
        }
    }

    /**
     * Same label-based lookup for the requests and contracts entry. Only a positive count updates
     * anything; zero leaves the badge and flags unchanged.
     */
    private void updatePendingBadge(int count) {
        if (menuAdapter != null && menuAdapter.mData != null) {
            for (BREDMenuItem item : menuAdapter.mData) {
                if (item.getLabel().equalsIgnoreCase("Suivre mes demandes / Contrats")) {
                    // if item count is bigger than 0, display it
                    if (count > 0) {
                        item.setBadge(count);
                        if (fabMenuListAdapter != null)
                            fabMenuListAdapter.setHasMail(true);
                        if (menuAdapter != null) {
                            menuAdapter.notifyDataSetChanged();
                        }

                    }


                }
            }
        }
    }

    /**
     * The fab badge depends only on the two counters; it shows when either is non-zero.
     */
    private void loadMenuBadge() {
        if (pending_action_count == 0 && pending_email_count == 0) {
            displayMenuBadge(false);
        } else {
            displayMenuBadge(true);
        }
    }

    /**
     * The parameter decides between showing with the bell animation and hiding. Regardless of it,
     * the badge stays hidden in M and V, before a menu is loaded, and when both counters are zero.
     */
    private void displayMenuBadge(boolean animate) {
        if (mMainMenu == null || mMainMenu.universKey == null || mMainMenu.universKey.equalsIgnoreCase("M") || mMainMenu.universKey.equalsIgnoreCase("V")) {
            badgeFab.setVisibility(View.GONE);
        } else if (pending_action_count == 0 && pending_email_count == 0) {
            badgeFab.setVisibility(View.GONE);
        } else {
            if (animate) {
                badgeFab.setVisibility(View.VISIBLE);
                Animation bell_animation = AnimationUtils.loadAnimation(this, R.anim.animation_bell);
                badgeFab.startAnimation(bell_animation);
            } else {
                badgeFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the unread count. With the messaging popup enabled and at least one unread message,
     * it queues one message into the shared Popup, then stores the count and refreshes both
     * badges.
     */
    private void loadMailBadge() {
        final MailManager mailManager = new MailManager();
        mailManager.retrieveNewMessageCount(new Callback<Integer>() {
            @Override
            public void success(Integer count) {

                final User user = UserManager.getUser();
                if (user != null && user.activationMessageriePopup) {
                    if (count.intValue() > 0) {
                        MailManager.getMessageSecure(new Callback<SecureMessage>() {
                            @Override
                            public void success(SecureMessage result) {
                                if (result != null && result.liste != null && !result.liste.isEmpty()) {
                                    for (SecureMessage securemsg : result.liste) {
                                        // Only the first message matching all three checks is
                                        // queued: lu equals N, date_corbeille is null and popup
                                        // equals O. The break stops after it.
                                        if (securemsg.lu.equalsIgnoreCase("N") && securemsg.date_corbeille == null && securemsg.popup.equalsIgnoreCase("O")) {
                                            mPopup = Popup.getInstance();
                                            mPopup.setContainer(mPopupContainer);
                                            mPopup.setContext(MainActivity.thisRef);
                                            mPopup.addToQueue(securemsg);
                                            mPopup.show();
                                            break;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void failure(BREDError error) {

                            }
                        });
                    }
                }
                // The count is stored and the badges refreshed whether or not the popup was
                // requested.
                pending_email_count = count;
                updateMailBadge(count);
                loadMenuBadge();
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * Loads the contract count first and the mail count after it. A contract request failure still
     * loads the mail badge, so the counters fill in sequence.
     */
    private void loadBadges() {
        // GET PENDING NUMBER
        final UserManager userManager = new UserManager();
        userManager.getNewContractCount(new Callback<Integer>() {
            @Override
            public void success(Integer count) {
                // Stored before loadMailBadge so the badge logic sees both counters once the mail
                // count arrives.
                pending_action_count = count;
                updatePendingBadge(count);
                loadMailBadge();
                loadMenuBadge();
            }

            @Override
            public void failure(BREDError error) {
                loadMailBadge();
            }
        });

    }

    /**
     * Returns true only when the user certificate is installed and bredConnect is set. A missing
     * certificate shows the activation or subscription dialog depending on bredConnect; an
     * installed certificate without bredConnect shows the subscription dialog.
     */
    private boolean initEcode() {
        App.getSharedInstance().sendScreenName("eCode Screen");
        final User user = UserManager.getUser();
        if (user != null && !CertificatManager.isUserCertificateInstalled(this, user)) {
            if (user.bredConnect) {
                AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(thisRef);
            } else {
                AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(thisRef);
            }
            return false;
        } else if (user.bredConnect) {
            return true;
        } else {
            AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(thisRef);
            return false;
        }
    }

    /**
     * Chooses the bottom menu for the space. M first fetches the user's partners and only then
     * sets the M menu, V sets the retirement menu, and every other space gets the default account
     * menu with no item preselected.
     */
    public void displayDefaultBottomMenu() {
        final User user = UserManager.getUser();
        if (user != null && user.universKey != null && user.universKey.equalsIgnoreCase("M")) {
            loadingViewStart();
            // The loader covers the partner request. On failure it stops without setting the M
            // bottom menu.
            ImmoManager.getPartners(user, new Callback<ArrayList<ImmoPartner>>() {
                @Override
                public void success(ArrayList<ImmoPartner> result) {
                    BottomMenuManager.setImmoBottomMenu(thisRef);
                    loadingViewStop();
                }

                @Override
                public void failure(BREDError error) {
                    loadingViewStop();
                }
            });
        } else if (user != null && user.universKey != null && user.universKey.equalsIgnoreCase("V")) {
            BottomMenuManager.setRetirementBottomMenu(thisRef);
        } else {
            displayDefaultBottomMenu(null);
        }
    }

    public void displayDefaultBottomMenu(MenuItemKey menuItem) {
        // A null key leaves the default account menu without a preselected item.
        BottomMenuManager.setDefaulAccountMenu(thisRef, menuItem);
    }

    /**
     * Chooses the bottom menu setup from the fragment's class. The first matching instanceof
     * branch wins, and fragments of any other class leave the bottom menu as it was. key tells
     * several setups which entry to mark.
     */
    public void displayBottomMenu(Fragment entry, MenuItemKey key) {
        Log.e("BottomMenuAdapter_DEBUG", "---> MAIN displayBottomMenu : " + key);
        if (entry != null) {
            if (entry instanceof MailListFragment || entry instanceof MailFolderFragment || entry instanceof MailRealmListFragment) {
                BottomMenuManager.setMailBottomMenu(thisRef, key);
            } else if (entry instanceof MyCardFragment) {
                BottomMenuManager.setCardBottomMenu(thisRef, key);
            } else if (entry instanceof RetirementFragment) {
                BottomMenuManager.setRetirementBottomMenu(thisRef, key);
            } else if (entry instanceof SimulatorListFragment) {
                BottomMenuManager.setSimulatorBottomMenu(thisRef);
            } else if (entry instanceof CheckCommandFragment) {
                BottomMenuManager.setCheckBottomMenu(thisRef);
            } else if (entry instanceof CurrencyFragment) {
                BottomMenuManager.setDeviseBottomMenu(thisRef);
            } else if (entry instanceof IntradayFragment) {
                BottomMenuManager.setIntradayBottomMenu(thisRef);
            } else if (entry instanceof PendingApplicationContractFragment) {
                BottomMenuManager.setPendingContratctBottomMenu(thisRef);
            } else if (entry instanceof MyOperationFragment) {
                BottomMenuManager.setOperationBottomMenu();
            } else if (entry instanceof PendingApplicationTransferFragment) {
                BottomMenuManager.setTransferHistoryBottomMenu(thisRef);
            } else if (entry instanceof PendingApplicationOtherFragment) {
                BottomMenuManager.setPendingDemandsBottomMenu(thisRef);
            } else if (entry instanceof SafeFragment) {
                BottomMenuManager.setSafeBottomMenu(thisRef, key);
            } else if (entry instanceof FlowTransferHomeFragment) {
                BottomMenuManager.setFlowBottomMenu(thisRef, key);
            } else if (entry instanceof HomeFragment) {
                displayDefaultBottomMenu(key);
            } else if (entry instanceof TransferFragment) {
                BottomMenuManager.setTransferBottomMenu(thisRef);
            } else if (entry instanceof PrelevementOperationsFragment || entry instanceof PrelevementCreancierFragment || entry instanceof PrelevementOppositionFragment) {
                BottomMenuManager.setPrelevementBottomMenu(thisRef, key);
            } else if (entry instanceof FundOrderHistoryFragment || entry instanceof FundOrderFragment) {
                BottomMenuManager.setFundOrderBottomMenu(thisRef, key);
            } else if (entry instanceof MyLifeInsuranceStatsFragment) {
                BottomMenuManager.setInsuranceBottomMenu(thisRef, key);
            } else if (entry instanceof LifeInsuranceDetailFragment) {
                BottomMenuManager.setInsuranceContractsBottomMenu(thisRef, key);
            } else if (entry instanceof SubscriptionListFragment) {
                BottomMenuManager.setSubscriptionBottomMenu(thisRef, key);
            } else if (entry instanceof ImmoHomeFragment || entry instanceof ImmoPrepareFragment || entry instanceof ImmoFinanceFragment || entry instanceof ImmoMovingFragment) {
                BottomMenuManager.setImmoBottomMenu(thisRef, key);
            }
        }
    }

    /**
     * Lets fragments refresh the contract-level insurance menu without a key.
     */
    public void setInsuranceContractsBottomMenu() {
        BottomMenuManager.setInsuranceContractsBottomMenu(thisRef);
    }


    /**
     * Lets fragments refresh the insurance overview menu without a key.
     */
    public void setInsuranceBottomMenu() {
        BottomMenuManager.setInsuranceBottomMenu(thisRef);
    }

    /**
     * Makes the fragment the only screen: it clears the back stack, then replaces content_frame.
     * Back on the new screen then has nothing to pop, as onBackPressed shows.
     */
    public void displayFragmentOnRoot(Fragment fragment) {
        Log.e("MainActivity", " ---> displayFragmentOnRoot CALLED");
        boolean mustRetrieveChat = (fragment instanceof TransferFragment
                || fragment instanceof SubscriptionListFragment
                || fragment instanceof PendingApplicationContractFragment
                || fragment instanceof PendingApplicationOtherFragment);

        if (mustRetrieveChat) {
            final User user = UserManager.getUser();
            if (user != null && user.chat) {
                final ChatManager chatManager = ChatManager.getSharedInstance();
                chatManager.getChatAvailability(new Callback<Boolean>() {
                    @Override
                    public void success(Boolean result) {
                    }

                    @Override
                    public void failure(BREDError error) {
                    }
                });
            }
        }
        // The bottom bar and badge slide back up on every root change, even if scrolling had
        // hidden them.
        showBottomMenu(true);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Popping the first entry inclusively removes every entry above it too, emptying the
        // stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            int first = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(first, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.content_frame, fragment);
        try {
            // State loss is accepted so commits from late network callbacks still go through. If
            // the commit throws, the fragment is kept and onPostResume commits it.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            pendingFragment = fragment;
        }
    }

    /**
     * Shows the fab and slides the bottom container and badge up or down. The slide happens only
     * when their layout params are coordinator params with a HideBottomViewOnScrollBehavior;
     * otherwise they stay put.
     */
    public void showBottomMenu(boolean show) {
        displayFab(true);

        ViewGroup.LayoutParams layoutParams = bottomMenuContainer.getLayoutParams();
        if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
            if (behavior instanceof HideBottomViewOnScrollBehavior) {
                if (show)
                    ((HideBottomViewOnScrollBehavior) behavior).slideUp(bottomMenuContainer);
                else {
                    ((HideBottomViewOnScrollBehavior) behavior).slideDown(bottomMenuContainer);
                }
            }
        }

        ViewGroup.LayoutParams layoutParamsBadge = badgeFab.getLayoutParams();
        if (layoutParamsBadge instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParamsBadge).getBehavior();
            if (behavior instanceof HideBottomViewOnScrollBehavior) {
                if (show)
                    ((HideBottomViewOnScrollBehavior) behavior).slideUp(badgeFab);
                else {
                    ((HideBottomViewOnScrollBehavior) behavior).slideDown(badgeFab);
                }
            }
        }
    }

    /**
     * Shows each space's home screen: M the real-estate home, V retirement, and accounts for every
     * other space. currentItem is set even when the commit is skipped because the activity is
     * stopping.
     */
    private void loadFirstScreen() {
        final User user = UserManager.getUser();
        if (user != null && user.universKey != null && user.universKey.equalsIgnoreCase("M")) {
            if (!isStopping()) {
                displayFragmentOnRoot(new ImmoHomeFragment());
            }
            currentItem = MenuItemKey.IMMO_HOME;
        } else if (user != null && user.universKey != null && user.universKey.equalsIgnoreCase("V")) {
            if (!isStopping()) {
                displayFragmentOnRoot(new RetirementFragment());
            }
            currentItem = MenuItemKey.RETIREMENT;
        } else {
            if (!isStopping()) {
                displayFragmentOnRoot(new HomeFragment());
            }
            currentItem = MenuItemKey.ACCOUNTS;
        }
    }

    /**
     * Asks SSOManager for stock-market access. A URL and token open BourseActivity; otherwise a
     * dialog explains why access is refused and offers a call.
     */
    private void loadBourse() {
        loadingViewStart();
        final SSOManager ssoManager = new SSOManager();
        ssoManager.getBourse(new Callback<BourseInfo>() {
            @Override
            public void success(BourseInfo result) {
                mainLoadingView.close();
                // The loader is closed first. The result is dropped once the activity is no longer
                // active, so no activity or dialog starts from a dead screen.
                if (!isStillActive) return;
                if (result != null) {
                    // Both url and token must be present to open the market screen.
                    if (result.url != null && result.token != null) {
                        Intent intent = new Intent(MainActivity.this, BourseActivity.class);
                        startActivity(intent);
                    } else {
                        if (result.mif != null && result.mif) {
                            // The first refusal covers mif set to true and asks the user to
                            // complete the MIF questionnaire. Each dialog's Appeler button opens
                            // the dialer, and a failure shows a toast.
                            AlertDialogBuilder.createCancelableAlertDialog(
                                    thisRef,
                                    "Bourse en ligne",
                                    "Pour exécuter ce type d’opération vous devez préalablement remplir le questionnaire MIF (Marchés des Instruments Financiers).\n\n"
                                            + "Merci de vous rapprocher de votre conseiller ou de vous rendre sur le site " + MainActivity.this.getString(R.string.website) + ", rubrique «\u00a0Gérer mes Comptes\u00a0», «\u00a0Mon épargne financière\u00a0».",
                                    "Appeler",
                                    (dialog, which) -> {
                                        try {
                                            Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "0100000000"));
                                            MainActivity.this.startActivity(i);
                                        } catch (Exception e) {
                                            Toast.makeText(thisRef, MainActivity.this.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } else if (result.noticeLegal != null && !result.noticeLegal) {
                            // Reached when mif is not true and noticeLegal is explicitly false.
                            AlertDialogBuilder.createCancelableAlertDialog(
                                    thisRef,
                                    "Bourse en ligne",
                                    "Pour exécuter ce type d’opération, merci de vous rapprocher de votre conseiller ou de vous rendre sur le site " + MainActivity.this.getString(R.string.website) + ", rubrique «Gérer mes Comptes», «Mon épargne financière».",
                                    "Appeler",
                                    (dialog, which) -> {
                                        try {
                                            Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "0100000000"));
                                            MainActivity.this.startActivity(i);
                                        } catch (Exception e) {
                                            Toast.makeText(thisRef, MainActivity.this.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        } else {
                            // Fallback for every other case, including null flags: the user lacks
                            // the Bourse en ligne option.
                            AlertDialogBuilder.createCancelableAlertDialog(
                                    thisRef,
                                    "Bourse en ligne",
                                    "L'accès au service nécessite l'option «Bourse en ligne».\n\nMerci de vous rapprocher de votre conseiller pour de plus amples informations.",
                                    "Appeler",
                                    (dialog, which) -> {
                                        try {
                                            Intent i = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + "0100000000"));
                                            MainActivity.this.startActivity(i);
                                        } catch (Exception e) {
                                            Toast.makeText(thisRef, MainActivity.this.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                // Errors go to the shared error manager when the activity still exists.
                mainLoadingView.close();
                if (thisRef != null && thisRef.getErrorManager() != null) {
                    thisRef.getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Opens or closes the drawer. Opening slides the badge away and regenerates the fab menu for
     * the current space; closing shows the badge again. Opening calls generateFabMenu, which also
     * restarts the carousel.
     */
    private void displayMenu(boolean open) {
        if (open) {
            mDrawerRight.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParamsBadge = badgeFab.getLayoutParams();
            if (layoutParamsBadge instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParamsBadge).getBehavior();
                if (behavior instanceof HideBottomViewOnScrollBehavior) {
                    ((HideBottomViewOnScrollBehavior) behavior).slideDown(badgeFab);
                }
            }
            displayFab(true);
            generateFabMenu((mMainMenu != null ? mMainMenu.universKey : null));
        } else {
            displayMenuBadge(true);
            ViewGroup.LayoutParams layoutParamsBadge = badgeFab.getLayoutParams();
            if (layoutParamsBadge instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParamsBadge).getBehavior();
                if (behavior instanceof HideBottomViewOnScrollBehavior) {
                    ((HideBottomViewOnScrollBehavior) behavior).slideUp(badgeFab);
                }
            }
            displayFab(true);
            mDrawerRight.setVisibility(View.GONE);
        }
    }

    public Chip generateChip(String label, MenuItemKey itemKey, ChipGroup chipsContainer) {
        // Inflating with attachToRoot false returns the chip unattached, so the caller can add it
        // to the flexbox.
        final Chip chip = (Chip) getLayoutInflater().inflate(R.layout.aa_chip, chipsContainer, false);
        chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.light_grey)));
        chip.setRippleColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.bred_blue_new)));
        chip.setTextColor(Color.BLACK);
        chip.setCloseIconVisible(false);
        ChipGroup.LayoutParams lp = new ChipGroup.LayoutParams(ChipGroup.LayoutParams.WRAP_CONTENT, ChipGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so chips get 5 px margins whatever the screen density.
        lp.setMargins(5, 5, 5, 5);
        chip.setLayoutParams(lp);
        chip.setCheckedIconVisible(false);
        chip.setText(label.trim());
        // Writes the untrimmed label, so the text watcher searches exactly what the chip shows.
        chip.setOnClickListener(view -> {
            if (searchViewEdittext != null) {
                searchViewEdittext.setText(label);
            }
        });
        return chip;
    }

    public void showSearchBar(boolean show) {
        if (searchResultContainer != null) {
            if (show) {
                searchResultContainer.setVisibility(View.VISIBLE);
            } else {
                searchResultContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from outside the activity to mark or clear the meeting indicator in the quick-action
     * list.
     */
    public void setMeetingBadge(boolean isBadged) {
        if (fabMenuListAdapter != null)
            fabMenuListAdapter.setHasMeeting(isBadged);
    }

    /**
     * Marks the meeting entry when the advisor meeting has a start date, and clears it otherwise.
     * Failures leave the mark unchanged.
     */
    public void getAdvisorBadge() {
        final User user = UserManager.getUser();
        if (user != null && user.activationMeeting && user.activationMeetingIndicator) {
            final AdvisorManager advisorManager = new AdvisorManager();
            advisorManager.getMeeting(new Callback<AdvisorMeeting>() {
                @Override
                public void success(AdvisorMeeting result) {
                    if (result != null && result.dateDebutRdv != null) {
                        if (fabMenuListAdapter != null)
                            fabMenuListAdapter.setHasMeeting(true);
                    } else {
                        if (fabMenuListAdapter != null)
                            fabMenuListAdapter.setHasMeeting(false);
                    }
                }

                @Override
                public void failure(BREDError error) {

                }
            });
        }
    }

    /**
     * The drawer's visibility is the open/closed state. Back handling and the Menu entry read it
     * through this method.
     */
    public boolean isMenuExpand() {
        return mDrawerRight.getVisibility() == View.VISIBLE;
    }

    /**
     * Posts a call-back request with the phone number and shows a thank-you or a connection error
     * dialog.
     */
    public void requestRecall(String phone) {
        // The number must be 10 to 15 characters long. A 10-character entry passes, while 9 or 16
        // characters show the failure dialog.
        if (!"".equalsIgnoreCase(phone) && (phone.length() > 9) && (phone.length() < 16)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("t", "call");
            params.put("callee", phone);
            params.put("codeBouton", "CODE_BOUTON_PLACEHOLDER");
            BREDVolleyApiClient.getInstance().postStringRequest("https://wcb.linkeo.com/wcbFrontal/services.do", params, new Callback<String>() {
                @Override
                public void success(String result) {
                    if (thisRef != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Merci", "Votre demande a été prise en compte et un conseiller va prendre bientôt contact avec vous.", null);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (thisRef != null) {
                        AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Connexion", "Problème durant la connexion.", null);
                    }
                }
            });
        } else {
            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "Le numéro de téléphone doit comporter 10 chiffres.", null);
        }
    }

    /**
     * Switches the server-side space, then reloads the user and rebuilds everything: first screen,
     * menu, CRM offer and bottom menu. Any open popup is closed and the bottom strip cleared
     * first, so nothing from the old space stays visible.
     */
    private void changeSpace(String universKey) {
        if (mPopup != null) {
            mPopup.close();
        }
        loadingViewStart();
        // Resets BottomMenuManager's static selection so the new space's bottom bar starts with
        // nothing selected.
        BottomMenuManager.menuSelected = -1;
        bottomMenuAdapter.clear();
        UserManager userManager = new UserManager();
        userManager.changeSpace(universKey, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                displayMenu(false);
                final Object token = UserManager.BRED_AGENTS;
                // The user is fetched again because univers-specific data and menus change with
                // the space.
                UserManager.retrieveUser(true, new Callback<User>() {
                    @Override
                    public void success(User result) {
                        /*
                         * Update home fragment to the Account List one
                         */
                        currentItem = null;
                        // currentItem was reset just before, so loadFirstScreen and constructMenu
                        // start the new space from its home screen.
                        loadFirstScreen();
                        constructMenu();
                        getCRMOffer();
                        displayDefaultBottomMenu();
                        loadingViewStop();
                    }

                    @Override
                    public void failure(BREDError error) {
                        loadingViewStop();
                        if (isStillActive) {
                            if (UserManager.getUser() != null) {
                                // On reload failure the cached user's univers is flipped between
                                // SPACE_PRO and SPACE_INDIVIDUAL and the menu is rebuilt from that
                                // value.
                                if (UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers)) {
                                    UserManager.getUser().univers = UserManager.SPACE_INDIVIDUAL;
                                } else {
                                    UserManager.getUser().univers = UserManager.SPACE_PRO;
                                }
                                constructMenu();
                            }
                        }
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                loadingViewStop();
                if (isStillActive && getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Asks the server to change which accounts are listed for a month and a list of sources or
     * types. It then reloads the user and session and returns to the accounts home.
     */
    public void changeAccountList(String month, List<String> listOfSourceOrtype) {
        loadingViewStart();
        UserManager.changeAccountList(month, listOfSourceOrtype, new Callback<Boolean>() {
            @Override
            public void success(Boolean result) {
                // The user reload starts 1000 ms after the server acknowledges the change, rather
                // than at once.
                new Handler().postDelayed(() -> {
                    /*
                     * Update home fragment to the Account List one
                     */
                    currentItem = null;
                    UserManager.retrieveUser(true, new Callback<User>() {
                        @Override
                        public void success(User result) {

                            loadingViewStop();
                            constructMenu();
                            // The session is reloaded before ACCOUNTS is selected, so the home
                            // screen builds from the new account list.
                            SessionManager.reloadSession();
                            selectItem(MenuItemKey.ACCOUNTS);
                            getCRMOffer();
                        }

                        @Override
                        public void failure(BREDError error) {
                            loadingViewStop();
                            if (isStillActive) {
                                if (UserManager.getUser() != null) {
                                    if (UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers)) {
                                        UserManager.getUser().univers = UserManager.SPACE_INDIVIDUAL;
                                    } else {
                                        UserManager.getUser().univers = UserManager.SPACE_PRO;
                                    }
                                    constructMenu();
                                }
                            }
                        }
                    });
                }, 1000);
            }

            @Override
            public void failure(BREDError error) {
                loadingViewStop();
                if (isStillActive && getErrorManager() != null) {
                    getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Entry point for notification handling. It runs the same P3F check with the notification's
     * parameters.
     */
    public void getP3FTransactionsFromNotif(LaunchingParameters launchingParameters) {
        getP3FTransactions(launchingParameters);
    }

    /**
     * Fetches the pending P3F purchases and, if any exist, shows a PopupInfo linked to the P3F key
     * in mainContainer. Text from the launch parameters overrides the default sentence when they
     * target P3F.
     */
    public void getP3FTransactions(LaunchingParameters launchingParameters) {
        User user = UserManager.getUser();
        if (user != null && user.activationP3F) {
            CardManager.getP3fPendingTransactionsByTiers(new Callback<CardP3FPendingTransactions>() {
                @Override
                public void success(CardP3FPendingTransactions result) {
                    if (result != null && result.transactions != null && !result.transactions.isEmpty()) {
                        String params = "{}";

                        // The default text switches between singular and plural on the transaction
                        // count.
                        String description = "Vous avez " + (result.transactions.size() > 1 ? "des achats éligibles" : "un achat éligible") + " au paiement en 3 fois en attente de validation." + "\n";
                        try {
                            LaunchingParameters launchingParametersLocal = launchingParameters;
                            if (launchingParametersLocal == null) {
                                Log.e("P3F_DEBUG", "getP3FTransactions() launchingParameters -> NULL ");
                                // With no parameters passed in, those from the activity's own
                                // launching intent are used, so a notification launch still
                                // supplies its text.
                                launchingParametersLocal = (LaunchingParameters) getIntent().getSerializableExtra("launching_parameters");
                            } else {
                                Log.e("P3F_DEBUG", "getP3FTransactions() launchingParameters -> NOT NULL ");
                            }

                            if (launchingParametersLocal != null && launchingParametersLocal.menuItemKey == MenuItemKey.P3F) {
                                params = launchingParametersLocal.params;
                                JSONObject json = new JSONObject(params);
                                // The JSON description replaces the default after each space-dot
                                // pair is removed. For example, "deux achats ." becomes "deux
                                // achats". A missing key gives an empty string.
                                description = json.optString("description").replaceAll(" \\.", "");
                                Log.e("P3F_DEBUG", "ops : " + description);
                            }
                        } catch (Exception e) {

                        }

                        // With exactly one transaction the text comes from P3FFragment.getText for
                        // that transaction, so a description from the launch parameters is only
                        // used when there are several.
                        String text = result.transactions.size() > 1 ? "" + description
                                : "" + P3FFragment.getText(result.transactions.get(0));

                        if (mainContainer != null) {
                            // Any popup still shown is dismissed before the P3F popup replaces it
                            // in the shared static field.
                            if (popup != null) {
                                popup.dismiss();
                            }
                            popup = new PopupInfo(thisRef, "P3F", text, MenuItemKey.P3F, mainContainer);
                            popup.show(10);
                        }
                    }
                }

                @Override
                public void failure(BREDError error) {

                }
            });
        }
    }

    /**
     * Opens the P3F screen when the user has P3F activated. Passed transactions are used directly;
     * otherwise they are fetched behind the loader, and a failure shows an error dialog.
     */
    public void displayP3FScreen(CardP3FPendingTransactions result) {
        User user = UserManager.getUser();
        if (user != null && user.activationP3F) {
            if (result != null) {
                P3FActivity.newInstance(MainActivity.this, result);
            } else {
                if (mainLoadingView != null) mainLoadingView.start();
                CardManager.getP3fPendingTransactionsByTiers(new Callback<CardP3FPendingTransactions>() {
                    @Override
                    public void success(CardP3FPendingTransactions result) {
                        if (mainLoadingView != null) mainLoadingView.close();
                        if (result != null) {
                            P3FActivity.newInstance(MainActivity.this, result);
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (mainLoadingView != null) mainLoadingView.close();
                        AlertDialogBuilder.errorDialog(error, MainActivity.thisRef);
                    }
                });
            }
        }
    }
}
