/*
 * Loads the advisors and accounts the user can write about, shows them in two spinners, and sends
 * the subject and message to the chosen advisor. onCreate wires the buttons and fetches
 * NewMailInformation. showInformation replaces the agents and accounts lists, whose order matches
 * the spinner entries. send looks up the spinner positions in those lists. onActivityResult reads
 * a picked file into attachment, and send uses that field to choose between the plain call and the
 * one with an attachment.
 */
package fr.galsavio.fr.ui.fragments.Mail;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.MailManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.NewMailInformation;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a secure message to one of the user's advisors about one of the accounts, with an optional
 * attached file. KEY_ADVISOR preselects the advisor (by functional id); KEY_REPLYID is the message
 * being answered, sent as the message index.
 */
public class NewMailActivity extends BREDActivity {

    public static final String KEY_ADVISOR = "advisor";
    public static final String KEY_REPLYID = "replyId";
    /**
     * Request code that identifies the file picker's result in onActivityResult.
     */
    private static final int REQUEST_ATTACHMENT = 620;

    private Spinner agentSpinner;
    private Spinner accountSpinner;
    private EditText subjectEditText;
    private EditText messageEditText;
    private TextView attachmentTextView;
    private LoadingView loadingView;
    /**
     * Empty until the information arrives; send refuses to send while this list is empty.
     */
    private List<Agent> agents = new ArrayList<>();
    private List<Account> accounts = new ArrayList<>();
    /**
     * Null until a file has been read successfully. A later pick replaces it.
     */
    private DataPart attachment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_mail);

        agentSpinner = findViewById(R.id.agentSpinner);
        accountSpinner = findViewById(R.id.accountSpinner);
        subjectEditText = findViewById(R.id.subjectEditText);
        messageEditText = findViewById(R.id.messageEditText);
        attachmentTextView = findViewById(R.id.attachmentTextView);
        loadingView = findViewById(R.id.loadingView);

        findViewById(R.id.closeButton).setOnClickListener(v -> finish());
        findViewById(R.id.sendButton).setOnClickListener(v -> send());
        findViewById(R.id.attachmentButton).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Pièce jointe"), REQUEST_ATTACHMENT);
        });

        loadingView.setVisibility(View.VISIBLE);
        new MailManager().retrieveNewMailInformation(new Callback<NewMailInformation>() {
            @Override
            public void success(NewMailInformation information) {
                loadingView.setVisibility(View.GONE);
                if (information != null) {
                    // A null answer leaves both spinners empty, so send shows the required-fields
                    // alert.
                    showInformation(information);
                }
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                AlertDialogBuilder.errorDialog(error, NewMailActivity.this);
            }
        });
    }

    private void showInformation(NewMailInformation information) {
        agents = information.mesAgents;
        accounts = information.mesComptes;
        String advisor = getIntent().getStringExtra(KEY_ADVISOR);
        List<String> agentNames = new ArrayList<>();
        // Defaults to the first advisor when there is no extra or no match. If several advisors
        // match, the loop keeps the last one.
        int selected = 0;
        for (int i = 0; i < agents.size(); i++) {
            agentNames.add(agents.get(i).getIntitule());
            if (advisor != null && advisor.equalsIgnoreCase(agents.get(i).getIdentifiantFonctionnel())) {
                selected = i;
            }
        }
        agentSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, agentNames));
        agentSpinner.setSelection(selected);

        List<String> accountNames = new ArrayList<>();
        for (Account account : accounts) {
            // Builds the label from the trimmed title, a space and the formatted number. When the
            // title is null, only the formatted number is shown.
            accountNames.add((account.intitule != null ? account.intitule.trim() + " " : "") + account.numeroFormate);
        }
        accountSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, accountNames));
    }

    /**
     * Subject and text are required; the message goes with its attachment when one was chosen.
     */
    private void send() {
        String subject = subjectEditText.getText().toString().trim();
        String message = messageEditText.getText().toString().trim();
        // An empty agents list is rejected here because the lookup below indexes it by the spinner
        // position.
        if (agents.isEmpty() || subject.isEmpty() || message.isEmpty()) {
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Merci de choisir un conseiller et de renseigner l'objet et le message.", null);
            return;
        }
        // The spinner position indexes agents directly, since both were built in the same order in
        // showInformation.
        String idAgent = agents.get(agentSpinner.getSelectedItemPosition()).getIdentifiantFonctionnel();
        // The account is sent as an empty string when the user has no account to choose from.
        String account = accounts.isEmpty() ? "" : accounts.get(accountSpinner.getSelectedItemPosition()).numero;
        // Null when the activity was not opened as a reply.
        String index = getIntent().getStringExtra(KEY_REPLYID);

        Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public void success(Boolean sent) {
                loadingView.setVisibility(View.GONE);
                // The dialog must be acknowledged, and its button closes the activity.
                AlertDialogBuilder.createSimpleMandatoryAlertDialog(NewMailActivity.this, "Message envoyé", "Votre message a bien été envoyé.", (dialog, which) -> finish());
            }

            @Override
            public void failure(BREDError error) {
                loadingView.setVisibility(View.GONE);
                AlertDialogBuilder.errorDialog(error, NewMailActivity.this);
            }
        };
        loadingView.setVisibility(View.VISIBLE);
        // A successfully read file switches to the sending call that takes the DataPart.
        if (attachment != null) {
            new MailManager().sendMailPJDataPart(idAgent, account, subject, null, message, index, attachment, callback);
        } else {
            new MailManager().sendMail(idAgent, account, subject, null, message, index, callback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that returns a content URI is handled. Cancelling the picker
        // keeps the previous attachment.
        if (requestCode == REQUEST_ATTACHMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                // The last path segment is the fallback name, used when the provider gives no
                // display name.
                String name = uri.getLastPathSegment();
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    // getColumnIndex returns -1 when the provider has no display-name column, so
                    // the column is checked before it is read.
                    if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                        name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }
                // The whole file is read into memory. Its MIME type comes from the content
                // resolver and may be null.
                attachment = new DataPart(name, FileUtils.getBytes(inputStream), getContentResolver().getType(uri));
                attachmentTextView.setText(name);
            } catch (Exception e) {
                // Any failure leaves attachment unchanged, because the field is assigned only
                // after the bytes have been read.
                AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande", "Le fichier n'a pas pu être lu.", null);
            }
        }
    }
}
