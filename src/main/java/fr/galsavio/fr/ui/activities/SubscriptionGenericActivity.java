/*
 * Runs a multi-step signing flow for one case, passed in the intent extra "vad". The user reads
 * and accepts each PDF document, receives a one-time code by SMS or the "WHATSAPP" channel, and
 * enters that code to sign. The field index is the shared cursor for the whole flow, and
 * updateDisplay re-renders both the header and the body from it after any change. Server work goes
 * through ContractManager callbacks, which start and stop mLoadingView. getdocuments must finish
 * before the presentation can be left, because maxDocuments stays 0 until its success callback
 * runs. After the code is checked, the result is either shown at once or polled every five seconds
 * until it is known.
 */
package fr.galsavio.fr.ui.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.Interfaces.CallbackSubscription;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.ContractManager;
import fr.galsavio.fr.data.models.BREDResponse;
import fr.galsavio.fr.data.models.GenericContractPhone;
import fr.galsavio.fr.data.models.GenericContractVAD;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.Subscription.SubscriptionDocument;
import fr.galsavio.fr.data.models.Subscription.SubscriptionVAD;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.ImmoSignatureDocObservable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every registered button goes to onClick, which switches on the view id. Network results come
 * back through anonymous Callback instances, which then change the panels and the header.
 */
public class SubscriptionGenericActivity extends BREDActivity implements View.OnClickListener {

    /**
     * Overlay started before network calls and stopped in their callbacks, in most places behind a
     * null check. In the PENDING path of checkOtp it keeps running until polling ends.
     */
    private LoadingView mLoadingView;

    /**
     * Document list returned by ContractManager.getDocument. It stays null until getdocuments
     * succeeds, and updateHeaderDisplay, updateDisplay, share and the valid button all null-check
     * it before indexing.
     */
    private SubscriptionVAD mSubscriptionVAD;
    /**
     * Case read from the intent extra "vad". Its idDossier is passed to the ContractManager calls
     * for documents, reading, code sending, signing and the phone number.
     */
    private RegroupementVAD mVad;

    /**
     * Cursor through the flow. Values 0 to maxDocuments-1 select a document, maxDocuments is the
     * phone step, and maxDocuments+1 and +2 are header-only signature states. Only the cancel,
     * valid and confirmation handlers change it, one step at a time.
     */
    private int index = 0;
    /**
     * Size of mSubscriptionVAD.documents, set in getdocuments. It stays 0 when the fetch fails,
     * has not returned yet or has no list, and endPresentationButton treats 0 as nothing to sign.
     */
    private int maxDocuments = 0;
    /**
     * The activity itself, set in onCreate. It is used as the Context inside anonymous callbacks,
     * where this would refer to the callback object.
     */
    private SubscriptionGenericActivity thisRef = null;

    /**
     * Shows mVad.objet at start and is replaced by mSubscriptionVAD.objet once a document is
     * displayed.
     */
    private AppCompatTextView mainTitle;

    /**
     * The presentation, documents, phone, code and success panels share one layout. The code moves
     * between steps by hiding one container and showing the next.
     */
    private LinearLayout presentationContainer;
    private RelativeLayout documentsContainer;
    private AppCompatTextView documentTitle;
    private PDFView pdfView;

    /**
     * The header shows three steps: document progress (indicator, textIndicator, check3),
     * signature (check1, line1, subtitleCheck1) and completion (check2, line2, subtitleCheck2).
     */
    private LinearLayout headerContainer;
    private AppCompatTextView textIndicator;
    private AppCompatTextView subtitleCheck1;
    private AppCompatTextView subtitleCheck2;
    private CircularProgressIndicator indicator;
    private BredAppCompatTextViewV5Regular900 check3;
    private BredAppCompatTextViewV5Regular900 check1;
    private BredAppCompatTextViewV5Regular900 check2;
    private View line1, line2;


    /**
     * Panel shown at the phone step; phoneNumber is filled by getPhoneNumber and reused as text in
     * getOtpDialog.
     */
    private LinearLayout phoneContainer;
    private AppCompatTextView phoneNumber;

    /**
     * Panel where the received code is typed; checkOtp reads otpEditText.
     */
    private LinearLayout otpContainer;
    private AppCompatEditText otpEditText;

    /**
     * Final panel. displayFinalMessage sets textSuccess and may hide successContractButton.
     */
    private LinearLayout successContainer;
    private AppCompatButton successContractButton;
    private AppCompatTextView textSuccess;


    /**
     * Disabled as soon as a step starts, by onClick or preSignatureDisplay(false). It is enabled
     * again in both DownloadFile callbacks, so it stays off until the current PDF request has
     * answered.
     */
    private AppCompatButton validButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout resource must contain every id looked up below, or findViewById returns null
        // and the first use throws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_dialog_pret_conso);
        thisRef = this;

        mLoadingView = findViewById(R.id.subscriptionLoadingView);

        String htmtPresentation = getString(R.string.subscription_presentation);
        AppCompatTextView textPresentation = findViewById(R.id.textPresentation);
        // Html.fromHtml renders the markup stored in the string resource as styled text.
        textPresentation.setText(Html.fromHtml(htmtPresentation));


        mainTitle = findViewById(R.id.mainTitle);
        presentationContainer = findViewById(R.id.presentationContainer);
        documentsContainer = findViewById(R.id.documentsContainer);
        documentTitle = findViewById(R.id.documentTitle);
        pdfView = findViewById(R.id.pdfView);

        //Header
        headerContainer = findViewById(R.id.headerContainer);
        textIndicator = findViewById(R.id.textIndicator);
        subtitleCheck1 = findViewById(R.id.subtitleCheck1);
        subtitleCheck2 = findViewById(R.id.subtitleCheck2);
        indicator = findViewById(R.id.indicator);
        check3 = findViewById(R.id.check3);
        check1 = findViewById(R.id.check1);
        check2 = findViewById(R.id.check2);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);


        phoneContainer = findViewById(R.id.phoneContainer);
        phoneNumber = findViewById(R.id.phoneNumber);

        otpContainer = findViewById(R.id.otpContainer);
        otpEditText = findViewById(R.id.otpEditText);
        // AllCaps upper-cases letters as they are typed, so the code passed to signDocumentWithOtp
        // is always upper case.
        otpEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        successContainer = findViewById(R.id.successContainer);
        successContractButton = findViewById(R.id.successContractButton);
        textSuccess = findViewById(R.id.textSuccess);


        // **** Presentation

        findViewById(R.id.endPresentationButton).setOnClickListener(this);
        // Cancel moves back one document, or to the presentation when already at index 0.
        findViewById(R.id.cancelButton).setOnClickListener(this);
        validButton = findViewById(R.id.validButton);
        // Kept in a field because the header logic changes its label and enabled state.
        validButton.setOnClickListener(this);
        findViewById(R.id.shareButton).setOnClickListener(this);

        findViewById(R.id.noSmsOtp).setOnClickListener(this);
        findViewById(R.id.wrongNumberButton).setOnClickListener(this);
        findViewById(R.id.otpValidButton).setOnClickListener(this);
        findViewById(R.id.otpCancelButton).setOnClickListener(this);
        findViewById(R.id.successEndButton).setOnClickListener(this);
        findViewById(R.id.successContractButton).setOnClickListener(this);
        findViewById(R.id.smsButton).setOnClickListener(this);
        findViewById(R.id.whatsappButton).setOnClickListener(this);
        findViewById(R.id.closeButton).setOnClickListener(this);

        // Without the extra, mVad stays null, nothing is fetched and maxDocuments stays 0, so
        // leaving the presentation only shows the "no documents" dialog.
        if (getIntent() != null) {
            mVad = (RegroupementVAD) getIntent().getSerializableExtra("vad");
            if (mVad != null) {
                mainTitle.setText(mVad.objet);
            }
        }

        // The document fetch starts at once, so the list usually arrives while the user is still
        // reading the presentation text.
        if (mVad != null) {
            getdocuments(mVad.idDossier);
        }
    }


    /**
     * Puts the signature marker back to a blank grey circle with grey subtitle text, undoing
     * preSignatureDisplay(false).
     */
    private void defaultSignatureDisplay() {
        check1.setText("");
        check1.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_circle_grey_medium));
        subtitleCheck1.setTextColor(ContextCompat.getColor(this, R.color.grey_medium));
    }

    private void preSignatureDisplay(boolean isEnd) {
        line1.setBackgroundColor(ContextCompat.getColor(this, R.color.action_color));
        if (!isEnd) {
            validButton.setEnabled(false);
            check1.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_circle_action_color));
            check1.setText("");
            subtitleCheck1.setTextColor(ContextCompat.getColor(this, R.color.action_color));
        } else {
            check1.setText("\uf00c");
        }
    }

    /**
     * Integer arithmetic runs before the float conversion. For example, index 1 of 3 gives 100 / 3
     * = 33, and index 2 of 3 gives 66.
     */
    private void defaultIndicatorDisplay() {

        float percentage = this.index * 100 / this.maxDocuments;
        // The animated setProgress(int, boolean) overload exists only from API 24 (N); older
        // devices get the plain setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.indicator.setProgress((int) percentage, true);
        } else {
            this.indicator.setProgress((int) percentage);
        }


        // Restores the grey line and the progress ring and hides check3. This reverses
        // validIndicatorDisplay when the user steps back from the phone step.
        line1.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_medium));
        indicator.setVisibility(View.VISIBLE);
        textIndicator.setVisibility(View.VISIBLE);
        check3.setVisibility(View.GONE);
    }

    /**
     * Swaps the progress ring and counter for a filled check3 marker, showing that every document
     * has been handled.
     */
    private void validIndicatorDisplay() {
        line1.setBackgroundColor(ContextCompat.getColor(this, R.color.action_color));

        check3.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_circle_action_color));
        check3.setText("\uf00c");

        indicator.setVisibility(View.GONE);
        textIndicator.setVisibility(View.GONE);
        check3.setVisibility(View.VISIBLE);
    }

    /**
     * With true, it marks the completion step (check2, line2, subtitleCheck2) in the action color.
     * With false, it greys line2 and resets check1, which overlaps defaultSignatureDisplay;
     * updateHeaderDisplay calls that right after.
     */
    private void resumeDisplay(boolean isEnd) {

        if (isEnd) {
            check2.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_circle_action_color));
            line2.setBackgroundColor(ContextCompat.getColor(this, R.color.action_color));
            subtitleCheck2.setTextColor(ContextCompat.getColor(this, R.color.action_color));
            check2.setText("\uf00c");
        } else {
            check1.setText("");
            line2.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_medium));

            check1.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.custom_circle_grey_medium));
            subtitleCheck1.setTextColor(ContextCompat.getColor(this, R.color.grey_medium));
        }

    }

    /**
     * Maps index to a header state. With 3 documents, step2 is 4 and step3 is 5. Indices 0 to 2
     * show the ring with "k sur 3", 3 shows check3 plus an active signature step, 4 resets and
     * then re-activates the signature step, and 5 marks every step done. Indices above 5 leave the
     * header as it is.
     */
    private void updateHeaderDisplay() {

        Log.e("DOC_DEBUG", index + " / " + maxDocuments);
        int step2 = maxDocuments + 1;
        int step3 = step2 + 1;
        // The bound index < maxDocuments keeps documents.get(index) inside the list. Past the last
        // document, the title and button label keep their previous values.
        if (mSubscriptionVAD != null && mSubscriptionVAD.documents != null && index < maxDocuments) {
            SubscriptionDocument document = mSubscriptionVAD.documents.get(index);
            if (mSubscriptionVAD.objet != null) {
                mainTitle.setText(mSubscriptionVAD.objet);
            }
            if (document != null && document.libelle != null) {
                documentTitle.setText(document.libelle);
            }
            // A document already accepted shows "Suivant" and the valid button simply advances.
            // Otherwise it shows "Accepter", which opens the confirmation dialog in onClick.
            if (document.estAccepte) {
                validButton.setText("Suivant");
            } else {
                validButton.setText("Accepter");
            }
        }

        // The branches are checked in order: the phone step first, then the states past it, then
        // the document range.
        if (index == maxDocuments) {
            validIndicatorDisplay();
            preSignatureDisplay(false);
        } else if (index > maxDocuments) {
            if (index == step2) {
                defaultSignatureDisplay();
                preSignatureDisplay(false);
            } else if (index == step3) {
                preSignatureDisplay(true);
                resumeDisplay(true);
            }

        } else if (index <= maxDocuments) {
            resumeDisplay(false);
            defaultSignatureDisplay();
            defaultIndicatorDisplay();
            // Counter text, for example "1 sur 3" at index 1 of 3 documents.
            textIndicator.setText(index + " sur " + maxDocuments);
        }
    }


    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.signOnWebButton:
            // Closes the activity without a confirmation, unlike onBackPressed; onDestroy still
            // triggers the reload.
            case R.id.closeButton: {
                finish();
                break;
            }
            case R.id.endPresentationButton: {
                // maxDocuments is 0 while getdocuments has not succeeded or returned an empty
                // list. The mandatory dialog then closes the activity instead of opening an empty
                // document view.
                if (maxDocuments == 0) {
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef, "Erreur", "Vous n'avez aucun documents à signer.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    // Enters the document flow at the current index, which is 0 on first entry and
                    // keeps its value if the user returns here through Cancel.
                    presentationContainer.setVisibility(View.GONE);
                    headerContainer.setVisibility(View.VISIBLE);
                    documentsContainer.setVisibility(View.VISIBLE);
                    updateDisplay();
                }
                break;
            }
            case R.id.cancelButton: {

                // At the first document, Cancel goes back to the presentation without changing
                // index. Otherwise it steps back one position and re-renders, which reloads that
                // document's PDF.
                if (index <= 0) {
                    presentationContainer.setVisibility(View.VISIBLE);
                    headerContainer.setVisibility(View.GONE);
                    documentsContainer.setVisibility(View.GONE);
                } else {
                    index -= 1;
                    updateDisplay();
                }
                break;
            }
            case R.id.shareButton: {
                share();
                break;
            }
            case R.id.noSmsOtp: {
                // Opens the resend dialog; its buttons call getOtp with no callback, so the code
                // panel stays in place.
                getOtpDialog();
                break;
            }
            case R.id.wrongNumberButton: {
                wrongPhoneNumber();
                break;
            }
            case R.id.otpValidButton: {
                checkOtp();
                break;
            }

            case R.id.otpCancelButton: {
                // Returns to the phone panel; the text already typed in otpEditText is kept.
                phoneContainer.setVisibility(View.VISIBLE);
                otpContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.successEndButton: {
                // Reports completion to the CallbackSubscription singleton with an empty string
                // before closing.
                CallbackSubscription.getInstance().success("");
                finish();
                break;
            }
            case R.id.successContractButton: {
                // Schedules the menu change on MainActivity's static reference one second later.
                // finish() runs immediately, so the selection happens after this activity has
                // started closing, and the null check covers the case where MainActivity is gone.
                new Handler().postDelayed(() -> {
                    if (MainActivity.thisRef != null) {
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.SAFE_BANK);
                    }
                }, 1000);

                finish();
                break;
            }
            case R.id.smsButton: {
                // Only a successful send moves to the code panel. The failure body is empty
                // because getOtp already shows the error dialog and never calls failure on its
                // callback.
                getOtp(true, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean object) {
                        phoneContainer.setVisibility(View.GONE);
                        otpContainer.setVisibility(View.VISIBLE);

                        preSignatureDisplay(false);

                    }

                    @Override
                    public void failure(BREDError error) {

                    }
                });
                break;
            }
            case R.id.whatsappButton: {
                // Same as the SMS button but sends through the "WHATSAPP" channel.
                getOtp(false, new Callback<Boolean>() {
                    @Override
                    public void success(Boolean object) {
                        phoneContainer.setVisibility(View.GONE);
                        otpContainer.setVisibility(View.VISIBLE);
                        preSignatureDisplay(false);
                    }

                    @Override
                    public void failure(BREDError error) {

                    }
                });
                break;
            }
            case R.id.validButton: {

                Log.e("DOC_DEBUG", "[" + index + "][" + maxDocuments + "][" + (maxDocuments - 1) + "]");
                // Disabled before any branch runs. For an unaccepted document it stays off through
                // the dialog and server call until the next DownloadFile answers.
                validButton.setEnabled(false);
                // At or past the phone step, the same actions as updateDisplay's last branch run:
                // completed indicator, active signature step, and the phone panel with its number
                // loaded.
                if (mSubscriptionVAD != null && mSubscriptionVAD.documents != null && index >= maxDocuments) {
                    Log.e("DOC_DEBUG", "CAS 2 --> Doc : " + mSubscriptionVAD.documents.get(index).libelle);
                    validIndicatorDisplay();
                    preSignatureDisplay(false);
                    documentsContainer.setVisibility(View.GONE);
                    // display number
                    phoneContainer.setVisibility(View.VISIBLE);
                    getPhoneNumber();

                } else if (mSubscriptionVAD != null && mSubscriptionVAD.documents != null && index < maxDocuments) {
                    // The document at index is read only after the bound check above.
                    SubscriptionDocument document = mSubscriptionVAD.documents.get(index);

                    Log.e("DOC_DEBUG", "CAS 1 --> Doc : " + document.libelle);
                    // An accepted document advances without a server call, since the acceptance
                    // was already recorded in this session.
                    if (document.estAccepte) {
                        index += 1;
                        updateDisplay();
                    } else {
                        String title = "J'ai pris connaissance du document : \"" + document.libelle + "\"";

                        // Two specific cleDoc values replace the generic "read the document"
                        // wording with dedicated confirmation texts; the comparison ignores case.
                        if (document.cleDoc != null && document.cleDoc.equalsIgnoreCase("5242")) {
                            title = "J'ai pris connaissance des conditions générales d'utilisation de la signature électronique";
                        } else if (document.cleDoc != null && document.cleDoc.equalsIgnoreCase("2443")) {
                            title = "J'ai pris connaissance et déclare sincères et exactes les informations de la fiche de renseignements confidentiels";
                        }

                        // The positive action records the reading on the server. The negative
                        // action behaves like Cancel, going back one document or to the
                        // presentation at index 0.
                        AlertDialogBuilder.confirmationDoubleMandatoryDoc(thisRef, title, (dialog, which) -> {

                            mLoadingView.start();
                            ContractManager.setReadDocument(mVad.idDossier, document.idDocument, new Callback<Object>() {
                                @Override
                                public void success(Object object) {

                                    // Sets the flag locally so that coming back to this document
                                    // shows "Suivant" and skips the server call.
                                    document.estAccepte = true;
                                    if (mLoadingView != null) {

                                        mLoadingView.stop();
                                    }
                                    // index moves forward only after the server confirms, so a
                                    // failed call leaves the user on the same document with an
                                    // error dialog.
                                    index += 1;
                                    updateDisplay();

                                }

                                @Override
                                public void failure(BREDError error) {
                                    AlertDialogBuilder.errorDialog(error, thisRef);
                                    if (mLoadingView != null) {
                                        mLoadingView.stop();
                                    }
                                }
                            });

                        }, (dialog, which) -> {
                            // Declining the confirmation at the first document returns to the
                            // presentation panel.
                            if (index <= 0) {
                                presentationContainer.setVisibility(View.VISIBLE);
                                headerContainer.setVisibility(View.GONE);
                                documentsContainer.setVisibility(View.GONE);
                            } else {
                                index -= 1;
                                updateDisplay();
                            }
                        });

                    }
                } else {
                    Log.e("DOC_DEBUG", " CAS 3");
                }


                break;
            }
        }

    }

    /**
     * Shows a dialog with three actions: open the dialer, compose an email, or dismiss. It changes
     * no state of the flow.
     */
    private void wrongPhoneNumber() {

        AlertDialogBuilder.meetingDialog(thisRef, "Mettre à jour mon n° de mobile", "Votre numéro mobile est incorrect ou ne semble pas être renseigné ?\n\n" +
                        "Pour mettre à jour vos coordonnées, contactez le numéro suivant :\n" +
                        "01 23 45 67 89 (coût d’un appel local) Du lundi au vendredi de 9h à 18h (horaires métropole)\n\n" +
                        "En dehors de ces horaires :\n " +
                        "support@bank.example",
                "Appeler le 01 23 45 67 89",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // places no call, so no phone permission is needed. Any failure to
                            // start it becomes a toast.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "0123456789"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(thisRef, getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                "Contacter par mail",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to apps that handle email.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@bank.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mise à jour des coordonnées mobile");
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Envoyer un email..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(thisRef, "Vous n'avez pas de compte mail configuré.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, "Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, "#556E91", true).show();
    }

    /**
     * Downloads the current document again and opens an email chooser with it attached. Outside
     * the document range, such as at the phone step, it does nothing.
     */
    private void share() {
        if (mSubscriptionVAD != null && mSubscriptionVAD.documents != null && index < mSubscriptionVAD.documents.size()) {
            SubscriptionDocument document = mSubscriptionVAD.documents.get(index);
            // The same URL pattern as updateDisplay, built from the configured base URL and the
            // document's referenceGed.
            String stringUrl = Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/" + document.referenceGed;

            DownloadFile(stringUrl, "" + document.libelle, new Callback<File>() {
                @Override
                public void success(File object) {
                    if (object != null) {
                        // FileProvider turns the local file into a content Uri. The authority
                        // string must match the provider declared for the app, or getUriForFile
                        // throws.
                        Uri uri = FileProvider.getUriForFile(thisRef, "fr.galsavio.fr.provider", object);
                        ArrayList<Uri> mArrayUri = new ArrayList<>();
                        mArrayUri.add(uri);


                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                        // Lets the app chosen to send the email read the content Uri of the
                        // attachment.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        emailIntent.setType("message/rfc822");
                        if (document.libelle + "" != null) {
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, document.libelle + "");
                        }

                        if (!mArrayUri.isEmpty()) {
                            // Attaches the file Uri list as the stream extra of the email intent.
                            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);
                        }


                        // The chooser is started through thisRef because this here is the Callback
                        // object.
                        thisRef.startActivity(Intent.createChooser(emailIntent,
                                "Envoie du document : "));

                    }
                }


                // Empty because DownloadFile already shows a dialog for network failures and never
                // calls failure on its callback.
                @Override
                public void failure(BREDError error) {

                }
            });

        }
    }


    /**
     * Builds a custom-view dialog offering to resend the code. Its buttons call getOtp with a null
     * callback, so only the send happens and no panel changes.
     */
    private void getOtpDialog() {
        AlertDialog.Builder mbuilder = new AlertDialog.Builder(thisRef, R.style.AlertDialogTheme);
        View mView = thisRef.getLayoutInflater().inflate(R.layout.alertdialog_view, null);
        mbuilder.setView(mView);

        TextView text = mView.findViewById(R.id.textDialog);

        AppCompatTextView titleContainer = mView.findViewById((R.id.titleContainer));
        titleContainer.setText("Vous n'avez pas reçu le SMS ?");
        // Uses whatever getPhoneNumber last put in phoneNumber. If that request failed, the text
        // is the layout's initial content.
        text.setText("Le code vous a normalement été envoyé au " + phoneNumber.getText() + ".\n\nSi ce numéro est incorrect, vous pouvez contacter votre conseiller\n");

        mbuilder.setPositiveButton("Envoyer un SMS", (dialog, which) -> {
            getOtp(true, null);
        });
        mbuilder.setNeutralButton("Envoyer par WhatsApp", (dialog, which) -> {
            getOtp(false, null);
        });


        mbuilder.setNegativeButton("Ok", (dialog, which) -> {
            dialog.dismiss();
        });

        Dialog dialog = mbuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        // getWindow() returns a window once create() has run, so the custom background can be
        // applied before show().
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);

        dialog.show();
    }

    /**
     * Asks the server, through ContractManager.signDocument, to send a code on the chosen channel.
     * The callback is called only with true on success; failures show an error dialog and the
     * callback is not told.
     */
    private void getOtp(boolean isSms, Callback<Boolean> callback) {


        String channel = "SMS";
        if (!isSms) {
            channel = "WHATSAPP";
        }


        // Without a case id, no request is sent and a generic error dialog is shown instead.
        if (mVad == null || mVad.idDossier == null) {

            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Erreur", "Problème lors de l'envoie du code. Merci de réessayer ultérieurement.", null);

        } else {
            if (mLoadingView != null) {
                mLoadingView.start();
            }

            ContractManager.signDocument(mVad.idDossier, channel, new Callback<Object>() {
                @Override
                public void success(Object object) {

                    if (mLoadingView != null) {
                        mLoadingView.stop();
                    }

                    // The callback is null when the request comes from the resend dialog.
                    if (callback != null) {

                        callback.success(true);
                    }

                }

                @Override
                public void failure(BREDError error) {
                    if (mLoadingView != null) {
                        mLoadingView.stop();
                    }

                    AlertDialogBuilder.errorDialog(error, thisRef);
                }
            });
        }
    }

    /**
     * Counts successful polling responses. Nothing in this class resets it, so the 15-poll limit
     * covers the whole life of the activity.
     */
    private int pollingCounter = 0;

    /**
     * Polls the signing status. A body containing "true" fetches the case again and shows the
     * success panel. One containing "false" schedules another poll. Anything else is parsed as a
     * JSON error. "true" is tested first, so a body containing both words counts as done.
     */
    private void getNextEvents(String idDossier) {

        // With pollingRequest's 5000 ms delay, 15 polls add at least 75 seconds of waiting. Once
        // the limit is reached, the success panel is shown without the contract button and with no
        // request made.
        if (pollingCounter < 15) {
            ContractManager.signDocumentPolling(idDossier, new Callback<String>() {
                @Override
                public void success(String object) {
                    // Only successful responses are counted; a failure shows its error and ends
                    // the loop, because no further poll is scheduled.
                    pollingCounter++;

                    if (object != null && object.contains("true")) {
                        // Fetches the case again so displayFinalMessage can choose its text from
                        // the updated product and state fields.
                        ContractManager.getDocument(mVad.idDossier, new Callback<SubscriptionVAD>() {
                            @Override
                            public void success(SubscriptionVAD object) {
                                if (mLoadingView != null) {
                                    mLoadingView.stop();
                                }
                                displayFinalMessage(object);
                                successContainer.setVisibility(View.VISIBLE);
                                otpContainer.setVisibility(View.GONE);
                                preSignatureDisplay(true);
                                resumeDisplay(true);
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (mLoadingView != null) {
                                    mLoadingView.stop();
                                }
                                AlertDialogBuilder.errorDialog(error, thisRef);
                            }
                        });
                    } else if (object != null && object.contains("false")) {
                        // Continues the loop; the loading view stays up between polls.
                        pollingRequest();
                    } else {
                        if (mLoadingView != null) {
                            mLoadingView.stop();
                        }


                        try {
                            // Newlines are removed before tokenizing. nextValue returns a
                            // JSONObject only for an object body, and other JSON values fall
                            // through the instanceof check without a dialog.
                            String value = object.trim().replaceAll("\n", "");
                            Object json = new JSONTokener(value).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = (JSONObject) json;
                                if (jsonObject.optJSONObject("erreur") != null) {
                                    JSONObject error = jsonObject.getJSONObject("erreur");
                                    String libelle = error.optString("libelle");
                                    // A missing or non-numeric code throws. The catch below turns
                                    // that into the generic signing error, as it does for any
                                    // failure to parse.
                                    int code = Integer.parseInt(error.getString("code"));

                                    AlertDialogBuilder.errorDialog(new BREDError("Erreur", "" + libelle, code), thisRef);
                                } else {
                                    AlertDialogBuilder.errorDialog(new BREDError("Erreur", "Erreur lors de la signature du contrat.", 0), thisRef);
                                }
                            }
                        } catch (Exception e) {

                            AlertDialogBuilder.errorDialog(new BREDError("Erreur", "Erreur lors de la signature du contrat.", 0), thisRef);
                        }
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (mLoadingView != null) {
                        mLoadingView.stop();
                    }
                    AlertDialogBuilder.errorDialog(error, thisRef);
                }
            });
        } else {
            // Reached once the poll limit is used up.
            if (mLoadingView != null) {
                mLoadingView.stop();
            }
            successContainer.setVisibility(View.VISIBLE);
            successContractButton.setVisibility(View.GONE);

            otpContainer.setVisibility(View.GONE);
            preSignatureDisplay(true);
            resumeDisplay(true);
        }
    }

    /**
     * Schedules getNextEvents five seconds later on a Handler bound to the calling thread's
     * Looper. When isStopping, which this class does not declare, is set, nothing is scheduled and
     * the polling loop ends.
     */
    private void pollingRequest() {

        if (!isStopping) {
            new Handler().postDelayed(() -> {
                getNextEvents(mVad.idDossier);
            }, 5000L);

        }
    }

    /**
     * Chooses the success text from product codes. "PAPCONSOPAR" may match on typeProduit, objet
     * or libelle. Inside it, the step "SIGNATURE_PRODUIT" with state "ATTENTE_RETOUR" shows the
     * co-borrower waiting text and hides the contract button. "OCPEA" hides the text and
     * "PAPILLONFRC" gets a fixed text. A null object or any other code leaves an empty text.
     */
    private void displayFinalMessage(SubscriptionVAD object) {

        if (object != null && ((object.typeProduit != null && object.typeProduit.equalsIgnoreCase("PAPCONSOPAR")) ||
                (object.objet != null && object.objet.equalsIgnoreCase("PAPCONSOPAR")) ||
                (object.libelle != null && object.libelle.equalsIgnoreCase("PAPCONSOPAR")))
        ) {

            if (object.suiviEtapeTiers != null && object.suiviEtapeTiers.etapeLabel != null && object.suiviEtapeTiers.etapeLabel.equalsIgnoreCase("SIGNATURE_PRODUIT") && object.etatDossier != null && object.etatDossier.equalsIgnoreCase("ATTENTE_RETOUR")) {

                successContractButton.setVisibility(View.GONE);
                textSuccess.setText("Nous sommes dans l’attente de la signature du co-emprunteur pour valider l’offre de prêt.");

            } else {
                textSuccess.setText("Le prêt sera décaissé selon les modalités du contrat.");

            }
        } else if (object != null && object.typeProduit != null && object.typeProduit.equalsIgnoreCase("OCPEA")) {

            textSuccess.setVisibility(View.GONE);
        } else if (object != null && object.typeProduit != null && object.typeProduit.equalsIgnoreCase("PAPILLONFRC")) {

            textSuccess.setText("Merci La Fiche de Renseignements Confidentiels et les conditions générales d’utilisation de la signature électronique sont bien signées");
        } else {
            textSuccess.setText("");

        }
    }

    /**
     * Checks that a case and a non-empty code exist, then signs with the code. The result decides
     * between an error, polling or the success panel.
     */
    private void checkOtp() {

        if (mVad == null || mVad.idDossier == null || otpEditText == null || otpEditText.getText().toString().isEmpty()) {
            AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Information", "Merci de renseigner un code", null);
        } else {
            String otp = otpEditText.getText().toString();

            if (otp.isEmpty()) {
                AlertDialogBuilder.createSimpleAlertDialog(thisRef, "Information", "Merci de renseigner un code", null);
            } else {

                if (mLoadingView != null) {
                    // The longer message tells the user to expect a wait, since a PENDING answer
                    // hands off to polling with the overlay still shown.
                    mLoadingView.start("Signature du contrat. Cette opération peut prendre plusieurs minutes.");
                }
                ContractManager.signDocumentWithOtp(mVad.idDossier, otp, new Callback<GenericContractVAD>() {
                    @Override
                    public void success(GenericContractVAD object) {

                        // "OTP_INVALID" stops the overlay, shows the server's message and leaves
                        // the user on the code panel to try again. "PENDING" starts polling. Any
                        // other code is treated as signed.
                        if (object.code != null && object.code.equalsIgnoreCase("OTP_INVALID")) {
                            if (mLoadingView != null) {
                                mLoadingView.stop();
                            }
                            AlertDialogBuilder.errorDialog(new BREDError("Code incorrect", object.message, 0), thisRef);

                        } else if (object.code != null && object.code.equalsIgnoreCase("PENDING")) {

                            pollingRequest();
                        } else {

                            // Fetches the case again so displayFinalMessage can read the product
                            // and state after signing.
                            ContractManager.getDocument(mVad.idDossier, new Callback<SubscriptionVAD>() {
                                @Override
                                public void success(SubscriptionVAD object) {
                                    if (mLoadingView != null) {
                                        mLoadingView.stop();
                                    }

                                    displayFinalMessage(object);
                                    successContainer.setVisibility(View.VISIBLE);
                                    otpContainer.setVisibility(View.GONE);
                                    // Both final header calls mark the signature and completion
                                    // steps done, matching the end state reached through polling.
                                    preSignatureDisplay(true);
                                    resumeDisplay(true);


                                }

                                @Override
                                public void failure(BREDError error) {
                                    if (mLoadingView != null) {
                                        mLoadingView.stop();
                                    }
                                    AlertDialogBuilder.errorDialog(error, thisRef);
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (mLoadingView != null) {
                            mLoadingView.stop();
                        }
                        AlertDialogBuilder.errorDialog(error, thisRef);
                    }
                });
            }
        }
    }

    /**
     * Loads the document list for the case. It sets mSubscriptionVAD and maxDocuments, and an
     * empty or missing list raises a mandatory dialog that closes the activity.
     */
    private void getdocuments(String idDossier) {
        mLoadingView.start();
        ContractManager.getDocument(idDossier, new Callback<SubscriptionVAD>() {
            @Override
            public void success(SubscriptionVAD object) {

                // Stored even when null, so later null checks on mSubscriptionVAD still hold.
                mSubscriptionVAD = object;

                if (object != null && object.documents != null) {
                    maxDocuments = object.documents.size();
                    // index is still 0 here, so the counter reads for example "0 sur 3".
                    textIndicator.setText(index + " sur " + maxDocuments);
                }

                // Covers both a null list and an empty one, since maxDocuments stays 0 in either
                // case.
                if (maxDocuments <= 0) {
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(thisRef, "Erreur", "Vous n'avez aucun documents à signer.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }

                if (mLoadingView != null) {
                    mLoadingView.stop();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.stop();
                }
                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });
    }


    /**
     * Header first, then the body. Past the documents it switches to the phone panel and loads the
     * number. Within range it downloads and shows the current PDF, and that download also enables
     * validButton again.
     */
    private void updateDisplay() {

        updateHeaderDisplay();
        if (mSubscriptionVAD != null && mSubscriptionVAD.documents != null && index >= maxDocuments) {
            Log.e("DOC_DEBUG", "CAS 4 --> LAST ");
            validIndicatorDisplay();
            preSignatureDisplay(false);
            documentsContainer.setVisibility(View.GONE);
            // display number
            phoneContainer.setVisibility(View.VISIBLE);
            getPhoneNumber();

        } else if (mSubscriptionVAD != null && mSubscriptionVAD.documents != null && index < maxDocuments) {
            SubscriptionDocument document = mSubscriptionVAD.documents.get(index);

            // Same URL pattern as share; each visit to a document downloads it again.
            String stringUrl = Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/" + document.referenceGed;

            // "" + libelle gives the text "null" when libelle is null, so the file name is never a
            // null string.
            DownloadFile(stringUrl, "" + document.libelle, new Callback<File>() {
                @Override
                public void success(File object) {

                    // Renders the downloaded file from its first page without annotations; load()
                    // starts the rendering.
                    PDFView.Configurator configurator = pdfView.fromFile(object);
                    configurator.defaultPage(0);
                    configurator.enableAnnotationRendering(false);
                    configurator.load();
                }

                @Override
                public void failure(BREDError error) {
                }
            });
        }

    }

    /**
     * The response is first tried as JSON. If it parses, the server returned an error envelope and
     * no file is produced, so callback is never called. Only a JSONException falls through to
     * treating value[0] as raw PDF bytes. The JSON check reads the bytes of value[0] as text.
     */
    public void DownloadFile(String stringUrl, String filename, Callback<File> callback) {

        // The overlay is stopped in both branches of the response handler.
        if (mLoadingView != null) {
            mLoadingView.start();
        }

        BREDVolleyApiClient.getInstance().getRawData(stringUrl, new Callback<Object[]>() {
            @Override
            public void success(Object[] value) {

                // Enabled again on both outcomes, so an error does not leave the valid button
                // stuck after onClick disabled it.
                validButton.setEnabled(true);
                try {
                    // value[0] is taken to be the raw response body as a byte array and is decoded
                    // as UTF-8 for the JSON probe.
                    String body = new String((byte[]) value[0], StandardCharsets.UTF_8);
                    new JSONObject(body);
                    Gson gson = new Gson();
                    // Gson maps the envelope into BREDResponse, and a dialog appears only when
                    // erreur is present. A JSON body without erreur shows nothing.
                    BREDResponse types = gson.fromJson(body, new TypeToken<BREDResponse>() {
                    }.getType());

                    if (types != null && types.erreur != null) {
                        AlertDialogBuilder.errorDialog(new BREDError("Erreur", "" + types.erreur.libelle, types.erreur.code), thisRef);
                    }
                } catch (JSONException err) {
                    byte[] response = (byte[]) value[0];
                    // FileDisplay receives the raw bytes and a prefixed file name. Its PDFdisplay
                    // callback passes the file on; iconVisible is not used here.
                    FileDisplay.showInputStreamFromRawPdf(thisRef, response, "bred_" + filename, new FileDisplay.PdfViewerListener() {
                        @Override
                        public void PDFdisplay(File file, boolean iconVisible) {
                            callback.success(file);
                        }
                    });
                }

                if (mLoadingView != null) {
                    mLoadingView.stop();
                }
            }

            @Override
            public void failure(BREDError error) {
                validButton.setEnabled(true);
                if (mLoadingView != null) {
                    mLoadingView.stop();
                }

                AlertDialogBuilder.errorDialog(error, thisRef);
            }
        });

    }

    /**
     * Fetches the mobile number for the case. A response without mobile leaves the previous text
     * in phoneNumber; without mVad no request is made.
     */
    private void getPhoneNumber() {

        if (mVad != null) {
            if (mLoadingView != null) {
                mLoadingView.start();
            }
            ContractManager.getPhoneNumber(mVad.idDossier, new Callback<GenericContractPhone>() {
                @Override
                public void success(GenericContractPhone object) {

                    if (object != null && object.mobile != null) {
                        phoneNumber.setText(object.mobile);
                    }
                    if (mLoadingView != null) {
                        mLoadingView.stop();
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (mLoadingView != null) {
                        mLoadingView.stop();
                    }
                    AlertDialogBuilder.errorDialog(error, thisRef);
                }
            });
        }
    }

    /**
     * Replaces the default back action with a confirmation. "Oui" finishes and "Non" only closes
     * the dialog, keeping the current step.
     */
    @Override
    public void onBackPressed() {
        AlertDialogBuilder.createDoubleMandatoryAlertDialog(this, "Information", "Voulez-vous quitter votre signature en cours ?",
                "Oui", "Non", (dialog, which) -> {
                    finish();
                }, (dialog, which) -> {
                    dialog.dismiss();
                });
    }

    /**
     * Every way of closing the activity ends here, so the ImmoSignatureDocObservable singleton is
     * told to reload whether or not signing finished.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImmoSignatureDocObservable.getInstance().reload();
    }
}
