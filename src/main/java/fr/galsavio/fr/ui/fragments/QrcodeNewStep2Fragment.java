/*
 * Shows the details of a QR code payment request reached through a deep link, and confirms the
 * transfer when the user validates. newInstance stores the deep link and a CurrentTransfer in the
 * arguments, and onCreate reads them back before onCreateView fetches the QR code details. A
 * successful fetch keeps the TransferQRCode in mTransferQRCode, which getConfirm copies into
 * mTransfer before calling the confirmation service. A successful confirmation replaces this
 * fragment with the validation screen, passing it both the transfer and the confirmation.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;
import fr.galsavio.fr.data.models.Transfer.TransferQRCode;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class QrcodeNewStep2Fragment extends BREDFragment {

    /**
     * Parsed from the DEEPLINK argument in onCreate; stays null when that argument is absent.
     */
    private Uri deepLink = null;
    private String link = null;
    /**
     * Set only by a successful detail fetch. getConfirm does nothing while it is null.
     */
    private TransferQRCode mTransferQRCode = null;

    private AppCompatTextView description;
    private AppCompatTextView motivation;
    private AppCompatTextView amount;

    private AppCompatButton validButton;
    private AppCompatButton cancelButton;

    private LoadingView loadingView;

    private CurrentTransfer mTransfer = null;

    public static QrcodeNewStep2Fragment newInstance(String deeplink, CurrentTransfer transfer) {
        QrcodeNewStep2Fragment fragment = new QrcodeNewStep2Fragment();
        Bundle args = new Bundle();
        args.putString("DEEPLINK", deeplink);
        args.putSerializable("TRANSFER", transfer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            // The transfer is read back from the key newInstance used. If it is absent, mTransfer
            // stays null.
            mTransfer = (CurrentTransfer) extras.getSerializable("TRANSFER");
            String deeplinkUri = extras.getString("DEEPLINK");
            if(deeplinkUri != null){
                deepLink = Uri.parse(deeplinkUri);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_qrcode_step1, container, false);

        motivation = v.findViewById(R.id.motivation);
        amount = v.findViewById(R.id.amount);
        description = v.findViewById(R.id.description);
        validButton = v.findViewById(R.id.validButton);
        cancelButton = v.findViewById(R.id.cancelButton);


        loadingView = v.findViewById(R.id.loadingView);


        // Cancelling ends the whole hosting activity rather than leaving only this fragment.
        cancelButton.setOnClickListener(v1 -> getActivity().finish());

        IndexPathBredSecure indexPathBredSecure = v.findViewById(R.id.stepper);
        indexPathBredSecure.setTotalIndex(4);
        indexPathBredSecure.indexTarget(1, false);

        validButton.setOnClickListener(v1 -> getConfirm());

        Log.e("DynamicLINK", "QrcodeNewStep2Fragment");
        Log.e("DynamicLINK", "deepLink : " + deepLink);
        // The QR code address may come in a link query parameter of the deep link. When present,
        // it takes priority over the deep link itself.
        link = deepLink != null ? deepLink.getQueryParameter("link") : null;
        Log.d("DynamicLINK", "link : " + link);


        if(link != null) {
            // The id is whatever remains after the fixed QR code address prefix is removed. If the
            // prefix is absent, the whole string is sent as the id.
            String id = link.replaceAll("https://www.bank.example/qrcode/", "");
            Log.d("DynamicLINK", "id : " + id);

            if(loadingView != null) {
                loadingView.start();
            }


            TransferManager.getQRCodeDetail(id, new Callback<TransferQRCode>() {
                @Override
                public void success(TransferQRCode result) {
                    if(loadingView != null) {
                        loadingView.close();
                    }
                    // A null result without an error shows a simple alert and leaves the fields
                    // and mTransferQRCode untouched, so validating does nothing.
                    if (result != null) {
                        mTransferQRCode = result;
                        description.setText(result.nom != null ? result.nom.trim() : "");
                        // montant is converted to Double for formatting and shown with a euro sign
                        // appended.
                        amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(result.montant)) + " €");
                        // The motivation view keeps its layout text when the QR code has no motif.
                        if(result.motif != null)
                            motivation.setText(result.motif);
                    }else{
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Problème lors de la récupération des informations.", null);
                    }
                }
                @Override
                public void failure(BREDError error) {
                    if(loadingView != null) {
                        loadingView.close();
                    }
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }

            });

        }else if(deepLink != null){
            // Without a link parameter, the deep link itself is treated as the QR code address and
            // stripped of the same prefix.
            String id = deepLink.toString().replaceAll("https://www.bank.example/qrcode/", "");
            Log.d("DynamicLINK", "deepLink id : " + id);

            if(loadingView != null) {
                loadingView.start();
            }


            TransferManager.getQRCodeDetail(id, new Callback<TransferQRCode>() {
                @Override
                public void success(TransferQRCode result) {
                    if(loadingView != null) {
                        loadingView.close();
                    }
                    if (result != null) {
                        mTransferQRCode = result;
                        description.setText(result.nom != null ? result.nom.trim() : "");
                        amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(result.montant)) + " €");
                        if(result.motif != null)
                            motivation.setText(result.motif);
                    }else{
                        AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Problème lors de la récupération des informations.", null);
                    }
                }
                @Override
                public void failure(BREDError error) {
                    if(loadingView != null) {
                        loadingView.close();
                    }
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }

            });

        }else{
            // With no deep link, nothing can be fetched, so the dialog's only button closes the
            // activity.
            AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Echec de la demande",
                    "Erreur lors de la récupération des données.\n\nMerci de réessayer ultérieurement.", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    });
        }


        return v;
    }

    /**
     * Requires a transfer from the arguments; clicking validate before the detail call succeeds
     * does nothing, as mTransferQRCode is still null.
     */
    private void getConfirm() {

        if (mTransferQRCode == null) {
            return;
        }
        // qrcodeId and motif are copied as they are, so a null motif overwrites any motif already
        // in the transfer.
        mTransfer.qrcodeId = mTransferQRCode.id;
        mTransfer.motif = mTransferQRCode.motif;
        // Copies the QR code's amount, IBAN and name into the transfer; iban is trimmed and must
        // be non-null, nom is trimmed and a null nom becomes empty.
        mTransfer.montant = "" + mTransferQRCode.montant;
        mTransfer.iban = mTransferQRCode.iban.trim();
        mTransfer.beneficiaryName = "" + (mTransferQRCode.nom != null ? mTransferQRCode.nom.trim() : "");

        if(loadingView != null) {
            loadingView.start();
        }

        // dateEcheance must hold epoch milliseconds as a string; it is overwritten with the
        // display form and restored if the confirmation fails.
        final String dateEcheance = mTransfer.dateEcheance;
        mTransfer.dateEcheance = DateFormatter.formatForDisplayFromTimeInMillis(Long.parseLong(mTransfer.dateEcheance));

        TransferManager.confirmExternalTransfer(mTransfer, new Callback<TransferConfirmation>() {
            @Override
            public void success(TransferConfirmation result) {
                if(loadingView != null) {
                    loadingView.close();
                }
                // On success the transfer keeps the display form of dateEcheance when it is handed
                // to showValidDialog.
                showValidDialog(result);

            }

            @Override
            public void failure(BREDError error) {
                // Restoring the raw milliseconds lets a later validate click parse dateEcheance
                // again; otherwise Long.parseLong would receive the display form.
                mTransfer.dateEcheance = dateEcheance;
                if(loadingView != null) {
                    loadingView.close();
                }
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }


    private void showValidDialog(TransferConfirmation transfer) {
        // isDevise is forced to false on the confirmation before it is passed on.
        transfer.isDevise = false;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The validation fragment replaces this one in the relative_content container and receives
        // the updated mTransfer and the server's confirmation.
        transaction.replace(R.id.relative_content, NewTransferValidationFragment.newInstance(mTransfer, transfer));
        transaction.commit();
    }
}
