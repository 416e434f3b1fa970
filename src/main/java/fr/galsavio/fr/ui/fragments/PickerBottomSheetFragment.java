/*
 * Bottom sheet that lists strings passed in its arguments and reports the tapped row's position to
 * an optional listener before dismissing itself. The caller puts the list under KEY_DATA and an
 * optional title under KEY_TITLE, sets the listener, then shows the sheet.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import fr.galsavio.fr.R;

import java.util.ArrayList;

public class PickerBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Argument keys; the arguments bundle must be set before the view is created, because
     * onCreateView reads from it directly.
     */
    public static String KEY_DATA = "data";
    public static String KEY_TITLE = "title";
    private PickerDialogListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_picker, container);
        TextView title = rootView.findViewById(R.id.title);
        ListView listView = rootView.findViewById(R.id.listView);
        Bundle bundle = this.getArguments();
        ArrayList<String> allData = bundle.getStringArrayList(KEY_DATA);
        String allTitle = bundle.getString(KEY_TITLE);

        // With no title, the title view is removed from the layout rather than shown empty.
        if (allTitle != null) {
            title.setText(allTitle);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_list_item, allData);

        // Only the position is reported, so the caller maps it back to its own list; the sheet
        // closes even when no listener is set.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onFinishPickerDialog(position);
            }
            dismiss();
        });

        listView.setAdapter(adapter);
        // A tap outside the sheet cancels it without calling the listener, so callers see no
        // choice at all.
        getDialog().setCanceledOnTouchOutside(true);
        return rootView;
    }

    public void setPickerDialogListener(PickerDialogListener mPickerDialogListener) {
        this.listener = mPickerDialogListener;
    }

    public interface PickerDialogListener {
        void onFinishPickerDialog(int which);
    }
}
