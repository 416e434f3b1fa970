/*
 * Lets the user enter an amount to add to the account described by the CurrentTransfer passed in
 * the arguments, after showing its limits and details. onCreateView fills the header from the
 * transfer, then chains two TransferManager calls whose results fill the detail fields, the second
 * overwriting the amount, periodicity and next-date fields. The valid button sends the amount for
 * confirmation and opens TransferPELValidationFragment with request code 1. An OK from that dialog
 * triggers the validation call, which reopens the same dialog as a receipt with request code 2,
 * and OK there returns the host to the transfer menu. The transfer field is shared by every step
 * and gets its montant only once confirmation succeeds.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.PEL;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.HashMap;

import org.json.JSONObject;

public class TransferPELStep1Fragment extends BREDFragment
{
    public static String KEY_TRANSFER = "transfer_pel";

    private LinearLayout caractView;
    private LinearLayout versementView;
    private TextView titulaire;
    private TextView dateSoldeAfterLastOpe;
    private TextView soldeAfterLastOpe;
    private TextView ouverture;
    private TextView montantDejaVerse;
    private TextView montant;
    private TextView periodicite;
    private TextView dateProchainVir;

    private EditText amountEditText;

    /**
     * Read once from the arguments in onCreateView, then reused by the header, both detail calls,
     * the confirmation parameters and both dialogs.
     */
    private CurrentTransfer transfer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view= inflater.inflate(R.layout.fragment_transfer_pel_step2, container, false);

        Bundle bundle = getArguments();
        // Without arguments transfer stays null while the header text below still dereferences it,
        // so callers must supply a CurrentTransfer under KEY_TRANSFER.
        if (bundle != null) {
            transfer= (CurrentTransfer)bundle.getSerializable(KEY_TRANSFER);
        }

        TextView headerSubTitleView = (TextView) view.findViewById(R.id.headerSubTitle);
        TextView pelTitleView = (TextView) view.findViewById(R.id.pelTitle);
        amountEditText= (EditText)view.findViewById(R.id.amountEditText);
        caractView= (LinearLayout)view.findViewById(R.id.caractView);
        versementView= (LinearLayout)view.findViewById(R.id.versementView);

        titulaire= (TextView)view.findViewById(R.id.titulaire);
        dateSoldeAfterLastOpe= (TextView)view.findViewById(R.id.dateSoldeAfterLastOpe);
        soldeAfterLastOpe= (TextView)view.findViewById(R.id.soldeAfterLastOpe);
        ouverture= (TextView)view.findViewById(R.id.ouverture);
        montantDejaVerse= (TextView)view.findViewById(R.id.montantDejaVerse);
        montant= (TextView)view.findViewById(R.id.montant);
        periodicite= (TextView)view.findViewById(R.id.periodicite);
        dateProchainVir= (TextView)view.findViewById(R.id.dateProchainVir);

        AppCompatButton next = (AppCompatButton) view.findViewById(R.id.validButton);
        next.setOnClickListener(clickedView -> nextStep());

        TextView caractButton = (TextView) view.findViewById(R.id.caractButton);
        // Each section button toggles between GONE and VISIBLE; any other state, such as
        // INVISIBLE, counts as shown and goes to GONE.
        caractButton.setOnClickListener(clickedView -> {
            if(caractView.getVisibility() == View.GONE){
                caractView.setVisibility(View.VISIBLE);
            }else{
                caractView.setVisibility(View.GONE);
            }
        });

        TextView versementButton = (TextView) view.findViewById(R.id.versementButton);
        versementButton.setOnClickListener(clickedView -> {
            if(versementView.getVisibility() == View.GONE){
                versementView.setVisibility(View.VISIBLE);
            }else{
                versementView.setVisibility(View.GONE);
            }
        });

        // Minimum and maximum are cast to int, which drops any fractional part (a maximum of 45.9
        // would read 45), while the ceiling is printed as its raw value.
        headerSubTitleView.setText("Le montant doit être compris entre "+(int)transfer.poste.virementMin.valeur+" € et "+(int)transfer.poste.virementMax.valeur+" €.\n"+"Plafond global des dépôts de "+transfer.poste.plafond.valeur+" €.\n"+"(article 315-4 du code de la construction de l'habitat)");
        pelTitleView.setText("Caractéristiques détaillées du "+transfer.poste.libellePoste+" N°"+transfer.poste.numeroCompte);

        // Held in a one-element array so the nested anonymous callbacks can reach it; whichever
        // callback ends the chain closes it, either success of the second call or failure of
        // either call.
        final LoadingView[] loadingView = {new LoadingView(getActivity())};
        // The overlay is attached only when the fragment already has a root view.
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView[0], new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The second call runs only after this one succeeds, so a failure here leaves the detail
        // fields empty and skips it.
        new TransferManager().getPELDetail(transfer.poste.numeroCompte, new Callback<PEL>() {
            @Override
            public void success(PEL result) {
                titulaire.setText(result.titulairePoste);
                dateSoldeAfterLastOpe.setText("SOLDE APRÈS DERNIÈRE OPÉRATION ENREGISTRÉE LE "+ DateFormatter.format("EEEE dd MMMM yyyy",result.derniereOperation).toUpperCase());
                soldeAfterLastOpe.setText(SommeNumberFormat.formatMoney(result.solde.valeur)+" €");
                ouverture.setText("Ouvert le "+DateFormatter.format("EEEE dd MMMM yyyy",result.dateOuverture)+" arrivant à terme le "+DateFormatter.format("EEEE dd MMMM yyyy",result.dateEcheancePEL));
                montantDejaVerse.setText(SommeNumberFormat.formatMoney(result.dejaVerse.valeur)+" €");
                // These values are provisional: when the getPELDetailContratAuto call below
                // succeeds, it replaces this amount, periodicity and next date.
                montant.setText(result.montantVirAuto.valeur+" "+result.montantVirAuto.monnaie.symbole);
                periodicite.setText(result.libellePeriodicite);
                // A next-transfer date of zero or less is treated as absent and shows "Échu"
                // instead of a formatted date.
                if(result.dateProchainVirement > 0){
                    dateProchainVir.setText(DateFormatter.format("EEEE dd MMMM yyyy",result.dateProchainVirement));
                }else {
                    dateProchainVir.setText("Échu");
                }

                new TransferManager().getPELDetailContratAuto(transfer.poste.numeroCompte, new Callback<PEL>() {
                    @Override
                    public void success(PEL result) {
                        // Overwrites the provisional values from the first call; here the next
                        // date is formatted without the zero check used above.
                        montant.setText(SommeNumberFormat.formatMoney(result.montantOperation.valeur)+" €");
                        periodicite.setText(result.periodiciteOperation.libellePeriodicite);
                        dateProchainVir.setText(DateFormatter.format("EEEE dd MMMM yyyy",result.dateProchainTraitement));
                        loadingView[0].close();
                    }

                    @Override
                    public void failure(BREDError error) {
                        loadingView[0].close();
                        // Errors go to the host's error manager only while the fragment is
                        // attached, and the host is cast to BREDActivity.
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                loadingView[0].close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });

        return view;
    }

    /**
     * Sends the typed amount, the debited account and entry, and the int-cast maximum to
     * getPELConfirm; the amount goes out as raw text, with no numeric parsing or range check here.
     */
    private void nextStep() {
        final String amount = amountEditText.getText().toString();

        // Only an empty field is rejected with a toast; text made only of spaces still reaches the
        // request.
        if (amount.isEmpty() || amount.equalsIgnoreCase(""))
            Toast.makeText(getContext(), "Merci de renseigner le montant de votre virement.", Toast.LENGTH_LONG).show();
        else {

            HashMap<String, Object> param = new HashMap<>();
            param.put("compteDebite", transfer.compteDebite);
            param.put("posteDebite", transfer.posteDebite);
            param.put("montant", amount);
            // Cast to int like the header, so the limit sent matches the one shown to the user.
            param.put("versementMax", (int)transfer.poste.virementMax.valeur);

            final LoadingView loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            new TransferManager().getPELConfirm(param, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject result) {
                    // montant is set only after the server accepts the amount, so the dialog shows
                    // the confirmed value; a failure leaves the earlier montant in place.
                    transfer.montant = amount;
                    showValidDialog(transfer, false);
                    loadingView.close();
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
    }

    /**
     * Opens TransferPELValidationFragment with this fragment as target, using request code 1 for
     * the validation dialog and 2 for the receipt, so onActivityResult can tell which dialog
     * answered. Nothing opens while the fragment manager is null.
     */
    private void showValidDialog(CurrentTransfer transfer, boolean isPELValid) {
        int codeDialog = 1;
        if(isPELValid){
            codeDialog = 2;
        }

        if (getFragmentManager() != null){
            TransferPELValidationFragment transferPELValidationFragment = TransferPELValidationFragment.newInstance(transfer, isPELValid);
            transferPELValidationFragment.setTargetFragment(this,codeDialog);
            transferPELValidationFragment.show(getFragmentManager(),"dialog"+codeDialog);
        }
    }

    /**
     * Runs after the user accepts the validation dialog; the request carries no parameters, and on
     * success the same dialog reopens in receipt mode.
     */
    private void validPEL() {

        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(loadingView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        new TransferManager().getPELVALID(new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result)
            {
                loadingView.close();
                showValidDialog(transfer,true);
            }

            @Override
            public void failure(BREDError error)
            {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * TransferPELValidationFragment calls this method directly. Code 1 with OK moves on to
     * validPEL, and code 2 with OK switches the main menu to the transfer entry. Cancellations and
     * other codes do nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK)
                validPEL();
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                final FragmentActivity parent = getActivity();
                if (parent != null && parent instanceof MainActivity) {
                    ((MainActivity) parent).setSelectedItem(MenuItemKey.TRANSFER);
                }
            }
        }
    }
}
