/*
 * Dialog with two buttons. One reports a bypass to an optional listener, and the other simply
 * dismisses the dialog.
 */
package fr.galsavio.fr.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import fr.galsavio.fr.R;

public class PaylibCGDialogFragment extends DialogFragment {

	PaylibCGDialogListener mListener;

	public interface PaylibCGDialogListener {
		void byPass();
	}

	public void setmListener(PaylibCGDialogListener mListener) {
		this.mListener = mListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_paylib_cg_dialog, container, false);
		// The root view consumes every touch that no child handles, so those touches stop here.
		v.setOnTouchListener((v1, event) -> true);
		Button byPassButton = v.findViewById(R.id.byPassButton);
		Button validButton = v.findViewById(R.id.validButton);
		// Bypass only notifies the listener and does not dismiss. With no listener set, the button
		// does nothing.
		byPassButton.setOnClickListener(view -> {
			if (mListener != null) {
				mListener.byPass();
			}
		});
		validButton.setOnClickListener(view -> dismiss());
		return v;
	}
}
