/*
 * Shows a full-screen dialog where the user can enter a new personal or professional email
 * address, or both. The current addresses from the shared User appear as hints. Confirming hides
 * the keyboard and checks the format with checkInfo; only if that passes does changeMailRequest
 * post the non-empty addresses while the loading view is visible. On success the User fields are
 * updated, the listener set through setListener is notified and the dialog closes. On failure the
 * error goes to the host activity's error manager and the dialog stays open.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.BredAppCompatButtonV5;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangeMailDialogFragment extends DialogFragment {


    private EditText mailPerso;
    private EditText mailPro;
    private LoadingView loadingView;
    /**
     * Called only after a successful request; if it is null the change is still saved to the User,
     * but nothing else is told.
     */
    public ChangeMailListener mListener;

    public void setListener(ChangeMailListener mListener){
        this.mListener = mListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_mail_preference, container, false);


        mailPerso = v.findViewById(R.id.mailPerso);
        mailPro = v.findViewById(R.id.mailPro);
        loadingView = v.findViewById(R.id.loadingView);
        AppCompatTextView advertisingText = v.findViewById(R.id.advertText);
        advertisingText.setText(getString(R.string.mail_advertising));

        TextView description = v.findViewById(R.id.description);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml lets the string resource contain links, and the LinkMovementMethod set
        // just above makes them clickable.
        description.setText(Html.fromHtml(getResources().getString(R.string.parameters_change_new_mail_rule2)));

        // The existing addresses are shown as hints, not as text, so a field the user leaves alone
        // reads as empty and is left out of the request.
        User user = UserManager.getUser();
        String email = user.emailPerso;
        String email2 = user.emailPro;
        if (email != null){
            mailPerso.setHint(email);
        }
        if (email2 != null){
            mailPro.setHint(email2);
        }

        Button yesBtn = (AppCompatButton) v.findViewById(R.id.confirmButton);

        BredAppCompatButtonV5 noBtn = v.findViewById(R.id.cancelButton);
        noBtn.setOnClickListener(view1 -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            ChangeMailDialogFragment.this.dismiss();
        });
        yesBtn.setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            // When validation fails the dialog stays open and the bad field shows its error.
            if (checkInfo()){
                changeMailRequest(mailPerso.getText().toString(), mailPro.getText().toString());
            }
        });


        return v;
    }


    /**
     * Empty fields pass. The fields are checked in order and the first invalid one gets the error
     * and stops the check, so when both are wrong only the personal field is marked.
     */
    private boolean checkInfo(){
        String emailPerso = mailPerso.getText().toString();
        String emailPro = mailPro.getText().toString();

        if (!emailPerso.isEmpty() && !emailPerso.equalsIgnoreCase("")) {
            if (!isEmailValid(emailPerso)) {
                mailPerso.setError("Le format de l'email est erroné");
                return false;
            }
        }

        if (!emailPro.isEmpty() && !emailPro.equalsIgnoreCase("")) {
            if (!isEmailValid(emailPro)) {
                mailPro.setError("Le format de l'email est erroné");
                return false;
            }
        }
        return true;
    }

    public static boolean isEmailValid(String email){

        if (email != null && !email.equalsIgnoreCase("")) {
            Pattern EMAIL_PATTERN = Pattern.compile(
                    "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
                    Pattern.CASE_INSENSITIVE);

            return EMAIL_PATTERN.matcher(email).matches();
        }else{
            return true;
        }
    }

    /**
     * La dialog doit occuper la largeur totale de l'écran.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, and
        // onCreateDialog runs before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // MATCH_PARENT in both directions makes the dialog fill the screen instead of using the
        // default dialog size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Sends only the non-empty addresses; "emailPart" carries the personal one. With both empty no
     * request is made, the loading view is hidden again and an alert is shown.
     */
    public void changeMailRequest(String personAdress, String proAdress) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        String url = Config.getBaseURL() + "/applications/gestionEmail/modificationAdresseMail";

        final BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> parameters = new HashMap<>();
        if (personAdress != null && !personAdress.isEmpty()) {
            parameters.put("emailPart", personAdress);
        }
        if (proAdress != null && !proAdress.isEmpty()) {
            parameters.put("emailPro", proAdress);
        }

        if ((personAdress != null && !personAdress.isEmpty()) || (proAdress != null && !proAdress.isEmpty())) {
            apiClient.post(url, "changeMailRequest", parameters, new Callback<JSONObject>() {
                @Override
                public void success(final JSONObject response) {
                    // Only the addresses that were sent overwrite the User fields, so a field left
                    // empty keeps the stored value.
                    User user = UserManager.getUser();

                    if (personAdress != null && !personAdress.isEmpty()) {
                        user.emailPerso =personAdress;

                    }

                    if (proAdress != null && !proAdress.isEmpty()) {
                        user.emailPro = proAdress;

                    }
                    if (mListener != null){
                        // The listener receives the raw arguments, so an address that was not sent
                        // arrives as an empty string.
                        mListener.update(personAdress, proAdress);
                    }
                    dismiss();
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }
                    // The fragment may already be detached when the response arrives. The host
                    // activity is cast to BREDActivity so the error can be reported through its
                    // error manager.
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }else{
            // The loading view was made visible at the start of the method, so it is hidden again
            // before the alert appears.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(),"Information","Vous devez renseigner un email", null);
        }
    }
}
