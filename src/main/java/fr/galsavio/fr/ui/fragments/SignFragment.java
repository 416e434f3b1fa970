/*
 * Lists the documents that await the user's signature, lets the user open one as a PDF, and runs a
 * three-step signing exchange with a server. Each network action first asks CertificatManager for
 * an auth token, using the session password and the current user's identifiers. It then calls the
 * shared API client with a URL built from that token. A LoadingView overlay is added to the
 * fragment's root view, and each request callback closes it. The adapter's list is the shared
 * state: loading replaces it, and a successful signature removes one entry from it.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.SignDocument;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.NoContentView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Base64;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.ViewHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignFragment extends BREDFragment {

    /**
     * Built in onCreateView and bound to the ListView. Row clicks and sign-button taps both look
     * up documents in it by position, and a successful signature removes an entry from it.
     */
    private DocumentAdapter documentAdapter;
    /**
     * Placeholder shown over the list when a load leaves it empty. It is kept so the next load can
     * detach it before deciding whether to add a new one, and it is null while none is shown.
     */
    private NoContentView noContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign, container, false);

        ListView listView = (ListView) view.findViewById(R.id.pendingSignatureDocumentListView);
        // The adapter gets its row inflater from this activity.
        this.documentAdapter = new DocumentAdapter(getActivity());
        listView.setAdapter(this.documentAdapter);
        // Tapping anywhere on a row opens the document, while the row's sign button has its own
        // listener set in the adapter.
        listView.setOnItemClickListener((parent, clickedView, position, id) -> {
                    SignDocument object = this.documentAdapter.getItem(position);
                    showDocument(object);
                });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the screen reloads the list. Each call adds a new
        // loading overlay, and an empty result replaces the NoContentView.
        retreiveDocuments();
    }

    private void showDocument(SignDocument document) {
        new MyAsyncTask().execute(document);
    }

    /**
     * Fetches the first page of documents to sign (limit 50, index 0) for the user's contract.
     * When codeRetour is 0, it replaces the adapter contents. The token request runs first, and
     * the list request is only issued from its success callback.
     */
    private void retreiveDocuments() {
        final User user = UserManager.getUser();

        final LoadingView lv = new LoadingView(getActivity());
        // The overlay is attached only while the fragment has a root view, but every path still
        // calls close on it.
        if (getView() != null) {
            ((ViewGroup) getView()).addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        try {
            CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, getActivity(), new Callback<String>() {
                @Override
                public void success(String token) {
                    // The contract number and the token are embedded as path segments, so this
                    // request carries no parameters of its own.
                    String urlBak = Config.getVialinkDocBaseURL() + "/Docs/Mobile/liste-docs/numeroContrat/" + user.numeroContratIpab + "/limit/50/index/0/typeDemande/docsASigner/token/" + token;


                    BREDVolleyApiClient.getInstance().getStringRequest(urlBak, new Callback<String>() {
                        @Override
                        public void success(String value) {

                            lv.close();

                            // A null body skips both the list update and the empty-list check, so
                            // the previous rows and placeholder stay as they were.
                            if (value != null) {

                                try {

                                    Object jsonResponse = new JSONTokener(value).nextValue();
                                    // Only a JSON object is handled. An array or scalar, or a
                                    // missing codeRetour (read as -1), leaves the adapter holding
                                    // its previous items.
                                    if (jsonResponse instanceof JSONObject) {
                                        JSONObject jsonObject = (JSONObject) jsonResponse;

                                        if (jsonObject.optInt("codeRetour", -1) == 0) {
                                            JSONObject jsonObj = (JSONObject) jsonResponse;
                                            List<SignDocument> signDocuments = new ArrayList<SignDocument>();
                                            Gson gson = new Gson();

                                            // Documents arrive as properties keyed "0", "1", "2"
                                            // and so on. The loop stops at the first missing key,
                                            // so for keys 0, 1 and 3 only two documents are read.
                                            int i = 0;
                                            while (jsonObj.opt("" + i) != null) {
                                                JSONObject documentJson = (JSONObject) jsonObj.opt("" + i);
                                                Type jsonType = new TypeToken<SignDocument>() {
                                                }.getType();
                                                // Each entry is serialised back to text and mapped
                                                // by Gson onto the fields of SignDocument.
                                                signDocuments.add(gson.fromJson(documentJson.toString(), jsonType));
                                                i++;
                                            }
                                            // setItems replaces rather than appends, so the reload
                                            // done on every onStart does not duplicate rows.
                                            documentAdapter.setItems(signDocuments);
                                        }


                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The old placeholder is always detached first, so this field
                                // tracks at most one placeholder at a time.
                                if (noContentView != null && noContentView.getParent() != null) {
                                    ((ViewGroup) noContentView.getParent()).removeView(noContentView);
                                }
                                noContentView = null;
                                // A new placeholder is added only when the list is empty and the
                                // fragment is still attached. For example, a reply with codeRetour
                                // 0 and no numbered keys sets zero items and shows the message.
                                if (documentAdapter.getCount() == 0 && getActivity() != null && getView() != null) {

                                    noContentView = new NoContentView(getActivity());
                                    noContentView.setTitle("Pas de document à signer");
                                    ((ViewGroup) getView()).addView(noContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                }

                            }

                        }

                        @Override
                        public void failure(BREDError error) {
                            // Server or network failures close the overlay and hand the error to
                            // the host activity's error manager. The host is cast to the app's
                            // base activity class, so the fragment must live in one.
                            lv.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                }

                @Override
                public void failure(BREDError er) {
                    lv.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(er);
                    }
                }
            });
        } catch (Exception e) {
            // Catches anything thrown while starting the token request, such as a
            // NullPointerException when UserManager returns no user. The overlay is still closed.
            e.printStackTrace();
            lv.close();
        }
    }

    /**
     * One listener is shared by every row's sign button. It recovers the row from the Integer tag
     * that getView writes on each bind.
     */
    private View.OnClickListener documentSignButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();

            SignDocument value = documentAdapter.getItem(position);
            prepareSignDocument(value);
        }
    };

    /**
     * First signing step: posts the user's encrypted certificate for the chosen document and
     * expects the server to return the string to sign and a transaction id. These are passed to
     * the confirmation dialog, and nothing is signed yet.
     */
    private void prepareSignDocument(final SignDocument document) {
        final User user = UserManager.getUser();

        final LoadingView lv = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        try {
            CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, getActivity(), new Callback<String>() {
                @Override
                public void success(String token) {
                    String url = Config.getStringToSignDocURL(document.cleIpatb, token, user.numeroContratIpab);

                    // The certificate is read inside the token callback, after the token has
                    // arrived. It is captured by the form map below, which is why it stays
                    // effectively final.
                    String xmlData = CertificatManager.getBase64CryptCertificate(getActivity(), user.cleTechnique);

                    // The double-brace map is an anonymous HashMap subclass whose initializer
                    // fills the form field "certificat".
                    BREDVolleyApiClient.getInstance().postStringRequest(url, new HashMap<String, String>() {
                        {
                            put("certificat", xmlData);
                        }
                    }, new Callback<String>() {
                        @Override
                        public void success(String response) {
                            // msg starts as a generic error and is cleared only on the success
                            // path. Any other outcome ends in an alert that shows either this text
                            // or the server's messageErreur.
                            String msg = "Problème durant la récupération de la signature du fichier sur le serveur. Merci de réessayer ultérieurement";
                            lv.close();

                            JSONObject jsonObject = null;
                            // Newlines are removed before tokenising, so a multi-line reply is
                            // parsed as one value.
                            JSONTokener tokener = new JSONTokener(response.trim().replaceAll("\n", ""));

                            try {
                                Object firstValue = tokener.nextValue();
                                if (firstValue instanceof JSONObject) {
                                    jsonObject = (JSONObject) firstValue;
                                }

                                // getString throws JSONException when codeRetour is absent, which
                                // lands in the catch below and leaves the generic message. When
                                // the reply is not an object, jsonObject is null, the else
                                // branch's getString throws, that exception is swallowed, and the
                                // generic message is shown.
                                if (jsonObject != null && jsonObject.getString("codeRetour") != null) {
                                    if (Integer.parseInt(jsonObject.getString("codeRetour")) == 0) {

                                        //On récupère les paramètres nécéssaires envoyés par le serveur.
                                        String b64StringToSignFile = jsonObject.getString("stringEncodedToSign").replaceAll("\n", "").replaceAll("\r", "");
                                        // Carriage returns and newlines are stripped so the Base64
                                        // string and id reach the next step as single tokens.
                                        String idTransaction = jsonObject.getString("idTransaction").replaceAll("\n", "").replaceAll("\r", "");
                                        askForSignDocument(document, b64StringToSignFile, idTransaction);
                                        msg = null;
                                    } else {
                                        try {
                                            msg = jsonObject.getString("messageErreur");
                                        } catch (Exception e) {

                                        }
                                    }
                                } else {
                                    try {
                                        msg = jsonObject.getString("messageErreur");
                                    } catch (Exception e) {

                                    }
                                }

                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                            // The alert is shown only while the fragment is attached, because it
                            // needs a context.
                            if (msg != null) {
                                if (getActivity() != null) {

                                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", msg, null);
                                }
                            }
                        }

                        @Override
                        public void failure(BREDError er) {
                            lv.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(er);
                            }
                        }
                    });
                }

                // When the token cannot be obtained, only the overlay is closed.
                @Override
                public void failure(BREDError er) {
                    lv.close();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            lv.close();
        }
    }

    /**
     * Shows a cancelable confirmation. Only the "Oui" button proceeds to signDocument, and
     * cancelling sends nothing to the server.
     */
    private void  askForSignDocument(final SignDocument document, final String stringtoSign, final String idTransaction) {
        AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Confirmation", "Souhaitez-vous signer ce document ?", "Oui", (dialog, which) -> {
            signDocument(document, stringtoSign, idTransaction);
        });
    }

    /**
     * Final signing step: gets a fresh token and signs the server-provided string with the user's
     * private key through CertificatManager. It posts the certificate, transaction id and
     * signature, and on codeRetour 0 confirms and removes the row.
     */
    private void signDocument(final SignDocument document, final String stringtoSign, final String idTransaction) {
        final User user = UserManager.getUser();

        final LoadingView lv = new LoadingView(getActivity());
        if (getView() != null) {
            ((ViewGroup) getView()).addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        try {
            CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, getActivity(), new Callback<String>() {
                @Override
                public void success(String token) {
                    //On construit l'url d'envoi du fichier signé au serveur
                    String url = Config.getSendSignDocURL(document.cleIpatb, token, user.numeroContratIpab);

                    String xmlData = CertificatManager.getBase64CryptCertificate(getActivity(), user.cleTechnique);

                    // The signature is computed over the exact string returned by
                    // prepareSignDocument, and idTransaction links this post to that earlier
                    // request.
                    String signature = CertificatManager.getBase64PrivateKeyCrypt(getActivity(), stringtoSign, user.cleTechnique);

                    BREDVolleyApiClient.getInstance().postStringRequest(url, new HashMap<String, String>() {
                        {
                            put("certificat", xmlData);
                            put("idTransaction", idTransaction);
                            put("signature", signature);
                        }
                    }, new Callback<String>() {
                        @Override
                        public void success(String response) {
                            // Same reply handling as in prepareSignDocument: the generic message
                            // remains unless codeRetour parses to 0.
                            String msg = "Problème durant la récupération de la signature du fichier sur le serveur. Merci de réessayer ultérieurement";
                            lv.close();

                            JSONObject jsonObject = null;
                            JSONTokener tokener = new JSONTokener(response.trim().replaceAll("\n", ""));

                            try {
                                Object firstValue = tokener.nextValue();
                                if (firstValue instanceof JSONObject) {
                                    jsonObject = (JSONObject) firstValue;
                                }

                                if (jsonObject != null && jsonObject.getString("codeRetour") != null) {
                                    if (Integer.parseInt(jsonObject.getString("codeRetour")) == 0) {

                                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Le document est signé.", null);
                                        // Removal goes through ArrayList.remove(Object), so it
                                        // matches by equals. The argument is the instance taken
                                        // from the adapter when the sign button was tapped.
                                        documentAdapter.removeItem(document);

                                        msg = null;
                                    } else {
                                        try {
                                            msg = jsonObject.getString("messageErreur");
                                        } catch (Exception e) {

                                        }
                                    }
                                } else {
                                    try {
                                        msg = jsonObject.getString("messageErreur");
                                    } catch (Exception e) {

                                    }
                                }

                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }

                            if (msg != null) {
                                if (getActivity() != null) {

                                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", msg, null);
                                }
                            }
                        }

                        @Override
                        public void failure(BREDError er) {
                            lv.close();
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(er);
                            }
                        }
                    });
                }

                @Override
                public void failure(BREDError er) {
                    lv.close();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            lv.close();
        }
    }

    /**
     * Called from MyAsyncTask on a background thread. The activity is read once at the start, so
     * UI work can still be posted after the fragment is detached.
     */
    public void DownloadFile(final SignDocument document) {
        // The activity is captured once, and the method returns without a request if the fragment
        // is already detached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final LoadingView lv = new LoadingView(activity);
        // Posted to the UI thread because this method runs inside doInBackground, and views may
        // only be changed from the main thread.
        activity.runOnUiThread(() -> {
            if (getView() != null) {
                ((ViewGroup) getView()).addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });

        final User user = UserManager.getUser();

        try {
            CertificatManager.getCertifAuthToken(SessionManager.newInstance().getPassword(), user.cleTechnique, user.numeroContratIpab, user.nom, user.oldUser, activity, new Callback<String>() {
                        @Override
                        public void success(String token) {
                            // The detail URL is built from the document's cleIpatb, the token and
                            // the contract number.
                            String url = Config.getDetailDocURL(document.cleIpatb, token, user.numeroContratIpab);

                            // The raw-data callback receives an array whose element 0 is the
                            // response body bytes. Element 1 is a String that is passed unchanged
                            // to FileDisplay.
                            BREDVolleyApiClient.getInstance().getRawData(url, new Callback<Object[]>() {
                                @Override
                                public void success(Object[] arr) {
                                    // Closing is posted to the UI thread because the callback may
                                    // run elsewhere and the overlay is a view.
                                    activity.runOnUiThread(() -> {
                                        lv.close();
                                    });
                                    JSONObject jsonObject = null;
                                    byte[] bytes = (byte[]) arr[0];
                                    String result = null;
                                    try {

                                        // The body is decoded as UTF-8 before being tokenised as
                                        // JSON.
                                        result = new String(bytes, "UTF-8");
                                        Object firstValue = new JSONTokener(result).nextValue();

                                        if (firstValue instanceof JSONObject) {
                                            jsonObject = (JSONObject) firstValue;

                                            if (jsonObject != null && jsonObject.optInt("codeRetour", -1) == 0) {
                                                String flux = jsonObject.optString("fluxPdf", null);

                                                if (flux != null && getActivity() != null) {
                                                    // Line breaks are removed before Base64 decoding,
                                                    // which needs one unbroken string.
                                                    flux = flux.trim().replaceAll("\n", "").replaceAll("\r", "");
                                                    // The document is displayed only when codeRetour is
                                                    // 0, fluxPdf is present and the screen is still
                                                    // attached. Otherwise nothing is shown, and no
                                                    // message is given either.
                                                    FileDisplay.showInputStream(getActivity(), Base64.decode(flux), document.numeroDocument, (String) arr[1]);
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        // Parse, encoding and I/O errors are only printed. The
                                        // overlay has already been closed and the user sees no
                                        // message.
                                        e.printStackTrace();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(BREDError error) {
                                    activity.runOnUiThread(() -> {
                                        lv.close();
                                    });
                                    if (getActivity() != null) {
                                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(BREDError er) {
                            activity.runOnUiThread(() -> {
                                lv.close();
                            });
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(er);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Exceptions thrown while starting the token request are printed only.
            e.printStackTrace();
        }
    }

    /**
     * Moves DownloadFile off the main thread for a single document. Only the first argument is
     * used, and there is no result or post-execute step.
     */
    private class MyAsyncTask extends AsyncTask<SignDocument, Void, Void> {
        protected Void doInBackground(SignDocument... object) {
            DownloadFile(object[0]);
            return null;
        }
    }

    /**
     * Backs the list with one row per SignDocument in server order. Each row shows its number,
     * type and creation date, plus a sign button.
     */
    private class DocumentAdapter extends BaseAdapter {
        private ArrayList<SignDocument> mData = new ArrayList<SignDocument>();
        private LayoutInflater inflater;

        public DocumentAdapter(Context context) {
            if(context != null) {
                this.inflater = LayoutInflater.from(context);
            }
        }

        /**
         * Clears before adding, so the visible list always equals the last list passed in, and an
         * empty list empties it.
         */
        public void setItems(List<SignDocument> value) {
            this.mData.clear();
            this.mData.addAll(value);

            // notifyDataSetChanged makes the ListView rebind rows, which also refreshes each sign
            // button's position tag.
            notifyDataSetChanged();
        }

        public void removeItem(SignDocument value) {
            this.mData.remove(value);

            notifyDataSetChanged();
        }

        public int getCount() {
            return this.mData.size();
        }

        public SignDocument getItem(int position) {
            // ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to size-1,
            // so positions must come from the current contents.
            return this.mData.get(position);
        }

        public long getItemId(int position) {
            // Ids are plain positions, so they shift when an item is removed and do not identify a
            // document across changes.
            return position;
        }

        public int getItemViewType(int position) {
            // Delegates to BaseAdapter, so all rows share a single view type.
            return super.getItemViewType(position);
        }

        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        /**
         * Reuses convertView when the ListView offers one, and inflates a new row only when it
         * does not. The text and the button tag are rewritten on every call, so a recycled row
         * never shows stale data.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            SignDocument data = this.getItem(position);

            if (convertView == null) {
                 convertView = this.inflater.inflate(R.layout.sign_document_item, parent, false);

            }

            // ViewHolder.get fetches each child of the row by its id.
            TextView documentTitleTextView = ViewHolder.get(convertView, R.id.documentTitleTextView);
            TextView statusTextView = ViewHolder.get(convertView, R.id.statusTextView);
            TextView dateTextView = ViewHolder.get(convertView, R.id.dateTextView);

            documentTitleTextView.setText(data.numeroDocument);
            statusTextView.setText(data.typeDocument);
            dateTextView.setText(data.datecreation);

            ImageButton signButton = ViewHolder.get(convertView, R.id.signButton);
            // The tag must be rewritten on each bind because a recycled row may now stand for a
            // different position. The shared listener relies on it to find the document.
            signButton.setTag(Integer.valueOf(position));
            signButton.setOnClickListener(documentSignButtonListener);

            return convertView;
        }
    }
}
