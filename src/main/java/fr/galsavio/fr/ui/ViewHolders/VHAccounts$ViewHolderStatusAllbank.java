/*
 * Binds the row that shows the global amount across banks and lets the user hide or show it. The
 * constructor reads the current User's showGlobal flag once to choose the icon glyph and the
 * amount container's visibility. The favorite button flips both, stores the new flag on the User
 * and saves it through UserManager. Tapping the amount opens SituationBankRecapFragment for the
 * same MyAccountsInfos.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.SituationBankRecapFragment;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;

public class VHAccounts$ViewHolderStatusAllbank extends RecyclerView.ViewHolder
{
    public FrameLayout modifyFavoriteButton;
    public LinearLayout gloabalAmountContainer;
    public BredAppCompatTextViewV5 icon;
    public AppCompatTextView amount;

    public VHAccounts$ViewHolderStatusAllbank(View itemView) {
        super(itemView);
        this.modifyFavoriteButton = (FrameLayout)itemView.findViewById(R.id.modifyFavoriteButton);
        this.gloabalAmountContainer = (LinearLayout)itemView.findViewById(R.id.gloabalAmountContainer);
        this.icon         = (BredAppCompatTextViewV5)itemView.findViewById(R.id.icon);
        this.amount = (AppCompatTextView)itemView.findViewById(R.id.amount);
        // Initial state comes from the saved user; with no user the amount starts hidden.
        final User user = UserManager.getUser();
        if (user != null && user.showGlobal) {
            this.icon.setText("\uf070");
            this.gloabalAmountContainer.setVisibility(View.VISIBLE);
        }
        else {
            this.icon.setText("\uf06e");
            this.gloabalAmountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The amount text is set only for non-null accountsInfos, but the click listener captures it
     * either way and passes it to SituationBankRecapFragment.newInstance.
     */
    public void binder(final MyAccountsInfos accountsInfos, final FragmentActivity context) {
        this.gloabalAmountContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // MainActivity.thisRef is a static reference that may be null; the bottom menu is
                // shown only when it is set.
                final MainActivity thisRef = MainActivity.thisRef;
                if (thisRef != null) {
                    thisRef.showBottomMenu(true);
                }
                final SituationBankRecapFragment recapFragment = SituationBankRecapFragment.newInstance(accountsInfos);
                // The recap fragment is added on top of R.id.content_frame rather than replacing
                // it, and put on the back stack so Back removes it and returns to the list.
                final FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack("Recap situation banque");
                transaction.add(R.id.content_frame, recapFragment);
                transaction.commit();
            }
        });
        this.modifyFavoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final User user = UserManager.getUser();
                // The container's current visibility, not the stored flag, decides which way the
                // toggle goes.
                if (VHAccounts$ViewHolderStatusAllbank.this.gloabalAmountContainer.getVisibility() == View.VISIBLE) {
                    VHAccounts$ViewHolderStatusAllbank.this.gloabalAmountContainer.setVisibility(View.GONE);
                    VHAccounts$ViewHolderStatusAllbank.this.icon.setText("\uf06e");
                    if (user != null) {
                        user.showGlobal = false;
                    }
                    // Saving runs even with no user, in which case only the view changes.
                    UserManager.saveCurrentUser(context);
                }
                else {
                    VHAccounts$ViewHolderStatusAllbank.this.gloabalAmountContainer.setVisibility(View.VISIBLE);
                    VHAccounts$ViewHolderStatusAllbank.this.icon.setText("\uf070");
                    if (user != null) {
                        user.showGlobal = true;
                    }
                    UserManager.saveCurrentUser(context);
                }
            }
        });
        if (accountsInfos != null) {
            this.amount.setText(accountsInfos.global);
        }
    }
}
