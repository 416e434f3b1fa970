/*
 * Assistance screen with two actions that take a View. requestRecall checks the length of a typed
 * phone number, posts a callback request with it, and shows a dialog for success or failure.
 * requestCall reads the phone number from the label of the tapped button and passes it to
 * PhoneCallManager.
 */
package fr.galsavio.fr.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.PhoneCallManager;

import java.util.HashMap;

public class AssistanceActivity extends BREDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assistance);
    }

    public void requestRecall(View view) {
        final EditText phoneEditText = findViewById(R.id.phoneEditText);
        String phoneText = phoneEditText.getText().toString();

        // Only lengths 10 to 15 pass: "0123456789" is accepted, while 9 or 16 characters show the
        // error dialog. An empty string already fails the length test. The characters are not
        // checked to be digits.
        if ("".equalsIgnoreCase(phoneText)
                || phoneText.length() <= 9
                || phoneText.length() >= 16) {
            AlertDialogBuilder.createSimpleAlertDialog(AssistanceActivity.this,
                    "Échec de la demande",
                    "Le numéro de téléphone doit comporter 10 chiffres.",
                    null);
            return;
        }

        // Form fields for the request: the request type, the number to call back and a fixed
        // button code.
        final HashMap<String, String> params = new HashMap<>();
        params.put("t", "httpCall");
        params.put("callee", phoneText);
        params.put("codeBouton", "BRED6016");

        // The server base comes from the "bank.server.url" system property, with a built-in
        // default when it is unset. The service path is appended to it.
        BREDVolleyApiClient.getInstance().postStringRequest(System.getProperty("bank.server.url", "https://wcb.linkeo.com") + "/wcbFrontal/services.do",
                params,
                new Callback<String>() {
                    @Override
                    public void success(String aString) {
                        // The response can arrive after the user has left the screen. Showing a
                        // dialog on a finishing or destroyed activity would fail, so it is
                        // skipped.
                        if (!isFinishing() && !isDestroyed()) {
                            AlertDialogBuilder.createSimpleAlertDialog(AssistanceActivity.this,
                                    "Merci",
                                    "Votre demande a été prise en compte et un conseiller va prendre bientôt contact avec vous.",
                                    null);
                        }
                    }

                    @Override
                    public void failure(BREDError error) {
                        if (!isFinishing() && !isDestroyed()) {
                            AlertDialogBuilder.createSimpleAlertDialog(AssistanceActivity.this,
                                    "Connexion",
                                    "Problème durant la connexion.",
                                    null);
                        }
                    }
                });
    }

    public void requestCall(View view) {
        // Only button views trigger a call. Their visible label is used as the phone number, so
        // the layout must show a dialable number on the button.
        if (view instanceof AppCompatButton) {
            String phone = ((Button) view).getText().toString();
            PhoneCallManager phoneCallManager = new PhoneCallManager(this);
            phoneCallManager.askForPhoneCall(phone,
                    "Coût d'une communication locale.",
                    phone);
        }
    }
}
