/*
 * Shows the signed-in user's phone payment enrollment and lets the user cancel it. Once the view
 * exists, getInfos runs a chain of three nested callbacks. The enrollment info gives the phone
 * number and an account number, that account is looked up for its BIC and IBAN, and the debit
 * accounts are then searched for the same account to show its title and number. Along the way the
 * shared params map collects the user id, BIC and IBAN, which unSubScribe sends after the user
 * confirms in a dialog. One loading view covers both flows and is closed in every callback.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PayLibManager;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Paylib.PaylibInfo;
import fr.galsavio.fr.data.models.PaylibAccount;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.PaylibActivity;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.HashMap;
import java.util.List;

public class PaylibUnSubscriptionFragment extends BREDFragment {

    /**
     * Request body for the unenroll call, filled by getInfos and sent by unSubScribe; keys are
     * only ever added, so a bic or iban that comes back null is left out rather than stored as
     * null.
     */
    HashMap<String, Object> params = new HashMap<>();
    private LoadingView loadingView;
    private AppCompatTextView phoneNumber;
    private AppCompatTextView accountName;
    private AppCompatTextView accountNumber;
    private AppCompatButton unsubscribeButton;
    private BredAppCompatTextView closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paylib_unsubscription, container, false);
        loadingView = rootView.findViewById(R.id.loadingView);
        phoneNumber = rootView.findViewById(R.id.phoneNumber);
        accountName = rootView.findViewById(R.id.accountName);
        accountNumber = rootView.findViewById(R.id.accountNumber);
        unsubscribeButton = rootView.findViewById(R.id.unsubscribeButton);
        closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing ends the whole host activity, not just this fragment.
                PaylibUnSubscriptionFragment.this.getActivity().finish();
            }
        });
        // Unsubscribing needs a yes/no confirmation; only the positive answer calls unSubScribe,
        // while the negative one just dismisses the dialog.
        unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // unsubscribe
                AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Désactiver Paylib", "Souhaitez-vous désactiver le service Paylib entre amis?", "Oui", "non", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaylibUnSubscriptionFragment.this.unSubScribe();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            }
        });

        // Loading starts only after every view above is bound, so no callback can write to an
        // unbound field.
        getInfos();

        return rootView;
    }

    /**
     * Shows the loader and sends params as it stands at that moment, so the request carries only
     * the keys getInfos has added so far. On success the loader is closed and the activity is
     * handed to PaylibActivity.finishPaylib. On failure the loader is closed and the error is
     * shown in a dialog, leaving the screen as it was so the user can try again.
     */
    public void unSubScribe() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        PayLibManager.unenrollPhonePaymentUser(params, new Callback<Object>() {
            @Override
            public void success(Object data) {

                if (loadingView != null) {
                    loadingView.close();
                }
                PaylibActivity.finishPaylib(getActivity());

            }

            @Override
            public void failure(BREDError error) {
                if (loadingView != null) {
                    loadingView.close();
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * With no user, or a user without an id, this only shows the loader. Otherwise the id is
     * stored under idFonctionnelTiers before any request, so it stays in params even if a later
     * call fails.
     */
    public void getInfos() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        User user = UserManager.getUser();

        if (user != null) {

            if (user.id != null) {

                params.put("idFonctionnelTiers", user.id);
                PayLibManager.getPhonePaymentUserInfo(user.id, new Callback<PaylibInfo>() {
                    @Override
                    public void success(PaylibInfo data) {

                        // A null reply ends the chain with the loader closed and every field left
                        // as laid out.
                        if (data != null) {
                            // Kept in a final local because the inner callbacks' own data
                            // parameters shadow this one, and the account number is still needed
                            // for the match further down.
                            final PaylibInfo info = data;
                            phoneNumber.setText(data.telephoneNumber);
                            // The enrolled account is fetched to get the BIC and IBAN that the
                            // unenroll request carries.
                            PayLibManager.getAccountInfo(data.numeroCompte, new Callback<PaylibAccount>() {
                                @Override
                                public void success(PaylibAccount data) {

                                    if (data != null && data.bic != null) {
                                        params.put("bic", data.bic);
                                    }

                                    if (data != null && data.iban != null) {
                                        params.put("iban", data.iban);
                                    }

                                    // Debit accounts are loaded only to find the enrolled
                                    // account's display name and number; this is the last step of
                                    // the chain, so the loader is closed here.
                                    TransferManager.getDebitAccounts(false, null, new Callback<List<Account>>() {
                                        @Override
                                        public void success(List<Account> data) {
                                            if (loadingView != null) {
                                                loadingView.close();
                                            }
                                            if (data != null) {

                                                // Linear search that stops at the first account
                                                // whose numeroSur11 equals the enrolled account
                                                // number ignoring case, e.g. numeroCompte
                                                // 1234567890a matches numeroSur11 1234567890A;
                                                // accounts with a null numeroSur11 are skipped.
                                                Account accountInfo = null;
                                                for (Account account : data) {
                                                    if (account.numeroSur11 != null && account.numeroSur11.equalsIgnoreCase(info.numeroCompte)) {
                                                        accountInfo = account;
                                                        break;
                                                    }
                                                }
                                                if (accountInfo != null) {
                                                    Log.e("DEBUG", "AccountINFO OK");
                                                    accountName.setText(accountInfo.intitule);
                                                    // The label shows a fixed prefix on its first line
                                                    // and the formatted number on the second.
                                                    accountNumber.setText("Compte à vue \n" + "n°" + accountInfo.numeroFormate2);

                                                } else {
                                                    // With no matching account, the name and number
                                                    // views keep their layout defaults.
                                                    Log.e("DEBUG", "ACCOUNT INFO == NULL");

                                                }
                                            }


                                        }

                                        @Override
                                        public void failure(BREDError error) {
                                            if (loadingView != null) {
                                                loadingView.close();
                                            }
                                            // The error dialog is shown only while the fragment
                                            // still has an activity.
                                            if (getActivity() != null)
                                                AlertDialogBuilder.errorDialog(error, getActivity());
                                        }
                                    });

                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (loadingView != null) {
                                        loadingView.close();
                                    }
                                    AlertDialogBuilder.errorDialog(error, getActivity());
                                }
                            });

                        } else {
                            if (loadingView != null) {
                                loadingView.close();
                            }
                        }

                    }

                    @Override
                    public void failure(BREDError error) {
                        if (loadingView != null) {
                            loadingView.close();
                        }
                        AlertDialogBuilder.errorDialog(error, getActivity());

                    }
                });

            }


        }
    }
}
