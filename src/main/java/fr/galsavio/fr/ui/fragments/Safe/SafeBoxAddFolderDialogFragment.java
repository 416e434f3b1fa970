/*
 * Asks the user for a folder name in a dialog and hands the typed text to a registered listener.
 * When the dialog starts, the text field takes focus. Validating calls the listener if one is set,
 * hides the soft keyboard and closes the dialog. The listener must be registered through the
 * setter before the user validates, or the name is lost.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

public class SafeBoxAddFolderDialogFragment extends DialogFragment {


    /**
     * Receives the text exactly as typed; it may be empty, since nothing here checks it.
     */
    public interface AddFolderDialogListener {
        void onFinishAddFolderyDialog(String folderName);
    }

    private AddFolderDialogListener listener;
    private EditText folderNameEditText;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_dialog_add_folder, container);
        getDialog().setTitle("Nom du dossier");
        getDialog().setCanceledOnTouchOutside(true);

        folderNameEditText = (EditText) fragmentView.findViewById(R.id.folderNameEditText);


        AppCompatButton validButton = (AppCompatButton) fragmentView.findViewById(R.id.validButton);
        validButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set the name is dropped, but the keyboard is still hidden and
                // the dialog still closes.
                if (listener != null) {
                    listener.onFinishAddFolderyDialog(folderNameEditText.getText().toString());
                }

                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(folderNameEditText.getWindowToken(), 0);
                // The keyboard is hidden first because the field's window token is only useful
                // while the dialog window still exists.
                dismiss();
            }
        });

        return fragmentView;

    }

    // request focus as soon as the dialog appears
    @Override
    public void onStart() {
        super.onStart();
        // The field is assigned in onCreateView, which the framework runs before onStart, so it is
        // set here.
        folderNameEditText.requestFocus();
    }


    public void setAddFolderDialogListener(AddFolderDialogListener listener) {
        this.listener = listener;
    }


}
