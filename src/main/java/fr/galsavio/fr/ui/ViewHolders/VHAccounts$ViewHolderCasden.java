/*
 * Shows the CASDEN points row: a fixed title, the points count when positive, and the membership
 * balance date when one is set.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Account.Casden;

public class VHAccounts$ViewHolderCasden extends RecyclerView.ViewHolder {
    public TextView mTitle, mAmount, mTitulaire;


    public VHAccounts$ViewHolderCasden(View convertView) {
        super(convertView);

        mTitle = convertView.findViewById(R.id.title);
        mTitulaire = convertView.findViewById(R.id.titulaire);
        mAmount = convertView.findViewById(R.id.amount);
    }


    public void binder(Casden casden) {
        mTitle.setText("Points CASDEN");
        // Zero or negative points leave the amount view's existing text and colour untouched.
        if (casden.points > 0)  {
            mAmount.setText(casden.points + " pts");
            mAmount.setTextColor(Color.BLACK);
        }

        // A null date leaves the holder line as it was.
        if (casden.dateOfUpdate != null)
            mTitulaire.setText("Solde en tant que sociétaire au " + casden.dateOfUpdate);
    }


}
