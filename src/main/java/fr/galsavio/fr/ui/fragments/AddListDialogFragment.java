/*
 * Dialog for naming an account list and marking it as favorite, prefilled when an existing list
 * with an id is passed through newInstance. The validate button rejects a blank name, hides the
 * keyboard and hands the name and favorite flag to the listener, which the caller must set before
 * showing. Checking the favorite box puts a star icon on the validate button.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.MyAccountList;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Dim;

public class AddListDialogFragment extends DialogFragment {

    private AppCompatButton validButton ;
    private CheckBox favoriteCheckBox ;
    private EditText listNameEditText ;
    private AddListDialogListener listener;
    private MyAccountList currentList;

    /**
     * The list is carried in the arguments under "accountList" and read back in onCreateView.
     */
    public static AddListDialogFragment newInstance(MyAccountList currentList){
        AddListDialogFragment dialogFragment = new AddListDialogFragment() ;
        Bundle bundle = new Bundle() ;
        bundle.putSerializable("accountList",currentList);
        dialogFragment.setArguments(bundle);
        return dialogFragment ;
    }

    public AddListDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_list_add, container);

        Bundle bundle = getArguments() ;

        if(bundle != null) {
            currentList = (MyAccountList) bundle.getSerializable("accountList");
        }

        listNameEditText = view.findViewById(R.id.listNameEditText);
        favoriteCheckBox = view.findViewById(R.id.favoriteCheckBox) ;
        validButton = view.findViewById(R.id.validButton);
        // Places the star on the button's right, scaled to Dim.dpToPx(20) pixels high with its
        // aspect ratio kept; setCompoundDrawables uses the bounds set here. Example: if that call
        // gives 40 and the drawable is 120×80, the ratio is 0.5 and the bounds become 60×40.
        favoriteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.img_star_color);

                int size = img.getIntrinsicHeight() ;
                float ratio = (float) Dim.dpToPx(20) / size;

                img.setBounds(0, 0, (int) (ratio * img.getIntrinsicWidth()),
                        (int) (ratio * img.getIntrinsicHeight()));

                validButton.setCompoundDrawables( null, null, img, null);
            }else {
                validButton.setCompoundDrawables(null,null,null,null);
            }
        });

        validButton.setOnClickListener((v) -> {
            String listName = listNameEditText.getText().toString();
            // Only spaces are removed for this test, so a name made only of spaces is refused,
            // while the listener still gets the text as typed, spaces included.
            if("".equalsIgnoreCase(listName.replaceAll(" ",""))){
                AlertDialogBuilder.createSimpleAlertDialog(getActivity(), "Échec de la demande", "Vous ne pouvez pas créer une liste avec un nom vide", null);
                return;
            }

            if(listNameEditText.hasFocus()){
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(listNameEditText.getWindowToken(), 0);
            }

            listNameEditText.clearFocus();
            if(listener != null) {
                listener.onFinishAddListDialog(listNameEditText.getText().toString(), favoriteCheckBox.isChecked());
            }
            dismiss();
        });

        AppCompatButton cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener((v)-> {
            dismiss();
        });

        // getDialog is usable here because onCreateDialog has already run.
        this.getDialog().setCanceledOnTouchOutside(true);

        // setChecked runs after the checkbox listener is attached, so a favorite list also shows
        // the star. The cursor goes to the end of the name, which requires libelle to be non-null.
        if(currentList != null && currentList.id != null) {
            listNameEditText.setText(currentList.libelle);
            listNameEditText.setSelection(currentList.libelle.length());
            favoriteCheckBox.setChecked(currentList.defaultList);
        }
        return view ;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        if(currentList != null && currentList.id == null) {
            dialog.setOnShowListener((dialogInterface) -> {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm.showSoftInput(listNameEditText, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        return dialog;

    }

    @Override
    public void onStop() {

        // Hides the keyboard for the activity's focused view before the dialog stops.
        if(getActivity() != null ) {
            View view_focus = getActivity().getCurrentFocus();
            if (view_focus != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view_focus.getWindowToken(), 0);
            }
        }
        super.onStop();
    }

    public interface AddListDialogListener {
        void onFinishAddListDialog(String name, boolean favorite);
    }
    public void setAddListDialogListener(AddListDialogListener addListDialogListener){
        this.listener = addListDialogListener;
    }

}
