/*
 * Shows the user's accounts as ViewPager pages, paired with a horizontal RecyclerView strip of
 * tabs that follows the selected page. On each start the fragment posts a page tag and requests
 * operation categories. It then loads every account and parses the result with a particular or pro
 * parser, chosen by the user's universe key, into bankList. Next it may open an overlay listing
 * cheque postes or request a menu token. Finally it refreshes both widgets. bankList is the shared
 * state: the load callback fills it, getAccountVisual reads it, and updateDisplay appends an
 * add-bank entry before feeding the tab strip.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.GenerateToken;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Operation.OperationCategories;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.AccountVisualActivity;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.MainTabLayoutAdapter;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccounts;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils.ParseBankPart;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils.ParseBankPro;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;

import java.util.ArrayList;

public class HomeFragment extends BREDFragment {

    private RecyclerView recyclerviewUser;
    private ViewPager mViewPager;
    private MyAccountsPagerAdapter mAdapter;
    private LoadingView mLoadingView;
    private MainTabLayoutAdapter userSpaceAdapter;
    /**
     * Pages and tabs are built from this list in the same order, so a page index is also a tab
     * index; it is cleared and refilled on every successful load.
     */
    private ArrayList<MyAccountsInfos> bankList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mainhome, container, false);
        mViewPager = view.findViewById(R.id.viewPager);
        mLoadingView = view.findViewById(R.id.loading);
        view.findViewById(R.id.rootLayout);
        mViewPager.setOffscreenPageLimit(0);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        mAdapter = new MyAccountsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);

        recyclerviewUser = view.findViewById(R.id.recyclerview);
        recyclerviewUser.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Created empty here; its data arrives only through updateDisplay after the accounts load.
        userSpaceAdapter = new MainTabLayoutAdapter(getActivity(), mViewPager);
        recyclerviewUser.setAdapter(userSpaceAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the tab strip in step with swipes: it scrolls so the tab at the same index is
            // visible, then marks it selected.
            @Override
            public void onPageSelected(int position) {
                recyclerviewUser.scrollToPosition(position);
                userSpaceAdapter.selectItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen reloads the accounts; the categories
        // request ignores both its result and its failure here.
        CRMManager.postPageTag("account_list");

        new AccountManager();
        AccountManager.getAccountOperationCategory(true, new Callback<OperationCategories>() {
            @Override
            public void success(OperationCategories result) {

            }
            @Override
            public void failure(BREDError error) {

            }
        });
        getAllInOne();
    }

    /**
     * Decides what follows a load. If a menu for the user's universe already holds a token,
     * nothing happens. Otherwise cheque postes are collected from entries flagged isBred. With no
     * saved poste code and the overlay not yet shown, it opens AccountVisualActivity. With a saved
     * code but no saved token, it generates a token instead.
     */
    private void getAccountVisual(){
        User user = UserManager.getUser();
        boolean isBredBankMenu = false ;
        ArrayList<Poste> postesArray = null;
        if(user != null && user.menus != null) {
            for (MainMenu menu : user.menus) {
                // A null user.universKey matches no menu; the caller also checks universKey when
                // choosing the parser.
                if (user.universKey != null && user.universKey.equalsIgnoreCase(menu.universKey)) {
                    if (menu.token != null) {
                        isBredBankMenu = true;
                    }
                }
            }
        }
        // postesArray stays null when a token exists, so the block below is skipped in that case.
        if (!isBredBankMenu && bankList != null)
        {
            postesArray = new ArrayList<>();
            for (MyAccountsInfos info : bankList)
            {
                if (info.isBred) {
                    if (info.items != null) {
                        for (Object obj : info.items) {
                            if (obj instanceof Poste) {
                                Poste p = (Poste) obj;
                                if (p.codeNature.equalsIgnoreCase("000")) {
                                     /* poste chequier 000 */
                                    postesArray.add(p);
                                }
                            }
                        }
                    }
                }

            }
        }
        // Both a null list (token present) and an empty list (no 000 poste) end here without any
        // action.
        if ( postesArray != null && !postesArray.isEmpty()) {
            String personCode = null ;
            String personToken = null ;
            if(user != null) {
                personCode = UserManager.getPosteSavedTokenMenu(user.cleTechnique, user.universKey, getActivity());
                personToken = UserManager.getSavedTokenMenu(user.cleTechnique, user.universKey, getActivity());
            }
            /* Display overlay only one time*/
            if (!SessionManager.newInstance().isVisualAccountDisplayed() && personCode == null) {
                // Activity.isDestroyed exists only from API 17, so older devices check isFinishing
                // alone before starting the overlay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        Intent intent = new Intent(getActivity(), AccountVisualActivity.class);
                        // An ArrayList resolves to the Serializable overload of putExtra, so every
                        // Poste must be serializable when the intent is marshalled.
                        intent.putExtra("postes", postesArray);
                        startActivity(intent);
                    }
                }else if(getActivity() != null && !getActivity().isFinishing()){
                    Intent intent = new Intent(getActivity(), AccountVisualActivity.class);
                    intent.putExtra("postes", postesArray);
                    startActivity(intent);
                }
            }else if (!isBredBankMenu && personCode != null && personToken == null){
                // The flag is set before the request and stays set whether generation succeeds or
                // fails.
                SessionManager.newInstance().setVisualAccountAlreadyDisplayed(true);
                /*token generation*/
                UserManager.directeGenerate(""+personCode, new Callback<GenerateToken>() {
                    @Override
                    public void success(GenerateToken result) {
                        User user = UserManager.getUser();
                        if(user != null && user.menus != null) {
                            for (MainMenu menu : user.menus) {
                                /* Save token for Bred bank */
                                if (menu.universKey != null && MainActivity.mMainMenu != null && MainActivity.mMainMenu.universKey != null && menu.universKey.equalsIgnoreCase(MainActivity.mMainMenu.universKey)) {
                                    menu.token = result.token;
                                    UserManager.saveTokenMenu(user.cleTechnique, MainActivity.mMainMenu.universKey, menu.token, getActivity());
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
    }

    /**
     * Shows the loader and fetches everything in one call. The success path parses into bankList
     * and runs getAccountVisual before the safety check, so that step sees the parsed list without
     * the add-bank entry. updateDisplay then runs only while the fragment is safe.
     */
    private void getAllInOne() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        UserManager manager = new UserManager();
        manager.getAllInOne(true, new Callback<MyAccounts>() {
            @Override
            public void success(MyAccounts result) {
                User user = UserManager.getUser();

                if (bankList != null) {
                    bankList.clear();
                } else {
                    bankList = new ArrayList<>();
                }

                // Only a universe key equal to P, ignoring case, selects the particulier parser; a
                // null user, a null key or any other value falls through to the pro parser.
                if (user != null && user.universKey != null && "P".equalsIgnoreCase(user.universKey)) {
                    /**
                     * Particulier
                     */

                    ParseBankPart parseBankPart  = new ParseBankPart();
                    bankList.addAll(parseBankPart.createBankListPart(result));

                } else {
                    /**
                     * Pro
                     */
                    ParseBankPro dataBankPro = new ParseBankPro();
                    bankList.addAll(dataBankPro.createBankListPro(result));
                }

                getAccountVisual();

                if (Safety.isSafeFragment(HomeFragment.this)) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    // Called only while the fragment is safe. updateDisplay also relies on
                    // its own null checks.
                    updateDisplay(user);
                }
            }

            @Override
            public void failure(BREDError error) {
                // Failure only hides the loader and reports the error; bankList keeps whatever the
                // previous load left.
                if (Safety.isSafeFragment(HomeFragment.this)) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    if (getActivity() != null){
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            }
        });
    }

    /**
     * The user parameter is not read; everything comes from bankList.
     */
    public void updateDisplay(User user) {
        if (mAdapter != null && mViewPager != null) {
            mAdapter.setCardFragments(bankList);
            // Setting the adapter again makes the ViewPager rebuild its pages from the list just
            // passed in.
            mViewPager.setAdapter(mAdapter);

            if (userSpaceAdapter != null) {
                MyAccountsInfos info = new MyAccountsInfos();
                info.type = MyAccountsInfos.TYPE_ADD_BANK;
                // The add-bank entry is appended after the pager adapter has received the list, so
                // it is meant for the tab strip; because the success path clears bankList first,
                // reloads do not stack duplicates.
                bankList.add(info);
                ArrayList<Object> spaceUsers = new ArrayList<>();
                // Index 0 always exists because an entry was just added. If parsing returns two
                // banks, the strip gets three items with the first selected; if parsing returns
                // nothing, the add-bank entry alone is selected.
                bankList.get(0).isSelected = true;
                spaceUsers.addAll(bankList);
                userSpaceAdapter.setData(spaceUsers);
            }
        }
    }
}
