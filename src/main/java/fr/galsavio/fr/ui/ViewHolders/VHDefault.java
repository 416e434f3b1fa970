/*
 * Plain view holder that wraps an inflated row view and adds no binding of its own.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VHDefault extends RecyclerView.ViewHolder {

	public VHDefault(View view) {
		super(view);
	}
}
