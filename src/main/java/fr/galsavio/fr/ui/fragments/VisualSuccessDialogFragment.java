/*
 * A success dialog with one button that calls cancelQuickView on the listener given through
 * setmListener; with no listener set, the press is ignored.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

public class VisualSuccessDialogFragment extends DialogFragment
{
    /**
     * Kept only in memory, as in the first-step dialog, so a re-created instance needs
     * setmListener again.
     */
    VisualDialogListener mListener;

    public void setmListener(VisualDialogListener listener)
    {
        mListener = listener;
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the dialog.
     */
    public VisualSuccessDialogFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialogfragment_visual_success, container, false);
        AppCompatButton cancelButton = (AppCompatButton) view.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mListener != null)
                {
                    mListener.cancelQuickView();
                }
            }
        });

        return view;
    }
}
