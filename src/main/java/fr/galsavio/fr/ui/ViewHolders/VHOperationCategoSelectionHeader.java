/*
 * Header row of the category picker; tapping it calls close on the picker's listener, and a null
 * listener makes the tap do nothing.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.ui.fragments.Operations.OperationCategoSelectionInterface;

public class VHOperationCategoSelectionHeader extends RecyclerView.ViewHolder {

	public VHOperationCategoSelectionHeader(View view, final OperationCategoSelectionInterface ocsi) {
		super(view);

		view.setOnClickListener(v -> {
			if (ocsi != null)
				ocsi.close();
		});

	}
}
