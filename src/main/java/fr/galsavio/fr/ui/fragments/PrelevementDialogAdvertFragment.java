/*
 * Confirms and sends an opposition, or the cancellation of one, for either a single money order or
 * a whole creditor. Each newInstance overload stores the target, a title and the begin and end
 * date strings in the arguments, and onCreate reads them back, leaving the unused target null.
 * onCreateView shows a notice built from the begin date, and the next button runs makeOpposition,
 * which picks the PrelevementManager call from the target's status. On success the listener's
 * reload refreshes the list and the dialog closes. On failure only the error is reported and the
 * dialog stays open.
 */
package fr.galsavio.fr.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.PrelevementManager;
import fr.galsavio.fr.data.models.PrelevCreancier;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Date;

public class PrelevementDialogAdvertFragment extends DialogFragment {

    /**
     * Set through setListener rather than the arguments, so an instance recreated by the system
     * has none, and the null checks then skip every call on it.
     */
    private PrelevementInterface mListener;
    private PrelevCreancier creancier;
    /**
     * Each newInstance overload fills only one of mandat and creancier; makeOpposition checks
     * mandat first.
     */
    private PrelevCreancier.PrelevementMoneyOrder mandat;
    public String mTitle;

    /**
     * Already formatted date strings that are passed unchanged to PrelevementManager; mEndDate may
     * be null.
     */
    private String mDebutDate;
    private String mEndDate;

    public void setListener(PrelevementInterface listener) {
        mListener = listener;
    }

    public PrelevementDialogAdvertFragment() {

    }

    /**
     * Retourne une nouvelle instance de la boîte de dialogue d'opposition à un créancier.
     *
     * @param creancier
     * @param deb
     * @param fin
     * @return A new instance of fragment PrelevementDialogAdvertFragment
     */
    public static PrelevementDialogAdvertFragment newInstance(PrelevCreancier creancier, String deb, String fin) {
        Bundle args = new Bundle();
        args.putSerializable("CREANCIER", creancier);
        // The title is stored with putSerializable but read back with getString, which works
        // because the value is a String.
        args.putSerializable("TITLE", "Opposer un créancier");
        args.putSerializable("DEBUT", deb);
        args.putSerializable("FIN", fin);
        PrelevementDialogAdvertFragment fragment = new PrelevementDialogAdvertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static PrelevementDialogAdvertFragment newInstance(PrelevCreancier.PrelevementMoneyOrder mdt, String deb, String fin) {
        Bundle args = new Bundle();
        args.putSerializable("MONEYORDER", mdt);
        args.putSerializable("TITLE", "Opposer un mandat");
        args.putSerializable("DEBUT", deb);
        args.putSerializable("FIN", fin);
        PrelevementDialogAdvertFragment fragment = new PrelevementDialogAdvertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("DialogFragmentCallbacksDetector")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Both targets are read; the key that the chosen overload did not set yields null.
            mTitle = args.getString("TITLE");
            mandat = (PrelevCreancier.PrelevementMoneyOrder) args.getSerializable("MONEYORDER");
            creancier = (PrelevCreancier) args.getSerializable("CREANCIER");
            mDebutDate = args.getString("DEBUT");
            mEndDate = args.getString("FIN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A title from the arguments replaces the layout's own, and the info text comes from the
        // prelevement_advert string filled with the begin date and the bank name.
        View view = inflater.inflate(R.layout.fragment_dialog_prelevement_advert, container);
        AppCompatTextView titleContainer = view.findViewById(R.id.titleContainer);
        if (mTitle != null) {
            titleContainer.setText(mTitle);
        }
        Button nextButton = view.findViewById(R.id.nextButton);
        Button backButton = view.findViewById(R.id.backButton);
        TextView infos = view.findViewById(R.id.infos);
        // Without a begin date the notice is formatted with the current Date object instead.
        if (mDebutDate != null) {
            infos.setText(StringFormatter.fromHtml(getString(R.string.prelevement_advert, mDebutDate, "BRED")));
        } else {
            infos.setText(StringFormatter.fromHtml(getString(R.string.prelevement_advert, new Date(), "BRED")));
        }

        getDialog().setCanceledOnTouchOutside(true);
        backButton.setOnClickListener(v -> dismiss());
        nextButton.setOnClickListener(v -> makeOpposition());
        return view;
    }

    /**
     * Picks one of four requests from the target and its status. Each first calls the listener's
     * loading so the list shows its loader, and only a success reloads the list and dismisses the
     * dialog.
     */
    private void makeOpposition() {
        if (mandat != null) {
            // An ACTIVE money order, compared case-insensitively, is opposed by its account,
            // creditor and money-order reference over the chosen dates; any other status cancels
            // its existing opposition by oppositionId.
            if (mandat.status.equalsIgnoreCase("ACTIVE")) { //Opposer mandat
                if (mListener != null) {
                    mListener.loading();
                }
                PrelevementManager.oppositionPrelevement(mandat.accountNumber, mandat.creditorId, mandat.moneyOrderReference, mDebutDate, mEndDate, new Callback<Object>() {
                    @Override
                    public void success(Object response) {
                        if (mListener != null) {
                            mListener.reload();
                        }
                        dismiss();
                    }

                    @Override
                    public void failure(BREDError error) {
                        // On failure the listener is not called and the dialog stays open; the
                        // error reaches the host activity only while it is attached.
                        if(getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            } else { //Annuler opposition mandat
                if (mListener != null) {
                    mListener.loading();
                }
                PrelevementManager.cancelOpposition(mandat.oppositionId, new Callback<Object>() {
                    @Override
                    public void success(Object response) {
                        if (mListener != null) {
                            mListener.reload();
                        }
                        dismiss();
                    }

                    @Override
                    public void failure(BREDError error) {
                        if(getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }
        } else {
            // An ACTIVE creditor gets an opposition; any other status is treated as already opposed
            // and its opposition is cancelled.
            if (creancier.status.equalsIgnoreCase("ACTIVE")) {
                ArrayList<PrelevCreancier.PrelevementMoneyOrder> mdtCreancier = creancier.moneyOrders;
                // A creditor opposition takes its account number from the first money order and
                // passes a null money-order reference; with no money orders nothing is sent and
                // the dialog stays open.
                if (mdtCreancier != null && !mdtCreancier.isEmpty()) { //Opposer créancier
                    if (mListener != null) {
                        mListener.loading();
                    }
                    PrelevementManager.oppositionPrelevement(creancier.moneyOrders.get(0).accountNumber, creancier.id, null, mDebutDate, mEndDate, new Callback<Object>() {
                        @Override
                        public void success(Object response) {
                            if (mListener != null) {
                                mListener.reload();
                            }
                            dismiss();
                        }

                        @Override
                        public void failure(BREDError error) {
                            if(getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                }
            } else { //Annuler opposition créancier
                if (mListener != null) {
                    mListener.loading();
                }
                // Cancels by the creditor's oppositionId; no dates are sent.
                PrelevementManager.cancelOpposition(creancier.oppositionId, new Callback<Object>() {
                    @Override
                    public void success(Object response) {
                        if (mListener != null) {
                            mListener.reload();
                        }
                        dismiss();
                    }

                    @Override
                    public void failure(BREDError error) {
                        if(getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is requested here, before any content is set on the window, as Window
        // requires; the dialog then fills the screen over a rounded background.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        return dialog;
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard for whichever view has focus in the activity before the dialog
        // stops.
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.onStop();
    }
}
