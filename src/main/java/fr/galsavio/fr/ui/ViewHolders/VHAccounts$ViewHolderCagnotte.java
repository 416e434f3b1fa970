/*
 * Shows a BRED cagnotte row with its label, message, holder, current amount and goal, each amount
 * formatted for display; tapping the row switches the main menu to the connected-savings entry.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class VHAccounts$ViewHolderCagnotte extends RecyclerView.ViewHolder {

    public AppCompatTextView mTitle, mAmount, mBankName, mSubTitle, mLibelle,
            mCagnotteLimitAmount;

    public View mView;

    public VHAccounts$ViewHolderCagnotte(View v) {
        super(v);
        mBankName = v.findViewById(R.id.bankName);
        mTitle = v.findViewById(R.id.title);
        mAmount = v.findViewById(R.id.amount);
        mSubTitle = v.findViewById(R.id.subTitle);
        mLibelle = v.findViewById(R.id.libelle);
        mCagnotteLimitAmount = v.findViewById(R.id.cagnotteLimitAmount);

        mView = v;
        mView.setOnClickListener(v12 -> {
            if (MainActivity.thisRef != null) {
                MainActivity.thisRef.setSelectedItem(MenuItemKey.EPARGNE_CONNECTEE);
            }
        });
    }

    public void binder(ECBredy ecBredy) {
        mTitle.setText("Cagnotte" + " - " + ecBredy.libelle);
        // The bank name is fixed to BRED for every cagnotte.
        mBankName.setText("BRED");
        mSubTitle.setText(ecBredy.message);
        mLibelle.setText(ecBredy.titulaire);

        mAmount.setText(SommeNumberFormat.formatMoney(ecBredy.montant) + " €");
        // The spoken description uses the unformatted amount with a euro sign, while the visible
        // text uses the money formatter.
        BREDUtils.setContentDescription(mAmount, (ecBredy.montant + " €"));

        // The goal follows the amount with a leading slash, so the row reads as amount then "/
        // goal €".
        mCagnotteLimitAmount.setText("/ " + SommeNumberFormat.formatMoney(ecBredy.goal) + " €");
        BREDUtils.setContentDescription(mCagnotteLimitAmount, (ecBredy.goal + " €"));
    }
}
