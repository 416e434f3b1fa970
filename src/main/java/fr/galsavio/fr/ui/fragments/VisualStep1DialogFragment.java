/*
 * A first-step dialog whose two buttons only forward to a VisualDialogListener: cancel calls
 * cancelQuickView and valid calls nextView. The listener has to be set through setmListener before
 * the buttons are pressed; with none set, presses do nothing.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

public class VisualStep1DialogFragment extends DialogFragment
{
    /**
     * A plain field that is not saved in the arguments, so a dialog re-created by the system
     * starts without a listener until setmListener is called again.
     */
    VisualDialogListener mListener;

    public void setmListener(VisualDialogListener listener)
    {
        mListener = listener;
    }

    /**
     * The framework re-creates dialog fragments through this public no-argument constructor.
     */
    public VisualStep1DialogFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialogfragment_visual_account_step1, container, false);
        AppCompatButton validButton = (AppCompatButton) view.findViewById(R.id.validButton);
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

        validButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mListener != null)
                {
                    mListener.nextView();
                }
            }
        });
        return view;
    }
}
