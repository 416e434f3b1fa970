/*
 * Dialog for entering a transfer beneficiary's name, IBAN and optional monthly limit, either blank
 * for a new one or prefilled and locked for an existing one. The caller builds it with
 * newInstance, which passes the beneficiaries response used for the maximum limit and help text.
 * The caller also sets the listener, the limit mode and the current beneficiary before the dialog
 * is shown. A text watcher regroups the IBAN as it is typed, and a QR scan can fill the name and
 * IBAN through onActivityResult. The validate button checks the fields, then either reports them
 * to the listener or explains that the limit is too high.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.BeneficiariesResponse;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.IntentIntegrator;
import fr.galsavio.fr.utils.IntentResult;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class AddBeneficiaryDialogFragment extends DialogFragment {

    private AddBeneficiaryDialogListener listener;
    private EditText beneficiaryEditText;
    private EditText ibanEditText;
    private EditText limitEditText;
    /**
     * Set through setCurrentBeneficiary; it is not part of the arguments, so it must be set before
     * onCreateView and onCreateDialog run.
     */
    private ExternalAccount currentBeneficiary;
    private boolean withLimit = false ;
    /**
     * Upper bound for the typed limit; it is 5000 unless the response carries plafondMax with a
     * currency, in which case onCreateView replaces it.
     */
    private double maxLimit = 5000d ;
    private BeneficiariesResponse mBeneficiariesResponse ;

    /**
     * Stores the response in the arguments under "BENEFICIARY" so onCreate can read it back.
     */
    public static AddBeneficiaryDialogFragment newInstance(BeneficiariesResponse mBeneficiariesResponse){
        Bundle bundle = new Bundle() ;

        bundle.putSerializable("BENEFICIARY",mBeneficiariesResponse);
        AddBeneficiaryDialogFragment dialogFragment = new AddBeneficiaryDialogFragment() ;
        dialogFragment.setArguments(bundle) ;
        return dialogFragment ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments() ;
        if(bundle != null){
            mBeneficiariesResponse = (BeneficiariesResponse) bundle.getSerializable("BENEFICIARY") ;
        }
    }

    public AddBeneficiaryDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.fragment_add_beneficiary,null);
        beneficiaryEditText = (EditText)root.findViewById(R.id.beneficiaryEditText);
        ibanEditText = (EditText)root.findViewById(R.id.ibanEditText);
        limitEditText = (EditText)root.findViewById(R.id.limitEditText);
        AppCompatButton cancelButton = (AppCompatButton)root.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        final TextView limitTextView = root.findViewById(R.id.limitText) ;
        ImageButton infoButton = root.findViewById(R.id.infoButton) ;

        // withLimit is read once here, so setWithLimit has to be called before the view is built.
        if(withLimit){
            ((LinearLayout)root.findViewById(R.id.limitLayout)).setVisibility(View.VISIBLE);
        }else {
            ((LinearLayout)root.findViewById(R.id.limitLayout)).setVisibility(View.GONE);
        }

        ibanEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence oldWord, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The replace at the end fires this watcher again; the early return on already
            // formatted text is what ends that second pass.
            @Override
            public void afterTextChanged(Editable editableWord) {
                /* Return if word is correct formated */
                if (isInputCorrect(editableWord, 50, 5, ' ')) {
                    return;
                }

                /* Process input string */
                char[] tab = getDigitArray(editableWord, 40);

                /* Build new string */
                editableWord.replace(0, editableWord.length(), buildCorrecntString(tab, 4, ' '));
            }

            /**
             * Return true if word is previously formated, else return false
             */
            private boolean isInputCorrect(Editable s, int numberDigits, int digitGroup, char separator) {
                boolean isCorrect = s.length() <= numberDigits;
                for (int i = 0; i < s.length(); i++) {
                    // Position i must hold the separator when i + 1 is a multiple of 5 (indexes 4,
                    // 9, 14...) and a letter or digit elsewhere, matching groups of four followed
                    // by a space.
                    isCorrect &= (((i > 0) && ((i+1) % (digitGroup)) == 0) ? separator == s.charAt(i) : Character.isLetterOrDigit(s.charAt(i)));
                }
                return isCorrect;
            }

            /**
             * Buid a new formated string
             */
            private String buildCorrecntString(char[] tab, int digitGroup, char separator) {
                // Inserts a space after every fourth kept character. Example: typing "FR763" gives
                // tab F,R,7,6,3 followed by zero padding, and the result is "FR76 3". A full 40
                // characters yield 49 with separators, within the 50 accepted above.
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < tab.length; i++) {
                    char tempChar = tab[i];
                    // Zero chars are the unused padding left by getDigitArray and are skipped; the
                    // i < tab.length - 1 test keeps a separator from following the last slot.
                    if (!(tempChar == (char) 0)) {
                        str.append(tempChar);
                        if ((i > 0) && (i < (tab.length - 1)) && (i+1)%digitGroup == 0)
                            str.append(separator);
                    }
                }
                return str.toString();
            }

            /**
             * Extract all letters and digits from string
             */
            private char[] getDigitArray(final Editable s, final int maxDigits) {
                // Keeps at most maxDigits letters or digits in order; unfilled slots stay as char
                // 0.
                char[] tab = new char[maxDigits];
                int pos = 0;

                /* Extract letters and digits from the editable */
                for (int i = 0; (i < s.length()) && (pos < maxDigits); i++) {
                    char current = s.charAt(i);
                    if (Character.isLetterOrDigit(current)) {
                        tab[pos++] = current;
                    }
                }
                return tab;
            }

        });

        ImageButton qrcodeButton = (ImageButton)root.findViewById(R.id.qrcodeButton);
        // The scan button is wired only for a new beneficiary. An existing one gets its stored
        // values, its name and IBAN fields are made unfocusable, and the cursor is placed at the
        // end of the limit.
        if(currentBeneficiary ==null)
            qrcodeButton.setOnClickListener((view) -> {
                this.launchQRCodeScan();
            });
        else {
            ibanEditText.setText(currentBeneficiary.iban4);
            ibanEditText.setFocusable(false);
            beneficiaryEditText.setText(currentBeneficiary.libelle);
            beneficiaryEditText.setFocusable(false);
            // Requires plafondMensuel to be non-null for an existing beneficiary.
            limitEditText.setText(""+currentBeneficiary.plafondMensuel.valeur);
            limitEditText.setSelection(limitEditText.getText().length());
        }
        // The label and maxLimit come from the response only when plafondMax and its currency are
        // present; otherwise the label keeps its layout text and maxLimit stays 5000.
        if(mBeneficiariesResponse != null && mBeneficiariesResponse.plafondMax != null
                && mBeneficiariesResponse.plafondMax.monnaie != null ){

            if(limitTextView != null)
                limitTextView.setText("Plafond (max "+ SommeNumberFormat.formatMoney(mBeneficiariesResponse.plafondMax.valeur)
                        +" "+mBeneficiariesResponse.plafondMax.monnaie.symbole+")");

            maxLimit = mBeneficiariesResponse.plafondMax.valeur ;
        }

        // Shows messagePlusInfos from the response, or a default text. Its button switches to the
        // advisor menu item through the host activity when that is a MainActivity, or else through
        // MainActivity.thisRef if it is set.
        infoButton.setOnClickListener( view -> {
            String msgPlus = "Vous pouvez à tout moment augmenter le plafond maximum en contactant votre conseiller en agence." ;

            if(mBeneficiariesResponse != null && mBeneficiariesResponse.messagePlusInfos != null){
                msgPlus = mBeneficiariesResponse.messagePlusInfos ;
            }

            AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Information", msgPlus,"Joindre conseiller",
                    (dialog, which1) -> {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).setSelectedItem(MenuItemKey.ADVISOR);
                        } else {
                            if (MainActivity.thisRef != null) {
                                MainActivity.thisRef.setSelectedItem(MenuItemKey.ADVISOR);
                            }
                        }
                    });
        });

        AppCompatButton validButton = (AppCompatButton)root.findViewById(R.id.validButton);
        validButton.setOnClickListener((view) -> {
            String beneficiaryName = beneficiaryEditText.getText().toString();
            // Spaces inserted by the watcher are stripped, so the listener gets the bare IBAN.
            String iban = ibanEditText.getText().toString().replaceAll(" ","");
            String limit = limitEditText.getText().toString() ;

            // Name and IBAN are always required; the limit is required only when withLimit is set.
            if("".equalsIgnoreCase(iban) || "".equalsIgnoreCase(beneficiaryName) || (withLimit && "".equalsIgnoreCase(limit))){
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Informations manquantes", "Merci de renseigner l'ensemble des paramètres de votre bénéficiaire.",null);
                return;
            }
            View view_focus = null ;

            if(beneficiaryEditText.hasFocus()) view_focus = beneficiaryEditText ;
            else if(ibanEditText.hasFocus()) view_focus = ibanEditText ;
            else if(limitEditText.hasFocus()) view_focus = limitEditText ;

            // Hides the keyboard for whichever field had focus, then clears focus on all three.
            if(view_focus != null){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view_focus.getWindowToken(), 0);
            }

            beneficiaryEditText.clearFocus();
            ibanEditText.clearFocus();
            limitEditText.clearFocus();

            // An empty or unparseable limit leaves limitF at 0, which passes the check below; the
            // listener still receives the limit text as typed, not this number.
            float limitF = 0 ;

            if(limit != null && !limit.isEmpty()) {
                try {
                    limitF = Float.parseFloat(limit);
                }catch (Exception e){}
            }

            // Example: with maxLimit 5000, a limit of "6000" shows the advisor alert and dismisses
            // without calling the listener, while "4999.5" reaches the listener.
            if(limitF > maxLimit){
                String plafondStr = "" ;
                if(mBeneficiariesResponse != null
                        && mBeneficiariesResponse.plafondMax != null && mBeneficiariesResponse.plafondMax.monnaie != null) {
                    plafondStr = SommeNumberFormat.formatMoney(mBeneficiariesResponse.plafondMax.valeur)
                                    +" "+mBeneficiariesResponse.plafondMax.monnaie.symbole;

                    plafondStr = "Le plafond maximal du bénéficiaire est trop élevé.\n\n" +
                            "Sur BREDConnect, le montant du plafond de virement est limité\n à "+plafondStr+".\n\n" +
                            "Vous pouvez à tout moment augmenter le plafond de ce bénéficiaire, au-delà de "+plafondStr+", en contactant un conseiller Bred Direct.";
                }

                // Fallback text for when the response has no maximum with a currency.
                if(plafondStr.isEmpty()) plafondStr = "Le plafond maximal du bénéficiaire est trop élevé.\n\n" +
                        "Sur BREDConnect, le montant du plafond de virement est limité\n à 5 000 €.\n\n" +
                        "Vous pouvez à tout moment augmenter le plafond de ce bénéficiaire en contactant un conseiller Bred Direct.";

                AlertDialogBuilder.createCancelableAlertDialog(getActivity(), "Information", plafondStr,"Joindre conseiller",
                        (dialog, which1) -> {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).setSelectedItem(MenuItemKey.ADVISOR);
                            } else {
                                if (MainActivity.thisRef != null) {
                                    MainActivity.thisRef.setSelectedItem(MenuItemKey.ADVISOR);
                                }
                            }
                        });

                dismiss();
            }else {
                if(listener != null) {
                    listener.onFinishAddBeneficiaryDialog(beneficiaryName, iban,limit);
                }
                dismiss();
            }

        });

        // getDialog is already set here because a DialogFragment builds its dialog in
        // onCreateDialog before calling onCreateView.
        this.getDialog().setCanceledOnTouchOutside(true);

        return root ;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why it is called
        // here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);

        // For an existing beneficiary, where the limit is the only editable field, the keyboard is
        // requested for it once the dialog is shown.
        if(currentBeneficiary != null) {
            dialog.setOnShowListener((dialogInterface) -> {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm.showSoftInput(limitEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        }
        return dialog;

    }

    @Override
    public void onStop() {

        // Hides the keyboard for any view still focused in the activity, so it does not stay open
        // after the dialog stops.
        if(getActivity() != null ) {
            View view_focus = getActivity().getCurrentFocus();
            if (view_focus != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view_focus.getWindowToken(), 0);
            }
        }
        super.onStop();
    }

    public interface AddBeneficiaryDialogListener {
        void onFinishAddBeneficiaryDialog(String name, String iban, String limitStr);
    }
    public void setAddBeneficiaryDialogListener(AddBeneficiaryDialogListener addBeneficiaryDialogListener){
        this.listener = addBeneficiaryDialogListener;
    }

    public void setWithLimit(boolean withLimit) {
        this.withLimit = withLimit;
    }

    public void setCurrentBeneficiary(ExternalAccount currentBeneficiary) {
        this.currentBeneficiary = currentBeneficiary;
    }

    private void launchQRCodeScan(){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any exception while reading the result, such as one from a null content string, is
        // caught and printed, and the fields are left as they were.
        try{
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                final String data = result.getContents();
                // The content is split on dots. Seven parts give the IBAN from part 5, and eight
                // or more also give the name from parts 7 onward, joined without the dots;
                // anything else is used whole as the IBAN. Example: "a.b.c.d.e.FR76X.g.AB.CD" has
                // 9 parts, giving IBAN FR76X and name ABCD. Setting the IBAN passes it through the
                // grouping watcher.
                String[] tab = data.split("\\.");
                if (tab.length == 7){
                    ibanEditText.setText(tab[5]);
                }
                else{
                    if(tab.length >= 8) {
                        String beneName = tab[7];
                        for (int i = 8; i < tab.length; i++){
                            beneName = beneName+tab[i];
                        }
                        beneficiaryEditText.setText(beneName);
                        ibanEditText.setText(tab[5]);
                    }
                    else ibanEditText.setText(data);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


}
