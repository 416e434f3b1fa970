/*
 * Row that, when tapped, switches the main screen to the preferences menu entry through the static
 * MainActivity reference; nothing is bound per item.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

/**
 * permet d'accéder à la vue des préférences
 */

public class VHOperationCategoManager extends RecyclerView.ViewHolder {

	public View mView;

	public VHOperationCategoManager(View view) {
		super(view);
		mView = view;
		mView.setOnClickListener(vv -> {
			// If the static reference is unset, the tap does nothing.
			if (MainActivity.thisRef != null) {
				MainActivity.thisRef.setSelectedItem(MenuItemKey.PREFERENCES_OPTION);
			}
		});

	}

}
