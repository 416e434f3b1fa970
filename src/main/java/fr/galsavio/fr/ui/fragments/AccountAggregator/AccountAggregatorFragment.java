/*
 * Hosts the aggregation feature and chooses which child screen to show from the subscription
 * status. Every onStart and every reload tap calls getEmail, which adds a loading overlay and asks
 * the manager for the status. On an answer it replaces the child container with the first-use
 * screen when not subscribed, or the search screen when subscribed. A failure shows the reload
 * button and reports the error at once if the fragment is marked visible, or keeps it in
 * pendingError until setUserVisibleHint reports it visible.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.OnBackPressListener;

public class AccountAggregatorFragment extends BREDFragment implements OnBackPressListener {

    private LoadingView loadingView;
    private AppCompatButton reloadButton;
    /**
     * Error from a failed status request made while the fragment was not marked visible;
     * setUserVisibleHint reports it and clears it.
     */
    private BREDError pendingError;

    /**
     * Starts true and is only ever set to false, after a positive status. Once false, later checks
     * keep showing the search screen.
     */
    private boolean isFirstUse = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view
        View view = inflater.inflate(R.layout.fragment_account_aggregator, container, false);

        // Reload Button
        reloadButton = view.findViewById(R.id.reloadAccountAggregator);
        // Hides the reload button while the request is retried.
        reloadButton.setOnClickListener((v) -> {
            getEmail();
            reloadButton.setVisibility(View.GONE);
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The status is requested each time the fragment starts, so coming back to it refreshes
        // the child screen.
        getEmail();

        // Tracking : if Pro or Particulier
        User user = UserManager.getUser();
        // The page tag is sent only when a universe key exists and the user's univers matches pro
        // or individual, compared case-insensitively.
        if (user != null && user.universKey != null) {
            if (UserManager.SPACE_PRO.equalsIgnoreCase(user.univers)
                    || UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(user.univers)) {
                CRMManager.postPageTag("pfmagregatorsyntheseComptes");
            }
        }
    }

    /**
     * replace drops the current child, and without addToBackStack the swap adds no back entry.
     * commitAllowingStateLoss tolerates a callback that arrives after state was saved.
     */
    private void updateDisplay() {
        if (isFirstUse) {
            AccountAggregatorFirstUseFragment fragment = new AccountAggregatorFirstUseFragment();
            if (getActivity() != null) {
                FragmentTransaction mFragmentTransaction = getChildFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.accountAggregatorFragment, fragment);
                mFragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            AccountAggregatorSearchableFragment fragment = new AccountAggregatorSearchableFragment();
            if (getActivity() != null) {
                FragmentTransaction mFragmentTransaction = getChildFragmentManager().beginTransaction();
                mFragmentTransaction.replace(R.id.accountAggregatorFragment, fragment);
                mFragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void getEmail() {
        if (getActivity() != null) {
            // A new overlay is added on each call, after closing any earlier one still shown.
            if (loadingView != null) {
                loadingView.close();
            }
            loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
            }
        }

        AgregatorBudgetManager.getSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {

                reloadButton.setVisibility(View.GONE);
                // A true status switches to the search screen; false leaves isFirstUse as it
                // stands before updating the display.
                if (data) {
                    isFirstUse = false;
                    updateDisplay();
                } else {
                    updateDisplay();
                }

                if (loadingView != null) {
                    loadingView.close();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (getUserVisibleHint()) {
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                } else {
                    pendingError = error;
                }
                // On failure the reload button is shown so the check can be retried.
                reloadButton.setVisibility(View.VISIBLE);
                if (loadingView != null) {
                    loadingView.close();
                }

            }
        });
    }

    @Override
    public boolean onBackPressed() {

        // Back is applied to the child back stack first. Returning false, when that stack is empty
        // or the fragment is not added, lets the caller handle the key.
        if (isAdded()) {
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                return false;
            } else {
                getChildFragmentManager().popBackStackImmediate();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows a deferred error once the fragment becomes visible, then clears it so it is shown
        // only once.
        if (isVisibleToUser && getActivity() != null && pendingError != null) {
            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(pendingError);
            pendingError = null;
        }
    }
}
