/*
 * Binds one row of the entity-choice combo list: the row shows a title, and a tap reports the
 * row's position to the listener shared by all rows.
 */
package fr.galsavio.fr.ui.fragments.Safe;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;

/**
 * ViewHolder pour le combo de choix d'entités
 */
public class VHSafeEntityComboItem extends RecyclerView.ViewHolder {
    public View mView;
    public AppCompatTextView mText;
    private SafeEntityComboListener mListener;

    public VHSafeEntityComboItem(View view, SafeEntityComboListener safeEntityComboListener) {
        super(view);
        mListener = safeEntityComboListener;
        mText = (AppCompatTextView) view.findViewById(R.id.text);
        mView = view;
    }

    /**
     * When title is null nothing is set, so a recycled holder keeps the text and click handler of
     * the row it showed before. The position is captured at bind time and is not read again when
     * the row is clicked.
     */
    public void bind(String title, int position) {
        if (title != null) {
            mText.setText(title);
            mView.setOnClickListener(v -> {
                mListener.onClick(position);
            });
        }
    }
}
