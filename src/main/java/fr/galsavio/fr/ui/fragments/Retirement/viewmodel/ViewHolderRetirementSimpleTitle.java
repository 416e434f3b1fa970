/*
 * Holds a static title row; the holder keeps only its view and binds no data.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderRetirementSimpleTitle extends RecyclerView.ViewHolder {

    public ViewHolderRetirementSimpleTitle(View view) {
        super(view);
    }
}
