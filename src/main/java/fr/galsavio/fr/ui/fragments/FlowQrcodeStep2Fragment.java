/*
 * Second step of the QR code flow: the user types an amount and a label for the debit account
 * chosen in step one. Validating parses the amount and then sends the trimmed account number,
 * amount and label to TransferManager.createQRCode. On success the form container is hidden and
 * the QR container shows a bitmap of the returned link, plus the amount and motif from the
 * response. The terminate button leaves the flow for FlowTransferHomeFragment.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.WriterException;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Transfer.TransferQRCode;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.Flows.FlowTransferHomeFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.components.BREDCompoundFieldNew;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class FlowQrcodeStep2Fragment extends BREDFragment {

    private LoadingView        loadingView;
    private BREDCompoundFieldNew libelleEditText;
    private BREDCompoundFieldNew amountEditText;
    private AppCompatButton validButton;
    private AppCompatButton    terminateButton;
    private LinearLayout       mainContainer;
    private LinearLayout       qrcodeContainer;
    private AppCompatTextView amount;
    private AppCompatTextView motif;
    private AppCompatImageView imgQRCode;
    private CurrentTransfer transfer;

    /**
     * The transfer built in step one is stored under "TRANSFER_QRCODE" and read back in onCreate.
     */
    public static FlowQrcodeStep2Fragment newInstance(CurrentTransfer transfer) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("TRANSFER_QRCODE", transfer);

        FlowQrcodeStep2Fragment fragment = new FlowQrcodeStep2Fragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {

            // generateQRCode writes montant and reads compteDebite on this object, so it must be
            // set before the validate button is pressed.
            transfer  = (CurrentTransfer)arguments.getSerializable("TRANSFER_QRCODE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Log.i("QrcodeStep2Fragment", "onCreate()");

        View v =  inflater.inflate( R.layout.fragment_flow_qrcode_step2, container, false);

        this.validButton          = v.findViewById(R.id.validButton);
        AppCompatButton cancelButton   = v.findViewById(R.id.cancelButton);
        this.loadingView          = v.findViewById(R.id.loadingView);
        this.libelleEditText      = v.findViewById(R.id.libelleEditText);
        this.amountEditText       = v.findViewById(R.id.amountEditText);
        this.terminateButton      = v.findViewById(R.id.terminateButton);
        this.mainContainer        = v.findViewById(R.id.mainContainer);
        this.qrcodeContainer      = v.findViewById(R.id.qrcodeContainer);
        this.amount               = (AppCompatTextView) v.findViewById(R.id.amount);
        this.motif                = (AppCompatTextView) v.findViewById(R.id.motif);
        this.imgQRCode            = (AppCompatImageView) v.findViewById(R.id.imgQRCode);

        this.terminateButton.setOnClickListener(vw -> finishJob());

        this.validButton.setOnClickListener(vw -> generateQRCode());

        return v;
    }
    /**
     * Runs only while attached to an activity. It first asks MainActivity to show the bottom menu
     * for the home fragment, then replaces the content frame with it under the back-stack name
     * "transferFragment".
     */
    private void finishJob() {
        if (getActivity() != null) {
            FlowTransferHomeFragment flowTransferHomeFragment = new FlowTransferHomeFragment();
            if (MainActivity.thisRef != null)
                MainActivity.thisRef.displayBottomMenu(flowTransferHomeFragment, null);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack("transferFragment");
            ft.replace(R.id.content_frame, flowTransferHomeFragment);
            ft.commit();
        }
    }
    /**
     * Chooses the toast text from the amount field. Empty text gives "Veuillez indiquer un
     * montant.", and text that Double.parseDouble rejects gives the numeric message; for example
     * "12,5" fails because of the comma.
     */
    private void showErrorMessage() {
        String compoundValue = this.amountEditText.getCompoundValue();
        String message       = "";

        if (compoundValue == null ||
             "".equalsIgnoreCase(compoundValue)) {
            message += "Veuillez indiquer un montant.";
        }
        else {
            try {
                // The parsed value is thrown away; the parse only tests whether the text is
                // numeric.
                Double amount = Double.parseDouble(compoundValue);
            }
            catch (NumberFormatException e) {
                message += "Le montant doit être une valeur numérique.";
            }
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
    /**
     * The amount is checked before any request, and an unparsable value shows the message and
     * stops here. The text is sent exactly as typed, so "12.50" goes out as "12.50" and is not
     * reformatted.
     */
    private void generateQRCode(){
        Log.e("FlowQrcodeStep2", "generateQRCode");

        String amountString      = amountEditText.getCompoundValue();

        try {
            Double amount = Double.parseDouble(amountString);
            this.transfer.montant = amountString;
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            showErrorMessage();
            return;
        }

        // The request is made only when step one supplied a debit account.
        if(this.transfer.compteDebite!= null) {
            if (this.loadingView != null)
                this.loadingView.start();

            Log.e("FlowQrcodeStep2", "compteDebite : " + this.transfer.compteDebite);
            Log.e("FlowQrcodeStep2", "amountString : " + amountString);
            Log.e("FlowQrcodeStep2", "motif : " + this.libelleEditText.getCompoundValue());

            // Only the account number is trimmed; the label is sent exactly as entered.
            TransferManager.createQRCode(this.transfer.compteDebite.trim(), amountString, this.libelleEditText.getCompoundValue(), new Callback<TransferQRCode>() {
                @Override
                public void success(TransferQRCode response) {
                    if (loadingView != null)
                    loadingView.close();
                    transfer.montant = amountString;
                    // The callback can arrive after the fragment has left its activity, so the
                    // screen is updated only while it is still attached.
                    if (getActivity() == null)
                        return;
                    showQRCode((BREDActivity) getActivity(), response);
                }

                @Override
                public void failure(BREDError error) {
                    if (loadingView != null)
                        loadingView.close();

                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
        }
        else {
            Log.e("FlowQrcodeStep2", "generateQRCode IBAN NULL");
            if (loadingView != null)
                loadingView.close();
        }
    }
    /**
     * Swaps the form for the QR display. The amount shown is parsed from response.montant with
     * Double.valueOf, so it must be numeric text, and it reflects what the server returned rather
     * than the field.
     */
    public void showQRCode(BREDActivity context, TransferQRCode response){
        mainContainer.setVisibility(View.GONE);
        qrcodeContainer.setVisibility(View.VISIBLE);
        generateQRCODE(context, response.link+"",imgQRCode);

        amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(response.montant)) + " €");
        motif.setText(response.motif);

    }

    /**
     * Sizes the QR code square to three quarters of the shorter screen side. For a 1080 by 2340
     * screen, 1080 is kept and 1080 * 3 / 4 gives 810 px. Multiplying before dividing keeps the
     * integer result from losing more than the final remainder. If encoding fails, the image is
     * left unchanged.
     */
    private static void generateQRCODE(BREDActivity context,String link, AppCompatImageView imgQRCode){
        WindowManager manager = ((WindowManager) context.getSystemService(Activity.WINDOW_SERVICE));
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        smallerDimension = smallerDimension * 3 / 4;

        QRGEncoder qrgEncoder = new QRGEncoder(link, null, "TEXT_TYPE", smallerDimension);
        try {
            imgQRCode.setImageBitmap(qrgEncoder.encodeAsBitmap());
        } catch (WriterException e) {}
    }

}
