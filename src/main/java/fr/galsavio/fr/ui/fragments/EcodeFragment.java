/*
 * Shows an E-code for the current user and lets the user copy it or generate a new one.
 * onCreateView wires both buttons and immediately calls regenerateECode. That method keeps the
 * session alive, then after a one-second delay asks for server time, falling back to the device
 * clock on failure. The time, cut into ten-second units, goes to generateECodeWithDate, which
 * computes the code from the user's id and technical key and shows it upper-cased.
 */
package fr.galsavio.fr.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;

import java.util.Locale;

/**
 * Fragment de génération d'un E-code.
 */
public class EcodeFragment extends BREDFragment {


    private EditText ecodeEditText;
    private ProgressBar spinner;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_ecode, container, false);
        ecodeEditText = (EditText) contentView.findViewById(R.id.generatedEcodeEditText);
        spinner = (ProgressBar) contentView.findViewById(R.id.spinner);

        AppCompatButton copyButton = (AppCompatButton) contentView.findViewById(R.id.copyButton);
        copyButton.setOnClickListener(view -> copyECode());

        AppCompatButton regenerateButton = (AppCompatButton) contentView.findViewById(R.id.regenerateButton);
        regenerateButton.setOnClickListener(view -> regenerateECode());

        regenerateECode();

        return contentView;
    }


    /**
     * Copies the field's text. Before Honeycomb it uses the text-only clipboard, and afterwards a
     * plain-text ClipData labelled E-CODE. Any exception is printed and reported in an alert.
     */
    @SuppressLint("NewApi")
    private void copyECode() {
        try {
            String ecode = ecodeEditText.getText().toString();
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(ecode);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("E-CODE", ecode);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Une erreur est survenue lors de la copie de l'E-Code dans le presse-papier.", null);
        }
    }

    private void generateECodeWithDate(final Activity activity, long currentDate) {
        try {
            // A null current user throws here and ends in the catch below, which hides the spinner
            // and shows the alert.
            String ecode = CertificatManager.generateCrypt(activity, UserManager.getUser().id, currentDate, UserManager.getUser().cleTechnique);
            spinner.setVisibility(View.GONE);

            // A null code leaves the field empty, because regenerateECode cleared it beforehand.
            if (ecode != null) {
                ecodeEditText.setText(ecode.toUpperCase(Locale.getDefault()));
            }
        } catch (Exception e) {
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            if (getActivity() != null) {
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Une erreur est survenue lors de la génération de l'E-Code.", null);
            }
        }
    }

    private void regenerateECode() {
        UserManager.keepSessionAlive(new Callback<Boolean>() {
            @Override public void success(Boolean object) {
                ecodeEditText.setText("");
                spinner.setVisibility(View.VISIBLE);
                // The activity is captured before the delay and handed on to the code generator.
                final Activity activity = getActivity();

                // Get server time, falling back to the device clock
                new Handler().postDelayed(() -> {
                    UserManager userManager = new UserManager();
                    userManager.getServerTimeMillis(new Callback<Long>() {
                        @Override public void success(Long object) {
                            // Dividing milliseconds by 10000 counts ten-second steps. For example,
                            // 1,000,000,123,456 ms gives 100,000,012, so every request within the
                            // same ten seconds yields the same value.
                            long currentDate = object / 10000L;
                            generateECodeWithDate(activity, currentDate);
                        }

                        @Override public void failure(BREDError error) {
                            long currentDate = System.currentTimeMillis() / 10000L;
                            generateECodeWithDate(activity, currentDate);
                        }
                    });
                }, 1000);

            }

            // If the keep-alive fails, the spinner is hidden and the previously shown code is left
            // as it was.
            @Override public void failure(BREDError error) {
                spinner.setVisibility(View.GONE);
            }
        });
    }
}
