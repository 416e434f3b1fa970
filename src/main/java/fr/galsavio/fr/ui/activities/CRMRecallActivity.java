/*
 * Lets the user ask to be called back or dial a number from a CRM offer screen. onCreate recolors
 * the texts and relabels the call button for pro users. requestRecall checks the typed number and
 * posts a callback request, and requestCall opens a confirmation dialog that starts the dialer.
 * Both paths set userAction, which onBackPressed reads to decide whether leaving posts a refusal
 * event.
 */
package fr.galsavio.fr.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.HashMap;

public class CRMRecallActivity extends BREDActivity {

    /**
     * Set by a valid recall request and by confirming the call dialog; once true, going back posts
     * no refusal.
     */
    private boolean userAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm_recall);

        // A user counts as pro when univers matches SPACE_PRO ignoring case; with no user the
        // layout's default look stays.
        if(UserManager.getUser() != null && UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers)){
            TextView subtitleText = (TextView)findViewById(R.id.subtitleText);
            TextView openingTimeText = (TextView)findViewById(R.id.openingTimeText);
            subtitleText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.crm_pro));
            openingTimeText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.crm_pro));

            AppCompatButton recallButton = (AppCompatButton)findViewById(R.id.callButton);
            recallButton.setText(getResources().getString(R.string.crm_phone_pro));
        }


    }

    public void requestRecall(View view) {

        String phoneNumber = ((EditText)findViewById(R.id.phoneEditText)).getText().toString();

        // Only lengths 10 to 15 pass: "0612345678" (10 characters) is sent, "061234567" (9) gets
        // the alert. Length alone is checked, not whether the characters are digits.
        if ("".equalsIgnoreCase(phoneNumber) || phoneNumber.length() <= 9 || phoneNumber.length() >= 16) {
            AlertDialogBuilder.createSimpleAlertDialog(this, "Échec de la demande",
                "Le numéro de téléphone doit comporter 10 chiffres.", null);
        }else {
            HashMap<String, String> params = new HashMap<>();
            params.put("t", "httpCall");
            params.put("callee", phoneNumber);
            // getUser() is checked here as in onCreate; without a pro user the default button code
            // is used.
            if(UserManager.getUser() != null && UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers))
                params.put("codeBouton","YOUR_PRO_BUTTON_CODE");
            else
                params.put("codeBouton","YOUR_BUTTON_CODE");

            // The request runs asynchronously, so the result dialogs appear later from the
            // callback.
            BREDVolleyApiClient.getInstance().postStringRequest("https://wcb.linkeo.com/wcbFrontal/services.do", params, new Callback<String>() {

                @Override
                public void success(String response) {
                    // The dialog is shown only while isStillActive is true, so a reply arriving
                    // after the screen has gone shows nothing.
                    if (isStillActive) {
                        AlertDialogBuilder.createSimpleAlertDialog(CRMRecallActivity.this, "Merci", "Votre demande a été prise en compte et un conseiller va prendre bientôt contact avec vous.", null);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (isStillActive){
                        AlertDialogBuilder.createSimpleAlertDialog(CRMRecallActivity.this, "Connexion", "Problème durant la connexion.", null);
                    }
                }
            });
            // Set as soon as the request is issued, before any reply, so a failed request still
            // counts as a user action.
            userAction = true;
            CRMManager.postEvent("clic_EtreRappele");
        }
    }

    public void requestCall(View view) {
        String name;

        if (view instanceof AppCompatButton) {
            name = ((Button) view).getText().toString();

            // The button's own label is used as both the dialog name and the dialed number, so the
            // pro label set in onCreate changes what is dialed.
            String phoneNumber = ((Button) view).getText().toString();

            showCallDialog(name, "Appel non surtaxé.\nCoût d'un appel local, selon l'opérateur de l'appelant.", phoneNumber, Intent.ACTION_DIAL);
        }
    }

    @Override
    public void onBackPressed() {
        // Refusal is posted only when neither a recall nor a confirmed call happened first.
        if (!userAction) {
            CRMManager.postEvent("clic_RefuserOffre");
        }
        finish();
    }

    private void showCallDialog(String name, String details, final String phoneNubmer, final String action) {
        AlertDialogBuilder.createCancelableAlertDialog(this, "Appeler " + name + " ?", details,
            "Appeler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        String uri = "tel:" + phoneNubmer;
                        // ACTION_DIAL opens the dialer with the number filled in; if no activity
                        // can take it, the exception skips the event and shows the toast.
                        startActivity(new Intent(action, Uri.parse(uri)));
                        CRMManager.postEvent("clic_Appel");
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                    }
                    // Runs even after a failed start, so back will not post a refusal after the
                    // user confirmed.
                    userAction = true;

                }
            });
    }
}
