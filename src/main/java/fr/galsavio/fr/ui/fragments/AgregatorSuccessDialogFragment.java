/*
 * Shows a modal completion screen whose back button passes navigation to the listener set through
 * setmListener, with its stepper drawn at the last step. The host must call setmListener before
 * the user taps back; if no listener is set, the tap does nothing.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;

public class AgregatorSuccessDialogFragment extends  DialogFragment{

    private  AppCompatButton backButton;


    AgregatorSuccessDialogListener mListener;


    public static interface AgregatorSuccessDialogListener{
        void navigationBack();

    }

    public void setmListener(AgregatorSuccessDialogListener mListener) {
        this.mListener = mListener;
    }

    public AgregatorSuccessDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.view_agregator_success, container, false);
        // Consumes every touch on the root, so taps do not fall through to views behind the dialog
        // content.
        view.setOnTouchListener((v, event) -> true);
        backButton   =(AppCompatButton) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {

            if (mListener !=null){
                mListener.navigationBack();
            }

        });
        IndexPathBredSecure indexPathBredSecure  = (IndexPathBredSecure) view.findViewById(R.id.stepper);
        // Three steps in total with step 3 targeted, so the stepper shows the flow as finished;
        // the false flag is passed through unchanged.
        indexPathBredSecure.setTotalIndex(3);
        indexPathBredSecure.indexTarget(3,false);
        return view;
    }

}
