/*
 * Shows a VAD subscription grouping received as a serialized argument. Each of its documents gets
 * a button that opens the PDF, and each document to be signed gets a checkbox. On validation,
 * every checkbox must be ticked and the user must have an installed certificate and the
 * bredConnect flag. The calls then run as a chain of callbacks: inject the to-sign document on the
 * server, get a certificate token, show the document for signing, sign it locally, confirm the
 * signature on the server and ask for the next step. The shared `contract` field is read when the
 * view is built and replaced by the next-step response, which decides the next screen.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.SubscriptionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.DocumentVAD;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.services.SignDocument;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;
import fr.galsavio.fr.utils.OnBackPressListener;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment de souscription VAD
 */

public class ContractSubscriptionVADFragment extends BREDFragment implements OnBackPressListener {


    /**
     * Bundle key for the RegroupementVAD, used both to read this fragment's argument and to hand
     * the contract on to the fragment shown next.
     */
    public static String KEY_CONTRACT = "contract";
    /**
     * Stays null when the arguments are missing or hold another type, in which case onCreateView
     * adds no buttons or checkboxes; nextStepVAD overwrites it with the parsed server response.
     */
    private RegroupementVAD contract;
    /**
     * Holds only the certification checkboxes built in onCreateView; nextStep scans its children
     * to check that all are ticked.
     */
    private LinearLayout mContainerCheckBox;
    /**
     * May be absent from the layout, so loaderStart and loaderStop check it for null before use.
     */
    private LoadingView loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        //Récupération des données
        if (arguments != null) {
            Serializable obj = arguments.getSerializable(KEY_CONTRACT);
            // The instanceof test keeps a wrongly typed argument from causing a
            // ClassCastException; contract is then left null.
            if (obj != null && obj instanceof RegroupementVAD) {
                contract = (RegroupementVAD) obj;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contract_subscription_regroupement_vad, container, false);
        LinearLayout layout = view.findViewById(R.id.container);
        LinearLayout retraction = view.findViewById(R.id.retraction);
        mContainerCheckBox = view.findViewById(R.id.containerCheckBox);
        loader = view.findViewById(R.id.loader);
        Button previousStepButton = view.findViewById(R.id.previousStepButton);
        Button validButton = view.findViewById(R.id.validButton);
        TextView title = view.findViewById(R.id.title);
        title.setText(getString(R.string.subscription_contract_consultation_VAD));
        previousStepButton.setOnClickListener(v->{
            getActivity().getSupportFragmentManager().popBackStack();
        });
        validButton.setOnClickListener(v->{
            nextStep();
        });

        if (contract != null){
            if (contract.retractation){
                retraction.setVisibility(View.VISIBLE);
            }
            if(contract.documents != null){
                // Sorts the contract's own list in place by ordre, so the buttons, the checkboxes
                // and the later choice in nextStep all see the same order.
                Collections.sort(contract.documents,new DocVADComparator());
                for (DocumentVAD doc: contract.documents) {
                    // The parent is passed only so layout params are resolved; attachToRoot is
                    // false, so the view is added explicitly below.
                    View buttonView = inflater.inflate(R.layout.view_button_item, layout, false);
                    Button button = buttonView.findViewById(R.id.itemButton);
                    // Each listener captures its own doc from the loop, so every button opens its
                    // own PDF by idDocument.
                    button.setOnClickListener(v -> showDocument(doc.idDocument));
                    button.setText(doc.libelle);
                    layout.addView(buttonView);
                }
                // One checkbox per document flagged aSigner, labelled with that document's
                // libelle; with no such documents the container stays empty and the check in
                // nextStep passes at once.
                for (DocumentVAD doc: contract.documents) {
                    if (doc.aSigner){
                        CheckBox cb = new CheckBox(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER;
                        cb.setLayoutParams(params);
                        cb.setText(getString(R.string.subscription_contract_certify_inform_capital2017_VAD, doc.libelle));
                        mContainerCheckBox.addView(cb);
                    }
                }
            }
        }
        return view;
    }

    private void showDocument(String idDoc){
        // The download URL is the base URL, a fixed path, the id and "/download"; for idDoc "42"
        // it ends in ".../getPdfGEDSurnomMethod/42/download".
        Document.showDocument(Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnomMethod/" + idDoc + "/download", getFragmentManager());
    }

    private void nextStep(){
        // Non-CheckBox children are skipped; the first unticked box shows the alert and stops the
        // whole validation.
        int count = mContainerCheckBox.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mContainerCheckBox.getChildAt(i);
            if (v instanceof CheckBox){
                if (!((CheckBox)v).isChecked()){
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Validation manquante", "Merci de cocher pour valider votre demande de souscription.", null);
                    return;
                }
            }
        }
        // The loop keeps overwriting docVAD, so with several to-sign documents the last one in
        // ordre order is injected; with none it stays null and the error dialog below is shown.
        DocumentVAD docVAD = null;
        if (contract.documents != null)
            for (DocumentVAD doc: contract.documents) {
                if (doc.aSigner){
                    docVAD = doc;
                }
            }

        User currentUser = UserManager.getUser();
        // The certificate check runs only when a user exists. With a null user the else branch
        // shows the subscription alert and stops here.
        if (currentUser != null && !CertificatManager.isUserCertificateInstalled(getActivity(), currentUser)) {
            // A user without an installed certificate gets the activation alert if bredConnect is
            // already set, otherwise the subscription alert.
            if (currentUser.bredConnect) {
                AlertDialogBuilder.createNeedBREDConnectActivationAlertDialog(getActivity());
            } else {
                AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
            }
            return;
        } else if (currentUser == null || !currentUser.bredConnect) {
            AlertDialogBuilder.createNeedBREDConnectSubscriptionAlertDialog(getActivity());
            return;
        }
        // Only this path starts the network chain; every earlier branch ends with a dialog.
        if (docVAD != null)
            injectDocumentVADOld(contract.idDossier, docVAD.idDocument, docVAD.cleDoc);
        else
            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Erreur dans la récupération du document.", 0), getActivity());
    }

    private void loaderStart() {
        if (loader != null) {
            loader.startSpinner();
        }
    }

    private void loaderStop() {
        if (loader != null) {
            loader.stopSpinner();
        }
    }

    /**
     * Starts the spinner, then sends nothing when idDoc is null or empty; otherwise it asks the
     * server to inject the document and moves on to display on success.
     */
    private void injectDocumentVADOld(String idDossier, String idDoc, String cleDoc){
        loaderStart();
        if (idDoc == null || idDoc.isEmpty()){
            return;
        }
        // A new SubscriptionManager is created for each request, here and in the later steps.
        SubscriptionManager manager = new SubscriptionManager();
        manager.injectDocumentVADNew(idDossier, idDoc, cleDoc, new Callback<String>() {
            @Override
            public void success(String documentId) {
                loaderStop();
                // The injected document's identifier from the server is wrapped between the fixed
                // prefix and suffix; for documentId = "123" the unit becomes "IPAB*123*F", and this exact
                // string is reused as uid for display and signing.
                String unite = "IPAB*" + documentId + "*F";
                displayDocumentToSign(unite, idDoc, idDossier);
            }

            @Override
            public void failure(BREDError error) {
                // Errors are sent to the hosting activity's error manager only while the fragment
                // is still attached.
                loaderStop();
                if (getActivity()!= null)
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Reads the session password and the user's fields to request a certificate token. On success,
     * it builds the detail URL from uid, the token and the user's numeroContratIpab. The positive
     * button of the signing view then calls signDocument. Any exception thrown while starting the
     * request is reported as a signature failure, and the spinner is stopped.
     */
    private void displayDocumentToSign(final String uid, final String idDoc, final String idDossier){
        final User user = UserManager.getUser();
        Log.e("DEBUG", "displayDocumentToSign");
        loaderStart();
        try {
            final String password = SessionManager.newInstance().getPassword();
            CertificatManager.getCertifAuthToken(password, user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, getActivity(), new Callback<String>() {
                @Override
                public void success(String certificatToken) {
                    Log.e("DEBUG", "displayDocumentToSign getCertifAuthToken SUCCESS");
                    loaderStop();
                    // The document is shown only if the fragment is still attached when the token
                    // arrives.
                    if (getActivity() != null){
                        Document.showDocumentToSign("SIGNER MA DEMANDE", Config.getDetailDocURL(uid, certificatToken, user.numeroContratIpab),
                                getFragmentManager(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    signDocument(uid, idDoc, idDossier);
                                    }
                                });
                    }
                }
                @Override
                public void failure(BREDError error) {
                    Log.e("DEBUG", "displayDocumentToSign getCertifAuthToken FAILED");
                    loaderStop();
                    if (getActivity()!= null)
                        ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        } catch (Exception e) {
            if (getActivity()!= null) {
                BREDError error = new BREDError("Échec de la demande", "Problème lors de la signature électronique", 0);
                ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
            }
            loaderStop();
        }
    }

    /**
     * Puts its own full-size LoadingView over the root view, cast to ViewGroup, and closes it on
     * success, failure or exception. Local signing uses uid, while the server confirmation that
     * follows uses idDossier and idDoc.
     */
    private void signDocument(final String uid, final String idDoc, String idDossier){
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView()!=null){
            ((ViewGroup)getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        try {
            SignDocument.getStringTosignDoc(uid, (BREDActivity) getActivity(), new Callback<Boolean>() {

                @Override
                public void success(Boolean aBoolean) {
                    loadingView.close();
                    signVADDocument(idDossier, idDoc);
                }

                @Override
                public void failure(BREDError error) {
                    loadingView.close();
                    if (getActivity() != null)
                        ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
                }
            });
        } catch (Exception e) {
            // A synchronous exception only closes the overlay; no error message is shown on this
            // path.
            loadingView.close();
        }

    }

    /**
     * Server-side confirmation of the signature; only on success does the flow ask for the next
     * step for the same idDossier.
     */
    private void signVADDocument(String idDossier, String idDoc){
        loaderStart();
        SubscriptionManager manager = new SubscriptionManager();
        manager.signDocumentVADNew(idDossier, idDoc, new Callback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                loaderStop();
                nextStepVAD(idDossier);
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();
                if (getActivity()!= null)
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * The response object is turned back into JSON text and parsed as a RegroupementVAD that
     * replaces contract. Any exception, including a parse failure, leads to the consultation
     * fragment. That fragment receives the contract as it stands, which is still the previous one
     * when fromJson throws.
     */
    private void nextStepVAD(String idDossier){
        loaderStart();
        SubscriptionManager manager = new SubscriptionManager();
        manager.nextStepVADNew(idDossier, new Callback<Object>() {
            @Override
            public void success(Object o) {
                loaderStop();
                try{
                    // Despite the variable name, the type is a single RegroupementVAD, not a list.
                    Type listType = new TypeToken<RegroupementVAD>() {}.getType();
                    contract = new Gson().fromJson(o.toString(), listType);
                    showConfirmMessage();

                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_CONTRACT, contract);
                    Fragment fragment = new ContractConsultationRegroupementVADFragment();
                    fragment.setArguments(bundle);
                    // replace without addToBackStack, so back navigation does not return to this
                    // screen.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
            }

            @Override
            public void failure(BREDError error) {
                loaderStop();
                if (getActivity()!= null)
                    ((BREDActivity)getActivity()).getErrorManager().addErrorMessage(error);
            }
        });
    }

    /**
     * Runs only while attached. After the user acknowledges, a contract that still has documents
     * reopens this fragment for the next batch, and an empty or missing list goes to the
     * consultation fragment. Both cases replace content_frame without adding to the back stack.
     */
    private void showConfirmMessage() {
        if (getActivity() != null) {
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Le document est signé.", (dialog, which) -> {
                if (contract.documents != null && !contract.documents.isEmpty()){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_CONTRACT, contract);
                    Fragment fragment = new ContractSubscriptionVADFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(KEY_CONTRACT, contract);
                    Fragment fragment = new ContractConsultationRegroupementVADFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
            });
        }
    }

    /**
     * Methods of implemented interfaces
     */
    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller the back press was handled here by popping the back
        // stack.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Sorts in ascending ordre: for ordre 3 against 1, compare returns 2, so the document with
     * ordre 1 comes first.
     */
    public class DocVADComparator implements Comparator<DocumentVAD> {
        @Override
        public int compare(DocumentVAD left, DocumentVAD right) {
            return left.ordre - right.ordre;
        }
    }
}
