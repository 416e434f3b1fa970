/*
 * Static helpers for the remote contract-signing flow, plus a bottom sheet that lists a
 * subscription's documents. Each network method builds a URL from the configured base URL and the
 * raw path segments it receives, sends one GET through the shared Volley client, and forwards the
 * result or the error. Some responses are parsed with Gson into contract models and others are
 * passed through untouched. No method calls another, so the caller chains them in whatever order
 * the flow needs.
 */
package fr.galsavio.fr.data.managers;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.GenericContractPhone;
import fr.galsavio.fr.data.models.GenericContractVAD;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.Subscription.SubscriptionDocument;
import fr.galsavio.fr.data.models.Subscription.SubscriptionVAD;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.Document;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class ContractManager {

    /**
     * Marks a document as read. The result is forwarded as it is, and the string "setReadDocument"
     * is passed as the request's label.
     */
    public static void setReadDocument(String uuid, String idDocument, final Callback<Object> callback) {

        // uuid and idDocument are concatenated without encoding, so they must already be valid
        // path segments.
        final String subURL = "/applications/contratVAD/receipt/document/" + uuid + "/" + idDocument;
        String baseUrl = Config.getBaseURL() + subURL;

        BREDVolleyApiClient.getInstance().get(baseUrl, "setReadDocument", new Callback<Object>() {

            @Override
            public void success(Object result) {
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Starts signing a folder over the given channel; the response is not parsed.
     */
    public static void signDocument(String folder, String channel, final Callback<Object> callback) {
        String subUrl = "/applications/contratVAD/sign/" + folder + "/channel/" + channel;
        String baseUrl = Config.getBaseURL() + subUrl;

        BREDVolleyApiClient.getInstance().get(baseUrl, "signDocument", new Callback<Object>() {
            @Override
            public void success(Object result) {
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The one-time code travels as a path segment, and the JSON reply is parsed into a
     * GenericContractVAD.
     */
    public static void signDocumentWithOtp(String folder, String otp, final Callback<GenericContractVAD> callback) {

        String subUrl = "/applications/contratVAD/sign/" + folder + "/otp/" + otp;
        String baseUrl = Config.getBaseURL() + subUrl;

        BREDVolleyApiClient.getInstance().get(baseUrl, "signDocumentWithOtp", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                Gson gson = new Gson();
                Type type = new TypeToken<GenericContractVAD>() {
                }.getType();

                GenericContractVAD ajax = gson.fromJson(result.toString(), type);
                callback.success(ajax);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Uses the string request variant, so the raw response text reaches the caller unparsed and
     * the caller interprets the signature state.
     */
    public static void signDocumentPolling(String id, final Callback<String> callback) {

        String subUrl = "/applications/contratVAD/dossiers/verifier/signatures/produits/" + id;
        String baseUrl = Config.getBaseURL() + subUrl;

        BREDVolleyApiClient.getInstance().getStringRequest(baseUrl, new Callback<String>() {
            @Override
            public void success(String result) {
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * The result arrives typed as Object; parsing relies on its toString yielding JSON text, as a
     * JSONObject's does.
     */
    public static void getDocument(String folder, final Callback<SubscriptionVAD> callback) {

        String subUrl = "/applications/contratVAD/folder/" + folder;
        String baseUrl = Config.getBaseURL() + subUrl;

        BREDVolleyApiClient.getInstance().get(baseUrl, "getDocument", new Callback<Object>() {
            @Override
            public void success(Object result) {
                Gson gson = new Gson();
                Type type = new TypeToken<SubscriptionVAD>() {
                }.getType();

                // Gson builds the SubscriptionVAD, including the documents list that
                // bsdSubscriptionGeneric iterates.
                SubscriptionVAD obj = gson.fromJson(result.toString(), type);
                callback.success(obj);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Same parsing approach as getDocument, against the folder's mobile sub-path, giving the phone
     * number model.
     */
    public static void getPhoneNumber(String folder, final Callback<GenericContractPhone> callback) {

        String subUrl = "/applications/contratVAD/folder/" + folder + "/mobile";
        String baseUrl = Config.getBaseURL() + subUrl;
        BREDVolleyApiClient.getInstance().get(baseUrl, "getPhoneNumber", new Callback<Object>() {
            @Override
            public void success(Object result) {
                Gson gson = new Gson();
                Type type = new TypeToken<GenericContractPhone>() {
                }.getType();

                GenericContractPhone obj = gson.fromJson(result.toString(), type);
                callback.success(obj);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Builds and shows a bottom sheet with a title taken from rg, the subscription's subject, and
     * one button per document in sv. Tapping a document button opens its PDF, and the end button
     * closes the sheet.
     */
    public static void bsdSubscriptionGeneric(AppCompatActivity activity, RegroupementVAD rg, SubscriptionVAD sv) {

        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);

        // Expands the sheet fully when it is shown, so the whole document list is visible without
        // dragging.
        mBottomSheetDialog.setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        View view = View.inflate(activity, R.layout.bottom_dialog_subscription_regroupement_vad, null);
        mBottomSheetDialog.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        mBottomSheetDialog.setCanceledOnTouchOutside(true);

        LinearLayout containerRegroupement = mBottomSheetDialog.findViewById(R.id.containerRegroupement);
        TextView object = mBottomSheetDialog.findViewById(R.id.object);
        TextView emptyView = mBottomSheetDialog.findViewById(R.id.titleTextView);

        // When rg is null, the title keeps whatever text the layout defines.
        if (rg != null) {
            String title = activity.getString(R.string.subscription_contract_consultation, rg.objet.trim());
            emptyView.setText(title);
        }

        if (sv != null) {
            if (sv.objet != null) {
                object.setText(sv.objet);
            }

            // Documents
            for (SubscriptionDocument document : sv.documents) {

                View documentView = View.inflate(activity, R.layout.view_button_item, null);
                AppCompatButton documentButton = documentView.findViewById(R.id.itemButton);

                documentButton.setOnClickListener(v -> {

                    // The PDF URL ends with the document's referenceGed. Each lambda captures its
                    // own loop variable, so every button opens its own document.
                    Document.showDocument(Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/" + document.referenceGed, activity.getSupportFragmentManager());

                });

                documentButton.setText(document.libelle);
                containerRegroupement.addView(documentView);

            }
        }

        Button endButton = mBottomSheetDialog.findViewById(R.id.endButton);
        // Cancelling also makes the sheet dismissable, as does touching outside it.
        endButton.setOnClickListener(v -> {
            mBottomSheetDialog.cancel();
        });

        mBottomSheetDialog.show();

    }

}
