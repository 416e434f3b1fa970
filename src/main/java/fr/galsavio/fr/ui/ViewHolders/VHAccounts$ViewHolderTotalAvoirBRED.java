/*
 * Binds a total-holdings row that is shown only when the stored favorite setting is exactly "1".
 * The constructor measures the inflated view once and keeps that height. binder then either
 * restores the height, fills the amount and makes it open SituationBankRecapFragment, or collapses
 * the row. A collapse sets both GONE visibility and zero-height layout params.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.SituationBankRecapFragment;

public class VHAccounts$ViewHolderTotalAvoirBRED extends RecyclerView.ViewHolder
{
    public LinearLayout gloabalAmountContainer;
    public AppCompatTextView amount;
    public View mView;
    /**
     * The row's measured natural height, starting at -1; it restores the row after an earlier
     * collapse.
     */
    public int oldHeightSize;
    
    public VHAccounts$ViewHolderTotalAvoirBRED(final View mView) {
        super(mView);
        this.oldHeightSize = -1;
        this.gloabalAmountContainer = (LinearLayout)mView.findViewById(R.id.gloabalAmountContainer);
        this.amount = (AppCompatTextView)mView.findViewById(R.id.amount);
        this.mView = mView;
        // measure(0, 0) passes UNSPECIFIED specs in both dimensions, so the measured height is the
        // layout's own wrap-content height.
        if (this.oldHeightSize < 1) {
            mView.measure(0, 0);
            this.oldHeightSize = this.mView.getMeasuredHeight();
        }
    }
    
    public void binder(final MyAccountsInfos accountsInfos, final FragmentActivity context) {
        // Read on every bind, so a changed setting applies when the row is rebound; null, empty or
        // longer values and any other single character collapse the row.
        final String favorite = UserManager.getFavorite(context);
        if (favorite != null && favorite.length() == 1) {
            if (favorite.equalsIgnoreCase("1")) {
                this.gloabalAmountContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        final MainActivity thisRef = MainActivity.thisRef;
                        if (thisRef != null) {
                            thisRef.showBottomMenu(true);
                        }
                        final SituationBankRecapFragment recapFragment = SituationBankRecapFragment.newInstance(accountsInfos);
                        final FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("Recap situation banque");
                        transaction.add(R.id.content_frame, recapFragment);
                        transaction.commit();
                    }
                });
                if (accountsInfos != null) {
                    this.amount.setText(accountsInfos.global);
                }
                this.mView.setVisibility(View.VISIBLE);
                // The saved height undoes an earlier collapse of this
                // recycled view.
                this.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, this.oldHeightSize));
            }
            else {
                this.mView.setVisibility(View.GONE);
                // Zero height with MATCH_PARENT width leaves no gap where the hidden row was.
                this.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
            }
        }
        else {
            this.mView.setVisibility(View.GONE);
            this.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
        }
    }
}
