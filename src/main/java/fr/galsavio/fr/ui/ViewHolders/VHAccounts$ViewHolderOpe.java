/*
 * Shows one row of the accounts list, either an account summary or a single operation, and routes
 * a tap to the operations screen. Each binder records its bound object in mObjectSelected, which
 * onClick reads instead of the adapter data. Both binders collapse the row to zero height when the
 * current user's collapseOperation flag is set; operation rows bound with the month/year display
 * ignore that flag. Operation rows can also show a category icon from AccountManager's category
 * list, for users whose univers key is "P".
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.OperationTemp;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Light;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.FontManager;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

public class VHAccounts$ViewHolderOpe extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        /**
         * Natural row height, measured once in the constructor and reused to restore the row after
         * it has been collapsed to 0.
         */
        public int oldHeightSize = -1;
        public TextView mTitle,mAmount;
        public View mView;
        public BredAppCompatTextViewV5Light mCatego;
        public Object mObjectSelected;
        private FragmentActivity mContext;
        public FrameLayout mContainer;
        public AppCompatImageView mPictoIntraday;


        public VHAccounts$ViewHolderOpe(View v, ArrayList<Object> data, FragmentActivity context)
        {
            super(v);
            mObjectSelected=null;
            v.setOnClickListener(this);
            mContext = context;
            mPictoIntraday = (AppCompatImageView) v.findViewById(R.id.pictoIntraday);
            mTitle = (TextView) v.findViewById(R.id.title);
            mCatego = (BredAppCompatTextViewV5Light) v.findViewById(R.id.category);
            mContainer= (FrameLayout) v.findViewById(R.id.container);
            mAmount = (TextView) v.findViewById(R.id.amount);
            mView = v;
            // measure(0, 0) passes UNSPECIFIED measure specs, so the stored height is the layout's
            // own wrapped height, measured before the row has a parent.
            if (oldHeightSize < 1)
            {
                mView.measure(0, 0);
                oldHeightSize = mView.getMeasuredHeight();
            }
        }

        // NEW ALL IN ONE DESIGN
        public void binder(MyAccountItems accountItems, User currentUser)
        {
            mObjectSelected = accountItems;
            // For account rows the category view shows a fixed glyph in black, and the intraday
            // picto stays hidden.
            mPictoIntraday.setVisibility(View.GONE);
            mCatego.setVisibility(View.VISIBLE);
            mCatego.setText("\uf017");
            mCatego.setTextColor(Color.BLACK);
            mTitle.setTextColor(Color.BLACK);
            // Collapsing hides the row and gives it new layout params with a height of 0;
            // expanding restores oldHeightSize. Fresh params are built each time, so nothing set
            // on the previous params is kept.
            if (currentUser != null && currentUser.collapseOperation)
            {
                mView.setVisibility(View.GONE);
                mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            } else
            {
                mView.setVisibility(View.VISIBLE);
                mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, oldHeightSize));
            }
            mTitle.setText(accountItems.libelle);
            mAmount.setText(SommeNumberFormat.formatMoney(accountItems.global) + " \u20ac");
            BREDUtils.setContentDescription(mAmount, accountItems.global + " \u20ac");
            if (accountItems.global < 0)
            {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else
            {
                mAmount.setTextColor(Color.BLACK);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Nothing happens until a binder has run, because the constructor leaves
            // mObjectSelected null.
            if (mObjectSelected != null)
            {
                if (MainActivity.thisRef != null)
                    MainActivity.thisRef.showBottomMenu(true);
                // Both branches store the account to open in the session as an OperationTemp, then
                // select the OPERATION menu entry in the main activity. An operation uses the
                // number of its posteRef, and an account row uses its numeroCompte and poste.
                if (mObjectSelected instanceof Operation)
                {
                    Operation operation = (Operation) mObjectSelected;
                    SessionManager sessionManager = SessionManager.newInstance();
                    sessionManager.setOperationTemp(new OperationTemp(operation.posteRef.numero, operation.posteRef));
                    if (MainActivity.thisRef != null)
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.OPERATION);

                } else if (mObjectSelected instanceof MyAccountItems)
                {
                    MyAccountItems myAccountItems = (MyAccountItems) mObjectSelected;
                    SessionManager sessionManager = SessionManager.newInstance();
                    sessionManager.setOperationTemp(new OperationTemp(myAccountItems.numeroCompte, myAccountItems.poste));
                    if (MainActivity.thisRef != null)
                        MainActivity.thisRef.setSelectedItem(MenuItemKey.OPERATION);
                }
            }
        }

        public void operationBinder(Operation operation, User currentUser, boolean isMonthYearDisplay)
        {
            mTitle.setTextColor(Color.BLACK);
            mObjectSelected = operation;
            // With isMonthYearDisplay the row is always shown at full height, whatever the user's
            // collapse flag says.
            if (isMonthYearDisplay)
            {
                mView.setVisibility(View.VISIBLE);
                mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, oldHeightSize));
            } else
            {
                if (currentUser != null && currentUser.collapseOperation)
                {
                    mView.setVisibility(View.GONE);
                    mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

                } else
                {
                    mView.setVisibility(View.VISIBLE);
                    mView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, oldHeightSize));
                }
            }

            mPictoIntraday.setVisibility(View.GONE);

            if (operation.libelle != null)
            {
                String tempLibelle = operation.libelle.toLowerCase();
                // Lower-cases the label and capitalises the first letter, for example "VIREMENT
                // SEPA" becomes "Virement sepa". An empty label is shown as is.
                if (!tempLibelle.isEmpty())
                    tempLibelle = tempLibelle.substring(0, 1).toUpperCase() + tempLibelle.substring(1);
                mTitle.setText(tempLibelle);
                mContainer.setVisibility(View.VISIBLE);
            } else
            {
                // Without a label the whole container is hidden. A labelled bind turns it visible
                // again.
                mContainer.setVisibility(View.GONE);
            }

            // The amount and its spoken description are filled even when the label container has
            // been hidden.
            mAmount.setText(SommeNumberFormat.formatMoney(operation.montant) + " \u20ac");
            BREDUtils.setContentDescription(mAmount, operation.montant + " \u20ac");

            // gestion category
            currentUser = UserManager.getUser();
            // The currentUser argument has just been replaced by the stored user, so the icon
            // depends on UserManager rather than on the caller. The icon is shown only when the
            // category list is loaded, a user exists and the univers key equals "P" ignoring case;
            // every other case hides the view.
            if (AccountManager.accountOperationCategories != null && currentUser != null && (currentUser.universKey != null && currentUser.universKey.equalsIgnoreCase("P") ))
            {

                OperationCategory operationCategory = null;
                // The lookup receives true for a negative amount and false for zero or a positive
                // one.
                if (operation.montant < 0)
                {
                    operationCategory = AccountManager.getAccountOperationNewCategoryForName(operation.categorie, true);
                } else
                {
                    operationCategory = AccountManager.getAccountOperationNewCategoryForName(operation.categorie, false);
                }

                if (operationCategory != null)
                {
                    mCatego.setVisibility(View.VISIBLE);
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so each matched category must carry a valid colour.
                    mCatego.setTextColor(Color.parseColor(operationCategory.color));
                    // The icon is hidden when the category has no picto, when no user is stored,
                    // or when categories are set to CATEGO_DESACTIVED. Otherwise FontManager draws
                    // the picto in the view.
                    if (operationCategory.picto == null || operationCategory.picto.isEmpty() || UserManager.getUser() == null || UserManager.getCatego() == UserManager.CATEGO_DESACTIVED)
                    {
                        mCatego.setVisibility(View.GONE);
                    } else
                    {
                        FontManager.setFontBred2ttf(mCatego, mContext, operationCategory.picto);
                    }

                } else
                {
                    mCatego.setVisibility(View.GONE);
                }
            } else
            {
                mCatego.setVisibility(View.GONE);
            }


            // Amounts below 0 are shown in red, and zero or positive amounts in black.
            if (operation.montant < 0)
            {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else
            {
                mAmount.setTextColor(Color.BLACK);
            }
        }

    }
