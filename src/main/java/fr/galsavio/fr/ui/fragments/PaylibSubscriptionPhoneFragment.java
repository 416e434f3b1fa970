/*
 * First stepper screen: it fetches the user's mobile number, shows it, and lets the user move on
 * to choosing an account or get help correcting the number. getPhoneNumber runs from onCreateView
 * and stores the result in numeroMobile. The accept button reads that field: when it is set, it
 * replaces the activity content with a PaylibSubscriptionFragment built from the number, and
 * otherwise it shows an error dialog. The wrong-number button opens a dialog offering a phone
 * call, an email, or dismissal, and the bypass button finishes the host activity.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.PhoneNumbers;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

/**
 * Holds the fetched number in a field that the accept button reads later.
 */
public class PaylibSubscriptionPhoneFragment extends BREDFragment {

    private LoadingView loadingView;
    private TextView phoneNumber;
    private AppCompatButton wrongPhoneButton;
    /**
     * Null until getPhoneNumber succeeds with a number. Tapping accept before then shows the error
     * dialog instead of navigating.
     */
    private String numeroMobile;

    private IndexPathBredSecure stepper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_paylib_phone, container, false);

        AppCompatButton byPass = v.findViewById(R.id.byPassButton);
        AppCompatButton accept = v.findViewById(R.id.acceptButton);

        loadingView = v.findViewById(R.id.loadingView);
        phoneNumber = v.findViewById(R.id.phoneNumber);
        wrongPhoneButton = v.findViewById(R.id.wrongPhoneButton);

        stepper = v.findViewById(R.id.stepper);

        stepper.setTotalIndex(3);
        // Same total of 3 as the other steps, with 1 as this screen's position.
        stepper.indexTarget(1, false);

        byPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This step finishes the activity directly, whereas the conditions screen calls
                // PaylibActivity.finishPaylib.
                PaylibSubscriptionPhoneFragment.this.getActivity().finish();
            }
        });

        wrongPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button label is followed by its listener, in this order: dial, email, then
                // Ok.
                AlertDialogBuilder.meetingDialog(PaylibSubscriptionPhoneFragment.this.getActivity(),
                        "Mettre à jour mon n° de mobile",
                        "Votre numéro mobile est incorrect ou ne semble pas être renseigné ?" + "\n\nPour mettre à " +
                                "jour vos coordonnées, contactez le numéro suivant :\n" + "01 23 45 67 89 (coût " +
                                "d’un" + " appel local) Du lundi au vendredi de 9h à 18h (horaires métropole)\n\nEn " + "dehors de ces horaires :" + "\n " + "service-client@banque.example",
                        "Appeler le 01 23 45 67 89", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    // ACTION_DIAL only opens the dialer with the number filled in.
                                    // It places no call and needs no call permission.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "0123456789"));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                                }

                            }
                        }, "Contacter par mail", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                // The message/rfc822 type limits the chooser to apps that handle
                                // email messages.
                                emailIntent.setType("message/rfc822");
                                // EXTRA_EMAIL expects an array of recipients, and here it holds a
                                // single address.
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"service-client@banque.example"});
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mise à jour des coordonnées mobile");

                                try {
                                    // Wrapping the intent in a chooser makes the user pick an app
                                    // each time. When no app can handle it, the resulting
                                    // ActivityNotFoundException is shown as a short toast.
                                    PaylibSubscriptionPhoneFragment.this.startActivity(Intent.createChooser(emailIntent, "Envoyer un email..."));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(PaylibSubscriptionPhoneFragment.this.getActivity(),
                                            "Vous n'avez pas de compte mail configuré.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        }, "#556E91", true).show();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is checked only for being non-null, and its content is not validated.
                if (numeroMobile != null) {
                    FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                    // The number is passed on through the arguments bundle set up by newInstance.
                    PaylibSubscriptionFragment paylibAccountsFragment = PaylibSubscriptionFragment.newInstance(numeroMobile);
                    trans.replace(android.R.id.content, paylibAccountsFragment);
                    trans.commit();
                } else {
                    AlertDialogBuilder.createSimpleAlertDialog(PaylibSubscriptionPhoneFragment.this.getActivity(),
                            "Échec de la demande",
                            "Problème lors de la récupération du numéro de téléphone. Merci de réessayer ultérieurement" + ".", null);
                }

            }
        });

        // Starts after both listeners are set, so the field may still be null when the screen
        // first appears.
        getPhoneNumber();

        return v;
    }

    private void getPhoneNumber() {

        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }

        UserManager.getPhoneNumbers(new Callback<PhoneNumbers>() {
            @Override
            public void success(PhoneNumbers s) {
                if (PaylibSubscriptionPhoneFragment.this.loadingView != null) {
                    PaylibSubscriptionPhoneFragment.this.loadingView.close();
                }

                // A null response or a missing number leaves the field unchanged, so accept keeps
                // showing the error dialog.
                if (s != null && s.numeroMobile != null) {
                    PaylibSubscriptionPhoneFragment.this.numeroMobile = s.numeroMobile;
                }

                if (PaylibSubscriptionPhoneFragment.this.phoneNumber != null) {
                    // Displays the field rather than the response, so it shows whatever
                    // numeroMobile holds after the update above.
                    PaylibSubscriptionPhoneFragment.this.phoneNumber.setText(numeroMobile + "");
                }
            }

            @Override
            public void failure(BREDError error) {

                if (PaylibSubscriptionPhoneFragment.this.loadingView != null) {
                    PaylibSubscriptionPhoneFragment.this.loadingView.close();
                }

                // Skipped once the fragment is detached, because the dialog needs an activity.
                if (getActivity() != null) {
                    AlertDialogBuilder.errorDialog(error, PaylibSubscriptionPhoneFragment.this.getActivity());
                }
            }
        });
    }
}
