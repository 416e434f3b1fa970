/*
 * Holds a title row that is shown as inflated, with no binding step.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ViewHolderRetirementTitle extends RecyclerView.ViewHolder {

    public ViewHolderRetirementTitle(View view) {
        super(view);
    }
}
