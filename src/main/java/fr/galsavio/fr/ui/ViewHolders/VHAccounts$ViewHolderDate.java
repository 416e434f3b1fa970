/*
 * Binds a section row showing a group label and its total, and can collapse non-header rows to
 * zero height. The natural height is measured once at construction and reused whenever the row is
 * shown again, since collapsing overwrites the layout params.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class VHAccounts$ViewHolderDate extends RecyclerView.ViewHolder {
    public TextView  mAmount, mTitle;
    /**
     * Height in pixels of the row as laid out without constraints; -1 until measured.
     */
    public int oldHeightSize = -1;
    public View mView;

    public VHAccounts$ViewHolderDate(View v) {
        super(v);

        mTitle = v.findViewById(R.id.title);
        mAmount = v.findViewById(R.id.amount);

        mView = v;
        if (oldHeightSize < 1) {
            mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            oldHeightSize = mView.getMeasuredHeight();
        }
    }


    /**
     * Header rows are always shown at full height; other rows follow the user's collapse setting,
     * and both paths apply the same amount display.
     */
    public void binder(User user, MyAccountItems poste, Context context, boolean isHeader) {
        if (isHeader) {
            mTitle.setText(poste.libelle);
            mView.setVisibility(View.VISIBLE);
            // Layout params are reset here because a recycled holder may have been collapsed to
            // height 0 by a non-header bind.
            mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    oldHeightSize));

            // A zero total hides the amount; negatives are red and the rest black, so -25 shows in
            // red and 0 shows nothing.
            if (poste.global != 0) {
                mAmount.setVisibility(View.VISIBLE);
                mAmount.setText(SommeNumberFormat.formatMoney(poste.global) + " €");
                BREDUtils.setContentDescription(mAmount, (poste.global + " €"));

                if (poste.global < 0) {
                    mAmount.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    mAmount.setTextColor(Color.BLACK);
                }
            }
            else
                mAmount.setVisibility(View.GONE);

        } else {
            mTitle.setText(poste.libelle);

            // A null user counts as not collapsed; when collapsed the row is hidden and its layout
            // height set to 0.
            if (user != null && user.collapseOperation) {
                mView.setVisibility(View.GONE);
                mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0));
            } else {
                mView.setVisibility(View.VISIBLE);

                mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        oldHeightSize));
            }
            if (poste.global != 0) {
                mAmount.setVisibility(View.VISIBLE);
                mAmount.setText(SommeNumberFormat.formatMoney(poste.global) + " €");
                BREDUtils.setContentDescription(mAmount, (poste.global + " €"));

                if (poste.global < 0) {
                    mAmount.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    mAmount.setTextColor(Color.BLACK);
                }
            }
            else
                mAmount.setVisibility(View.GONE);

        }
    }
}
