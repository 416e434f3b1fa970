/*
 * Binds one aggregated bank's balance, name and label into a list row and, on tap, opens the
 * detail fragment for that bank. The binder stores the bank info that onClick later passes to the
 * fragment, so a row must be bound before it is tapped. Balance colour, bank-name visibility and
 * the title are all set from the bank info and the operation state passed by the caller.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.AccountAggregator.AccountAggregatorAllInOneFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class VHAccounts$ViewHolderAggregator extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mAmount, mTitle, mSubTitle, mBankName;
    public FragmentActivity mContext;
    public AccountAggregatorBankInfo bankInfo;
    public LinearLayout mCapitalContainer;

    /**
     * The activity is kept for resolving colours and for its fragment manager in onClick.
     */
    public VHAccounts$ViewHolderAggregator(View view, FragmentActivity context) {
        super(view);
        view.setOnClickListener(this);

        mContext = context;

        mTitle = view.findViewById(R.id.title);
        mCapitalContainer = view.findViewById(R.id.capitalContainer);
        mSubTitle = view.findViewById(R.id.subTitle);
        mBankName = view.findViewById(R.id.bankName);

        mAmount = view.findViewById(R.id.amount);
        TextView mSubAmount = view.findViewById(R.id.subAmount);
        View mSeparator = view.findViewById(R.id.separator);
    }


    public void binder(AccountAggregatorBankInfo info, int aggregatorOperationState) {
        bankInfo = info;
        // The capital container is hidden on every bind of an aggregator row.
        mCapitalContainer.setVisibility(View.GONE);
        {
            double solde = bankInfo.solde;


            // Negative balances turn red and all others black; the colour is set on both branches
            // so a recycled row does not keep a previous balance's colour.
            mAmount.setText(SommeNumberFormat.formatMoney(solde) + " €");
            if (solde < 0) {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            }
            else {
                mAmount.setTextColor(Color.BLACK);
            }
            mSubTitle.setVisibility(View.VISIBLE);
            mSubTitle.setText("");
            // the bank name is hidden for operation states 1 and 2
            if(!(aggregatorOperationState==1 || aggregatorOperationState==2)){
                // The bank name is preferred; the account group name is used only when the bank
                // name is null or empty.
                if(bankInfo.bankName!=null && !bankInfo.bankName.isEmpty()){
                    mBankName.setText(bankInfo.bankName);
                    mBankName.setVisibility(View.VISIBLE);
                }else if(bankInfo.accountGroupName!=null && !bankInfo.accountGroupName.isEmpty()){
                    mBankName.setText(bankInfo.accountGroupName);
                }
            }else{
                mBankName.setVisibility(View.GONE);
            }

        }

        // The name is lower-cased and only its first character upper-cased, so "COMPTE JOINT"
        // becomes "Compte joint"; a null or empty name leaves the title unchanged.
        if (bankInfo.name != null && !bankInfo.name.isEmpty()) {
            String firstCapString = bankInfo.name.toLowerCase();
            firstCapString = firstCapString.substring(0, 1).toUpperCase() + firstCapString.substring(1);
            mTitle.setText(firstCapString);
        }
    }

    @Override
    public void onClick(View v) {
        if (MainActivity.thisRef != null) {
            MainActivity.thisRef.showBottomMenu(true);
        }

        // The fragment is added on top of content_frame rather than replacing it, and the
        // back-stack entry lets the back button remove it.
        AccountAggregatorAllInOneFragment fragment = AccountAggregatorAllInOneFragment.newInstance(bankInfo);
        FragmentTransaction ft = mContext.getSupportFragmentManager().beginTransaction();
        ft.addToBackStack("Infos par type de compte");


        ft.add(R.id.content_frame, fragment);
        ft.commit();

    }
}
