/*
 * Header row on a blue background whose only behaviour is a collapse toggle. Tapping the button
 * flips the current user's collapseOperation flag, swaps the button glyph, saves the user and asks
 * the adapter to rebind every row. The operation rows read that same flag when they are bound, so
 * this toggle is what hides or shows them. The background and total views are looked up but not
 * kept in fields.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.AllInOneAdapter;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;

/*
View Holder typo "Compte" avec fond entier en bleu
 */
public class VHAccounts$ViewHolderHeaderBlue extends RecyclerView.ViewHolder
    {

        public TextView mTitle;
        public BredAppCompatTextViewV5Regular900 mCollapseButton;

        public VHAccounts$ViewHolderHeaderBlue(View v, Context context, AllInOneAdapter adapter)
        {
            super(v);

            mTitle = (TextView) v.findViewById(R.id.title);
            LinearLayout mBackground = (LinearLayout) v.findViewById(R.id.background);
            TextView mTotalAmount = (TextView) v.findViewById(R.id.totalAmount);
            mCollapseButton = (BredAppCompatTextViewV5Regular900) v.findViewById(R.id.collapseButton);
            // The listener captures context and adapter from the constructor, so the holder acts
            // on that same adapter for its whole life.
            mCollapseButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    User currentUser = UserManager.getUser();
                    if (MainActivity.thisRef != null)
                        MainActivity.thisRef.showBottomMenu(true);
                    // When no user is stored, the else branch runs: the glyph changes and the save
                    // and refresh still happen, but no flag is written.
                    if (currentUser!=null && currentUser.collapseOperation)
                    {
                        mCollapseButton.setText("\uf424");
                        if (currentUser != null)
                            currentUser.collapseOperation = false;
                        UserManager.saveCurrentUser(context);
                        if (adapter != null)
                        {
                            // The whole data set is rebound rather than this row alone, because
                            // every operation row depends on the flag that just changed.
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        mCollapseButton.setText("\uf422");
                        if (currentUser != null)
                            currentUser.collapseOperation = true;
                        UserManager.saveCurrentUser(context);
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }
            });
        }

    }
