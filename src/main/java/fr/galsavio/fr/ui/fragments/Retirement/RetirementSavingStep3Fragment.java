/*
 * Third step of the retirement saving flow: for one situation and one chosen retirement, it
 * computes either the saving needed for a target pension or the pension reached by a given saving,
 * then lets the user store the result. Confirming the target-pension field on the keyboard calls
 * setSaving; confirming the saving field calls setEpargne. Each posts the situation data to a
 * calculation endpoint, parses the response into mSaving and fills the result views and pie chart.
 * The validate button posts mSaving to the retirement's savings endpoint, so saving needs one
 * successful calculation first.
 */
package fr.galsavio.fr.ui.fragments.Retirement;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituation;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementItemSituationDetail;
import fr.galsavio.fr.ui.fragments.Retirement.model.RetirementSaving;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.PieChartViewRetirement;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RetirementSavingStep3Fragment extends Fragment {

    private LoadingView loadingView;
    private AppCompatTextView mTitle, mEndDate, mDateStart, mAge, mTotal, mAmount, mEpargneAmount,mPension;
    private AppCompatEditText mAmountSaving, mEpargneEdittext;
    private AppCompatButton mValidButton;
    private PieChartViewRetirement statGraph;
    private LinearLayout resultContainer;
    /**
     * The situation that supplies the title, the civility and the birth date used in both
     * calculation requests.
     */
    private RetirementItemSituation mSituation;
    /**
     * The retirement chosen in step 2; it supplies the id used when saving, plus the current
     * pension and departure date sent with each calculation.
     */
    private RetirementItemSituationDetail mSituationDetail;
    /**
     * Result of the last successful calculation; it is null until setSaving or setEpargne succeeds
     * and is read by the validate button to build the save request.
     */
    private RetirementSaving mSaving;

    /**
     * Stores the situation and the chosen retirement under "situation" and "detail", the keys
     * onCreate reads back.
     */
    public static RetirementSavingStep3Fragment newInstance(RetirementItemSituation mSituation, RetirementItemSituationDetail data) {
        Bundle args = new Bundle();
        args.putSerializable("situation",mSituation);
        args.putSerializable("detail",data);

        RetirementSavingStep3Fragment fragment = new RetirementSavingStep3Fragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments()!=null){
            mSituation = (RetirementItemSituation) getArguments().getSerializable("situation");
            mSituationDetail = (RetirementItemSituationDetail) getArguments().getSerializable("detail");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // All views are bound first because the listeners and the situation block below use these
        // fields.
        View v = inflater.inflate(R.layout.fragment_retirement_saving_step3, container, false);
        loadingView = v.findViewById(R.id.loadingView);
        mTitle = (AppCompatTextView)v.findViewById(R.id.titleText);
        statGraph = (PieChartViewRetirement)v.findViewById(R.id.statGraph);
        mAge =(AppCompatTextView)v.findViewById(R.id.age);
        resultContainer =(LinearLayout)v.findViewById(R.id.resultContainer);
        mEpargneEdittext =(AppCompatEditText)v.findViewById(R.id.epargneEdittext);
        mAmount =(AppCompatTextView) v.findViewById(R.id.amount);
        mAmountSaving =(AppCompatEditText) v.findViewById(R.id.amountSaving);
        mDateStart =(AppCompatTextView) v.findViewById(R.id.dateStart);
        mEndDate =(AppCompatTextView) v.findViewById(R.id.endDate);
        mTotal =(AppCompatTextView)v.findViewById(R.id.total);
        mPension =(AppCompatTextView)v.findViewById(R.id.pension);
        mEpargneAmount = (AppCompatTextView)v.findViewById(R.id.epargneAmount);
        mValidButton = (AppCompatButton)v.findViewById(R.id.validButton);

        v.findViewById(R.id.closeButton).setOnClickListener(clickedView -> {
            MainActivity ref = MainActivity.thisRef;
            if(ref != null)
                ref.setSelectedItem(MenuItemKey.RETIREMENT);
        });


        mValidButton.setOnClickListener(clickedView -> {
            // Saving is only attempted once a calculation has filled mSaving; otherwise a toast
            // reports the missing data.
            if(mSaving!=null) {
                // The save request is scoped to the chosen retirement through mSituationDetail.id.
                String path = "/applications/retraite/retirements/"+mSituationDetail.id+"/savings";
                HashMap<String, Object> data = new HashMap<>();
                data.put("favorite", false);
                data.put("objectifPension", mSaving.objectifPension);
                data.put("epargne", mSaving.epargne);
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(mSaving.dateDebut);
                // Dates are held as epoch milliseconds. The calendar day is taken in the device's
                // default time zone, formatted as yyyy-MM-dd and sent with a fixed
                // "T00:00:00.000Z" suffix.
                data.put("dateDebut", DateFormatter.format("yyyy-MM-dd", startCalendar.getTime())+"T00:00:00.000Z");
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(mSaving.dateFin);
                data.put("dateFin", DateFormatter.format("yyyy-MM-dd", endCalendar.getTime())+"T00:00:00.000Z");

                String url = Config.getBaseURL() + path;
                if (loadingView != null)
                    loadingView.start();
                BREDVolleyApiClient.getInstance().post(url, "renameSituation", data, new Callback<Object>() {
                    @Override
                    public void success(Object response) {
                        if (loadingView != null)
                            loadingView.stop();
                        // Hiding the button after a successful save stops the same result from
                        // being posted again; only a new successful calculation shows it again.
                        mValidButton.setVisibility(View.INVISIBLE);
                        AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Confirmation", "Votre simulation a bien été enregistrée.\n\nVous pouvez la retrouver dans l'historique de vos simulations.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    // On failure only the loading view is stopped and the error shown; mSaving and
                    // the button stay as they were, so the user can retry.
                    @Override
                    public void failure(BREDError error) {
                        if (loadingView != null)
                            loadingView.stop();

                        AlertDialogBuilder.errorDialog(error, getActivity());
                    }
                });
            }else{
                Toast.makeText(getActivity(),"Erreur dans la récupération des données.",Toast.LENGTH_LONG).show();
            }
        });

        if(mSituation!=null) {
            String mName = null;
            if (mSituation.label != null) {
                // The title combines the optional label, the civility and a child phrase: zero
                // gives "sans enfant", one gives "1 enfant", more gives "N enfants". For example,
                // label "Plan", civility "Homme" and 2 children give "Plan (Homme, 2 enfants)".
                mName = "" + mSituation.label + " (" + mSituation.civilite + ", " + ((mSituation.nbEnfants == 0) ? ("sans enfant") : ((mSituation.nbEnfants > 1) ? (mSituation.nbEnfants + " enfants") : ("1 enfant"))) + ")";
            } else {
                mName = "" + mSituation.civilite + ", " + ((mSituation.nbEnfants == 0) ? ("sans enfant") : ((mSituation.nbEnfants > 1) ? (mSituation.nbEnfants + " enfants") : ("1 enfant")));
            }
            mTitle.setText(mName);

            // The age is shown only when departure info exists and ageAn is not negative;
            // otherwise the field keeps its layout text.
            if (mSituationDetail.infosDepart != null && mSituationDetail.infosDepart.ageAn > -1) {
                mName = "" + mSituationDetail.infosDepart.ageAn;
                mAge.setText(mName);
            }

            // The int cast truncates the pension to whole units, so 1834.9 is shown as "1834".
            mName = "" + (int) mSituationDetail.pension;
            mAmount.setText(mName);
        }


        // Any of the listed IME actions starts the target-pension calculation. Returning false
        // leaves the event unconsumed, so the keyboard's default handling for the action still
        // runs.
        mAmountSaving.setOnEditorActionListener((textView, actionId, event) -> {
            if(actionId == EditorInfo.IME_MASK_ACTION
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    ) {
                setSaving();
            }
            return false;
        });

        // Same keyboard handling for the saving field, which starts the reverse calculation
        // instead.
        mEpargneEdittext.setOnEditorActionListener((textView, actionId, event) -> {
            if(actionId == EditorInfo.IME_MASK_ACTION
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND
                    ) {
                setEpargne();
            }
            return false;
        });


        return v;
    }

    /**
     * Feeds the chart four slices in order: white, a in the first retirement color, white again,
     * then b in the fourth color. Each white slice is one hundredth of a+b, so a=1800 and b=700
     * give values [25, 1800, 25, 700].
     */
    private void setPieChart(double a, double b){
        List<Double> values = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.WHITE);
        colors.add(ContextCompat.getColor(getActivity(), R.color.RetraiteColor1));
        colors.add(Color.WHITE);
        colors.add(ContextCompat.getColor(getActivity(), R.color.RetraiteColor4));
        double total = (a+b)/100.0;
        values.add(total);
        values.add(a);
        values.add(total);
        values.add(b);
        statGraph.setColors(colors);
        statGraph.setValues(values);
    }

    private void setSaving(){
        // An empty target field stops with an alert before any request is made.
        if(mAmountSaving.getText()!=null&&mAmountSaving.getText().toString().isEmpty()){
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(),"Echec de la demande","Merci de renseigner le revenu à la retraite.",null);
        }else{
            String path = "/applications/retraite/calculs-financiers/saving-desired-pension";
            HashMap<String, Object> data = new HashMap<>();
            // The civility is sent as "M" for "Homme" in any letter case, and as "MME" for every
            // other value.
            data.put("civilite", (mSituation.civilite.equalsIgnoreCase("Homme"))?"M":"MME");
            data.put("favorite", false);
            // The target pension is sent as the raw text of the field, together with the current
            // pension of the chosen retirement.
            data.put("objectifPension", mAmountSaving.getText().toString());
            data.put("actualPension", mSituationDetail.pension);
            Calendar birthCalendar = Calendar.getInstance();
            birthCalendar.setTimeInMillis(mSituation.dateNaissance);
            data.put("dateNaissance", DateFormatter.format("yyyy-MM-dd", birthCalendar.getTime())+"T00:00:00.000Z");
            Calendar departureCalendar = Calendar.getInstance();
            departureCalendar.setTimeInMillis(mSituationDetail.dateDepart);
            data.put("dateDepart", DateFormatter.format("yyyy-MM-dd", departureCalendar.getTime())+"T00:00:00.000Z");

            String url = Config.getBaseURL() + path;

            if (loadingView != null)
                loadingView.start();
            BREDVolleyApiClient.getInstance().post(url, "SaveSituation", data, new Callback<Object>() {
                @Override
                public void success(Object response) {
                    if (loadingView != null)
                        loadingView.stop();

                    // The string form of the untyped response is parsed by Gson into
                    // RetirementSaving, replacing any earlier result.
                    mSaving = new Gson().fromJson(response.toString(), new TypeToken<RetirementSaving>(){}.getType());

                    // The result area and the validate button become visible only after mSaving
                    // has been filled, so the save path always has data to send.
                    mValidButton.setVisibility(View.VISIBLE);
                    resultContainer.setVisibility(View.VISIBLE);
                    // The computed saving is written into the other input, truncated to an
                    // integer. Setting text in code does not fire the editor action listener, so
                    // no new request starts.
                    mEpargneEdittext.setText(""+(int) mSaving.epargne);

                    Calendar startCalendar = Calendar.getInstance();
                    Log.e("-DATE","---> dateDebut : "+ mSaving.dateDebut);
                    Log.e("-DATE","---> dateFin : "+ mSaving.dateFin);
                    startCalendar.setTimeInMillis(mSaving.dateDebut);
                    String startDate = DateFormatter.format("dd/MM/yyyy", startCalendar.getTime());
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTimeInMillis(mSaving.dateFin);
                    String endDate = DateFormatter.format("dd/MM/yyyy", endCalendar.getTime());
                    mDateStart.setText(""+startDate);
                    mEndDate.setText(""+endDate);
                    mTotal.setText((int) mSaving.objectifPension+" €");
                    mPension.setText((int) mSaving.actualPension+" €");
                    // The gap shown is the target minus the current pension, truncated: 2500 and
                    // 1800 give "700 €".
                    mEpargneAmount.setText((int)(mSaving.objectifPension-mSaving.actualPension)+" €");

                    // This chart compares the current pension with the computed saving.
                    setPieChart(mSaving.actualPension,mSaving.epargne);
                }

                // Failure leaves mSaving and the shown results from any earlier calculation
                // unchanged.
                @Override
                public void failure(BREDError error) {
                    if (loadingView != null)
                        loadingView.stop();

                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });

        }

    }

    private void setEpargne(){
        // An empty saving field stops with an alert before any request is made.
        if(mEpargneEdittext.getText()!=null&&mEpargneEdittext.getText().toString().isEmpty()){
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(),"Echec de la demande","Merci de renseigner le montant de votre épargne",null);
        }else{
            // Reverse calculation: the given saving is sent, and the objectifPension in the
            // response is shown as the reachable target.
            String path = "/applications/retraite/calculs-financiers/pension-desired-saving";
            HashMap<String, Object> data = new HashMap<>();
            data.put("civilite", (mSituation.civilite.equalsIgnoreCase("Homme"))?"M":"MME");
            data.put("favorite", false);
            data.put("epargne", mEpargneEdittext.getText().toString());
            data.put("actualPension", mSituationDetail.pension);
            Calendar birthCalendar = Calendar.getInstance();
            birthCalendar.setTimeInMillis(mSituation.dateNaissance);
            data.put("dateNaissance", DateFormatter.format("yyyy-MM-dd", birthCalendar.getTime())+"T00:00:00.000Z");
            Calendar departureCalendar = Calendar.getInstance();
            departureCalendar.setTimeInMillis(mSituationDetail.dateDepart);
            data.put("dateDepart", DateFormatter.format("yyyy-MM-dd", departureCalendar.getTime())+"T00:00:00.000Z");

            String url = Config.getBaseURL() + path;
            if (loadingView != null)
                loadingView.start();
            BREDVolleyApiClient.getInstance().post(url, "SaveSituation", data, new Callback<Object>() {
                @Override
                public void success(Object response) {
                    mValidButton.setVisibility(View.VISIBLE);
                    resultContainer.setVisibility(View.VISIBLE);
                    if (loadingView != null)
                        loadingView.stop();

                    // As in setSaving, the response replaces mSaving, so the validate button saves
                    // this newer result.
                    mSaving = new Gson().fromJson(response.toString(), new TypeToken<RetirementSaving>(){}.getType());

                    mEpargneEdittext.setText(""+(int)mSaving.epargne);

                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTimeInMillis(mSaving.dateDebut);
                    String startDate = DateFormatter.format("dd/MM/yyyy", startCalendar.getTime());
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTimeInMillis(mSaving.dateFin);
                    String endDate = DateFormatter.format("dd/MM/yyyy", endCalendar.getTime());
                    mDateStart.setText(""+startDate);
                    mEndDate.setText(""+endDate);
                    mTotal.setText((int)mSaving.objectifPension+" €");
                    // The computed target is copied into the target field, so both inputs show the
                    // values of this same result.
                    mAmountSaving.setText(""+(int)mSaving.objectifPension);
                    mEpargneAmount.setText((int)(mSaving.objectifPension-mSaving.actualPension)+" €");

                    // Here the second slice is the target pension, where setSaving uses the
                    // saving.
                    setPieChart(mSaving.actualPension,mSaving.objectifPension);
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null)
                        loadingView.stop();

                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });

        }
    }
}
