/*
 * Final confirmation step of a free-payment flow inside a stepper. Each time the step is shown, it
 * draws a donut chart of the payment's compartment split and fills a list with the recap rows that
 * earlier steps left in the LifeInsuranceSession singleton. When the user taps complete, it runs a
 * control call and asks for confirmation, with the server's risk message when the control returns
 * MSGRISQUE errors. It then submits the payment and polls its state, counting repeat polls in
 * iterationPulling across recursive calls. The flow ends with a confirmation dialog that closes
 * the hosting activity, or with an error dialog.
 */
package fr.galsavio.fr.ui.fragments.LifeInsurance;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.stepstone.stepper.BlockingStep;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersementControle;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class InsuranceTransferRecapFragment extends BREDFragment implements BlockingStep {


    /**
     * Donut chart of the compartment split, rebuilt by setDataPiechart each time the step is
     * selected.
     */
    private PieChart mPieChart;

    private ListView mRepartList;

    /**
     * Created in onCreateView; onSelected replaces its rows with the session's recap items.
     */
    private SupportAdapter adapter;

    /**
     * Counts the polls that came back EN_COURS. While it is below 10, each such answer triggers
     * another poll. Once it reaches 10, the next answer without errors is treated as accepted. It
     * is reset to zero only in the click handler of the ENREGISTRE confirmation.
     */
    private int iterationPulling = 0;

    /**
     * Builds one slice per compartment of the free payment's split, with the slice value parsed
     * from the taux string. The session's versementControle, versementLibre and repartition must
     * all be non-null here. A taux that Float.parseFloat cannot read throws NumberFormatException.
     */
    public void setDataPiechart() {

        ArrayList<LifeInsuranceCompartiment> data = LifeInsuranceSession.getInstance().versementControle.versementLibre.repartition.compartiments;


        ArrayList<PieEntry> entries = new ArrayList<>();

        ArrayList<Integer> colors = new ArrayList<>();

        for (LifeInsuranceCompartiment compartiment : data) {
            // Entries and colours are appended in the same iteration, so colour i always belongs
            // to slice i, as PieDataSet pairs them by index.
            entries.add(new PieEntry(Float.parseFloat(compartiment.taux)));
            // When the split entry carries no colour, the code looks it up in the session's full
            // compartment list by code.
            if (compartiment.couleur == null || compartiment.couleur.isEmpty()) {
                // No colour on the entry: look it up in the session's compartments by code
                String couleur = null;
                // The loop does not break, so when several compartments share the code,
                // case-insensitively, the last match supplies the colour.
                for (LifeInsuranceCompartiment itemCompt : LifeInsuranceSession.getInstance().compartiments) {
                    if (compartiment.codeCompartiment != null && itemCompt.codeCompartiment != null
                            && compartiment.codeCompartiment.equalsIgnoreCase(itemCompt.codeCompartiment)) {
                        couleur = itemCompt.couleur;
                    }
                }
                // Falls back to the fixed colour #22AAAA when no compartment with the same code
                // has a colour. Color.parseColor throws IllegalArgumentException on a string it
                // cannot read, so any stored colour must be a valid colour string.
                if (couleur != null)
                    colors.add(Color.parseColor(couleur));
                else
                    colors.add(Color.parseColor("#22AAAA"));
            } else colors.add(Color.parseColor(compartiment.couleur));
        }

        // The label is empty because the legend is disabled further down.
        PieDataSet dataSet = new PieDataSet(entries, "");
        // Slices are drawn without value text; the percentages appear in the list instead.
        dataSet.setDrawValues(false);
        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);
        mPieChart.setData(pieData);


        // Removes the chart's description text and disables the legend, rotation and touch, so the
        // chart only displays the split.
        mPieChart.setDescription(null);
        mPieChart.getLegend().setEnabled(false);
        mPieChart.setRotationEnabled(false);
        mPieChart.setTouchEnabled(false);

        // Animates both axes over 1000 ms each time the data is set, so the animation replays
        // whenever the step is selected again.
        mPieChart.animateXY(1000, 1000);

        // The hole takes 60 percent of the radius, which turns the pie into a ring.
        mPieChart.setHoleRadius(60);
        mPieChart.setNoDataText("");

        // Forces a redraw with the new data.
        mPieChart.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views and the adapter are set up here. The data is loaded in onSelected, which the
        // stepper calls when the step is displayed.
        View view = inflater.inflate(R.layout.fragment_lifeinsurance_recap, container, false);

        mRepartList = view.findViewById(R.id.recapList);

        LoadingView loadingView = view.findViewById(R.id.loadingView);

        mPieChart = view.findViewById(R.id.piechart);
        // An empty no-data text keeps the chart blank until onSelected supplies data.
        mPieChart.setNoDataText("");
        // If getActivity() returns null at this point, the adapter's inflater stays null.
        adapter = new SupportAdapter(getActivity());

        mRepartList.setAdapter(adapter);

        return view;
    }

    /**
     * Asks for the state of the submitted payment, identified by contract reference and numIncr. A
     * null answer counts as accepted. The first server error that has a message is shown. Below
     * the limit, the state decides. At or past the limit, the payment counts as accepted. Example:
     * ten EN_COURS answers raise iterationPulling from 0 to 10, and the eleventh answer, if it has
     * no errors, shows the confirmation. Each new poll is sent straight from the success callback,
     * with no delay between requests.
     */
    private void pollingVersementLibre(String refContract, String numIncr, StepperLayout.OnCompleteClickedCallback callback) {
        AccountManager.preparVersementLibrePolling(refContract, numIncr, new Callback<LifeInsuranceVersementControle>() {
            @Override
            public void success(LifeInsuranceVersementControle controle) {

                // No control object at all is taken as a recorded payment.
                if (controle == null) {
                    callback.getStepperLayout().hideProgress();
                    AlertDialogBuilder.createSimpleConfirmAlertDialog(InsuranceTransferRecapFragment.this.getActivity(), "Confirmation", "Votre demande de versement a bien été prise en compte\n\nPREPAR-VIE vous enverra une confirmation de la réalisation de votre versement.\n\nVous pouvez suivre son évolution dans les \"Détails\" de votre contrat une fois celui-ci sélectionné dans la synthèse de vos comptes.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Selects the transfer item of the main menu through MainActivity's
                            // static reference, then closes the activity that hosts this step.
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                            InsuranceTransferRecapFragment.this.getActivity().finish();
                        }
                    }, false);
                } else if (controle.erreurs != null && !controle.erreurs.isEmpty()) {
                    callback.getStepperLayout().hideProgress();
                    // The labelled break stops after the first error that has a message, so only
                    // one dialog opens. Errors without a message are skipped. If none has a
                    // message, the progress is hidden and no dialog appears.
                    errorloop:
                    for (LifeInsuranceVersementControle.LifeInsuranceErrors error : controle.erreurs) {
                        if (error.message != null) {
                            AlertDialogBuilder.errorDialog(new BREDError("Erreur pendant le versement", error.message.toLowerCase(), 0), InsuranceTransferRecapFragment.this.getActivity());
                            break errorloop;
                        }
                    }
                } else if (iterationPulling < 10) {
                    // Checks the whole nested chain so that etat can be read below. If any link is
                    // missing, the generic failure dialog is shown.
                    boolean is_good_content_versement = controle != null && controle.versementLibre != null && controle.versementLibre.meta != null && controle.versementLibre.meta.etat != null;

                    if (!is_good_content_versement) {
                        callback.getStepperLayout().hideProgress();
                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur pendant le versement.\nMerci de réessayer ultérieurement.", 0), InsuranceTransferRecapFragment.this.getActivity());
                        return;
                    }

                    // EN_COURS means the payment is still being processed, so the method polls
                    // again. ENREGISTRE means it was recorded. Any other state is shown as a
                    // failure.
                    if (controle.versementLibre.meta.etat.equalsIgnoreCase("EN_COURS")) {
                        iterationPulling++;
                        pollingVersementLibre(refContract, numIncr, callback);
                    } else if (controle.versementLibre.meta.etat.equalsIgnoreCase("ENREGISTRE")) {
                        callback.getStepperLayout().hideProgress();
                        AlertDialogBuilder.createSimpleConfirmAlertDialog(InsuranceTransferRecapFragment.this.getActivity(), "Confirmation", "Votre demande de versement a bien été prise en compte\n\nPREPAR-VIE vous enverra une confirmation de la réalisation de votre versement.\n\nVous pouvez suivre son évolution dans les \"Détails\" de votre contrat une fois celui-ci sélectionné dans la synthèse de vos comptes.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets the counter before leaving, so a later poll sequence
                                // starts from zero.
                                iterationPulling = 0;
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                                InsuranceTransferRecapFragment.this.getActivity().finish();
                            }
                        }, false);
                    } else {
                        callback.getStepperLayout().hideProgress();
                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur pendant le versement.\nMerci de réessayer ultérieurement.", 0), InsuranceTransferRecapFragment.this.getActivity());
                    }
                } else {

                    // Past the poll limit, the payment is presented as accepted, and the message
                    // points the user to the contract details to follow it.
                    callback.getStepperLayout().hideProgress();
                    AlertDialogBuilder.createSimpleConfirmAlertDialog(InsuranceTransferRecapFragment.this.getActivity(), "Confirmation", "Votre demande de versement a bien été prise en compte\n\nPREPAR-VIE vous enverra une confirmation de la réalisation de votre versement.\n\nVous pouvez suivre son évolution dans les \"Détails\" de votre contrat une fois celui-ci sélectionné dans la synthèse de vos comptes.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                            InsuranceTransferRecapFragment.this.getActivity().finish();
                        }
                    }, false);
                }
            }

            @Override
            public void failure(BREDError error) {
                // Each failure hides the progress, marks the stepper's error state and shows the
                // message through onError.
                callback.getStepperLayout().hideProgress();
                callback.getStepperLayout().updateErrorState(new VerificationError(error.getErrorMessage()));
                onError(new VerificationError(error.getErrorMessage()));
            }
        });
    }

    /**
     * Submits the free payment. The contengent flag is true only when the user confirmed a
     * MSGRISQUE risk message. On success without errors, it reads numIncr from the answer and
     * sends a first polling request itself. A non-null polling answer is not inspected here:
     * pollingVersementLibre is called with the same numIncr and sends a fresh request. The code
     * relies on versementLibre and meta being present in a response without errors.
     */
    private void preparVersementLibre(boolean contengent, StepperLayout.OnCompleteClickedCallback callback) {

        AccountManager.preparVersementLibre(contengent, new Callback<LifeInsuranceVersementControle>() {
            @Override
            public void success(LifeInsuranceVersementControle controle) {

                if (controle.erreurs != null && !controle.erreurs.isEmpty()) {
                    // The progress is hidden first, then the first error with a message is shown
                    // and return ends the callback.
                    callback.getStepperLayout().hideProgress();
                    for (LifeInsuranceVersementControle.LifeInsuranceErrors error : controle.erreurs) {
                        if (error.message != null) {
                            AlertDialogBuilder.errorDialog(new BREDError("Erreur pendant le versement", error.message.toLowerCase(), 0), InsuranceTransferRecapFragment.this.getActivity());
                            return;
                        }
                    }
                } else {

                    // The contract number is turned into a String by concatenating it with an
                    // empty string.
                    String refContract = LifeInsuranceSession.getInstance().contract.getContract().numero + "";

                    AccountManager.preparVersementLibrePolling(refContract, controle.versementLibre.meta.numIncr, new Callback<LifeInsuranceVersementControle>() {
                        @Override
                        public void success(LifeInsuranceVersementControle pollingControle) {
                            // As in pollingVersementLibre, a null answer counts as a recorded
                            // payment.
                            if (pollingControle == null) {
                                callback.getStepperLayout().hideProgress();
                                AlertDialogBuilder.createSimpleConfirmAlertDialog(InsuranceTransferRecapFragment.this.getActivity(), "Confirmation", "Votre demande de versement a bien été prise en compte\n\nPREPAR-VIE vous enverra une confirmation de la réalisation de votre versement.\n\nVous pouvez suivre son évolution dans les \"Détails\" de votre contrat une fois celui-ci sélectionné dans la synthèse de vos comptes.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.thisRef.setSelectedItem(MenuItemKey.TRANSFER);
                                        InsuranceTransferRecapFragment.this.getActivity().finish();
                                    }
                                }, false);
                            } else {
                                String refContract = LifeInsuranceSession.getInstance().contract.getContract().numero + "";
                                // The numIncr passed on comes from the submission answer, not from
                                // pollingControle.
                                pollingVersementLibre(refContract, controle.versementLibre.meta.numIncr, callback);
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            callback.getStepperLayout().hideProgress();
                            callback.getStepperLayout().updateErrorState(new VerificationError(error.getErrorMessage()));
                            onError(new VerificationError(error.getErrorMessage()));
                        }
                    });
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.getStepperLayout().hideProgress();
                callback.getStepperLayout().updateErrorState(new VerificationError(error.getErrorMessage()));
                onError(new VerificationError(error.getErrorMessage()));
            }
        });
    }

    /**
     * Runs when the user taps complete. It shows the progress, then calls the control service with
     * true, the session's listCompartiments and the contract number. The user is asked to confirm
     * before anything is submitted.
     */
    @Override
    public void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback) {

        callback.getStepperLayout().showProgress("Confirmation versement");


        AccountManager.getLifeinsuranceControl(true, LifeInsuranceSession.getInstance().listCompartiments, LifeInsuranceSession.getInstance().contract.getContract().numero + "", new Callback<LifeInsuranceVersementControle>() {
            @Override
            public void success(LifeInsuranceVersementControle controle) {
                // Without errors, a plain confirmation dialog opens while the progress stays
                // visible. Confirmer submits the payment with false, and Retour only hides the
                // progress.
                if (controle.erreurs == null || controle.erreurs.isEmpty()) {

                    AlertDialogBuilder.createDoubleMandatoryAlertDialog(
                            InsuranceTransferRecapFragment.this.getActivity(),
                            "Confirmation versement",
                            "Je confirme mon versement libre complémentaire.",
                            "Confirmer",
                            "Retour",
                            new DialogInterface.OnClickListener() { // if positive click
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparVersementLibre(false, callback);
                                }
                            },
                            new DialogInterface.OnClickListener() { // if negative click
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.getStepperLayout().hideProgress();
                                }
                            }
                    );
                } else {
                    // The progress is hidden before the errors are scanned. Each MSGRISQUE error
                    // opens its own confirmation dialog showing the server's text. Confirming
                    // submits the payment with true. Errors of any other type show nothing.
                    callback.getStepperLayout().hideProgress();
                    for (LifeInsuranceVersementControle.LifeInsuranceErrors error : controle.erreurs) {
                        if (error.type.equalsIgnoreCase("MSGRISQUE")) {
                            AlertDialogBuilder.createDoubleMandatoryAlertDialog(
                                    InsuranceTransferRecapFragment.this.getActivity(),
                                    "Confirmation versement",
                                    error.message,
                                    "Confirmer",
                                    "Retour",
                                    new DialogInterface.OnClickListener() { // if positive click
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            preparVersementLibre(true, callback);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() { // if negative click
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the dialog is closed; the progress was already
                                            // hidden above.
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        }
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.getStepperLayout().hideProgress();
                callback.getStepperLayout().updateErrorState(new VerificationError(error.getErrorMessage()));
                onError(new VerificationError(error.getErrorMessage()));
            }
        });
    }

    /**
     * Left empty: this step ends the flow through onCompleteClicked.
     */
    @Override
    public void onNextClicked(StepperLayout.OnNextClickedCallback callback) {

    }

    @Override
    public void onBackClicked(StepperLayout.OnBackClickedCallback callback) {
        // Going back needs no check and returns straight to the previous step.
        callback.goToPrevStep();
    }

    /**
     * Refreshes the chart and the list every time the step becomes visible, so changes made in
     * earlier steps appear. The session's versementControle and saveRecap must already be filled
     * by then.
     */
    @Override
    public void onSelected() {
        setDataPiechart();
        adapter.setItems(LifeInsuranceSession.getInstance().saveRecap);
    }

    @Override
    public void onError(VerificationError error) {
        // Also called by the network failure callbacks above, not just by the stepper.
        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", error.getErrorMessage(), null);
    }

    @Override
    public VerificationError verifyStep() {
        // Returning null always lets the step pass. Blocking happens in onCompleteClicked and its
        // callbacks instead.
        return null;
    }

    /**
     * Renders a mixed list: LifeInsuranceCompartiment items become compartment rows, and
     * LifeInsuranceGaranty items become support rows with a risk icon.
     */
    private class SupportAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Holds the adapter's own rows; setItems copies the given elements into it.
         */
        ArrayList<Object> mData = new ArrayList<>();

        public SupportAdapter(Context context) {
            if (context != null)
                inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces all rows with the elements of the given list, then notifyDataSetChanged makes
         * the ListView redraw.
         */
        public void setItems(List<Object> agendas) {
            mData.clear();
            mData.addAll(agendas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not stay tied to an item when setItems
            // changes the contents.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            if (item instanceof LifeInsuranceCompartiment) {
                LifeInsuranceCompartiment comp = (LifeInsuranceCompartiment) item;
                // Each branch inflates a new row and replaces convertView, so a recycled row from
                // the other layout is never reused.
                convertView = inflater.inflate(R.layout.lifeinsurance_recap_list_item, parent, false);
                View coloredDotView = ViewHolder.get(convertView, R.id.coloredDotView);
                TextView categoryTextView = (TextView) ViewHolder.get(convertView, R.id.categoryTextView);
                TextView percentageTextView = (TextView) ViewHolder.get(convertView, R.id.percentageTextView);
                TextView amountTextView = (TextView) ViewHolder.get(convertView, R.id.amountTextView);

                // Builds a rounded shape with a 30 px corner radius, filled with the compartment
                // colour. Unlike the chart, there is no fallback here: comp.couleur must be a
                // valid colour string.
                GradientDrawable bgShape = new GradientDrawable();
                bgShape.setCornerRadius(30);
                bgShape.setColor(Color.parseColor(comp.couleur));
                // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                // the deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    coloredDotView.setBackgroundDrawable(bgShape);
                else
                    coloredDotView.setBackground(bgShape);

                categoryTextView.setText(comp.libelleCompartiment);
                // The percentage goes through the same money formatter as the amount. Only the
                // suffix differs: "%" versus " €".
                percentageTextView.setText(SommeNumberFormat.formatMoney(comp.tauxSelected) + "%");
                amountTextView.setText(SommeNumberFormat.formatMoney(comp.valueSelected) + " €");
            } else if (item instanceof LifeInsuranceGaranty) {
                LifeInsuranceGaranty comp = (LifeInsuranceGaranty) item;
                convertView = inflater.inflate(R.layout.lifeinsurance_item_recap_sub, parent, false);
                AppCompatTextView title = convertView.findViewById(R.id.title);
                AppCompatTextView nameAction = convertView.findViewById(R.id.nameAction);
                AppCompatImageView riskImageView = convertView.findViewById(R.id.riskImageView);

                AppCompatTextView percentSupport = convertView.findViewById(R.id.percentSupport);
                AppCompatTextView amount = convertView.findViewById(R.id.amount);

                title.setText(comp.libelleSupport);
                nameAction.setText(comp.libelleNature);
                percentSupport.setText(SommeNumberFormat.formatMoney(comp.tauxSelected) + "%");
                amount.setText(SommeNumberFormat.formatMoney(comp.valueSelected) + " €");

                // Sensibilite values 1 to 7 each select the matching risk image. Any other value,
                // including 0, shows img_insurance_risk_0.
                switch (comp.sensibilite) {
                    case 1:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_1);
                        break;
                    case 2:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_2);
                        break;
                    case 3:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_3);
                        break;
                    case 4:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_4);
                        break;
                    case 5:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_5);
                        break;
                    case 6:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_6);
                        break;
                    case 7:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_7);
                        break;
                    default:
                        riskImageView.setBackgroundResource(R.drawable.img_insurance_risk_0);
                        break;
                }
            }

            return convertView;
        }
    }
}
