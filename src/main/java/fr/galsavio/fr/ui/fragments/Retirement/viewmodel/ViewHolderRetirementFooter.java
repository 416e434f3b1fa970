/*
 * Holds the footer row of the list; it binds no data and keeps no state.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderRetirementFooter extends RecyclerView.ViewHolder {

    public ViewHolderRetirementFooter(View view) {
        super(view);
    }
}
