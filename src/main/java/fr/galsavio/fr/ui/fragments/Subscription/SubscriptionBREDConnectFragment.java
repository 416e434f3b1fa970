/*
 * Runs a subscription screen that needs two checkboxes ticked before it chains four
 * SubscriptionManager requests in a fixed order: init, ask, valid, then confirm. Each step puts a
 * LoadingView over the fragment's root view, closes it when the callback arrives and starts the
 * next step only on success. A step also only continues while the fragment is still attached to an
 * activity. A failure is passed to the host activity's error manager and ends the chain. After the
 * last success a confirmation dialog is shown, and its button finishes the host activity.
 */
package fr.galsavio.fr.ui.fragments.Subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.ViewHolder;

public class SubscriptionBREDConnectFragment extends BREDFragment {

    /**
     * Acceptance of the general conditions; both this box and authorizeCheckBox must be checked
     * before nextStep sends anything.
     */
    private CheckBox cgCheckBox;
    private CheckBox authorizeCheckBox;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bredconnect_subscription, container, false);

        AppCompatButton cguButton = ViewHolder.get(view, R.id.cguButton);
        cguButton.setOnClickListener(clickedView -> {
            // The document URL is built from Config.getBaseURL(), so it points at whichever server
            // the app is configured for.
            String url = Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG";
            Document.showDocument(url, getFragmentManager());
        });

        cgCheckBox = ViewHolder.get(view, R.id.generalCheckBox);
        authorizeCheckBox = ViewHolder.get(view, R.id.authorizeCheckBox);

        AppCompatButton previousButton = (AppCompatButton) view.findViewById(R.id.previousStepButton);
        AppCompatButton nextButton = (AppCompatButton) view.findViewById(R.id.nextStepButton);

        // Going back finishes the whole host activity rather than popping a fragment, so the user
        // leaves the subscription flow entirely.
        previousButton.setOnClickListener(clickedView -> {
            getActivity().finish();
        });

        nextButton.setOnClickListener(clickedView -> {
            nextStep();
        });


        return view;
    }

    private void nextStep() {
        if (cgCheckBox.isChecked() && authorizeCheckBox.isChecked()) {
            // The overlay is added to the root view cast to ViewGroup, so the layout root must be
            // a ViewGroup. If getView() is null the overlay is never attached, but close() is
            // still called on it later.
            LoadingView loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            // Each step creates its own SubscriptionManager; nothing passes between steps except
            // the success callback that triggers the next one.
            new SubscriptionManager().initBREDConnectSubscription(new Callback<Boolean>() {
                @Override
                public void success(Boolean aBoolean) {
                    loadingView.close();
                    // By the time the response arrives the fragment may be detached; the chain
                    // then stops without a message, because the next step needs the activity for
                    // its overlay.
                    if (getActivity() != null) {
                        askBREDConnectSubscription();
                    }
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();
                    // Errors go through the host's error manager, which requires the host activity
                    // to be a BREDActivity for this cast to work.
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        } else {
            // The dialog is given a null click listener, so dismissing it leaves the user on this
            // screen to tick the missing boxes.
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Validation manquante", "Merci de cocher l'autorisation et la prise de connaissance des conditions générales de la Fonction Connect", null);
        }
    }

    /**
     * Second request, reached only after the init request succeeds; it follows the same overlay,
     * close and attached-check pattern.
     */
    private void askBREDConnectSubscription() {
        LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        new SubscriptionManager().askBREDConnectSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                loadingView.close();
                if (getActivity() != null) {
                    validBREDConnectSubscription();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Third request, reached only after the ask request succeeds.
     */
    private void validBREDConnectSubscription() {
        LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        new SubscriptionManager().validBREDConnectSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                loadingView.close();
                if (getActivity() != null) {
                    confirmBREDConnectSubscription();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Last request; only its success leads to the confirmation dialog.
     */
    private void confirmBREDConnectSubscription() {
        LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        new SubscriptionManager().confirmBREDConnectSubscription(new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                loadingView.close();
                if (getActivity() != null) {
                    showConfirmMessage();
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void showConfirmMessage() {
        // The dialog button finishes the host activity, which ends the flow. It is guarded in case
        // the fragment was detached while the dialog was open.
        AlertDialogBuilder.createSimpleAlertDialog(getActivity(),"Confirmation","Votre demande est enregistrée.\n\nVous bénéficiez gratuitement de SBESecure.\nEn choisissant la fonction Connect E-Code, vous conserverez toutes les fonctionnalités actuelles de votre abonnement Internet, sans changement de tarif.\n\nDémarche à suivre.\n\nLors de votre prochaine connexion, un code d'activation par SMS vous sera envoyé pour installer votre fonction Connect E-Code.\nConnectez-vous et laissez vous guider !",(dialog, which) -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }
}
