/*
 * Shows the detail screen for one flow awaiting signature. The header is filled straight from the
 * FlowSignature in the arguments bundle, and the list below is filled by a network request chosen
 * from that signature's transmission mode and operation type. newInstance stores the subscription
 * and signature in the bundle, onCreate reads them back, and onCreateView binds the header and
 * then calls getOperation. getOperation builds a URL from the subscription's idPM and the
 * signature id and passes it to getRemiseDetail or getSignatureDetail. Their callbacks hide the
 * loading view and push results into the shared FlowAdapter, which draws each entry according to
 * its runtime type.
 */
package fr.galsavio.fr.ui.fragments.Flows;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.FlowManager;
import fr.galsavio.fr.data.models.Flow.FlowRemiseDetail;
import fr.galsavio.fr.data.models.Flow.FlowSignature;
import fr.galsavio.fr.data.models.Flow.FlowSignatureDetail;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

public class FlowSignatureDetailFragment extends BREDFragment {

    /**
     * Header views are looked up once in onCreateView and filled there from mFlowSignature;
     * nothing else writes to them afterwards.
     */
    private TextView title, modeTransmission, amount, accountName, accountNumber, subtitle, dateTitle, dateTransmise, dateExecution, periodicityDateTitle, nbOperation, periodicity, datePeriodicity, addonInfosSubTitle;
    private LinearLayout addonInfosContainer, bankTransmissionContainer;
    private LoadingView loadingView;
    /**
     * Created in onCreateView and used by both network callbacks, so a request must not be started
     * before onCreateView has run.
     */
    private FlowAdapter mAdapter;

    /**
     * Both are restored from the arguments in onCreate; the subscription supplies the idPM segment
     * of every request URL built in getOperation.
     */
    private FlowSignature mFlowSignature;
    private FlowSubscription mFlowSubscription;
    private ListView operationList;

    /**
     * Both objects are stored only when the subscription is non-null, so a null subscription
     * produces an empty bundle and leaves both fields null in onCreate. The two keys must stay
     * identical to the ones read back in onCreate.
     */
    public static FlowSignatureDetailFragment newInstance(FlowSubscription mFlowSubscription, FlowSignature flux) {
        Bundle args = new Bundle();
        if (mFlowSubscription != null) {
            args.putSerializable("SUBSCRIPTION_FLOW_HOME", mFlowSubscription);
            args.putSerializable("KEY_SUB_FLOW_SIGN", flux);
        }
        FlowSignatureDetailFragment fragment = new FlowSignatureDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null when the fragment was created without newInstance; both fields
        // then stay null.
        Bundle args = getArguments();
        if (args != null) {
            mFlowSubscription = (FlowSubscription)args.getSerializable("SUBSCRIPTION_FLOW_HOME");
            mFlowSignature = (FlowSignature) args.getSerializable("KEY_SUB_FLOW_SIGN");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View routerView = inflater.inflate(R.layout.fragment_flows_signature_detail, container, false);

        this.title = (TextView) routerView.findViewById(R.id.title);
        this.modeTransmission = (TextView) routerView.findViewById(R.id.modeTransmission);
        this.accountName = (TextView) routerView.findViewById(R.id.accountName);
        this.amount = (TextView) routerView.findViewById(R.id.amount);
        this.accountNumber = (TextView) routerView.findViewById(R.id.accountNumber);
        this.subtitle = (TextView) routerView.findViewById(R.id.subtitle);
        this.dateTitle = (TextView) routerView.findViewById(R.id.dateTitle);
        this.periodicityDateTitle = (TextView) routerView.findViewById(R.id.periodicityDateTitle);
        this.dateTransmise = (TextView) routerView.findViewById(R.id.dateTransmise);
        this.dateExecution = (TextView) routerView.findViewById(R.id.date);
        this.nbOperation = (TextView) routerView.findViewById(R.id.nbOperation);
        this.periodicity = (TextView) routerView.findViewById(R.id.periodicity);
        this.datePeriodicity = (TextView) routerView.findViewById(R.id.datePeriodicity);
        this.addonInfosContainer = (LinearLayout) routerView.findViewById(R.id.addonInfosContainer);
        TextView addonInfosTitle = (TextView) routerView.findViewById(R.id.addonInfosTitle);
        this.addonInfosSubTitle = (TextView) routerView.findViewById(R.id.addonInfosSubTitle);
        loadingView = (LoadingView) routerView.findViewById(R.id.loadingView);
        operationList = (ListView) routerView.findViewById(R.id.operationList);
        bankTransmissionContainer = (LinearLayout) routerView.findViewById(R.id.bankTransmissionContainer);

        // The adapter starts empty and keeps this same list, whose contents setDatas later
        // replaces in place once a response arrives.
        mAdapter = new FlowAdapter(new ArrayList<Object>());
        operationList.setAdapter(mAdapter);


        // The bank transmission block is hidden whatever the signature holds.
        bankTransmissionContainer.setVisibility(View.GONE);

        // getTitle turns VIREMENT_SEPA into "Virement sepa", and toUpperCase then gives "Détails -
        // VIREMENT SEPA"; a null type gives "" and so just "Détails - ".
        this.title.setText("Détails - " + getTitle(mFlowSignature.typeOperation).toUpperCase());
        this.modeTransmission.setText(mFlowSignature.modeTransmission);
        this.accountName.setText(mFlowSignature.emetteurNom);
        this.accountNumber.setText("Compte n°" + mFlowSignature.emetteurDomiciliation);
        this.subtitle.setText("Transmis à la banque");
        this.dateTitle.setText("Exécution demandée");
        // The header amount pairs the formatted total with the debited currency, while list rows
        // use the credited currency.
        this.amount.setText(SommeNumberFormat.formatMoney(mFlowSignature.montant) + " " + mFlowSignature.deviseDebite);
        this.dateTransmise.setText(mFlowSignature.dateExecution);
        this.dateExecution.setText(mFlowSignature.dateExecution);
        // Appending "" turns the count into text whatever its declared type.
        this.nbOperation.setText(mFlowSignature.nbOperation + "");
        // Without a nomRemise the whole additional-info block is hidden, not left with an empty
        // subtitle.
        if (mFlowSignature.nomRemise != null) {
            addonInfosSubTitle.setText(mFlowSignature.nomRemise + "");
        }
        else {
            addonInfosContainer.setVisibility(View.GONE);
        }

        // The periodicity views are hidden on this screen in every case.
        this.periodicity.setVisibility(View.GONE);
        this.datePeriodicity.setVisibility(View.GONE);
        this.periodicityDateTitle.setVisibility(View.GONE);
        // The id is the last path segment of every URL getOperation builds, so no request is made
        // when it is null or empty.
        if (mFlowSignature != null && mFlowSignature.id != null && !mFlowSignature.id.isEmpty()) {
            getOperation(mFlowSignature);
        }

        return routerView;

    }

        /**
         * Picks the endpoint by modeTransmission first and typeOperation second, both compared
         * ignoring case. REMISE batches go to getRemiseDetail, which expects a list of
         * FlowRemiseDetail; UNITAIRE operations go to getSignatureDetail, which expects one
         * FlowSignatureDetail. Any other combination sends no request and the list stays empty.
         * Both fields are dereferenced directly, and mFlowSubscription must be set for idPM.
         */
        public void getOperation(FlowSignature flux)
    {
        if (flux != null)
        {
            Log.e("DEBUG", "flux.modeTransmission = " + flux.modeTransmission);
            Log.e("DEBUG", "flux.typeOperation = " + flux.typeOperation);
            if (flux.modeTransmission.equalsIgnoreCase("REMISE"))
            {
                if(flux.typeOperation.equalsIgnoreCase("SALAIRE"))
                {

                    // With idPM "P1" and id "42" this requests
                    // "/flux/payersalaries/getRemise/P1/42".
                    String url = "/flux/payersalaries/getRemise/" + mFlowSubscription.idPM + "/" + flux.id;
                    getRemiseDetail(url);

                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_SEPA"))
                {
                    // SEPA, internal and international batches all use the same getVirementsRemise
                    // endpoint.
                    String url = "/flux/nouveauvirements/getVirementsRemise/" + mFlowSubscription.idPM + "/" + flux.id;
                    getRemiseDetail(url);
                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_INTERNE"))
                {
                    String url = "/flux/nouveauvirements/getVirementsRemise/" + mFlowSubscription.idPM + "/" + flux.id;
                    getRemiseDetail(url);
                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_INTERNATIONAL"))
                {
                    String url = "/flux/nouveauvirements/getVirementsRemise/" + mFlowSubscription.idPM + "/" + flux.id;
                    getRemiseDetail(url);
                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_TRESORERIE"))
                {
                    // Treasury transfers hit the same URL in both modes; only the handler differs,
                    // so the response is read as a list here and as a single detail under
                    // UNITAIRE.
                    String url = "/flux/virementstresorerie/getVirementTresorerie/" + mFlowSubscription.idPM + "/" + flux.id;
                    getRemiseDetail(url);
                }
            }
            else if (flux.modeTransmission.equalsIgnoreCase("UNITAIRE"))
            {
                // Instant payments share the SEPA unit endpoint and its trailing "/S" segment,
                // while internal transfers use the same path ending in "/C".
                if(flux.typeOperation.equalsIgnoreCase("VIREMENT_SEPA") || flux.typeOperation.equalsIgnoreCase("INSTANT_PAYMENT") )
                {
                    String url = "/flux/nouveauvirements/getVirementUnitaire/" + mFlowSubscription.idPM + "/" + flux.id + "/S";
                    getSignatureDetail(url);
                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_INTERNE"))
                {
                    String url = "/flux/nouveauvirements/getVirementUnitaire/" + mFlowSubscription.idPM + "/" + flux.id + "/C";
                    getSignatureDetail(url);
                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_INTERNATIONAL"))
                {
                    // International unit transfers use their own endpoint with no trailing
                    // segment.
                    String url = "/flux/virementsinternational/getVirementInternational/" + mFlowSubscription.idPM + "/" + flux.id;
                    getSignatureDetail(url);
                }
                else if(flux.typeOperation.equalsIgnoreCase("VIREMENT_TRESORERIE"))
                {
                    String url = "/flux/virementstresorerie/getVirementTresorerie/" + mFlowSubscription.idPM + "/" + flux.id;
                    getSignatureDetail(url);
                }
            }
        }
    }


    /**
     * Fetches one operation and wraps it in a one-element list, because the adapter only accepts
     * lists. A null response leaves whatever the adapter already showed.
     */
    private void getSignatureDetail(String url)
    {
        if (url != null)
        {
            loadingView.setVisibility(View.VISIBLE);
            // The callback fires later, so the views and adapter it touches are the ones bound by
            // the most recent onCreateView.
            FlowManager.getSignatureDetail(url, new Callback<FlowSignatureDetail>() {

                @Override
                public void success(FlowSignatureDetail response) {
                    loadingView.setVisibility(View.GONE);
                    if (response != null) {
                        ArrayList<Object> list = new ArrayList<Object>();
                        list.add(response);
                        mAdapter.setDatas(list);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.setVisibility(View.GONE);
                    // getActivity returns null once the fragment is detached, so the error is only
                    // reported while attached; the cast requires the host to be the activity type
                    // that provides getErrorManager.
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        }
    }

    /**
     * Fetches all operations of a batch and replaces the adapter contents with them. loadingView
     * is null-checked before each use in this method.
     */
    private void getRemiseDetail(String url)
    {
        if (url != null)
        {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            FlowManager.getRemiseDetail(url, new Callback<ArrayList<FlowRemiseDetail>>() {

                @Override
                public void success(ArrayList<FlowRemiseDetail> response) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (response != null) {
                        // setDatas takes a raw ArrayList, which lets this typed list be passed
                        // without copying it into a list of Object.
                        mAdapter.setDatas(response);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    if (getActivity() != null)
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        }
    }

    /**
     * Builds a display label from an operation type. INSTANT_PAYMENT gets a fixed label; any other
     * value has underscores replaced by spaces, is lowercased and has its first letter
     * capitalised, so VIREMENT_TRESORERIE becomes "Virement tresorerie". A null type returns an
     * empty string.
     */
    private String getTitle(String typeOperation)
    {
        String subtitle = "";
        if (typeOperation != null && typeOperation.equalsIgnoreCase("INSTANT_PAYMENT")) {
            subtitle = "Virement instantané";
        } else if (typeOperation != null) {
            subtitle = typeOperation.replace("_", " ").toLowerCase();
            StringBuilder sb = new StringBuilder(subtitle);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            subtitle = sb.toString();
        }
        return subtitle;
    }

    /**
     * Holds an untyped list because it shows either FlowRemiseDetail entries from a batch or a
     * single FlowSignatureDetail; getView chooses which fields to read by checking each entry's
     * runtime type.
     */
    public class FlowAdapter extends BaseAdapter {

        private ArrayList<Object> flux = new ArrayList<Object>();

        public FlowAdapter(ArrayList<Object> list) {
            // The list is kept by reference, so setDatas later changes the list the fragment
            // passed in.
            flux = list;
        }

        @Override
        public int getCount() {
            return flux.size();
        }

        @Override
        public Object getItem(int position) {
            return flux.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot be used to tell rows apart.
            return 0;
        }

        /**
         * Clears and refills the existing list instead of swapping it, then notifies the ListView
         * so it redraws. Both callers check their response for null before calling.
         */
        public void setDatas(ArrayList list) {
            if (flux != null) {
                flux.clear();
            } else {
                flux = new ArrayList<Object>();
            }
            flux.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from the host activity, so rows can only be built while the
            // fragment is attached.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Object objet = getItem(position);
            // A new row is inflated only when the ListView has no recycled one to reuse; a reused
            // row keeps the texts it last showed until they are set again below.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.flow_signature_detail_item, null);
            }
            TextView titleItem = (TextView) convertView
                    .findViewById(R.id.title);
            TextView amount = (TextView) convertView.findViewById(R.id.amountDetail);
            TextView accountNumber = (TextView) convertView.findViewById(R.id.accountNumber);
            TextView accountName = (TextView) convertView
                    .findViewById(R.id.accountName);
            TextView refTitle = (TextView) convertView.findViewById(R.id.refTitle);
            TextView reference = (TextView) convertView.findViewById(R.id.reference);
            TextView motivationTitle = (TextView) convertView.findViewById(R.id.motivationTitle);
            TextView motivation = (TextView) convertView.findViewById(R.id.motivation);

            // Batch entries: the row title shows the beneficiary type, and the amount uses the
            // credited currency.
            if (objet instanceof FlowRemiseDetail)
            {
                FlowRemiseDetail item = ((FlowRemiseDetail)objet);

                titleItem.setText(""+item.typeBeneficiaire);

                amount.setText(SommeNumberFormat.formatMoney(item.montant) + " " + item.deviseCredite);
                if (item.entiteCrediteurExt != null)
                    accountName.setText(""+item.entiteCrediteurExt.nomOuRaisonSociale);


                // The account line prefers the IBAN, then the BBAN with the BIC on a second line,
                // then empty text; a BBAN "123" with BIC "XYZ" shows "BBAN : 123" above "BIC :
                // XYZ".
                if (item.entiteCrediteurExt != null && item.entiteCrediteurExt.domiciliation != null) {
                    if (item.entiteCrediteurExt.domiciliation.iban != null) {
                        accountNumber.setText("" + item.entiteCrediteurExt.domiciliation.iban);
                    }
                    else if (item.entiteCrediteurExt.domiciliation.bban != null)
                        accountNumber.setText("BBAN : " + item.entiteCrediteurExt.domiciliation.bban + "\nBIC : " + item.entiteCrediteurExt.domiciliation.bic);
                    else
                        accountNumber.setText("");
                }
                else
                    accountNumber.setText("");

                // Reference and reason captions are set on every row, while their values are only
                // set when present.
                refTitle.setText("RÉFÉRENCE");
                if (item.reference != null) {
                    reference.setText("" + item.reference);
                }

                motivationTitle.setText("MOTIF");
                if (item.motif != null) {
                    motivation.setText("" + item.motif);
                }

            }
            else if (objet instanceof FlowSignatureDetail)
            {
                // Single operations: the currency falls back to the debited one when no credited
                // currency is given.
                FlowSignatureDetail item = ((FlowSignatureDetail)objet);

                String devise = item.deviseCredite;
                if (devise == null)
                    devise = item.deviseDebite;

                amount.setText(SommeNumberFormat.formatMoney(item.montant) + " " + devise);

                // The name comes from the external creditor when it has one, otherwise from the
                // credited account label; with neither, the text view is left untouched.
                if (item != null && item.entiteCrediteurExt != null && item.entiteCrediteurExt.nomOuRaisonSociale != null) {
                    accountName.setText("" + item.entiteCrediteurExt.nomOuRaisonSociale);
                }
                else if (item.compteCrediteurLibelle != null) {
                    accountName.setText("" + item.compteCrediteurLibelle);
                }

                // Same IBAN, then BBAN order as for batch rows, but used only when the external
                // creditor has a domiciliation.
                if (item.entiteCrediteurExt != null && item.entiteCrediteurExt.domiciliation != null) {
                    if (item.entiteCrediteurExt.domiciliation.iban != null) {
                        accountNumber.setText("" + item.entiteCrediteurExt.domiciliation.iban);
                    }
                    else if (item.entiteCrediteurExt.domiciliation.bban != null)
                        accountNumber.setText("BBAN : " + item.entiteCrediteurExt.domiciliation.bban + "\nBIC : " + item.entiteCrediteurExt.domiciliation.bic);
                    else
                        accountNumber.setText("");
                }
                else if (item.compteCrediteurNumeroFormate != null) {
                    // Without an external domiciliation, the formatted credited account number is
                    // shown after a "Cpt n°" prefix.
                    accountNumber.setText("Cpt n°"+item.compteCrediteurNumeroFormate);
                }
                else
                    accountNumber.setText("");

                refTitle.setText("RÉFÉRENCE");
                if (item.reference != null) {
                    reference.setText("" + item.reference);
                }

                motivationTitle.setText("MOTIF");
                if (item.motif != null) {
                    motivation.setText("" + item.motif);
                }

                motivationTitle.setText("MOTIF");
            }
            else if (objet instanceof FlowRemiseDetail)
            {
                FlowRemiseDetail item = ((FlowRemiseDetail)objet);

                amount.setText(SommeNumberFormat.formatMoney(item.montant) + " " + item.deviseCredite);

                if (item.entiteCrediteurExt != null && item.entiteCrediteurExt.nomOuRaisonSociale != null)
                    accountName.setText(""+item.entiteCrediteurExt.nomOuRaisonSociale);

                if (item.entiteCrediteurExt != null && item.entiteCrediteurExt.domiciliation != null) {
                    if (item.entiteCrediteurExt.domiciliation.iban != null) {
                        accountNumber.setText("" + item.entiteCrediteurExt.domiciliation.iban);
                    }
                    else if (item.entiteCrediteurExt.domiciliation.bban != null)
                        accountNumber.setText("BBAN : " + item.entiteCrediteurExt.domiciliation.bban + "\nBIC : " + item.entiteCrediteurExt.domiciliation.bic);
                    else
                        accountNumber.setText("");
                }
                else
                    accountNumber.setText("");

                refTitle.setText("RÉFÉRENCE");
                if (item.reference != null) {
                    reference.setText("" + item.reference);
                }

                motivationTitle.setText("MOTIF");
                if (item.motif != null) {
                    motivation.setText("" + item.motif);
                }
            }

            // The same row is returned whether it was freshly inflated or recycled.
            return convertView;
        }
    }
}
