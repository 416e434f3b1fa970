/*
 * Holds a list row whose tap switches the main activity's menu to the subscription entry, and
 * records the row's natural height at construction.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

public class VHAccounts$ViewHolderButton extends RecyclerView.ViewHolder {

    public AppCompatTextView mTitle;
    public View mView;
    public int oldHeightSize = -1;

    public VHAccounts$ViewHolderButton(View v) {
        super(v);
        mTitle = v.findViewById(R.id.title);
        AppCompatTextView mAmount = v.findViewById(R.id.amount);
        mView = v;
        if (oldHeightSize < 1) {
            // Measuring with unspecified specs gives the height the layout wants with no parent
            // limits.
            mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            oldHeightSize = mView.getMeasuredHeight();
        }

        // The tap does nothing when no main activity reference is set.
        mView.setOnClickListener(v1 -> {
            if (MainActivity.thisRef != null) {
                MainActivity.thisRef.setSelectedItem(MenuItemKey.SUBSCRIPTION);
            }
        });
    }

}
