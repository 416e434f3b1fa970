/*
 * Finds the heading's TextView once, when the row view is created, so each reuse of the row
 * through bind only replaces the text.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;

/**
 * Section heading of the immo home list.
 */
public class ViewHolderImmoTitle extends RecyclerView.ViewHolder {

    public TextView mTitle;

    public ViewHolderImmoTitle(View item) {
        super(item);
        mTitle = item.findViewById(R.id.title);
    }

    public void bind(String title) {
        mTitle.setText(title);
    }
}
