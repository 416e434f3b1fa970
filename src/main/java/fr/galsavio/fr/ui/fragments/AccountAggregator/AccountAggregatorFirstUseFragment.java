/*
 * Shows the first-use screen for account aggregation. A single-image list and a caption rotate
 * through three tutorial steps, a later button finishes the activity, and a conditions button
 * starts sign-up. The rotation is driven by a CountDownTimer that restarts itself from onFinish; a
 * handler first starts it five seconds after the view is created, and onDestroyView stops both.
 * The conditions path chains a document viewer, an acceptance dialog and a subscription request,
 * and on success adds the account search fragment over this screen.
 */
package fr.galsavio.fr.ui.fragments.AccountAggregator;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AgregatorBudgetManager;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.util.ArrayList;

public class AccountAggregatorFirstUseFragment extends BREDFragment {

    private TutoAgregatorAdapter adapter;
    /**
     * Current tutorial step, from 0 to 2. It is reset to 0 each time the view is created, which
     * matches the adapter's starting image.
     */
    private int index;
    private TextView descriptionTextView2;
    private AppCompatButton laterButton;
    private CountDownTimer countDownTimer;
    private ListView listview;
    /**
     * The timer callbacks skip both the update and the restart while this is true.
     */
    private boolean stopAnimation = false;
    /**
     * Holds the delayed first timer start so that onDestroyView can remove it.
     */
    private final Handler handler = new Handler();

    private LoadingView loadingView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view
        View view = inflater.inflate(R.layout.fragment_account_aggregator_firstuse, container, false);

        // Button
        AppCompatButton conditions = (AppCompatButton) view.findViewById(R.id.accountOtherFirstUseFragment);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);

        // text view descriptifs
        descriptionTextView2 = (TextView) view.findViewById(R.id.descriptionTextView2);

        //Button later
        laterButton = (AppCompatButton) view.findViewById(R.id.laterButton);

        // Get ListView and set Adapter
        listview = (ListView) view.findViewById(R.id.listview);

        conditions.setOnClickListener((v) -> {
            // Validating the conditions document leads to openDialog, and from there to register
            // once the user accepts.
            Document.showGenericDocument("CONDITIONS GÉNÉRALES", Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG", "VALIDER", getFragmentManager(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openDialog();
                }
            });
        });

        adapter = new TutoAgregatorAdapter(getActivity());
        listview.setAdapter(adapter);

        index = 0;

        // Duration and interval are both five seconds. onFinish restarts the timer so it keeps
        // cycling, and each tick advances the tutorial by one step.
        countDownTimer = new CountDownTimer(5000, 5000) {

            public void onTick(long millisUntilFinished) {
                if (!stopAnimation)
                    updateDisplay();
            }

            public void onFinish() {
                if (!stopAnimation)
                    countDownTimer.start();
            }
        };
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });


        // The first start is delayed five seconds so that the initial image and caption stay up
        // before the cycle begins.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (countDownTimer != null)
                    countDownTimer.start();
            }
        }, 5000);

        //return main view
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the pending start and stops the timer so that neither calls updateDisplay after
        // the view is gone.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Fades the text out over 600 ms, then swaps in the new text and fades it back in over 600 ms,
     * so the change happens while the text is invisible.
     */
    private void setUpFadeAnimation(final TextView textView, final String newText) {
        final Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(600);
        fadeIn.setStartOffset(0);
        final Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(600);
        fadeOut.setStartOffset(0);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.startAnimation(fadeIn);
                textView.setText(newText);
            }
        });
        textView.startAnimation(fadeOut);
    }

    public void updateDisplay() {
        // Cycles the index 0, 1, 2, 0. Starting from 0, the first call shows tuto_1 with the
        // "Simple" caption, the next shows tuto_2 with "Gratuit", then tuto_3 with "Sécurisé".
        if (index < 2) {
            index++;
        } else {
            index = 0;
        }
        // Images and captions share the index, so the entries at the same position belong
        // together.
        int[] imgs =
                new int[]{
                        R.drawable.img_bulle_aggreg_tuto_3,
                        R.drawable.img_bulle_aggreg_tuto_1,
                        R.drawable.img_bulle_aggreg_tuto_2,
                };

        adapter.setData(imgs[index]);

        ArrayList<String> strings = new ArrayList<String>();
        strings.add("Sécurisé : Vos données sont cryptées et protégées");
        strings.add("Simple : Ajoutez vos comptes librement en seulement quatre étapes");
        strings.add("Gratuit : Le service est inclus dans votre abonnement BREDConnect");

        setUpFadeAnimation(descriptionTextView2, strings.get(index));

    }

    /**
     * Always a single row showing mImgID. setData swaps the image and notifies the list, which
     * builds the row again.
     */
    public class TutoAgregatorAdapter extends BaseAdapter {
        int mImgID;
        private Activity activity;
        private LayoutInflater inflater;

        public TutoAgregatorAdapter(Activity act) {
            this.mImgID = R.drawable.img_bulle_aggreg_tuto_3;
            if (act != null) {
                this.activity = act;
                inflater = LayoutInflater.from(act);
            }
        }

        public void setData(int imgID) {
            this.mImgID = imgID;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a fresh row and starts the
            // bottom-to-top animation, which replays it on each image change.
            View vi = inflater.inflate(R.layout.item_imageview, parent, false);
            ImageView imageview = (ImageView) vi.findViewById(R.id.image);
            imageview.setImageResource(mImgID);

            Animation marketUp = AnimationUtils.loadAnimation(activity,
                    R.anim.animation_bottom_to_top);
            imageview.startAnimation(marketUp);

            return vi;
        }
    }

    private void openDialog() {
        // Accepting the prevalidation dialog triggers register.
        AlertDialogBuilder.createSimplePrevalidationDialog(getActivity(), "Conditions Générales", "J'ai pris connaissance et j'accepte les Conditions Générales BREDSecure.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                register();
            }
        });
    }

    /**
     * Shows the loading view while the subscription request runs. On success it adds the search
     * fragment into firstUseScreen without a back stack entry and sends the screen name; on
     * failure it shows the error dialog. Either way the loading view is hidden.
     */
    private void register() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        AgregatorBudgetManager.agregatorSubscription(new Callback<Object>() {
            @Override
            public void success(Object data) {
                // Ajouter un autre compte
                AccountAggregatorSearchableFragment fragment = new AccountAggregatorSearchableFragment();
                // getFragmentManager is checked because the callback may arrive after this
                // fragment was detached. commitAllowingStateLoss allows the commit after state was
                // saved.
                if (getFragmentManager() != null) {
                    FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                    mFragmentTransaction.add(R.id.firstUseScreen, fragment);
                    mFragmentTransaction.commitAllowingStateLoss();
                    App.getSharedInstance().sendScreenName("Searchable Account Other Screen");
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                AlertDialogBuilder.errorDialog(error, getActivity());
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

}
