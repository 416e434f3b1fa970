/*
 * Holds a white title row as inflated; the holder binds no data and stores only its view.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderRetirementTitleWhiteItem extends RecyclerView.ViewHolder {

    public ViewHolderRetirementTitleWhiteItem(View view, Context context) {
        super(view);
    }
}
