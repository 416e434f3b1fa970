/*
 * Shows the general-conditions screen of the subscription flow. It embeds a PDF viewer, overlays a
 * PaylibCGDialogFragment, and offers a bypass button and an accept button. Accepting opens a
 * cancelable confirmation dialog, and confirming it calls PayLibManager.saveCgu for the current
 * user before the activity content is replaced with PaylibSubscriptionPhoneFragment, the first
 * stepper screen. Both bypass paths end the flow through PaylibActivity.finishPaylib. The loading
 * view is the only field, and it connects the view setup to the asynchronous callbacks.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.PaylibActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;

/**
 * All of this screen's behaviour is wired up in onCreateView, and the class overrides no other
 * lifecycle method.
 */
public class PaylibSubscriptionCGFragment extends BREDFragment {

    /**
     * Kept in a field so the saveCgu callbacks, which run after onCreateView has returned, can
     * show and stop it. Every use is null-checked first.
     */
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_paylib_cg, container, false);

        // Leaves the subscription without accepting anything. The overlay dialog's byPass listener
        // further down makes the same finishPaylib call.
        AppCompatButton byPass = v.findViewById(R.id.byPassButton);
        loadingView = v.findViewById(R.id.loadingView);

        byPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PaylibActivity.finishPaylib(getActivity());
            }
        });

        AppCompatButton accept = v.findViewById(R.id.acceptButton);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved when the accept button is tapped. The save happens in the
                // listener passed with the accept label, after the user confirms.
                AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Conditions générales",
                        "J'ai pris connaissance et j'accepte les " + "Conditions Générales BREDConnect.", "Accepter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Without a current user there is no id to send, so the else branch shows
                        // an error dialog and the flow stays on this screen.
                        User u = UserManager.getUser();
                        if (u != null) {
                            if (PaylibSubscriptionCGFragment.this.loadingView != null) {
                                PaylibSubscriptionCGFragment.this.loadingView.setVisibility(View.VISIBLE);
                            }

                            // The phone step is shown whether saving the acceptance succeeds or not
                            PayLibManager.saveCgu(u.id, "01", "0", new Callback<Object>() {
                                @Override
                                public void success(Object object) {
                                    if (PaylibSubscriptionCGFragment.this.loadingView != null) {
                                        PaylibSubscriptionCGFragment.this.loadingView.stop();
                                    }

                                    // The phone step is created before the activity check, so if
                                    // the fragment is detached this instance is simply dropped.
                                    PaylibSubscriptionPhoneFragment paylibPhone = new PaylibSubscriptionPhoneFragment();
                                    // If the fragment is detached before the callback returns,
                                    // there is no activity to show the next step in.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                                    // Replacing android.R.id.content swaps out everything this
                                    // manager placed in that container, including the overlay
                                    // dialog fragment, for the phone step.
                                    trans.replace(android.R.id.content, paylibPhone);
                                    trans.commit();
                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (PaylibSubscriptionCGFragment.this.loadingView != null) {
                                        PaylibSubscriptionCGFragment.this.loadingView.stop();
                                    }

                                    // Same navigation as the success branch, so a failed save
                                    // never stops the user from continuing.
                                    PaylibSubscriptionPhoneFragment paylibPhone = new PaylibSubscriptionPhoneFragment();
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                                    trans.replace(android.R.id.content, paylibPhone);
                                    trans.commit();
                                }
                            });

                        } else {
                            // error
                            BREDError error = new BREDError("Échec de la demande", "Un problème est survenu lors de la récupération des informations. Merci de réessayer ultérieurement.", 0);
                            // The error is built here with code 0 rather than coming from a server
                            // response.
                            AlertDialogBuilder.errorDialog(error, getActivity());
                        }
                    }
                });
            }
        });

        // The viewer receives a title and a document address made from Config.getBaseURL() plus a
        // fixed path. Its third argument is null.
        PDFViewerStaticFragment fragment = PDFViewerStaticFragment.newInstance("Conditions générales", Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/BRE_BREDCONNECT_CG", null);

        // Uses the activity's fragment manager rather than a child manager, so R.id.container is
        // resolved in the activity's view hierarchy. These transactions run again every time
        // onCreateView is called.
        FragmentTransaction trans = this.getActivity().getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.container, fragment);
        trans.commit();

        PaylibCGDialogFragment dialogFragment = new PaylibCGDialogFragment();
        // The overlay's listener handles only byPass, and routes it to the same finishPaylib call
        // as the bypass button.
        dialogFragment.setmListener(new PaylibCGDialogFragment.PaylibCGDialogListener() {
            @Override
            public void byPass() {
                PaylibActivity.finishPaylib(PaylibSubscriptionCGFragment.this.getActivity());
            }
        });
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Added rather than replaced, so the overlay sits on top of the existing content and uses
        // the open transition.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, dialogFragment);
        transaction.commit();


        return v;
    }
}
