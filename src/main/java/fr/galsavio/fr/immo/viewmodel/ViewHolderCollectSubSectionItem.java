/*
 * Renders one collect subsection as a list of document cards and drives the upload of new files
 * for them. bind rebuilds docContainer from the subsection's documents and sets each card's header
 * colour, status icon and buttons from several inputs: the optional flags, the uploaded client
 * documents and their conformity, and the loan state held in ImmoCollectActivity.mPret. Tapping
 * add opens an upload sheet through addDoc, and docDialog there starts the camera or the file
 * picker. Picked files come back through the ImmoCollectObservable singleton to fileObserver,
 * which appends rows and fills mFilesAdded and mTmpDocs in step. The transfer button turns those
 * files into multipart parts, asks for a file name, rejects names already used in the subsection
 * and posts the upload; delete and upload calls that succeed call mListener.update so the owner
 * can reload.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.Interfaces.CallbackSubscription;
import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.immo.ImmoCollectAdapter;
import fr.galsavio.fr.immo.ImmoCollectInterface;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.immo.model.ImmoCollectConformiteDoc;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoCollectDocASigner;
import fr.galsavio.fr.immo.model.ImmoCollectDocClient;
import fr.galsavio.fr.immo.model.ImmoCollectGed;
import fr.galsavio.fr.immo.model.ImmoCollectSubSection;
import fr.galsavio.fr.immo.model.ImmoCollectSubSectionDocClient;
import fr.galsavio.fr.immo.model.ImmoFile;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.ImmoCollectActivity;
import fr.galsavio.fr.ui.activities.SubscriptionGenericActivity;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.FileUtils;
import fr.galsavio.fr.utils.ImmoCollectObservable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observer;

/**
 * Keeps upload-sheet state in fields, so one holder serves one open sheet at a time: addDoc resets
 * mFilesAdded, mTmpDocs and docGedSelected each time it opens a sheet, and the sheet's listeners
 * read those fields when they run.
 */
public class ViewHolderCollectSubSectionItem extends RecyclerView.ViewHolder {

    /**
     * Outer list of the item layout. bind empties it and adds one inflated card per entry of
     * section.documents. The local variables named docContainer in bind and addDoc shadow this
     * field and refer to other containers.
     */
    public LinearLayout docContainer;
    /**
     * Spinner run around the optional-toggle and delete calls; each use checks it for null first.
     */
    public LoadingView loadingViewDoc;
    /**
     * Set from the constructor's activity cast to BREDActivity, so passing any other activity type
     * throws ClassCastException there.
     */
    public AppCompatActivity mActivity;
    /**
     * Owner told to reload through update after a successful delete, upload or subscription
     * callback; may be null and is checked at each call.
     */
    private ImmoCollectInterface mListener;
    /**
     * Observer of the sheet opened most recently by addDoc. Each addDoc call replaces it, so the
     * previous and cancel buttons remove the latest observer, while the dismiss listener removes
     * the instance it captured.
     */
    private Observer fileObserver;

    /**
     * GED family chosen in the open sheet, or null when none is chosen. Its code is sent as
     * codeFamille in the upload (null when nothing was chosen), and docGedView reads it to decide
     * both the check mark and what a tap does.
     */
    private ImmoCollectGed docGedSelected = null;

    /**
     * Document group passed to bind; its libelle becomes section1 of the single infoTiers entry
     * when a non-shared document is uploaded.
     */
    private ImmoCollectDoc mDoc = null;
    /**
     * Files picked in the open sheet. Entry i here always belongs to view i in mTmpDocs, because
     * rows are added to and removed from both lists at the same position.
     */
    private ArrayList<ImmoFile> mFilesAdded = null; // liste docs
    /**
     * Row views shown in the sheet for mFilesAdded, kept index-aligned with it so a delete can
     * drop the matching view.
     */
    private ArrayList<View> mTmpDocs = null; // liste docs view
    /**
     * Every document group of the loan, given by the owner. A shared upload walks it to build one
     * infoTiers entry per group that has an idTiers.
     */
    private ArrayList<ImmoCollectDoc> mImmoCollectDocs;
    /**
     * Replaced for each card in bind and filled with the rows built for that card's client
     * documents.
     */
    private ArrayList<View> mTmpDocClients = null; // liste docs clients

    /**
     * Output Uris handed to the camera. docDialog appends one before each launch, a SAVE message
     * shows the last one and a DELETE message removes it. Nothing in this class clears it, so it
     * keeps entries across sheets.
     */
    private ArrayList<Uri>  mPhotoSaved = null; // Liste des photo
    /**
     * Mirrors the shared-document checkbox of the open sheet. It is set to false when the card
     * does not offer that checkbox, and it only matters together with docClient.docCommun.
     */
    private boolean isDocCommun = false;

    /**
     * Suffix of camera file names. Because the timestamp only has second precision, this counter
     * tells shots apart; it rises each time a file row is added, giving names such as
     * camera_<timestamp>_3.
     */
    int indexPhotos = 0;

    /**
     * Looks up the shared views, makes empty per-sheet lists and keeps the owner's document
     * groups. mActivity must be a BREDActivity, or the cast below throws.
     */
    public ViewHolderCollectSubSectionItem(View itemView, Activity activity, ImmoCollectInterface listener, ArrayList<ImmoCollectDoc> immoCollectDocs) {
        super(itemView);
        mListener = listener;
        AppCompatTextView tvTitle = itemView.findViewById(R.id.title);
        docContainer = itemView.findViewById(R.id.docContainer);
        loadingViewDoc = itemView.findViewById(R.id.loadingViewDoc);
        LinearLayout subSectionContainer = itemView.findViewById(R.id.subSectionContainer);

        mActivity = (BREDActivity)activity;

        mFilesAdded = new ArrayList<>();
        mTmpDocs = new ArrayList<>();

        mImmoCollectDocs = immoCollectDocs;

        indexPhotos = 0;

        mPhotoSaved = new ArrayList<>();

        // Installs this holder's callback on the CallbackSubscription singleton. A success asks
        // the owner to reload through mListener.update, and a failure does nothing.
        CallbackSubscription.getInstance().setListener(new Callback() {
            @Override
            public void success(Object response) {
                if (mListener != null)
                {
                    Log.e("IMMO_SUBSECTION", "UPDATE_BUTTON--> Ok!");
                    mListener.update();
                }
                else
                    Log.e("IMMO_SUBSECTION", "UPDATE_BUTTON --> NULL");
            }

            @Override
            public void failure(BREDError error) {

            }
        });
    }

    /**
     * Rebuilds docContainer for one subsection. mDoc is stored and docGedSelected cleared before
     * the null check, so a null section keeps those updates but returns before removeAllViews and
     * leaves the earlier rows on screen.
     */
    public void bind(ImmoCollectSubSection section, ImmoCollectAdapter adapter, ImmoCollectDoc doc) {
        mDoc = doc;
        docGedSelected = null;

        if (section == null)
            return;

        // The RecyclerView reuses holders, so old cards are removed before the new section's cards
        // are added.
        docContainer.removeAllViews();

        // The red colour and red rounded background are resolved once and shared by every row and
        // header that needs them.
        int red = ContextCompat.getColor(mActivity, R.color.red);
        Drawable d = ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_red_radius_8);

        // One card per required document. Each card has a header, an optional checkbox row, a row
        // for each uploaded document and action buttons, and it is added to the field container at
        // the end of the loop body.
        if (section.documents != null && !section.documents.isEmpty()) {
            for (ImmoCollectSubSectionDocClient docClient : section.documents) {
                View docView = View.inflate(mActivity, R.layout.immo_item_collect_subsection_item, null);
                AppCompatTextView tvTitle = docView.findViewById(R.id.title);
                tvTitle.setText(docClient.libelle);
                // This local docContainer is the card's own row list and shadows the field. Rows
                // for this card go here, and the whole card goes into this.docContainer at the
                // end.
                LinearLayout docContainer = docView.findViewById(R.id.docContainer);
                Button addDocButton = docView.findViewById(R.id.addDocButton);
                Button signButton = docView.findViewById(R.id.signButton);
                TextView printButton = docView.findViewById(R.id.printButton);
                TextView docCoText = docView.findViewById(R.id.docCoText);
                TextView docFacultatifInfo = docView.findViewById(R.id.icon);
                LoadingView docLoading = docView.findViewById(R.id.docLoading);
                LinearLayout headerBg = docView.findViewById(R.id.headerBg);
                TextView completeIcon = docView.findViewById(R.id.completeIcon);
                // Hidden by default; the status logic below decides whether the icon shows and
                // with which glyph.
                completeIcon.setVisibility(View.GONE);

                // A normal add opens the sheet with no reference document and no non-conformity
                // warning.
                addDocButton.setOnClickListener(v -> {
                    addDoc(mActivity, docClient, section, null);
                });

                // The info icon shows only when a tooltip exists, and tapping it opens a dialog
                // with that text.
                if (docClient.tooltip != null) {
                    docFacultatifInfo.setOnClickListener(v -> AlertDialogBuilder.createSimpleInformationAlertDialog(mActivity, "Information", docClient.tooltip, (dialog, which) -> {
                        dialog.dismiss();
                    }));
                    docFacultatifInfo.setVisibility(View.VISIBLE);
                } else {
                    docFacultatifInfo.setVisibility(View.GONE);
                }

                int blue = ContextCompat.getColor(mActivity, R.color.bred_blue_new);

                // Header status. An optional card with facultatifValue true counts as complete.
                // Otherwise, when documents are uploaded, the card is complete unless one has
                // libelleConformite equal to Non conforme, ignoring case. A non-conforming card
                // only turns red with the alert icon once mPret.dossierAccepteBanque is true. With
                // no uploads the header stays blue and the icon stays hidden.
                if (docClient.facultatif && docClient.facultatifValue) {
                    completeIcon.setVisibility(View.VISIBLE);
                    headerBg.setBackgroundColor(blue);
                } else {
                    if (docClient.documentsClient != null && !docClient.documentsClient.isEmpty()) {
                        headerBg.setBackgroundColor(blue);
                        boolean conforme = true;
                        // Example: two uploads where the second is Non conforme and the loan is
                        // accepted. The loop stops at the second upload with conforme false, so
                        // the header turns red and the alert glyph is shown.
                        for (ImmoCollectDocClient client : docClient.documentsClient) {
                            ImmoCollectConformiteDoc conformite = client.conformiteDocuments;
                            if (conformite != null) {
                                if (conformite.libelleConformite != null && conformite.libelleConformite.equalsIgnoreCase("Non conforme")) {
                                    conforme = false;
                                    break;
                                }
                            }
                        }

                        if (conforme) {
                            completeIcon.setVisibility(View.VISIBLE);
                            headerBg.setBackgroundColor(blue);
                        } else {
                            // mPret is a static field that may be null, in which case the
                            // non-conforming card keeps the blue header with no icon.
                            if (ImmoCollectActivity.mPret != null && ImmoCollectActivity.mPret.dossierAccepteBanque) {
                                completeIcon.setVisibility(View.VISIBLE);
                                headerBg.setBackgroundColor(red);
                                completeIcon.setText("\uf071");
                            } else {
                                headerBg.setBackgroundColor(blue);
                                completeIcon.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        headerBg.setBackgroundColor(blue);
                        completeIcon.setVisibility(View.GONE);
                    }
                }

                // An optional card with no uploads gets a checkbox row. Tapping it flips
                // facultatifValue on the server, and this block may also override the header
                // colour set above.
                if (docClient.facultatif && (docClient.documentsClient == null || docClient.documentsClient.isEmpty())) {

                    View subView = View.inflate(mActivity, R.layout.immo_item_collect_subsection_checkbox_adapter, null);
                    AppCompatTextView description = subView.findViewById(R.id.description);
                    BredAppCompatTextView icon = subView.findViewById(R.id.checkIcon);
                    LinearLayout btn = subView.findViewById(R.id.checkBoxButton);
                    description.setText(docClient.facultatifLibelle);
                    btn.setOnClickListener(v -> {

                        if (loadingViewDoc != null)
                            loadingViewDoc.start();

                        // Only the first GED family's code is sent; codeGed stays null when
                        // familleGed is null or empty.
                        String codeGed = null;
                        if (docClient.familleGed != null) {
                            for (ImmoCollectGed g : docClient.familleGed) {
                                codeGed = g.code;
                                break;
                            }
                        }

                        // The server receives the negation of the current value. The local flag
                        // flips only after success, and notifyDataSetChanged then rebinds so the
                        // checkbox, header and add button match it. On failure only the spinner
                        // stops.
                        ImmoManager.setFacultatif(docClient.identifiantPieceReference, docClient.idTiers, ImmoCollectActivity.mPret.numero, codeGed, !docClient.facultatifValue, new Callback() {
                            @Override
                            public void success(Object response) {
                                if (loadingViewDoc != null)
                                    loadingViewDoc.stop();

                                docClient.facultatifValue = !docClient.facultatifValue;

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (loadingViewDoc != null)
                                    loadingViewDoc.stop();
                            }
                        });
                    });

                    // Checked hides the add button. Unchecked shows it, and once the bank has
                    // accepted the loan this also overrides the header set earlier with red plus
                    // the alert icon.
                    if (docClient.facultatifValue) {
                        icon.setText("\uf14a");
                        addDocButton.setVisibility(View.GONE);
                    } else {

                        if (ImmoCollectActivity.mPret != null && ImmoCollectActivity.mPret.dossierAccepteBanque) {
                            addDocButton.setVisibility(View.VISIBLE);
                            icon.setText("\uf096");
                            completeIcon.setVisibility(View.VISIBLE);
                            headerBg.setBackgroundColor(red);
                            completeIcon.setText("\uf071");
                        } else {
                            addDocButton.setVisibility(View.VISIBLE);
                            icon.setText("\uf096");
                            completeIcon.setVisibility(View.GONE);
                            headerBg.setBackgroundColor(blue);
                        }
                    }
                    docContainer.addView(subView);
                }

                // One row per uploaded client document, tagged with its model. The row's look
                // depends on whether conformity data exists and whether it says Non conforme.
                // Cards for a co-borrower (docCoEmprunteur not null) get no re-upload or delete
                // action.
                if (docClient.documentsClient != null) {
                    mTmpDocClients = new ArrayList<>();
                    for (ImmoCollectDocClient subDocClient : docClient.documentsClient) {
                        View subDocView = View.inflate(mActivity, R.layout.immo_item_collect_subsection_doc_adapter, null);
                        BredAppCompatTextViewV5ProRegular leftIcon = subDocView.findViewById(R.id.leftIcon);
                        BredAppCompatTextViewV5ProRegular rightIcon = subDocView.findViewById(R.id.rightIcon);
                        AppCompatTextView description = subDocView.findViewById(R.id.description);
                        AppCompatTextView subDescription = subDocView.findViewById(R.id.subDescription);
                        LinearLayout docElt = subDocView.findViewById(R.id.docButton);
                        // Concatenating with an empty string makes a null libelle or clientLibelle
                        // appear as the text null instead of an empty label.
                        description.setText(subDocClient.libelle + "");
                        subDescription.setText(subDocClient.clientLibelle + "");
                        subDocView.setTag(subDocClient);

                        // Non-conforming rows are drawn in red, and the right icon becomes a red
                        // rounded action.
                        if (subDocClient.conformiteDocuments != null && subDocClient.conformiteDocuments.libelleConformite != null) {
                            if (subDocClient.conformiteDocuments.libelleConformite.equalsIgnoreCase("Non conforme")) {
                                leftIcon.setText("\uf317");
                                leftIcon.setTextColor(red);
                                description.setTextColor(red);
                                subDescription.setTextColor(red);
                                rightIcon.setBackground(d);
                                rightIcon.setTextColor(red);
                                rightIcon.setText("\uf021");
                                // The subtitle shows the first non-conformity reason, with its
                                // detail after a colon when present. For example, a reason Blurred
                                // with detail page 2 gives Blurred : page 2. Without a reason it
                                // falls back to the conformity label.
                                if (subDocClient.conformiteDocuments.informationNonConformite != null && !subDocClient.conformiteDocuments.informationNonConformite.isEmpty() && subDocClient.conformiteDocuments.informationNonConformite.get(0).libelleMotifNonConformite != null) {
                                    subDescription.setText((subDocClient.conformiteDocuments.informationNonConformite.get(0).libelleMotifNonConformite) + (subDocClient.conformiteDocuments.informationNonConformite.get(0).detailMotifNonConformite != null ? " : " + subDocClient.conformiteDocuments.informationNonConformite.get(0).detailMotifNonConformite : ""));
                                } else {
                                    subDescription.setText(subDocClient.conformiteDocuments.libelleConformite);
                                }

                                // Tapping a non-conforming row reopens addDoc with this row's
                                // referenceDocument and isNonConforme true, so the upload sends it
                                // as referenceGed and the sheet shows its warning.
                                if (docClient.docCoEmprunteur == null) {
                                    docElt.setOnClickListener(v -> {
                                        addDoc(mActivity, docClient, section, subDocClient.referenceDocument, true);
                                    });
                                } else {
                                    rightIcon.setVisibility(View.GONE);
                                }
                            } else {
                                // Conforming rows use the neutral black and grey style.
                                leftIcon.setText("\uf316");
                                leftIcon.setTextColor(Color.BLACK);
                                description.setTextColor(Color.BLACK);
                                subDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                                // flagSuppression decides whether the delete icon shows. INVISIBLE
                                // keeps the icon's space in the row, unlike GONE.
                                if (subDocClient.flagSuppression) {
                                    rightIcon.setVisibility(View.VISIBLE);
                                    rightIcon.setTextColor(red);
                                    rightIcon.setText("\uf2ed");
                                    rightIcon.setBackground(d);
                                } else {
                                    rightIcon.setVisibility(View.INVISIBLE);
                                }

                                if (docClient.docCoEmprunteur != null) {
                                    rightIcon.setVisibility(View.GONE);
                                } else {
                                    // Delete asks for confirmation first. deleteDocument receives
                                    // the loan number, the client label, dateCreation as a string,
                                    // the label and the reference. A success asks the owner to
                                    // reload, and a failure shows the error dialog.
                                    rightIcon.setOnClickListener(v -> {
                                        AlertDialogBuilder.createCancelableAlertDialog(mActivity, "Suppression", "Voulez-vous supprimer : " + subDocClient.libelle, "Supprimer", (dialog, which) -> {
                                            if (loadingViewDoc != null)
                                                loadingViewDoc.start();

                                            ImmoManager.deleteDocument(ImmoCollectActivity.mPret.numero, subDocClient.clientLibelle, subDocClient.dateCreation + "", subDocClient.libelle, subDocClient.referenceDocument, new Callback() {
                                                @Override
                                                public void success(Object response) {
                                                    if (loadingViewDoc != null)
                                                        loadingViewDoc.stop();

                                                    if (mListener != null)
                                                        mListener.update();
                                                }

                                                @Override
                                                public void failure(BREDError error) {
                                                    if (loadingViewDoc != null)
                                                        loadingViewDoc.stop();

                                                    AlertDialogBuilder.errorDialog(error, mActivity);
                                                }
                                            });
                                        });
                                    });
                                }
                            }
                        } else {
                            // A row without conformity data has the conforming style. However,
                            // when the card has no co-borrower, the delete icon is set VISIBLE
                            // after the flagSuppression check, so it shows and deletes even when
                            // flagSuppression is false. Its colour and glyph are only set when
                            // flagSuppression is true.
                            leftIcon.setText("\uf316");
                            leftIcon.setTextColor(Color.BLACK);
                            description.setTextColor(Color.BLACK);
                            subDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                            if (subDocClient.flagSuppression) {
                                rightIcon.setVisibility(View.VISIBLE);
                                rightIcon.setTextColor(red);
                                rightIcon.setText("\uf2ed");
                                rightIcon.setBackground(d);
                            } else {
                                rightIcon.setVisibility(View.INVISIBLE);
                            }

                            if (docClient.docCoEmprunteur != null) {
                                rightIcon.setVisibility(View.GONE);
                            } else {
                                rightIcon.setVisibility(View.VISIBLE);
                                rightIcon.setOnClickListener(v -> {
                                    AlertDialogBuilder.createCancelableAlertDialog(mActivity, "Suppression", "Voulez-vous supprimer : " + subDocClient.libelle, "Supprimer", (dialog, which) -> {
                                        if (loadingViewDoc != null)
                                            loadingViewDoc.start();

                                        ImmoManager.deleteDocument(ImmoCollectActivity.mPret.numero, subDocClient.clientLibelle, subDocClient.dateCreation + "", subDocClient.libelle, subDocClient.referenceDocument, new Callback() {
                                            @Override
                                            public void success(Object response) {
                                                if (loadingViewDoc != null)
                                                    loadingViewDoc.stop();

                                                if (mListener != null)
                                                    mListener.update();
                                            }

                                            @Override
                                            public void failure(BREDError error) {
                                                if (loadingViewDoc != null)
                                                    loadingViewDoc.stop();

                                                AlertDialogBuilder.errorDialog(error, mActivity);
                                            }
                                        });
                                    });
                                });
                            }
                        }

                        // Kept in this card's list as well as shown in the card.
                        mTmpDocClients.add(subDocView);

                        docContainer.addView(subDocView);
                    }
                }

                // Button state. Co-borrower cards show only the docCoEmprunteur text. Otherwise
                // the state depends on the document to sign: while no bank document exists, it
                // shows a waiting message with greyed, disabled print and sign buttons. With a
                // bank document, electronic signing enables sign and paper signing enables add and
                // print. Cards with nothing to sign only get the add button.
                if (docClient != null) {
                    if (docClient.docCoEmprunteur != null) {
                        docCoText.setText(docClient.docCoEmprunteur + "");
                        docCoText.setVisibility(View.VISIBLE);
                        printButton.setVisibility(View.GONE);
                        addDocButton.setVisibility(View.GONE);
                        // On a co-borrower card whose document is still being prepared, the
                        // waiting message replaces the docCoEmprunteur text.
                        if (docClient.documentASigner && docClient.documentBanque == null) {
                            docCoText.setText("En attente d’édition du document par votre conseiller");
                        }
                    } else {
                        if (docClient.documentASigner && docClient.documentBanque == null) {
                            docCoText.setText("En attente d’édition du document par votre conseiller");
                            printButton.setVisibility(View.VISIBLE);
                            printButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_greylight_radius_8));
                            printButton.setTextColor(ContextCompat.getColor(mActivity, R.color.grey_medium));
                            printButton.setEnabled(false);

                            signButton.setVisibility(View.VISIBLE);
                            signButton.setEnabled(false);
                            signButton.setTextColor(ContextCompat.getColor(mActivity, R.color.grey_medium));
                            signButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_greylight_radius_8));
                        } else {
                            if (docClient.documentASigner && docClient.documentBanque != null) {

                                if (docClient.documentBanque != null && docClient.documentBanque.aSignerElectroniquement) {
                                    signButton.setVisibility(View.VISIBLE);
                                    signButton.setEnabled(true);
                                    signButton.setTextColor(ContextCompat.getColor(mActivity, R.color.action_color));
                                    signButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_ecblue_radius_8));

                                    // Builds a RegroupementVAD from the bank document, with one
                                    // VAD document per document to sign and the card's idTiers as
                                    // the party concerned. It then opens
                                    // SubscriptionGenericActivity with it under the extra vad, or
                                    // shows a toast when there is nothing to sign.
                                    signButton.setOnClickListener(v -> {

                                        if (docClient.documentBanque.documentsAsigner != null && !docClient.documentBanque.documentsAsigner.isEmpty()) {
                                            RegroupementVAD vad = new RegroupementVAD();
                                            vad.idDossier = docClient.documentBanque.idDossierVad;
                                            vad.libelle = docClient.documentBanque.libelle;
                                            vad.objet = docClient.documentBanque.libelle;
                                            vad.date = docClient.documentBanque.dateCreation;

                                            ArrayList documentVADS = new ArrayList<>();
                                            for (ImmoCollectDocASigner docASigner : docClient.documentBanque.documentsAsigner) {
                                                documentVADS.add(docASigner.getDocumentVAD());
                                            }

                                            if (documentVADS.isEmpty()) {
                                                Toast.makeText(mActivity, "Pas de documents à signer", Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            vad.documents = documentVADS.isEmpty() ? null : documentVADS;
                                            vad.identiteTiersConcerne = docClient.idTiers;

                                            Intent intent = new Intent(mActivity, SubscriptionGenericActivity.class);
                                            intent.putExtra("vad", vad);
                                            mActivity.startActivity(intent);
                                        } else
                                            Toast.makeText(mActivity, "Pas de documents à signer", Toast.LENGTH_LONG).show();
                                    });
                                }

                                // Paper signing: the user prints the bank document and uploads the
                                // signed copy through the add button.
                                if (docClient.documentBanque != null && !docClient.documentBanque.aSignerElectroniquement) {
                                    addDocButton.setEnabled(true);
                                    addDocButton.setTextColor(ContextCompat.getColor(mActivity, R.color.action_color));
                                    addDocButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_ecblue_radius_8));

                                    printButton.setVisibility(View.VISIBLE);
                                    printButton.setEnabled(true);
                                    printButton.setTextColor(ContextCompat.getColor(mActivity, R.color.action_color));
                                    printButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_ecblue_radius_8));

                                    printButton.setOnClickListener(v -> {

                                        // The PDF is fetched by the bank document's reference,
                                        // appended to the base URL and the fixed path.
                                        String urlFile = Config.getBaseURL() + "/applications/documentPdf/getPdfGEDSurnom/" + docClient.documentBanque.referenceDocument;

                                        if (docLoading != null)
                                            docLoading.start();

                                        // The share name has spaces changed to underscores and
                                        // dots removed. For example, Loan offer v1.2 becomes
                                        // Loan_offer_v12.
                                        String fileName = docClient.documentBanque.libelle.replaceAll(" ", "_").replace(".", "").trim();
                                        // The card spinner stops on both outcomes; only a failure
                                        // shows an error dialog.
                                        FileUtils.getSharePdf(mActivity, urlFile, fileName + "", new Callback<Boolean>() {
                                            @Override
                                            public void success(Boolean response) {
                                                if (docLoading != null)
                                                    docLoading.stop();
                                            }

                                            @Override
                                            public void failure(BREDError error) {
                                                if (docLoading != null)
                                                    docLoading.stop();

                                                AlertDialogBuilder.errorDialog(error, mActivity);
                                            }
                                        });
                                    });
                                } else {
                                    // Reached when the bank document is to be signed
                                    // electronically, so only the sign button remains.
                                    addDocButton.setVisibility(View.GONE);
                                    printButton.setVisibility(View.GONE);
                                }

                            } else {
                                // Optional cards with no uploads show add only while
                                // facultatifValue is false. Optional cards that already have
                                // uploads leave the add button as it was set above. Required cards
                                // always show an enabled add button.
                                if (docClient.facultatif) {
                                    if (docClient.documentsClient == null || docClient.documentsClient.isEmpty()) {
                                        if (docClient.facultatifValue) {
                                            addDocButton.setVisibility(View.GONE);
                                        } else {
                                            addDocButton.setVisibility(View.VISIBLE);
                                            addDocButton.setEnabled(true);
                                            addDocButton.setTextColor(ContextCompat.getColor(mActivity, R.color.action_color));
                                            addDocButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_ecblue_radius_8));
                                        }
                                    }
                                } else {
                                    addDocButton.setVisibility(View.VISIBLE);
                                    addDocButton.setEnabled(true);
                                    addDocButton.setTextColor(ContextCompat.getColor(mActivity, R.color.action_color));
                                    addDocButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_ecblue_radius_8));
                                }
                                // Print is hidden on every card that has nothing to sign.
                                printButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // The card goes into the field container, not the card-local one of the same name.
                this.docContainer.addView(docView);

            }
        }
    }

    /**
     * Opens the upload sheet with no non-conformity warning.
     */
    private void addDoc(AppCompatActivity activity, ImmoCollectSubSectionDocClient docClient, ImmoCollectSubSection section, String refDoc) {
        addDoc(activity, docClient, section, refDoc, false);
    }

    /**
     * Opens the upload sheet for one card. It resets the per-sheet state, shows the
     * shared-document checkbox when offered and registers fileObserver for picked files. It then
     * wires the transfer, type selection, add and cancel controls. refDoc, when not null, is sent
     * as referenceGed, and isNonConforme shows the warning text.
     */
    private void addDoc(AppCompatActivity activity, ImmoCollectSubSectionDocClient docClient, ImmoCollectSubSection section, String refDoc, boolean isNonConforme) {

        BottomSheetDialog dialog = new BottomSheetDialog(activity);

        // New lists for each sheet. The observer and buttons read these fields when they run, so
        // they act on the newest sheet's lists.
        mFilesAdded = new ArrayList<>();
        mTmpDocs = new ArrayList<>();
        docGedSelected = null;

        // Expands the sheet fully as soon as it appears, so the whole form is shown rather than a
        // peek height.
        dialog.setOnShowListener(shownDialog -> {
            BottomSheetDialog d = (BottomSheetDialog) shownDialog;
            d.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        View view = View.inflate(activity, R.layout.immo_bottom_dialog_collect_add_document, null);
        // The parent container exists only after setContentView, and the next line makes its
        // background transparent.
        dialog.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        dialog.setCanceledOnTouchOutside(false);

        TextView title = view.findViewById(R.id.title);
        TextView warning = view.findViewById(R.id.warning);
        if (isNonConforme) {
            warning.setVisibility(View.VISIBLE);
        }

        LinearLayout validationDocContainer = view.findViewById(R.id.validationDocContainer);

        CheckBox docCommunCheckbox = view.findViewById(R.id.docCommunCheckBox);

        FrameLayout typeDocContainer = view.findViewById(R.id.typeDocContainer);
        FrameLayout addDocContainer = view.findViewById(R.id.addDocContainer);

        LinearLayout typeContainer = view.findViewById(R.id.typeContainer);
        LinearLayout docContainer = view.findViewById(R.id.docContainer);

        LoadingView addDocLoading = view.findViewById(R.id.addDocLoading);

        Button addDocButton = view.findViewById(R.id.addDocButton);

        Button bsdTransferButton = view.findViewById(R.id.bsdTransferButton);

        // The shared-document option appears only when the card is flagged docCommun and has a
        // label. Its text adds a note that the document also goes to the co-borrower's supporting
        // documents.
        if (docClient.docCommun && docClient.docCommunLibelle != null) {
            docCommunCheckbox.setText(docClient.docCommunLibelle + " . Le document sera automatiquement enregistré dans les justificatifs de votre co-emprunteur.");
            docCommunCheckbox.setVisibility(View.VISIBLE);
            docCommunCheckbox.setOnCheckedChangeListener((compoundButton, b) -> {
                isDocCommun = b;
            });
        } else {
            docCommunCheckbox.setVisibility(View.GONE);
            isDocCommun = false;
        }

        //region COMMUNICATION AVEC LE CHEMIN DU DOCUMENT
        fileObserver = (o, arg) -> {

            // Handles messages from the ImmoCollectObservable singleton. A SAVE string adds a row
            // for the last camera Uri in mPhotoSaved, a DELETE string drops that Uri, and a Uri
            // argument adds a row for a picked file. Other observables and argument types are
            // ignored.
            if (o instanceof ImmoCollectObservable) {

                if (arg instanceof String) {
                    String receiveAction = (String) arg;
                    if (receiveAction.equalsIgnoreCase("SAVE")) {
                        // SAVE reads the last camera Uri without removing it. For example, after
                        // two shots mPhotoSaved has size 2, so lastElt is 1 and the second shot's
                        // Uri is used.
                        if (mPhotoSaved != null && !mPhotoSaved.isEmpty()) {
                            int lastElt = (mPhotoSaved.size() - 1);
                            Uri contentUri = mPhotoSaved.get(lastElt);
                            indexPhotos++;

                            View subDocView = View.inflate(mActivity, R.layout.immo_item_collect_subsection_doc_adapter, null);
                            BredAppCompatTextViewV5ProRegular leftIcon = subDocView.findViewById(R.id.leftIcon);
                            BredAppCompatTextViewV5ProRegular rightIcon = subDocView.findViewById(R.id.rightIcon);
                            AppCompatTextView description = subDocView.findViewById(R.id.description);
                            AppCompatTextView subDescription = subDocView.findViewById(R.id.subDescription);
                            LinearLayout docElt = subDocView.findViewById(R.id.docButton);
                            subDocView.setTag(contentUri);

                            // Tapping the row previews it: the whole content is read into memory
                            // and passed to FileDisplay with the Uri's last path segment as name
                            // and the resolver's MIME type. An IOException is only printed.
                            docElt.setOnClickListener(v -> {
                                try {
                                    InputStream inputStream = mActivity.getContentResolver().openInputStream(contentUri);
                                    String type = mActivity.getContentResolver().getType(contentUri);
                                    byte[] arrayByte = FileUtils.getBytes(inputStream);

                                    // The File object only takes the last path segment as a
                                    // display name; nothing is read through it.
                                    File file = new File(contentUri.getPath());
                                    FileDisplay.showInputStream(mActivity, arrayByte, file.getName(), type);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            });

                            leftIcon.setText("\uf316");
                            leftIcon.setTextColor(Color.BLACK);
                            description.setTextColor(Color.BLACK);
                            subDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                            rightIcon.setVisibility(View.VISIBLE);
                            rightIcon.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
                            rightIcon.setText("\uf2ed");
                            rightIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_red_radius_8));
                            // Removes the first file whose Uri path matches this row's path,
                            // ignoring case. The same index is used in mTmpDocs, so the list entry
                            // and its view go together. For example, with files a, b and c,
                            // deleting b removes index 1 from both lists, and the validation area
                            // hides once the list is empty.
                            rightIcon.setOnClickListener(v -> {
                                int index = 0;
                                boolean isFind = false;
                                for (ImmoFile f : mFilesAdded) {
                                    if (f.uri.getPath().equalsIgnoreCase(contentUri.getPath())) {
                                        isFind = true;
                                        break;
                                    }
                                    index++;
                                }

                                if (isFind) {
                                    mFilesAdded.remove(index);
                                    docContainer.removeView(mTmpDocs.get(index));
                                    mTmpDocs.remove(index);

                                    if (mFilesAdded == null || mFilesAdded.isEmpty())
                                        validationDocContainer.setVisibility(View.GONE);
                                }
                            });

                            // The subtitle shows the size read from a file descriptor. If opening
                            // it fails, the subtitle stays empty and the row is still added.
                            File file = new File(contentUri.getPath());
                            description.setText(file.getName() + "");
                            long sizeFile = 0;
                            try {
                                ParcelFileDescriptor fileDescriptor = mActivity.getContentResolver().openFileDescriptor(contentUri, "r");
                                sizeFile = fileDescriptor.getStatSize();
                                fileDescriptor.close();
                                subDescription.setText(FileUtils.getStringSizeLengthFile(sizeFile) + "");
                            } catch (Exception ignored) {

                            }

                            // Added to both lists at the same position to keep them index-aligned.
                            // The validation area then shows because the list has at least one
                            // entry.
                            ImmoFile immoFile = new ImmoFile(contentUri, file.getName());
                            mFilesAdded.add(immoFile);
                            mTmpDocs.add(subDocView);
                            docContainer.addView(subDocView);

                            if (mFilesAdded != null && !mFilesAdded.isEmpty())
                                validationDocContainer.setVisibility(View.VISIBLE);
                            else
                                validationDocContainer.setVisibility(View.GONE);
                        }
                    }

                    // DELETE drops the last camera Uri. With an empty list lastElt is -1, and the
                    // guard skips the removal.
                    if (receiveAction.equalsIgnoreCase("DELETE")) {
                        int lastElt = (mPhotoSaved.size() - 1);

                        if (!mPhotoSaved.isEmpty() && lastElt >= 0 && lastElt < mPhotoSaved.size()) {
                            mPhotoSaved.remove(lastElt);
                        }
                    }
                }

                // A picked file is handled like a SAVE, except that the Uri comes with the message
                // and mPhotoSaved is left unchanged.
                if (arg instanceof Uri)
                {
                    Uri contentUri = (Uri) arg;
                    indexPhotos++;

                    View subDocView = View.inflate(mActivity, R.layout.immo_item_collect_subsection_doc_adapter, null);
                    BredAppCompatTextViewV5ProRegular leftIcon = subDocView.findViewById(R.id.leftIcon);
                    BredAppCompatTextViewV5ProRegular rightIcon = subDocView.findViewById(R.id.rightIcon);
                    AppCompatTextView description = subDocView.findViewById(R.id.description);
                    AppCompatTextView subDescription = subDocView.findViewById(R.id.subDescription);
                    LinearLayout docElt = subDocView.findViewById(R.id.docButton);
                    subDocView.setTag(contentUri);

                    // The preview reads the picked content the same way as for a camera shot.
                    docElt.setOnClickListener(v -> {
                        try {
                            InputStream inputStream = mActivity.getContentResolver().openInputStream(contentUri);
                            String type = mActivity.getContentResolver().getType(contentUri);
                            byte[] arrayByte = FileUtils.getBytes(inputStream);

                            File file = new File(contentUri.getPath());
                            FileDisplay.showInputStream(mActivity, arrayByte, file.getName(), type);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });

                    leftIcon.setText("\uf316");
                    leftIcon.setTextColor(Color.BLACK);
                    description.setTextColor(Color.BLACK);
                    subDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
                    rightIcon.setVisibility(View.VISIBLE);
                    rightIcon.setTextColor(ContextCompat.getColor(mActivity, R.color.red));
                    rightIcon.setText("\uf2ed");
                    rightIcon.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_red_radius_8));
                    // Removes the entry and view at the same index in both lists, found by
                    // case-insensitive path match.
                    rightIcon.setOnClickListener(v -> {
                        int index = 0;
                        boolean isFind = false;
                        for (ImmoFile f : mFilesAdded) {
                            if (f.uri.getPath().equalsIgnoreCase(contentUri.getPath())) {
                                isFind = true;
                                break;
                            }
                            index++;
                        }

                        if (isFind) {
                            mFilesAdded.remove(index);
                            docContainer.removeView(mTmpDocs.get(index));
                            mTmpDocs.remove(index);

                            if (mFilesAdded == null || mFilesAdded.isEmpty())
                                validationDocContainer.setVisibility(View.GONE);
                        }
                    });

                    // The name comes from the last segment of the Uri path; the size is shown only
                    // when a descriptor can be opened.
                    File file = new File(contentUri.getPath());
                    description.setText(file.getName() + "");
                    long sizeFile = 0;
                    try {
                        ParcelFileDescriptor fileDescriptor = mActivity.getContentResolver().openFileDescriptor(contentUri, "r");
                        sizeFile = fileDescriptor.getStatSize();
                        fileDescriptor.close();
                        subDescription.setText(FileUtils.getStringSizeLengthFile(sizeFile) + "");
                    } catch (Exception ignored) {

                    }

                    // Same paired add as for camera shots, so the delete logic can rely on
                    // matching indexes.
                    ImmoFile immoFile = new ImmoFile(contentUri, file.getName());
                    mFilesAdded.add(immoFile);
                    mTmpDocs.add(subDocView);
                    docContainer.addView(subDocView);

                    if (mFilesAdded != null && !mFilesAdded.isEmpty())
                        validationDocContainer.setVisibility(View.VISIBLE);
                    else
                        validationDocContainer.setVisibility(View.GONE);
                }
            }
        };

        // The observer stays registered while the sheet is open. It is removed whenever the sheet
        // is closed, so it stops adding rows to this dialog's container.
        ImmoCollectObservable.getInstance().addObserver(fileObserver);
        // The captured copy lets the dismiss listener remove this sheet's observer even after a
        // later addDoc replaces fileObserver.
        Observer sheetObserver = fileObserver;
        dialog.setOnDismissListener(di -> ImmoCollectObservable.getInstance().deleteObserver(sheetObserver));
        //endregion

        bsdTransferButton.setOnClickListener(v -> {

            // The transfer does nothing unless at least one file was picked.
            HashMap<String, Object> post = new HashMap<>();
            ArrayList<DataPart> docsParts = new ArrayList<>();
            if (mFilesAdded != null && !mFilesAdded.isEmpty()) {

                // Each file is read fully into a DataPart with its name and MIME type. A file that
                // fails to read is skipped after printing the error, so docsParts can hold fewer
                // parts than mFilesAdded. A null type is sent as the text null.
                for (ImmoFile f : mFilesAdded) {
                    try {
                        InputStream inputStream = mActivity.getContentResolver().openInputStream(f.uri);
                        String type = mActivity.getContentResolver().getType(f.uri);
                        byte[] blob = FileUtils.getBytes(inputStream);

                        DataPart dataPart = new DataPart(f.fileName + "", blob, type + "");
                        docsParts.add(dataPart);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Metadata sent under the blob key. nomClient starts as the card's idTiers and is
                // replaced later by the file name the user types, and codeFamille is null when no
                // family was chosen.
                HashMap<String, Object> executions = new HashMap<>();
                executions.put("nomClient", docClient.idTiers);
                executions.put("codeFamille", docGedSelected != null ? docGedSelected.code : null);
                executions.put("numeroPapillon", ImmoCollectActivity.mPret.numero);
                executions.put("idPieceReference", docClient.identifiantPieceReference);
                executions.put("idPieceRequise", docClient.identifiantPieceRequise);
                if (refDoc != null)
                    executions.put("referenceGed", refDoc);

                Log.v("DEBUG_COLLECT", "docClient.docCommun =  " + docClient.docCommun);

                // A shared upload with the box ticked adds one infoTiers entry per document group
                // with an idTiers. Each entry uses that group's libelle as section1 and the same
                // section2 and section3. For example, a borrower and a co-borrower each with an
                // idTiers give two entries. Otherwise a single entry uses this card's tiers and
                // mDoc.libelle.
                if (docClient.docCommun && isDocCommun) {
                    try {
                        ArrayList<HashMap<String, String>> infoTiers = new ArrayList<>();
                        for (ImmoCollectDoc tiers : mImmoCollectDocs) {
                            if (tiers.idTiers != null) {
                                HashMap<String, String> libellesCcoEmpr = new HashMap<>();
                                libellesCcoEmpr.put("identifiantTiers", tiers.idTiers);
                                libellesCcoEmpr.put("section1", tiers.libelle);
                                libellesCcoEmpr.put("section2", section.libelle);
                                libellesCcoEmpr.put("section3", docClient.libelle);
                                infoTiers.add(libellesCcoEmpr);
                            }
                        }

                        executions.put("infoTiers", infoTiers);
                        // blob is only put when building infoTiers did not throw; after a caught
                        // exception the post map has no metadata.
                        post.put("blob", executions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {

                        ArrayList<HashMap<String, String>> infoTiers = new ArrayList<>();
                        HashMap<String, String> libellesCcoEmpr = new HashMap<>();
                        libellesCcoEmpr.put("identifiantTiers", docClient.idTiers);
                        libellesCcoEmpr.put("section1", mDoc.libelle);
                        libellesCcoEmpr.put("section2", section.libelle);
                        libellesCcoEmpr.put("section3", docClient.libelle);
                        infoTiers.add(libellesCcoEmpr);

                        executions.put("infoTiers", infoTiers);
                        post.put("blob", executions);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Asks for a file name first. Its success puts the name in nomClient, checks for
                // duplicates and posts; a failure only shows the error dialog.
                AlertDialogBuilder.dialogFileName(mActivity, new Callback<String>() {
                    @Override
                    public void success(String response) {

                        executions.put("nomClient", response + "");

                        // Rejects a name equal, ignoring case, to any uploaded document's
                        // clientLibelle in this subsection. For example, an existing Payslip
                        // blocks payslip. The loop variable docClient shadows the method parameter
                        // inside this loop, and break only exits the inner loop.
                        if (section != null && section.documents != null && !section.documents.isEmpty()) {
                            boolean     isFind = false;

                            for (ImmoCollectSubSectionDocClient docClient : section.documents) {
                                if (docClient.documentsClient != null) {
                                    for (ImmoCollectDocClient client : docClient.documentsClient) {
                                        if (client.clientLibelle != null && client.clientLibelle.equalsIgnoreCase(response)) {
                                            isFind = true;
                                            break;
                                        }
                                    }

                                }
                            }

                            if(isFind)
                            {
                                AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Le nom de ce fichier existe déjà. Merci de le modifier.", 0), mActivity);
                                return;
                            }
                        }

                        // Every upload goes to this single collect document endpoint, relative to
                        // the configured base URL.
                        String httpUrl = Config.getBaseURL() + "/applications/mortgage/collect/document";

                        if (addDocLoading != null)
                            addDocLoading.start();

                        // Multipart post of the metadata and file parts. A success stops the
                        // spinner, asks the owner to reload and cancels the sheet, which triggers
                        // the dismiss listener that removes the observer. A failure keeps the
                        // sheet and its files open and shows the error.
                        BREDVolleyApiClient.getInstance().postMultiPartImmo(httpUrl, post, docsParts, new Callback() {
                            @Override
                            public void success(Object response) {
                                if (addDocLoading != null)
                                    addDocLoading.stop();
                                if (mListener != null)
                                    mListener.update();
                                dialog.cancel();
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (addDocLoading != null)
                                    addDocLoading.stop();
                                AlertDialogBuilder.errorDialog(error, mActivity);
                            }
                        });
                    }

                    @Override
                    public void failure(BREDError error) {
                        AlertDialogBuilder.errorDialog(error, mActivity);
                    }
                });
            }
        });

        title.setText(docClient.libelle);

        // With exactly one GED family, it is selected automatically and the add area shows at
        // once. With several, one selectable row is listed for each, and the add area stays as
        // laid out until one is chosen. With none, nothing is selected, so codeFamille is sent as
        // null.
        if (docClient.familleGed != null && !docClient.familleGed.isEmpty() && docClient.familleGed.size() == 1) {

            // The loop only takes the first element of the single-entry list.
            for (ImmoCollectGed ged : docClient.familleGed) {
                docGedSelected = ged;
                break;
            }

            typeDocContainer.setVisibility(View.GONE);
            addDocContainer.setVisibility(View.VISIBLE);
        } else {
            if (docClient.familleGed != null && !docClient.familleGed.isEmpty()) {
                for (ImmoCollectGed ged : docClient.familleGed) {
                    typeContainer.addView(docGedView(ged, docClient.familleGed, typeContainer, addDocContainer));
                }
            } else {
                typeDocContainer.setVisibility(View.GONE);
                addDocContainer.setVisibility(View.VISIBLE);
            }
        }

        // Opens the camera or file chooser; the activity is cast to BREDActivity for docDialog.
        addDocButton.setOnClickListener(v -> {
            docDialog((BREDActivity) activity);
        });
        // Both buttons remove fileObserver, the observer of the newest sheet, before cancelling.
        // The dismiss listener above runs on cancel too.
        dialog.findViewById(R.id.previousButton).setOnClickListener(v -> {
            if (fileObserver != null)
                ImmoCollectObservable.getInstance().deleteObserver(fileObserver);
            dialog.cancel();
        });
        dialog.findViewById(R.id.bsdCancelButton).setOnClickListener(v -> {
            if (fileObserver != null)
                ImmoCollectObservable.getInstance().deleteObserver(fileObserver);
            dialog.cancel();
        });

        dialog.show();

    }

    /**
     * Builds one selectable family row. The check mark depends on whether any family is selected
     * when the row is built, not on whether this row is the selected one. This works because only
     * the selected row is listed after a choice, and no row is selected when addDoc lists them.
     */
    private View docGedView(ImmoCollectGed alert, ArrayList<ImmoCollectGed> gedList, ViewGroup vgContainer, View addDocContainer) {
        View docGedView = View.inflate(mActivity, R.layout.immo_item_collect_subsection_checkbox_adapter, null);
        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.custom_rounded_ecblue_radius_8);
        AppCompatTextView description = docGedView.findViewById(R.id.description);
        BredAppCompatTextView icon = docGedView.findViewById(R.id.checkIcon);
        icon.setBackground(drawable);
        description.setText(alert.libelle);

        if (docGedSelected != null) {
            icon.setText("\uf00c");
            icon.setTextColor(ContextCompat.getColor(mActivity, R.color.action_color));
        } else {
            icon.setText("");
        }

        LinearLayout btn = docGedView.findViewById(R.id.checkBoxButton);
        // Toggle: with a family selected, a tap clears it, hides the add area and lists every
        // family again. Otherwise it selects this family, shows the add area and lists only this
        // row. For example, with A, B and C, tapping B leaves only a checked B, and tapping it
        // again restores all three unchecked.
        btn.setOnClickListener(v -> {

            if (docGedSelected != null) {
                vgContainer.removeAllViews();
                addDocContainer.setVisibility(View.GONE);
                docGedSelected = null;
                for (ImmoCollectGed ged : gedList) {
                    // Rows built here get the same handler, so the toggle keeps working after each
                    // rebuild.
                    vgContainer.addView(docGedView(ged, gedList, vgContainer, addDocContainer));
                }
            } else {
                vgContainer.removeAllViews();
                addDocContainer.setVisibility(View.VISIBLE);
                docGedSelected = alert;
                vgContainer.addView(docGedView(alert, gedList, vgContainer, addDocContainer));
            }
        });

        return docGedView;
    }

    /**
     * From Android Q onward this only asks for the storage permissions. On older versions it opens
     * the document picker. Any result is handled by the activity under the same request code.
     */
    private void requestPermissiongetAttachment(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2296);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2296);
        } else {
            // The picker accepts any openable file of any MIME type. If no app can handle it, the
            // exception is ignored and nothing opens.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, 2296);
            try {
                activity.startActivityForResult(intent, 2296);
            } catch (final ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Shows a chooser sheet with camera, file and cancel actions. Each action closes the sheet,
     * except when an exception stops the camera action first.
     */
    private void docDialog(BREDActivity context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = View.inflate(context, R.layout.immo_bottom_dialog_getdocument, null);
        dialog.setContentView(view);
        ((View) view.getParent()).setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.fotoButton).setOnClickListener(v -> {
            try {
                // Without camera permission, it requests camera and write-storage permission under
                // one code and closes the sheet; the camera is not started on this path.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
                    dialog.cancel();
                } else {
                    // The capture is launched only when some app resolves the capture intent;
                    // otherwise the failure is only logged.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

                        Log.e("DEBUG", "[VHSUBSECTION] takePictureIntent.....Ok!");

                        File photoFile = null;
                        // The name has the form camera_<yyyyMMdd_HHmmss>_<indexPhotos>, for
                        // example camera_<timestamp>_2 after two added rows.
                        String embeddedTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String fileName = "camera_" + embeddedTimeStamp + "_" + indexPhotos;
                        try {
                            // The created file's absolute path is also stored in the static
                            // ImmoCollectActivity.mPhoto. A failure leaves photoFile null, and no
                            // capture is started.
                            photoFile = FileUtils.createImageFile(context, fileName);
                            ImmoCollectActivity.mPhoto = photoFile.getAbsolutePath();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        if (photoFile != null) {
                            // A content Uri for the new file is added to mPhotoSaved before
                            // launch, so the later SAVE message finds it as the last entry.
                            // EXTRA_OUTPUT makes the camera write to this Uri.
                            Uri photoURI = FileProvider.getUriForFile(context, "fr.galsavio.fr.provider", photoFile);
                            mPhotoSaved.add(photoURI);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            takePictureIntent.putExtra("FileName", fileName + "");

                            Bundle bundles = new Bundle();
                            bundles.putString("fileName", fileName);
                            bundles.putString("filePath", photoFile.getAbsolutePath());
                            takePictureIntent.putExtras(bundles);

                            // The result comes back to the activity under this request code, with
                            // the file name and path also put in the intent's extras.
                            context.startActivityForResult(takePictureIntent, 2298, bundles);
                        }
                    } else {
                        Log.e("DEBUG", "[VHSUBSECTION] takePictureIntent.....KO!");
                    }

                    // The sheet closes whether or not a camera app was found.
                    dialog.cancel();
                }
            } catch (Exception ex) {
                // An exception is only printed; if it happens before the cancel call, the sheet
                // stays open.
                ex.printStackTrace();
            }
        });
        // Asks for storage permissions or opens the picker, depending on the platform version, and
        // then closes the sheet.
        dialog.findViewById(R.id.fileButton).setOnClickListener(v -> {
            requestPermissiongetAttachment(context);
            dialog.cancel();
        });
        dialog.findViewById(R.id.bsdCancelButton).setOnClickListener(v -> {
            dialog.cancel();
        });
        dialog.show();
    }
}
