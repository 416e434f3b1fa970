/*
 * Decides which subscription screen to show for the mobile payment service. onCreate stores where
 * the user came from in the static PAYLIB_NAVIGATION, then asks PayLibManager for eligibility and,
 * depending on statut, places the subscription or the unsubscription fragment in R.id.fragment.
 * Ineligible, empty or failed answers show an alert whose button returns to MainActivity with a
 * menu item selected. finishPaylib reads the same static field, so the back button also routes by
 * the stored origin.
 */
package fr.galsavio.fr.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.models.Paylib.PaylibEligibility;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.PaylibSubscriptionCGFragment;
import fr.galsavio.fr.ui.fragments.PaylibUnSubscriptionFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

public class PaylibActivity extends AppCompatActivity {

    /**
     * Static so that finishPaylib, itself static, can read the origin set by the latest onCreate;
     * every instance shares it.
     */
    public static int PAYLIB_NAVIGATION;

    /**
     * Kept so that anonymous callbacks and listeners can pass the activity as a Context, where
     * this would refer to the listener.
     */
    private PaylibActivity thisRef = null;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // With no extra the value is 541, which every routing branch maps to the TRANSFER menu
        // item.
        PAYLIB_NAVIGATION = getIntent().getIntExtra("PAYLIB_ACTIVITY_PARAM", 541);
        Log.e("PAYLIB", "PAYLIB_NAVIGATION : "+ PAYLIB_NAVIGATION);
        thisRef = this;
        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);
        PayLibManager.getEligibility(new Callback<PaylibEligibility>() {
            @Override
            public void success(PaylibEligibility paylibEligibility) {
                // The callback may arrive after the activity has saved its state, which is why
                // both fragment transactions use commitAllowingStateLoss.
                loadingView.stop();
                if (paylibEligibility != null) {
                    // Statut 1 or 2 opens the subscription fragment and 3 the unsubscription
                    // fragment; any other value is handled as not eligible.
                    if (paylibEligibility.statut == 1 || paylibEligibility.statut == 2) {
                        if (getSupportFragmentManager() != null) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment, new PaylibSubscriptionCGFragment());
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    } else if (paylibEligibility.statut == 3) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment, new PaylibUnSubscriptionFragment());
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "Vous n'êtes pas éligible au service Paylib.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The three alert handlers build the same intent: 541 selects
                                // TRANSFER and every other value, 542 included, selects ACCOUNTS,
                                // unlike finishPaylib. FLAG_ACTIVITY_CLEAR_TOP clears any
                                // activities above an existing MainActivity in the task.
                                Intent intent = new Intent(thisRef, MainActivity.class);
                                Bundle b = new Bundle();
                                if(PAYLIB_NAVIGATION == 541){
                                    b.putSerializable("SELECT_ITEM", MenuItemKey.TRANSFER);
                                }else{
                                    b.putSerializable("SELECT_ITEM", MenuItemKey.ACCOUNTS);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtras(b);
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                } else {
                    AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Échec de la demande", "Problème dans la récupération de l'éligiblilité au service Paylib.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(thisRef, MainActivity.class);
                            Bundle b = new Bundle();
                            if(PAYLIB_NAVIGATION == 541){
                                b.putSerializable("SELECT_ITEM", MenuItemKey.TRANSFER);
                            }else{
                                b.putSerializable("SELECT_ITEM", MenuItemKey.ACCOUNTS);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtras(b);
                            startActivity(intent);
                            finish();
                        }
                    });
                }


            }

            @Override
            public void failure(BREDError bredError) {
                loadingView.stop();
                AlertDialogBuilder.errorDialog(bredError, thisRef, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(thisRef, MainActivity.class);
                        Bundle b = new Bundle();
                        if(PAYLIB_NAVIGATION == 541){
                            b.putSerializable("SELECT_ITEM", MenuItemKey.TRANSFER);
                        }else{
                            b.putSerializable("SELECT_ITEM", MenuItemKey.ACCOUNTS);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishPaylib(this);
    }

    /**
     * Routes out by PAYLIB_NAVIGATION: 541 reopens MainActivity on TRANSFER, 542 only finishes the
     * given activity so whatever is below it in the task shows, and any other value reopens
     * MainActivity on ACCOUNTS. For example, an activity started with the extra 542 returns to its
     * caller without starting a new MainActivity.
     */
    public static void finishPaylib(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        Bundle b = new Bundle();
        if(PAYLIB_NAVIGATION == 541){
            Log.e("BottomMenuAdapter_DEBUG", "---> finishPaylib : PAYLIB_ACTIVITY_FROM_TRANSFER");
            b.putSerializable("SELECT_ITEM", MenuItemKey.TRANSFER);
        }else if(PAYLIB_NAVIGATION == 542){
            Log.e("BottomMenuAdapter_DEBUG", "---> finishPaylib : PAYLIB_ACTIVITY_FROM_PARAM");
            activity.finish();
            return;
        }else{
            b.putSerializable("SELECT_ITEM", MenuItemKey.ACCOUNTS);
            Log.e("BottomMenuAdapter_DEBUG", "---> finishPaylib : ACCOUNTS");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(b);
        activity.startActivity(intent);
        activity.finish();
    }
}
