/*
 * Shows one mail message taken from the fragment arguments: a header, the date, the subject, an
 * icon chosen from the message fields, and an HTML body rendered in a WebView. When the argument
 * carries no body, the body is fetched from MailManager. Links tapped inside the body are caught
 * by both a chrome client and a view client and become menu changes in MainActivity, downloads
 * through DownloadFile, or a viewer load in the same WebView. A bottom sheet offers reply, move
 * and delete, each leading to dialogs and MailManager calls that show a LoadingView until the
 * callback arrives. Attachments appear in a horizontal RecyclerView filled by checkForAttachment,
 * and tapping one downloads it through the same DownloadFile path.
 */
package fr.galsavio.fr.ui.fragments.Mail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.MailManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Attachment;
import fr.galsavio.fr.data.models.Message;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.GenericSubscriptionActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.activities.WebActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewLight;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileDisplay;
import fr.galsavio.fr.utils.StringFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All state lives on the fragment instance: message is read once in onCreateView and then changed
 * in place by the body rewrite and the read flag, while needGoBack links the delete callbacks to
 * onResume.
 */
public class MailDetailFragment extends BREDFragment {
    /**
     * Argument key for the Message. onCreateView reads it with Bundle.get and casts, so whatever
     * the caller stores under it must be a Message or the cast throws.
     */
    public static String KEY_MESSAGE = "message";

    /**
     * Null when the fragment has no arguments or no value under KEY_MESSAGE; in that case
     * onCreateView skips every content step. Its contentAEnregistrer and lu fields are overwritten
     * here, so the caller's object sees the rewritten HTML and the read state.
     */
    private Message message;
    /**
     * Set only when popBackStack throws inside a delete success callback; onResume then retries
     * the pop once and clears it.
     */
    private boolean needGoBack;

    /**
     * Created in onCreateView and filled only by checkForAttachment, which also reveals
     * attachmentContainer and sets titleAttachment.
     */
    private AttachmentAdapter adapter;
    private LinearLayout attachmentContainer;
    private RecyclerView recyclerviewAttachment;
    private AppCompatTextView titleAttachment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments may return null, so message stays null and the later null checks skip all
        // message-dependent setup.
        Bundle bundle = getArguments();
        if (bundle != null) {
            message = (Message) bundle.get(KEY_MESSAGE);
        }

        View rootView = inflater.inflate(R.layout.fragment_mail_detail, container, false);

        final BredAppCompatButtonV5 modifyButton = rootView.findViewById(R.id.modifyButton);
        this.attachmentContainer = rootView.findViewById(R.id.attachmentContainer);
        this.recyclerviewAttachment = rootView.findViewById(R.id.recyclerviewAttachment);
        this.titleAttachment = rootView.findViewById(R.id.titleAttachment);
        BredAppCompatTextViewV5Light iconTextView = rootView.findViewById(R.id.icon);

        // Horizontal and not reversed, so attachments read left to right in list order.
        this.recyclerviewAttachment.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.adapter = new AttachmentAdapter(getActivity());
        this.recyclerviewAttachment.setAdapter(adapter);

        // The only entry point to reply, move and delete; every action in bottomDialog reads
        // message.
        modifyButton.setOnClickListener(view -> bottomDialog());

        // Icon choice: any sens other than exactly "" (ignoring case), including null because
        // "".equalsIgnoreCase(null) is false, takes the red-orange style. Only an empty sens looks
        // at natureMessage. For example, sens "" with natureMessage "P" gives the turquoise circle
        // and the first glyph, and "X" falls to the last branch with the same result.
        if (message != null) {
            if (!"".equalsIgnoreCase(message.sens)) {
                iconTextView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_red_orange));
                iconTextView.setText("\uf086");
            } else {
                if ("P".equalsIgnoreCase(message.natureMessage)) {
                    iconTextView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                    iconTextView.setText("\uf2b6");
                } else if ("E".equalsIgnoreCase(message.natureMessage)) {
                    iconTextView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                    iconTextView.setText("\uf0f2");
                } else {
                    iconTextView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.custom_circle_bred_turquoise));
                    iconTextView.setText("\uf2b6");
                }
            }
        }

        if (message != null) {
            TextView headerTextView = rootView.findViewById(R.id.headerTextView);
            TextView subjectTextView = rootView.findViewById(R.id.subjectTextView);
            final WebView messageWebView = rootView.findViewById(R.id.messageWebview);
            // JavaScript stays on so scripted mail content runs, while file access is off so the
            // body cannot load local files.
            messageWebView.getSettings().setJavaScriptEnabled(true);
            messageWebView.getSettings().setAllowFileAccess(false);
            // Dates show day/month/year in the device locale, e.g. 05/03/2021.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

            // With a recipient, the header is built as HTML with bold "De" and "A" labels on two
            // lines; without one, only the sender is shown as plain text.
            if (message.destinataire != null) {
                headerTextView.setText(StringFormatter.fromHtml("<b>De : </b>" + message.emetteur + "<br/><b>A : </b>" + message.destinataire));
            } else {
                headerTextView.setText(message.emetteur);
            }
            TextView dateTextView = rootView.findViewById(R.id.dateTextView);
            dateTextView.setText(simpleDateFormat.format(message.getDate()));
            subjectTextView.setText(message.objet);

            // The body is adapted for a phone before loading: a viewport meta is added after
            // <head>, images are capped at 300px, and the body is wrapped in a 320px div.
            // replaceAll takes a regex, but these patterns hold no special characters, and only
            // the exact lowercase tags without attributes match.
            if (message.contentAEnregistrer != null) {
                message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("<head>",
                        "<head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;z user-scalable=yes;\" /> <meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />");

                // Every tag that begins with "<img " gets the inline max-width style; an image tag
                // written in another case or spacing is not matched.
                message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("<img ", "<img style=\"max-width: 300px;\" ");
                message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("<body>", "<body><div style=\"max-width: 320px;\" >");
                message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("</body>", "</div></body>");

                // Relative links and resources in the body resolve against
                // Config.BRED_PROD_BASE_URL, which is also passed as the history URL.
                messageWebView.loadDataWithBaseURL(Config.BRED_PROD_BASE_URL, message.contentAEnregistrer, "text/html", "UTF-8", Config.BRED_PROD_BASE_URL);
            } else {
                // No body in the argument, so it is fetched by idmsg. The callback can arrive
                // after the user has left the screen, and it writes into the same message object.
                new MailManager().retrieveMailDetail(message.idmsg, new Callback<Message>() {
                    @Override
                    public void success(Message response) {
                        if (response != null && messageWebView != null) {
                            // The same four rewrites as the branch above are applied; both
                            // branches must change together, or fetched and preloaded mails will
                            // render differently.
                            message.contentAEnregistrer = response.contentAEnregistrer;
                            message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("<head>",
                                    "<head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;z user-scalable=yes;\" /> <meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />");

                            message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("<img ", "<img style=\"max-width: 300px;\" ");
                            message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("<body>", "<body><div style=\"max-width: 320px;\" >");
                            message.contentAEnregistrer = message.contentAEnregistrer.replaceAll("</body>", "</div></body>");

                            // Same base URL as the other branch, but with a null history URL.
                            messageWebView.loadDataWithBaseURL( Config.BRED_PROD_BASE_URL , message.contentAEnregistrer, "text/html", "UTF-8", null);

                            // A fetched unread mail ("N") is marked "O" locally and the unread
                            // counter in MainActivity is lowered. This happens only when that
                            // static reference exists, so without it the counter and the flag stay
                            // unchanged.
                            if ("N".equalsIgnoreCase(message.lu) && MainActivity.thisRef != null) {
                                message.lu = "O";
                                MainActivity.thisRef.descreaseNewMailCount();

                                // Contact tracking is sent only for ids of length 17 or 40; an id
                                // of any other length is marked read without it.
                                if(message.idmsg.length() == 17 || message.idmsg.length() == 40) {
                                    updateContactTracking(message.idmsg);
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        // Fetch errors go to the host activity's error manager; the cast assumes
                        // the host is a BREDActivity.
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }

            // onReceivedIcon is used as a hook to read the hit-test result of the last touched
            // element, whose extra holds the link URL. The checks are independent ifs rather than
            // else-ifs, so a URL that holds several of these fragments triggers each matching
            // action in turn.
            messageWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedIcon(WebView view, Bitmap icon) {
                    super.onReceivedIcon(view, icon);
                    final WebView.HitTestResult hr = view.getHitTestResult();
                    if (hr != null) {
                        if (hr.getExtra() != null) {
                            Log.e("DEBUG", "setWebChromeClient hr.getExtra() : " + hr.getExtra());
                            // The CRP redirect goes to the meeting screen when the current user is
                            // flagged clientARencontrer, and to a new mail otherwise, including
                            // when no user is loaded.
                            if (hr.getExtra().contains("#/redirectionCRP")) {
                                final User user = UserManager.getUser();
                                if (user != null && user.clientARencontrer){
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.MEETING);
                                }else{
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                                }
                            }
                            if (hr.getExtra().contains("#/mailbox/nouveau")) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                            }
                            // The capital-increase link opens GenericSubscriptionActivity with
                            // KEY_EPARGNE_CAPITAL_2017 set to true instead of navigating the menu.
                            if (hr.getExtra().contains("#/augmentCapital")) {
                                final Intent intent = new Intent(getActivity(), GenericSubscriptionActivity.class);
                                intent.putExtra(GenericSubscriptionActivity.KEY_EPARGNE_CAPITAL_2017, true);
                                startActivity(intent);
                            }
                            if (hr.getExtra().contains("#/souscription_epargne_noe/liste")) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.SUBSCRIPTION);
                            }
                            if (hr.getExtra().contains("#/epargnesConnectees/accueil")) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.EPARGNE_CONNECTEE);
                            }
                            if (hr.getExtra().contains("#/commandedefond")) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.FUND_ORDER);
                            }
                            if (hr.getExtra().contains("#/linebourse")) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.BOURSE);
                            }
                            // Store links, or any link that holds the app's own package id, open
                            // in WebActivity.
                            if (hr.getExtra().contains("play.google.com") || hr.getExtra().contains("id=fr.galsavio.fr")){
                                WebActivity.launchWithUrl(getActivity(), hr.getExtra());
                            }
                        }
                    }
                }
            });

            // Navigation inside the body is decided here: returning true keeps the WebView on the
            // current page, and false lets it load the URL.
            messageWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // The hit-test actions for a new mail and for the capital increase run first,
                    // and the method does not return after them, so the URL checks below still
                    // apply to the same tap.
                    final WebView.HitTestResult hr = webView.getHitTestResult();

                    Log.e("DEBUG", "setWebViewClient hr.getExtra() : " + hr.getExtra());
                    if (hr != null) {
                        if (hr.getExtra() != null) {
                            if (hr.getExtra().contains("#/mailbox/nouveau")) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.MAIL_NEW);
                            }
                            if (hr.getExtra().contains("#/augmentCapital")) {
                                final Intent intent = new Intent(getActivity(), GenericSubscriptionActivity.class);
                                intent.putExtra(GenericSubscriptionActivity.KEY_EPARGNE_CAPITAL_2017, true);
                                startActivity(intent);
                            }
                        }
                    }

                    // The checks run in order: /inline and GED PDF links are downloaded rather
                    // than shown. The fixed public host prefix is swapped for
                    // Config.getBREDBaseURL() plus "/transactionnel/", so prefix + "x/inline"
                    // becomes base + "/transactionnel/x/inline". A URL without that prefix passes
                    // through unchanged.
                    if(url.contains("/inline")){
                        String finalUrl = url.replace("https://www.bank.example/", Config.getBREDBaseURL() + "/transactionnel/");
                        DownloadFile(finalUrl);
                        return true;
                    }else if (url.contains("services/applications/documentPdf/getPdfGEDSurnom/")) {
                        String finalUrl = url.replace("https://www.bank.example/", Config.getBREDBaseURL() + "/transactionnel/");
                        DownloadFile(finalUrl);
                        return true;
                    }else if (url.endsWith(".pdf")) {
                        try {
                            url = "https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        messageWebView.loadUrl(url);
                        return true;
                    }

                    // Store links also open WebActivity here, but without returning, so the URL
                    // checks below still run.
                    if(hr != null) {
                        if (hr.getExtra() != null) {
                            if (hr.getExtra().contains("play.google.com") || hr.getExtra().contains("id=fr.galsavio.fr")) {
                                WebActivity.launchWithUrl(getActivity(), hr.getExtra());
                            }
                        }
                    }
                    // A contracts-follow-up URL opens the pending-application menu and a
                    // card-payment URL opens the card menu. A CRM URL is called in the background
                    // with its response ignored, and only a failure is reported through App's
                    // error manager. All three keep the WebView on the mail.
                    if(url != null) {
                        if (url.contains("suividemandes/mescontrats")) {
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.PENDING_APPLICATION);
                            return true;
                        }else if (url.contains("/paiementcarte")) {
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
                            return true;
                        }else if (url.contains(CRMManager.getCRMUrl())) {
                            BREDVolleyApiClient.getInstance().get(url, null, new Callback() {
                                @Override
                                public void success(Object response) {
                                }

                                @Override
                                public void failure(BREDError error) {
                                    App.getErrorManager().addErrorMessage(error);
                                }
                            });
                            return true;
                        }
                    }
                    // Every URL not handled above is loaded by the WebView itself.
                    return false;
                }
            });
        }

        // Attachments are requested only when piece_jointe is "O", ignoring case; null or any
        // other value leaves the attachment area as it is in the layout.
        if (this.message != null) {
            if (this.message.piece_jointe != null && this.message.piece_jointe.equalsIgnoreCase("O")) {
                checkForAttachment();
            }
        }

        return rootView;
    }

    /**
     * Uses the default file name, and takes the content type from the server response.
     */
    public void DownloadFile(String url){
        DownloadFile (url, null, null);
    }

    /**
     * Returns at once without an activity. The LoadingView is added through runOnUiThread so that
     * callers off the main thread are fine. A null filename falls back to
     * "condition_particuliere.pdf", and a null type falls back to response[1], while response[0]
     * holds the file bytes.
     */
    public void DownloadFile(String url, final String filename, final String type){
        if (getActivity() == null) return;

        String finalfilename = filename != null ? filename : "condition_particuliere.pdf";
        final LoadingView loadingView = new LoadingView(getActivity());
        getActivity().runOnUiThread(() -> {
            if (getView() != null)
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });

        BREDVolleyApiClient.getInstance().getRawData(url, new Callback<Object[]>() {
            @Override
            public void success(Object[] response) {
                if (getActivity() != null) {
                    // The loader is closed on the UI thread before FileDisplay receives the bytes,
                    // the name and the chosen type.
                    getActivity().runOnUiThread(loadingView::close);

                    FileDisplay.showInputStream(getActivity(), (byte[])response[0], finalfilename, (type != null) ? type : (String)response[1]);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (getActivity() != null) {
                    // The loader is closed on failure as well, so it never stays on screen; the
                    // error goes to the host BREDActivity.
                    getActivity().runOnUiThread(loadingView::close);
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries a back navigation that failed inside a delete callback. Exceptions are swallowed
        // and the flag is cleared either way, so the retry happens once.
        if (needGoBack) {
            try {
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            } catch (Exception e) {
            }
            needGoBack = false;
        }
    }

    /**
     * Reports the read mail id to MailManager; both outcomes are only logged, so a failure never
     * reaches the user.
     */
    private void updateContactTracking(String idmail) {
        new MailManager().updateContactTracking(new Callback<JSONObject>() {
            @Override
            public void success(final JSONObject response) {
                Log.v("Request", "updateContactTracking success");
            }

            @Override
            public void failure(final BREDError error) {
                Log.w("Error", error.getErrorTitle() + " " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        }, idmail);
    }

    /**
     * Builds the action sheet from message state. Reply shows only for a received, secured mail
     * whose reply window has not expired and that is not in the trash (dateCorbeille null). Move
     * is hidden for trashed mail, and delete is always offered. Each action closes the sheet after
     * starting its flow.
     */
    private void bottomDialog(){
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_mail, null);

        Button replyButton = (AppCompatButton) view.findViewById(R.id.replyButton);
        Button moveFolderButton = (AppCompatButton) view.findViewById(R.id.moveFolderButton);
        Button deleteButton = (AppCompatButton) view.findViewById(R.id.deleteButton);

        Log.e("MAILDEBUG","message.mailRecu : "+message.mailRecu);
        Log.e("MAILDEBUG","message.mailSecurise : "+message.mailSecurise);
        Log.e("MAILDEBUG","!message.mailReponseEchue : "+!message.mailReponseEchue);
        Log.e("MAILDEBUG","message.dateCorbeille : "+message.dateCorbeille);

        if (message.mailRecu && message.mailSecurise && !message.mailReponseEchue && message.dateCorbeille == null) {
            replyButton.setOnClickListener(v -> {
                replyToMessage();
                dialog.dismiss();
            });
            replyButton.setVisibility(View.VISIBLE);
        }else{
            replyButton.setVisibility(View.GONE);
        }

        if (message.dateCorbeille == null) {
            moveFolderButton.setOnClickListener(v -> {
                askForFolderDestination();
                dialog.dismiss();
            });
        }else{
            moveFolderButton.setVisibility(View.GONE);
        }

        deleteButton.setOnClickListener(v -> {
            confirmDeleteMessage();
            dialog.dismiss();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Opens NewMailActivity with the mail's idtiers as the advisor and its idmsg as the id being
     * answered.
     */
    private void replyToMessage() {
        Intent intent = new Intent(getActivity(), NewMailActivity.class);
        intent.putExtra(NewMailActivity.KEY_ADVISOR, message.idtiers);
        intent.putExtra(NewMailActivity.KEY_REPLYID, message.idmsg);
        getActivity().startActivity(intent);
    }

    /**
     * Copies the server folder list and appends "Nouveau dossier" as the last entry, so the last
     * index always means create. With folders A, B and C, index 3 asks for a name and index 1
     * moves to B. A server folder with the same label is still told apart by its position, and an
     * empty list goes straight to the name prompt.
     */
    private void askForFolderDestination() {
        new MailManager().retrieveFolders(new Callback<List<String>>() {
            @Override
            public void success(final List<String> response) {
                if (getActivity() != null) {

                    final ArrayList<String> folderNames = new ArrayList<>(response);
                    if (folderNames.size() > 0) {
                        folderNames.add("Nouveau dossier");

                        PickerDialogFragment pickerDialogFragment = new PickerDialogFragment();
                        Bundle args = new Bundle();
                        args.putString(PickerDialogFragment.KEY_TITLE, "Choisissez le dossier");
                        args.putStringArrayList(PickerDialogFragment.KEY_DATA, folderNames);
                        pickerDialogFragment.setArguments(args);
                        pickerDialogFragment.setPickerDialogListener(i -> {
                            if (i == folderNames.size() - 1) {
                                askForNewFolderName();
                            } else {
                                moveMessage(folderNames.get(i));
                            }
                        });
                        pickerDialogFragment.show(getFragmentManager(), "fragment_dialog_picker");
                    } else {
                        askForNewFolderName();
                    }
                }
            }

            @Override
            public void failure(final BREDError error) {
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Only an exactly empty name is rejected with an alert; a name made only of spaces is passed
     * on to moveMessage unchanged.
     */
    private void askForNewFolderName() {
        if (getActivity() != null) {
            AlertDialogBuilder.createFieldAlertDialog(getActivity(), "Créer un dossier", null, "Valider", (dialog, which) -> {
                EditText folderNameEditText = ((AlertDialog) dialog).findViewById(R.id.editText);
                if (!"".equalsIgnoreCase(folderNameEditText.getText().toString())) {
                    moveMessage(folderNameEditText.getText().toString());
                } else {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous ne pouvez pas créer un dossier avec un nom vide", null);
                }
            }).show();
        }
    }

    /**
     * Shows a loader over the root view while moveMail runs and closes it on either outcome. On
     * success it confirms, but it stays on the detail screen and does not check the Boolean
     * result.
     */
    private void moveMessage(String folderName) {
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null)
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        new MailManager().moveMail(message.idmsg, folderName, new Callback<Boolean>() {
            @Override
            public void success(final Boolean response) {
                loadingView.close();
                if (getActivity() != null) {
                    AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été déplacé.", null);
                }
            }

            @Override
            public void failure(final BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Nothing is deleted until the user presses "Supprimer" in the confirmation dialog.
     */
    private void confirmDeleteMessage() {
        AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Suppression", "Êtes-vous sûr de vouloir supprimer ce message ?", "Supprimer", (dialog, which) -> deleteMessage());
    }

    private void deleteMessage() {
        if (getActivity() != null) {
            final LoadingView loadingView = new LoadingView(getActivity());
            if (getView() != null)
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            MailManager mailManager = new MailManager();
            // A mail already in the trash (dateCorbeille set) is deleted for good through
            // deleteMail; any other mail is moved to the trash. Both paths confirm and then pop
            // the back stack, and if the pop throws they set needGoBack so that onResume retries
            // it.
            if (message.dateCorbeille != null) {
                mailManager.deleteMail(message, new Callback<Boolean>() {
                    @Override
                    public void success(final Boolean response) {
                        loadingView.close();
                        if (getActivity() != null) {
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été supprimé.", null);
                        }
                        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                            try {
                                getFragmentManager().popBackStack();
                            } catch (Exception e) {
                                needGoBack = true;
                            }
                        }
                    }

                    @Override
                    public void failure(final BREDError error) {
                        loadingView.close();
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            } else {
                mailManager.sendMailToTrash(message, new Callback<Boolean>() {
                    @Override
                    public void success(final Boolean response) {
                        loadingView.close();
                        if (getActivity() != null) {
                            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Confirmation", "Votre message a bien été placé dans la corbeille.", null);
                        }
                        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                            try {
                                getFragmentManager().popBackStack();
                            } catch (Exception e) {
                                needGoBack = true;
                            }
                        }
                    }

                    @Override
                    public void failure(final BREDError error) {
                        loadingView.close();
                        if (getActivity() != null) {
                            ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up attachments by idmail, not idmsg. A failure is ignored and an empty or null list
     * changes nothing, so the attachment area stays as it is in the layout.
     */
    public void checkForAttachment(){
            MailManager.checkAttachment(this.message.idmail, new Callback<ArrayList<Attachment>>(){
                @Override
                public void success(ArrayList<Attachment> attachmentArrayList) {
                    if(attachmentArrayList != null && !attachmentArrayList.isEmpty()){
                        attachmentContainer.setVisibility(View.VISIBLE);
                        // Title wording follows the count: 3 attachments give "3 pièces jointes"
                        // and 1 gives "1 pièce jointe".
                        titleAttachment.setText(attachmentArrayList.size() > 1 ? attachmentArrayList.size() + " pièces jointes" : "1 pièce jointe");
                        adapter.setData(attachmentArrayList);
                    }
                }

                @Override
                public void failure(BREDError error) {

                }
            });
    }

    /**
     * Shows the attachment list with a single view type; item ids are the positions, and the
     * activity passed to the constructor is not kept.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Attachment> mData = new ArrayList<>();

        public AttachmentAdapter(Activity activity) {}

        /**
         * A null list is ignored and the current items stay; otherwise the items are copied into
         * the adapter's own list and the whole list is redrawn.
         */
        public void setData(ArrayList<Attachment> data) {
            if(data != null) {
                this.mData.clear();
                this.mData.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolderAttachment(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_mail_attachment_item,  parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ViewHolderAttachment) holder).bind(mData.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        public class ViewHolderAttachment extends RecyclerView.ViewHolder {
            public View mView;
            private AppCompatTextView title;
            private BredAppCompatTextViewLight icon;

            public ViewHolderAttachment(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                icon = itemView.findViewById(R.id.icon);
                mView = itemView;
            }

            /**
             * The icon is chosen by substring of contentType in a fixed order: image, then Word,
             * then PDF. A null or unmatched type gets the generic file glyph.
             */
            public void bind(final Attachment data){
                if(data != null){

                    if(data.contentType != null) {
                        if (data.contentType.contains("image")) {
                            icon.setText("\uf1c5");
                        } else if (data.contentType.contains("msword") || data.contentType.contains("ms-word")) {
                            icon.setText("\uf1c2");
                        } else if (data.contentType.contains("pdf")) {
                            icon.setText("\uf1c1");
                        } else {
                            icon.setText("\uf15b");
                        }
                    }else{
                        icon.setText("\uf15b");
                    }

                    title.setText(data.titre);


                    // A tap shows a toast, then downloads from Config.getBaseURL() under the
                    // mail's idmail and the attachment id. The attachment's titre and contentType
                    // are passed on, so the default file name is used only when titre is null.
                    mView.setOnClickListener(view -> {
                        Toast.makeText(MailDetailFragment.this.getActivity(), "attachment : " + data.titre, Toast.LENGTH_LONG).show();
                        String path = Config.getBaseURL() + "/applications/messagerie/piecesjointes/" + message.idmail + "/" + data.id;
                        DownloadFile(path, data.titre, data.contentType);

                    });
                }
            }

        }
    }
}
