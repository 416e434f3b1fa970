/*
 * Lets the user split a life-insurance transfer amount across compartments as one blocking step of
 * a Stepstone stepper. The list adapter reports running totals through LifeInsuranceInterface,
 * which refreshes the total labels and stores the percentage that verifyStep checks against 100.
 * On Next, the adapter's entries are saved to the LifeInsuranceSession singleton and sent to
 * AccountManager for a control call. A successful control either moves to the next step or jumps
 * ahead, depending on whether any saved guarantee has an ISIN code. Errors are shown as dialogs
 * and the step does not advance.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersementControle;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

/**
 * As a BlockingStep, the stepper only moves on when onNextClicked calls the callback, so
 * navigation waits for the asynchronous control result.
 */
public class InsuranceTransferRepartFragment extends BREDFragment implements BlockingStep, View.OnClickListener {
    private ListView mRepartList;

    private LifeInsuranceContract mLifeInsuranceContract;

    private AppCompatButton moneyDisplay, percentDisplay;
    private AppCompatTextView amountTotal, amountRepart, tauxTotal;

    private LifeInsuranceRepartAdapter adapter;
    /**
     * Starts at 0 and changes only through the adapter's displayTotal callback, so verifyStep
     * rejects the step until the adapter has reported a total of 100.
     */
    private double totalPercent = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lifeinsurance_repart, container, false);

        mRepartList = view.findViewById(R.id.repartList);

        moneyDisplay = view.findViewById(R.id.moneyDisplay);
        percentDisplay = view.findViewById(R.id.percentDisplay);
        tauxTotal = view.findViewById(R.id.tauxTotal);
        amountTotal = view.findViewById(R.id.amountTotal);
        amountRepart = view.findViewById(R.id.amountRepart);


        moneyDisplay.setOnClickListener(this);
        percentDisplay.setOnClickListener(this);
        // The session's net amount is read once, when the view is created, so later changes to it
        // do not update this label unless the view is rebuilt.
        amountRepart.setText("Montant du versement à repartir : " + SommeNumberFormat.formatMoney(LifeInsuranceSession.getInstance().montantNet) + " €");
        // This callback is the only link from the adapter back to the fragment: it keeps the
        // labels and totalPercent in sync with whatever the user enters.
        adapter = new LifeInsuranceRepartAdapter(getActivity(), new LifeInsuranceInterface() {
            @Override
            public void displayTotal(double total, double percent) {
                totalPercent = percent;
                amountTotal.setText(SommeNumberFormat.formatMoney(total) + "€");
                tauxTotal.setText(SommeNumberFormat.formatMoney(percent) + "%");
            }
        });


        mRepartList.setAdapter(adapter);

        final LoadingView loadingView = view.findViewById(R.id.loadingView);

        // onNextClicked reads numero from this contract, so the control call relies on
        // onCreateView having run first.
        mLifeInsuranceContract = LifeInsuranceSession.getInstance().contract.getContract();

        // Restores a distribution already held in the session; when listRepart is null, setData is
        // not called.
        if (LifeInsuranceSession.getInstance().listRepart != null) {
            adapter.setData(LifeInsuranceSession.getInstance().listRepart);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Disabling the pressed button and enabling the other keeps the two display modes mutually
        // exclusive, and the adapter switches between percent and money display to match.
        switch (v.getId()) {
            case R.id.percentDisplay:
                percentDisplay.setEnabled(false);
                moneyDisplay.setEnabled(true);
                adapter.setPercentDisplay(true);
                break;

            case R.id.moneyDisplay:
                moneyDisplay.setEnabled(false);
                percentDisplay.setEnabled(true);

                adapter.setPercentDisplay(false);
                break;
        }
    }

    @Override
    public void onSelected() {

    }

    @Override
    public void onNextClicked(final StepperLayout.OnNextClickedCallback callback) {
        callback.getStepperLayout().showProgress("Vérifications en cours...");

        // Stored before the control call, so the session keeps the user's entries even if the
        // control then fails.
        LifeInsuranceSession.getInstance().listCompartiments = adapter.getData();

        AccountManager.getLifeinsuranceControl(false, adapter.getData(), mLifeInsuranceContract.numero + ""
                , new Callback<LifeInsuranceVersementControle>() {
                    @Override
                    public void success(LifeInsuranceVersementControle lifeInsuranceVersementControle) {
                        // Both a null and an empty error list count as success.
                        if (lifeInsuranceVersementControle.erreurs == null || lifeInsuranceVersementControle.erreurs.isEmpty()) {

                            boolean isinGaranty = false;

                            // Only LifeInsuranceGaranty entries are checked, and the first one
                            // with a non-null codeIsin ends the scan. For example, a recap holding
                            // two guarantees, only the second of which has an ISIN, sets the flag
                            // on that second entry.
                            for (Object o : LifeInsuranceSession.getInstance().saveRecap) {
                                if (o instanceof LifeInsuranceGaranty) {
                                    if (((LifeInsuranceGaranty) o).codeIsin != null) {
                                        isinGaranty = true;
                                        break;
                                    }
                                }
                            }

                            if (!isinGaranty) {
                                // No guarantee with an ISIN code: jump straight to step 3
                                callback.getStepperLayout().hideProgress();
                                callback.getStepperLayout().setCurrentStepPosition(3);

                            }
                            else {

                                // The control result is stored only on this path; the jump path
                                // leaves the session's earlier versementControle unchanged.
                                LifeInsuranceSession.getInstance().versementControle = lifeInsuranceVersementControle;
                                callback.getStepperLayout().hideProgress();
                                callback.goToNextStep();

                            }
                        }
                        else {
                            callback.getStepperLayout().hideProgress();
                            // Each returned error gets its own dialog, and the step stays where it
                            // is because no callback method is called.
                            for (LifeInsuranceVersementControle.LifeInsuranceErrors error : lifeInsuranceVersementControle.erreurs) {
                                AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(),
                                        "Information", error.message, null);
                            }
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.getStepperLayout().hideProgress();
                        // The stepper's error state and a dialog from onError both show the same
                        // network message.
                        callback.getStepperLayout().updateErrorState(new VerificationError(error.getErrorMessage()));
                        onError(new VerificationError(error.getErrorMessage()));
                    }
                });

    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Going back is never blocked and needs no verification.
        callback.goToPrevStep();
    }

    @Override
    public VerificationError verifyStep() {
        // The total is compared with a small tolerance, so floating-point rounding from adding
        // fractional shares does not fail this check; Stepstone calls verifyStep before onNextClicked, so
        // the step only proceeds when it returns null.
        if (Math.abs(totalPercent - 100) > 1e-6) {
            return new VerificationError("Votre répartition doit être de 100%.\nMerci de corriger votre saisie.");
        }
        return null;
    }

    @Override
    public void onError(VerificationError verificationError) {
        // Wraps the verification message in a BREDError with code 0 so it can use the shared error
        // dialog.
        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", verificationError.getErrorMessage(), 0), getActivity());
    }

    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {


    }

    /**
     * Implemented by the fragment and called by the adapter with the summed amount and the summed
     * percentage.
     */
    public interface LifeInsuranceInterface {
        void displayTotal(double total, double percent);
    }
}
