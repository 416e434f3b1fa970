/*
 * Shows an existing transfer for editing and sends the user's changes in two steps. onCreate reads
 * the Transfer that newInstance stored in the arguments, and onCreateView shows one of two
 * containers: one where the execution date can be changed, and one where only the last due date
 * can be changed. The modify button calls a confirm method, which sends the edited values to a
 * validation call on TransferManager. If validation succeeds, a dialog asks the user to confirm,
 * and its positive button calls the matching modify method, which sends a freshly built map to the
 * update call and leaves the screen on success. Both steps share loadingView and report failures
 * through the host activity's error manager.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.TransferManager;
import fr.galsavio.fr.data.models.Transfer.Transfer;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.OnBackPressListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TransferModifyFragment extends BREDFragment  implements OnBackPressListener {

    /**
     * Bundle key under which newInstance stores the transfer and onCreate reads it back.
     */
    private static String KEY_TRANSFER = "transfer";

    private Transfer transfer;
    private TextView compteACrediter,compteADebiter,datePremiereEcheance,periodicite;
    private EditText montant,libelle;
    private AppCompatButton dateExecution,dateEcheance,cancelButton,modifyButton;
    private LinearLayout permanentContainer,ponctuelContainer;
    private LoadingView loadingView;
    /**
     * Set only in onCreateView. It is true when the transfer is enCours, has a detail and its
     * codeType equals "C" ignoring case, and it decides both the visible container and which
     * confirm method the modify button calls.
     */
    private boolean isTransferPontcuel = false;

    /**
     * The transfer goes into the arguments bundle as a Serializable, so it comes back with the
     * arguments when the fragment is re-created.
     */
    public static TransferModifyFragment newInstance(Transfer transfer){
        TransferModifyFragment fragment = new TransferModifyFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TRANSFER,transfer);

        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, transfer stays null and onCreateView fails when it reads
        // transfer.enCours, so instances are expected to come from newInstance.
        if(getArguments() != null){
            transfer = (Transfer) getArguments().getSerializable(KEY_TRANSFER);
        }
    }

    /**
     * Binds every widget used later. It must run before the rest of onCreateView, because the
     * branches and click handlers all use these references.
     */
    private void initView(View view){
        compteADebiter = view.findViewById(R.id.compteADebiter);
        compteACrediter = view.findViewById(R.id.compteACrediter);
        montant = view.findViewById(R.id.montant);
        libelle = view.findViewById(R.id.libelle);
        periodicite = view.findViewById(R.id.periodicite);
        dateEcheance = view.findViewById(R.id.dateEcheance);
        datePremiereEcheance = view.findViewById(R.id.datePremiereEcheance);
        cancelButton = view.findViewById(R.id.cancelButton);
        modifyButton = view.findViewById(R.id.modifyButton);
        permanentContainer = view.findViewById(R.id.permanentContainer);
        ponctuelContainer = view.findViewById(R.id.ponctuelContainer);
        dateExecution = view.findViewById(R.id.dateExecution);
        loadingView = view.findViewById(R.id.loadingView);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_modify, container, false);

        initView(view);

        // Both conditions must hold. Otherwise the flag stays false and the permanent branch runs,
        // and that branch also reads transfer.detail.
        if(transfer.enCours && transfer.detail != null){
            if(transfer.codeType != null && transfer.codeType.equalsIgnoreCase("C")){
                isTransferPontcuel = true;
            }
        }

        if(isTransferPontcuel){
            ponctuelContainer.setVisibility(View.VISIBLE);
            permanentContainer.setVisibility(View.GONE);

            // The picker always opens on this initial due date, because the date listener updates
            // only the button text and never this calendar.
            Calendar calDateEcheance = GregorianCalendar.getInstance();
            // dateEcheance is read as milliseconds since the epoch.
            calDateEcheance.setTime(new Date(transfer.detail.dateEcheance));
            dateExecution.setText(DateFormatter.format("dd/MM/yyyy",calDateEcheance.getTime()));

            periodicite.setText(transfer.detail.codePeriodeReglement);
            montant.setText(transfer.montant.valeur+"");
            // Puts each part of the account label on its own line. For example, "A - B" is shown
            // as "A", then a line break, then " B".
            compteADebiter.setText(transfer.detail.debiteur.formatAffichage.replace(" - ","\n "));
            compteACrediter.setText(transfer.detail.crediteur.formatAffichage.replace(" - ","\n "));
            libelle.setText(transfer.detail.motif);

            dateExecution.setOnClickListener(v -> {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),(datePicker,year,month,day) -> {
                    Calendar newDate = Calendar.getInstance();
                    // The picker's month is zero-based, as Calendar.set expects, so it is passed
                    // unchanged. The time of day stays at now, but only the date is formatted.
                    newDate.set(year, month, day);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    // This button text, in dd/MM/yyyy form, is what the confirm and modify methods
                    // later read and send as dateEcheance.
                    dateExecution.setText(sdf.format(newDate.getTime()));
                }, calDateEcheance.get(Calendar.YEAR), calDateEcheance.get(Calendar.MONTH),calDateEcheance.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            });

            cancelButton.setOnClickListener(clickedView -> cancelTransfer());
            // Modify starts the validation step; the update itself runs only after the user
            // accepts the dialog.
            modifyButton.setOnClickListener(clickedView -> confirmModifyTransferPonctuel());

        }else{
            permanentContainer.setVisibility(View.VISIBLE);
            ponctuelContainer.setVisibility(View.GONE);

            Calendar calDateEcheance = GregorianCalendar.getInstance();

            // The first due date is shown read-only; only the last due date can be edited in this
            // branch.
            String calDatePremiereEcheance = DateFormatter.formatForDisplayFromTimeInMillis(transfer.detail.datePremierEcheanceReglement);
            // The editable date starts at the last due date, and the picker opens on it each time.
            calDateEcheance.setTime(new Date(transfer.detail.dateDernierEcheanceReglement));
            dateEcheance.setText(DateFormatter.format("dd/MM/yyyy",calDateEcheance.getTime()));

            periodicite.setText(transfer.detail.codePeriodeReglement);
            montant.setText(transfer.montant.valeur+"");
            compteADebiter.setText(transfer.detail.debiteur.formatAffichage.replace(" - ","\n "));
            compteACrediter.setText(transfer.detail.crediteur.formatAffichage.replace(" - ","\n "));
            libelle.setText(transfer.detail.motif);
            datePremiereEcheance.setText(calDatePremiereEcheance);

            dateEcheance.setOnClickListener(v -> {
               DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),(datePicker,year,month,day) -> {
                   Calendar newDate = Calendar.getInstance();
                   newDate.set(year, month, day);
                   SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                   // This text becomes the dateFin value sent by confirmModifyTransferPermanent
                   // and modifyTransferPermanent.
                   dateEcheance.setText(sdf.format(newDate.getTime()));
               }, calDateEcheance.get(Calendar.YEAR), calDateEcheance.get(Calendar.MONTH),calDateEcheance.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            });

            cancelButton.setOnClickListener(clickedView -> cancelTransfer());

            modifyButton.setOnClickListener(clickedView -> confirmModifyTransferPermanent());


        }



        return  view;
    }

    /**
     * Leaves the screen through the activity's back handling. Both the cancel button and a
     * successful update use it, and it does nothing when the fragment is detached.
     */
    private void cancelTransfer(){
      if(getActivity() != null){
          getActivity().onBackPressed();
      }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            if (getChildFragmentManager().getFragments() != null && getChildFragmentManager().getFragments().size() > 0) {
                for (Fragment fragment : getChildFragmentManager().getFragments())
                    if(fragment != null) fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }


    @Override
    public boolean onBackPressed() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ModifyPermanentTransfert"));

        if (getChildFragmentManager().getBackStackEntryCount() == 0) return false;
        getChildFragmentManager().popBackStackImmediate();

        return true;
    }

    /**
     * Second step for the one-off case. It builds the request map again from the current field
     * values, with the same keys as confirmModifyTransferPonctuel, and sends it to
     * updatePonctuelTransfer.
     */
    private void modifyTransferPonctuel(){
        // Every space is removed from the label before it is sent. For example, "Loyer mars"
        // becomes "Loyermars".
        String libelleTheirs = libelle.getText().toString().replace(" ","");
        String dateEc = dateExecution.getText().toString();
        String montantTheirs = montant.getText().toString();

        // Only empty text is turned away with the toast. Text that is still not a number after the
        // comma swap makes Double.parseDouble throw NumberFormatException, and nothing here
        // catches it.
        if(!montantTheirs.isEmpty() && !montantTheirs.equalsIgnoreCase("")){

            // The comma is swapped for a dot so that French-style input such as "12,5" parses as
            // 12.5.
            double montantValue = Double.parseDouble(montant.getText().toString().replace(',', '.'));

            HashMap queryData = new HashMap();
            queryData.put("compteDebite",transfer.detail.debiteur.numeroCompte);
            queryData.put("dateEcheance",dateEc);
            // The transfer is identified to the server by its indexType.
            queryData.put("index",transfer.indexType);
            queryData.put("montant",montantValue+"");
            queryData.put("motif",libelleTheirs);

            // The spinner starts before the request, and both callback branches close it.
            if(loadingView != null) loadingView.start();

            TransferManager transferManager = new TransferManager();

            transferManager.updatePonctuelTransfer(queryData, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    // A successful update leaves the screen through cancelTransfer.
                    cancelTransfer();

                    if(loadingView != null) loadingView.close();
                }

                @Override
                public void failure(BREDError error) {

                    if(loadingView != null) loadingView.close();

                    // The host activity is cast to BREDActivity, so this fragment has to be hosted
                    // by one for errors to be reported.
                    if(getActivity() != null){
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }else{
            Toast.makeText(getContext(),"Vous devez renseigner un montant.",Toast.LENGTH_LONG).show();
        }

    }
    /**
     * First step for the one-off case. It sends the edited values to validModifyPonctuelTransfer
     * and asks the user to confirm only if that call succeeds.
     */
    public void confirmModifyTransferPonctuel(){
        String montantString = montant.getText().toString();
        Log.e("debug","Montant : "+montantString);
        if(!montantString.isEmpty() && !montantString.equalsIgnoreCase("")){
            double montantPonctuel = Double.parseDouble(montant.getText().toString().replace(',', '.'));
            // The pattern is a single literal space, so replaceAll gives the same result as the
            // replace used in modifyTransferPonctuel.
            String libelleTheirs = libelle.getText().toString().replaceAll(" ","");
            String dateExeXtheirs = dateExecution.getText().toString();

            HashMap queryData = new HashMap();
            queryData.put("compteDebite",transfer.detail.debiteur.numeroCompte);
            queryData.put("dateEcheance",dateExeXtheirs);
            queryData.put("index",transfer.indexType);
            // The amount is sent as a double's string form. For example, "12" becomes "12.0" and
            // "12,5" becomes "12.5".
            queryData.put("montant",montantPonctuel+"");
            queryData.put("motif",libelleTheirs);

            if(loadingView != null) loadingView.start();

            TransferManager transferManager = new TransferManager();

            transferManager.validModifyPonctuelTransfer(queryData, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {

                    // If the fragment is detached when the response arrives, no dialog is shown,
                    // but the spinner below is still closed.
                    if(getContext() != null){
                        AlertDialog.Builder builer = new AlertDialog.Builder(getContext());
                        builer.setMessage("Je confirme les modifications apportées au virement.");
                        builer.setCancelable(true);
                        builer.setTitle("Modification");
                        // Valider runs modifyTransferPonctuel, which reads the fields again and
                        // starts the spinner for the second request.
                        builer.setPositiveButton("Valider", (dialog, which) -> {
                            modifyTransferPonctuel();
                            dialog.cancel();
                        });
                        builer.setNegativeButton("Annuler", (dialog, which) -> {
                            dialog.cancel();
                        });

                        AlertDialog alertDialog = builer.create();
                        alertDialog.show();
                    }

                    // The spinner closes as soon as the dialog is shown, so it is not visible
                    // while the user decides.
                    if(loadingView != null) loadingView.close();
                }

                @Override
                public void failure(BREDError error) {

                    if(loadingView != null) loadingView.close();

                    if(getActivity() != null){
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }else{
            Toast.makeText(getContext(),"Vous devez renseigner un montant.",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Second step for the permanent case. It works like modifyTransferPonctuel but calls
     * updatePermanentTransfer and sends the date under dateFin instead of dateEcheance.
     */
    private void modifyTransferPermanent(){
        String libelleTheirs = libelle.getText().toString().replace(" ","");
        String dateEc = dateEcheance.getText().toString();
        String montantTheirs = montant.getText().toString();

        if(!montantTheirs.isEmpty() && !montantTheirs.equalsIgnoreCase("")) {

            double montantValue = Double.parseDouble(montant.getText().toString().replace(',', '.'));

            HashMap queryData = new HashMap();
            queryData.put("compteDebite", transfer.detail.debiteur.numeroCompte);
            // The date comes from the dateEcheance button, which holds either the initial last due
            // date or the date picked by the user.
            queryData.put("dateFin", dateEc);
            queryData.put("index", transfer.indexType);
            queryData.put("montant", montantValue + "");
            queryData.put("motif", libelleTheirs);

            if (loadingView != null) loadingView.start();

            TransferManager transferManager = new TransferManager();

            transferManager.updatePermanentTransfer(queryData, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {
                    // As in the one-off case, success leaves the screen through the activity's
                    // back handling.
                    cancelTransfer();

                    if (loadingView != null) loadingView.close();
                }

                @Override
                public void failure(BREDError error) {

                    if (loadingView != null) loadingView.close();

                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), "Vous devez renseigner un montant.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * First step for the permanent case. It sends the values to validModifyPermanentTransfer, and
     * on success shows a dialog whose Valider button calls modifyTransferPermanent.
     */
    public void confirmModifyTransferPermanent(){
        String montantString = montant.getText().toString();
        Log.e("debug","Montant : "+montantString);
        if(!montantString.isEmpty() && !montantString.equalsIgnoreCase("")) {
            double montantPonctuel = Double.parseDouble(montant.getText().toString().replace(',', '.'));
            String libelleTheirs = libelle.getText().toString().replaceAll(" ", "");
            String dateExeXtheirs = dateEcheance.getText().toString();

            HashMap queryData = new HashMap();
            queryData.put("compteDebite", transfer.detail.debiteur.numeroCompte);
            queryData.put("dateFin", dateExeXtheirs);
            queryData.put("index", transfer.indexType);
            // Despite its name, montantPonctuel holds the permanent transfer's amount here; it is
            // sent as a double's string form, as in the one-off path.
            queryData.put("montant", montantPonctuel + "");
            queryData.put("motif", libelleTheirs);

            if (loadingView != null) loadingView.start();

            TransferManager transferManager = new TransferManager();

            transferManager.validModifyPermanentTransfer(queryData, new Callback<Boolean>() {
                @Override
                public void success(Boolean response) {

                    // If the fragment is detached when the response arrives, the dialog is skipped
                    // and the update never runs.
                    if (getContext() != null) {
                        AlertDialog.Builder builer = new AlertDialog.Builder(getContext());
                        builer.setMessage("Je confirme les modifications apportées au virement permanent.");
                        builer.setCancelable(true);
                        builer.setTitle("Modification");
                        builer.setPositiveButton("Valider", (dialog, which) -> {
                            modifyTransferPermanent();
                            dialog.cancel();
                        });
                        builer.setNegativeButton("Annuler", (dialog, which) -> {
                            dialog.cancel();
                        });

                        AlertDialog alertDialog = builer.create();
                        alertDialog.show();
                    }

                    if (loadingView != null) loadingView.close();
                }

                @Override
                public void failure(BREDError error) {

                    if (loadingView != null) loadingView.close();

                    // Failures of the validation call are reported the same way as update
                    // failures.
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }else{
            Toast.makeText(getContext(), "Vous devez renseigner un montant.", Toast.LENGTH_LONG).show();
        }
    }

}
