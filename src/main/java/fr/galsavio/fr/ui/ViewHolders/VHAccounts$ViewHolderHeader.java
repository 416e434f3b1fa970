/*
 * Binds a section-header row of the accounts list. The constructor looks up the child views once,
 * and binder fills them on each bind. It draws the label in a fixed blue, sets a white background
 * on every header except the first, hides the collapse button, and shows a formatted total only
 * for index 0 when that total is not zero.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class VHAccounts$ViewHolderHeader extends RecyclerView.ViewHolder
    {

        public TextView mTitle;
        public BredAppCompatTextViewV5 mCollapseButton;
        public LinearLayout mBackground;
        public TextView mTotalAmount;

        public VHAccounts$ViewHolderHeader(View v)
        {
            super(v);

            mTitle = (TextView) v.findViewById(R.id.title);
            mBackground = (LinearLayout) v.findViewById(R.id.background);
            mTotalAmount = (TextView) v.findViewById(R.id.totalAmount);
            mCollapseButton = (BredAppCompatTextViewV5) v.findViewById(R.id.collapseButton);
            mBackground = (LinearLayout) v.findViewById(R.id.background);

        }

        /**
         * index and isFirstIndex are read separately: isFirstIndex only decides the background and
         * index only decides the total. When isFirstIndex is true the background is not written,
         * so it stays as the layout or an earlier bind left it.
         */
        public void binder(MyAccountItems items, Context context, int index, boolean isFirstIndex)
        {
            mTitle.setText(items.libelle);
            mTitle.setTextColor(ContextCompat.getColor(context, R.color.bred_blue_new));
            if (!isFirstIndex)
            {
                mBackground.setBackgroundColor(Color.WHITE);
            }
            mCollapseButton.setVisibility(View.GONE);
            // A zero total hides the line just as any index other than 0 does. For index 0 with
            // global 1234.5, the row shows "Total : " followed by formatMoney's text and a euro
            // sign, while the spoken description uses the raw number.
            if (index == 0 && items.global != 0)
            {
                mTotalAmount.setText("Total : " + SommeNumberFormat.formatMoney(items.global) + " \u20ac");
                BREDUtils.setContentDescription(mTotalAmount, "Total " + items.global + " \u20ac");
                mTotalAmount.setVisibility(View.VISIBLE);
            } else
            {
                mTotalAmount.setVisibility(View.GONE);
            }
        }
    }
