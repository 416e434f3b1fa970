/*
 * Hosts a subscription flow, choosing its first step from the launch extras and stacking later
 * steps over one fragment container. A SubscriptionAvailableProduct extra starts the product flow;
 * otherwise, on a fresh start, boolean flags pick one of three first steps, the Capital 2017 one
 * first loading its info from the server, and with no flag the generic screen is shown. A chat
 * fragment from the layout is hidden at creation and enabled in onStart for eligible users.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Subscription.SubscriptionAvailableProduct;
import fr.galsavio.fr.data.models.Subscription.SubscriptionCapitalInfo;
import fr.galsavio.fr.ui.fragments.ChatFragment;
import fr.galsavio.fr.ui.fragments.GenericSubscriptionFragment;
import fr.galsavio.fr.ui.fragments.Subscription.SubscriptionBREDConnectFragment;
import fr.galsavio.fr.ui.fragments.Subscription.SubscriptionCapital2017Step1Fragment;
import fr.galsavio.fr.ui.fragments.Subscription.SubscriptionPELStep1Fragment;
import fr.galsavio.fr.ui.fragments.Subscription.SubscriptionStep1Fragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

public class GenericSubscriptionActivity extends BREDActivity {

    /**
     * Extra keys read in onCreate: the first holds a serialized product, the other three are
     * boolean flags checked in the order declared.
     */
    public static String KEY_EPARGNE_PRODUCT = "epargne_product";
    public static String KEY_EPARGNE_CAPITAL_2017 = "epargne_capital2017";
    public static String KEY_BREDCONNECT = "bredconnect";
    public static String KEY_PEL = "pel";
    private ChatFragment chatFragment;
    private GenericSubscriptionActivity thisRef;
    private LoadingView loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_subscription);

        thisRef = this;
        loadingView = (LoadingView) findViewById(R.id.loadingView);

        Bundle bundle = getIntent().getExtras();
        // A product extra takes priority over any flag and is honoured even when the activity is
        // re-created.
        if (bundle != null && bundle.getSerializable(KEY_EPARGNE_PRODUCT) != null && bundle.getSerializable(KEY_EPARGNE_PRODUCT) instanceof SubscriptionAvailableProduct) {
            SubscriptionAvailableProduct product = (SubscriptionAvailableProduct) bundle.getSerializable(KEY_EPARGNE_PRODUCT);
            SubscriptionStep1Fragment frag = new SubscriptionStep1Fragment();
            frag.setSubscriptionProduct(product);
            callFragment(frag);
        } else if (savedInstanceState != null) {
            // Re-created: the fragment manager has put back the flow's steps, which keep what they
            // need in their arguments. The product's first step keeps its product in a field only,
            // so that flow starts anew above.
        } else if (bundle != null && bundle.getBoolean(KEY_EPARGNE_CAPITAL_2017)) {
            callSubscriptionCapital2017();
        } else if (bundle != null && bundle.getBoolean(KEY_BREDCONNECT)) {
            callFragment(new SubscriptionBREDConnectFragment());
        } else if (bundle != null && bundle.getBoolean(KEY_PEL)) {
            callFragment(new SubscriptionPELStep1Fragment());
        } else {
            callFragment(new GenericSubscriptionFragment());
        }

        // The chat fragment is declared in the layout, so it exists after setContentView; it is
        // hidden only once its view exists.
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragment);
        if (chatFragment.getView() != null) {
            chatFragment.hideFragment();
        }
    }

    /**
     * Fragments are added, not replaced, so each call stacks a new one over the container without
     * adding to the back stack. The Capital 2017 info may come after the activity was stopped or
     * left, so the commit allows state loss.
     */
    public void callFragment(Fragment frag) {
        if (frag != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, frag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the loader, fetches the Capital 2017 info and, on success, hands it to the first step
     * as a serialized argument. On failure an error dialog is shown and no step is added, so the
     * container stays empty.
     */
    public void callSubscriptionCapital2017() {
        if (loadingView != null) {
            loadingView.start();
        }
        new SubscriptionManager().getCapital2017SubscriptionInfo(new Callback<SubscriptionCapitalInfo>() {
            @Override
            public void success(SubscriptionCapitalInfo subscriptionCapitalInfo) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                Fragment frag = new SubscriptionCapital2017Step1Fragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable(SubscriptionCapital2017Step1Fragment.KEY_SUB_CAPITAL_2017, subscriptionCapitalInfo);
                frag.setArguments(bundle);
                callFragment(frag);
            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.stop();
                }
                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();

        // Chat is enabled only when a user is loaded, its universKey equals "P" ignoring case and
        // its chat flag is set; the check runs on every start.
        if (UserManager.getUser() != null && "P".equalsIgnoreCase(UserManager.getUser().universKey) && UserManager.getUser().chat) {
            chatFragment.enableChat(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Focus is cleared before the default back handling and given to the fragment container
        // after it.
        if (getWindow() != null && getWindow().getCurrentFocus() != null) {
            getWindow().getCurrentFocus().clearFocus();
        }
        super.onBackPressed();
        FrameLayout fragment = (FrameLayout) findViewById(R.id.fragment);
        fragment.requestFocus();
    }
}
