/*
 * Displays life-insurance rows in the accounts list and opens a statistics screen when one is
 * tapped. Two bind methods fill the same views: one for a single contract, with product name,
 * number, holder and valuation, and one for a whole insurance, shown as a cumulated amount. The
 * click handler does not use the bound value. It looks up the tapped item in the data list by
 * adapter position and records the selection on the current user. It then updates the main
 * activity's bottom menu and adds the statistics fragment over the content frame with a back-stack
 * entry.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceContractItem;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.MyLifeInsuranceStatsFragment;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

public class VHAccounts$ViewHolderInsurance extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        public TextView mTitle, mAmount, mPicto,mSubtitle;

        private FragmentActivity mContext;
        /**
         * onClick indexes the list passed in by adapter position, so its order must match the
         * displayed rows.
         */
        private ArrayList<Object> mData = new ArrayList<>();

        public VHAccounts$ViewHolderInsurance(View v, ArrayList<Object> data, FragmentActivity context)
        {
            super(v);
            v.setOnClickListener(this);
            mData = data;
            mContext = context;
            mTitle = (TextView) v.findViewById(R.id.title);
            mAmount = (TextView) v.findViewById(R.id.amount);
            mPicto = (TextView) v.findViewById(R.id.picto);
            mSubtitle = (TextView) v.findViewById(R.id.subtitleInsurance);
        }

        /**
         * Only this binder makes the subtitle and picto visible and sets the title colour;
         * binderInsurance leaves those views as they are.
         */
        public void binderInsuranceContract(LifeInsuranceContract lifeInsuranceContract)
        {
            mTitle.setText(lifeInsuranceContract.libelleProduit.trim());
            mAmount.setText(SommeNumberFormat.formatMoney(lifeInsuranceContract.valorisation) + " \u20ac");
            BREDUtils.setContentDescription(mAmount, lifeInsuranceContract.valorisation + " \u20ac");
            mTitle.setTextColor(Color.BLACK);
            mSubtitle.setText("n\u00b0"+lifeInsuranceContract.numero + " - " + lifeInsuranceContract.lifeSafeRef.titulaire);
            mSubtitle.setVisibility(View.VISIBLE);
            // Negative valuations use the red colour resource and zero or positive ones use black.
            // Both branches write a colour because the holder is reused for other rows.
            if (lifeInsuranceContract.valorisation < 0)
            {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else
            {
                mAmount.setTextColor(Color.BLACK);
            }
            mPicto.setVisibility(View.VISIBLE);
        }

        /**
         * The title is the fixed label "Montant cumulé" and the amount comes from avoirs.valeur.
         * The accessibility text uses the unformatted value followed by the euro sign.
         */
        public void binderInsurance(LifeInsurance lifeInsurance)
        {

            mTitle.setText("Montant cumul\u00e9");
            mAmount.setText(SommeNumberFormat.formatMoney(lifeInsurance.avoirs.valeur) + " \u20ac");
            BREDUtils.setContentDescription(mAmount, lifeInsurance.avoirs.valeur + " \u20ac");
            if (lifeInsurance.avoirs.valeur < 0)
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
            if (MainActivity.thisRef != null)
                MainActivity.thisRef.showBottomMenu(true);
            // The click is dropped when the holder has no adapter position (NO_POSITION) or when
            // the position lies beyond the end of the list.
            if (mData != null && getAdapterPosition() != RecyclerView.NO_POSITION && getAdapterPosition() < mData.size())
            {
                Object object = mData.get(getAdapterPosition());
                if (object != null)
                {
                    // A whole insurance entry is wrapped in an AccountLifeInsuranceContractItem.
                    // The fragment then receives that item's insurance and, when the item yields
                    // one, its contract.
                    if (object instanceof LifeInsurance)
                    {
                        LifeInsurance account = (LifeInsurance) object;
                        AccountLifeInsuranceContractItem lifeInsuranceContractItem = new AccountLifeInsuranceContractItem(account);
                        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack("Statistique d'un compte");
                        MyLifeInsuranceStatsFragment fragment;
                        if (lifeInsuranceContractItem.getContract() != null)
                        {
                            fragment = MyLifeInsuranceStatsFragment.newInstance(lifeInsuranceContractItem.getLifeInsurance(), lifeInsuranceContractItem.getContract(), false, true);
                        } else
                        {
                            fragment = MyLifeInsuranceStatsFragment.newInstance(lifeInsuranceContractItem.getLifeInsurance(), null, false, true);
                        }
                        // The chosen insurance is stored on the current user before
                        // displayBottomMenu receives the new fragment.
                        User currentUser = UserManager.getUser();
                        currentUser.lifeInsuranceSelected = lifeInsuranceContractItem.getLifeInsurance();
                        // Pour le menu...
                        MainActivity.thisRef.displayBottomMenu(fragment, null);
                        transaction.add(R.id.content_frame, fragment);
                        transaction.commit();
                    } else if (object instanceof LifeInsuranceContract)
                    {
                        LifeInsuranceContract contract = (LifeInsuranceContract)object;
                        AccountLifeInsuranceContractItem lifeInsuranceContractItem = new AccountLifeInsuranceContractItem(contract.lifeSafeRef);
                        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        String backStateName = "Statistique d'un compte";
                        transaction.addToBackStack(backStateName);
                        MyLifeInsuranceStatsFragment fragment;
                        if (contract != null)
                        {
                            fragment = MyLifeInsuranceStatsFragment.newInstance(contract.lifeSafeRef, contract, false, true);
                            UserManager.getUser().lifeInsuranceContractSelected = contract;
                            UserManager.getUser().lifeInsuranceSelected = contract.lifeSafeRef;
                        } else
                        {
                            fragment = MyLifeInsuranceStatsFragment.newInstance(lifeInsuranceContractItem.getLifeInsurance(), null, false, true);
                            UserManager.getUser().lifeInsuranceSelected = lifeInsuranceContractItem.getLifeInsurance();
                        }
                        UserManager.getUser().lifeInsuranceSelected = lifeInsuranceContractItem.getLifeInsurance();
                        MainActivity.thisRef.setInsuranceContractsBottomMenu();
                        // Using add rather than replace keeps the list fragment underneath, and
                        // the back-stack entry lets Back remove the statistics screen.
                        transaction.add(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

    }
