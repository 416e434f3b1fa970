/*
 * Dialog version of the bottom-sheet picker: it reads a string list and an optional title from its
 * arguments and shows the list with the platform's one-line row layout. It reports the tapped
 * position to an optional listener, then closes.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

import java.util.ArrayList;

public class PickerDialogFragment extends DialogFragment {

    public static String KEY_DATA = "data";
    public static String KEY_TITLE = "title";
    private PickerDialogListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_picker, container);
        Bundle bundle = this.getArguments();
        ArrayList<String> allData = bundle.getStringArrayList(KEY_DATA);
        String allTitle = bundle.getString(KEY_TITLE);

        // The title goes on the dialog window itself; with no title, the window title is left
        // untouched.
        if (allTitle != null) {
            getDialog().setTitle(allTitle);
        }

        ListView listView = rootView.findViewById(R.id.listView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, allData);

        // Reports the row's position, not its text, and dismisses after every tap whether or not a
        // listener is set.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onFinishPickerDialog(position);
            }
            dismiss();
        });

        listView.setAdapter(adapter);
        // Touching outside closes the dialog without a callback, so callers must treat the lack of
        // a call as a cancel.
        getDialog().setCanceledOnTouchOutside(true);
        return rootView;
    }

    /**
     * The listener lives only in this field, not in the arguments, so it must be set before the
     * dialog is shown.
     */
    public void setPickerDialogListener(PickerDialogListener mPickerDialogListener) {
        this.listener = mPickerDialogListener;
    }

    public interface PickerDialogListener {
        void onFinishPickerDialog(int which);
    }
}
