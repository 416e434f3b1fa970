/*
 * Shows a loan row in the accounts list and opens its detail screen on tap. loanBinder writes the
 * loan number and the capital still due with its currency symbol. It adds an optional bank name
 * and holder label, and the initial borrowed capital when that is known. onClick finds the tapped
 * loan in the data list by adapter position and adds a detail fragment that carries the loan as a
 * serializable argument.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.fragments.LoanDetailFragment;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

public class VHAccounts$ViewHolderLoan extends  RecyclerView.ViewHolder implements View.OnClickListener
    {

        public TextView mTitle,mAmount,mCapitalAmount,mCapitalTitle,mBankName,mTitulaire;
        public LinearLayout mCapitalContainer;

        /**
         * onClick indexes this list by adapter position and ignores clicks whose position is past
         * its end.
         */
        private ArrayList<Object> mData = new ArrayList<>();
        private FragmentActivity mContext;

        public VHAccounts$ViewHolderLoan(View v, ArrayList<Object> data, FragmentActivity context)
        {
            super(v);
            v.setOnClickListener(this);
            mData = data;
            mContext = context;
            mCapitalTitle= (TextView) v.findViewById(R.id.capitalTitle);
            mCapitalAmount= (TextView) v.findViewById(R.id.capitalAmount);
            mTitle = (TextView) v.findViewById(R.id.title);
            mTitulaire= (TextView) v.findViewById(R.id.titulaire);
            mBankName = (TextView) v.findViewById(R.id.bankName);
            mAmount = (TextView) v.findViewById(R.id.amount);
            mCapitalContainer= (LinearLayout) v.findViewById(R.id.capitalContainer);

        }
       // LOANS
        public void loanBinder(Loan loan,int position)
        {

            // position is used only to hide the bank name: at position 2 it stays hidden even when
            // bankName is set. montantCapitalDu and its currency are read without checks, so every
            // loan bound here must carry them.
            mTitle.setText("Prêt - n°" + loan.comptePrets);
            mAmount.setText(SommeNumberFormat.formatMoney(loan.montantCapitalDu.valeur) + " "+ loan.montantCapitalDu.monnaie.symbole);
            BREDUtils.setContentDescription(mAmount, loan.montantCapitalDu.valeur +" "+ loan.montantCapitalDu.monnaie.symbole);
            if(loan.bankName!=null && position!=2)
            {
                mBankName.setVisibility(View.VISIBLE);
                mBankName.setText(loan.bankName);
            }
            else
            {
                mBankName.setVisibility(View.GONE);
            }
            // The capital container is made visible on every bind and hidden again below only when
            // montantInitial is missing. A recycled holder therefore never keeps an earlier row's
            // hidden state.
            mCapitalContainer.setVisibility(View.VISIBLE);
            mCapitalTitle.setText("Capital emprunté ");

            if (loan.montantCapitalDu.valeur < 0)
            {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else
            {
                mAmount.setTextColor(Color.BLACK);
            }

            if (loan.intitule != null)
            {
                mTitulaire.setText(loan.intitule);
                mTitulaire.setVisibility(View.VISIBLE);
            } else
            {
                mTitulaire.setVisibility(View.GONE);
            }

            // The borrowed capital is only shown when montantInitial is present.
            if(loan.montantInitial!=null)
            {
                // The initial amount is labelled with the currency symbol of montantCapitalDu,
                // since montantInitial's own currency is not read.
                mCapitalAmount.setText(SommeNumberFormat.formatMoney(loan.montantInitial.valeur) + " "+ loan.montantCapitalDu.monnaie.symbole);
                BREDUtils.setContentDescription(mCapitalAmount, loan.montantInitial.valeur +" "+ loan.montantCapitalDu.monnaie.symbole);

                if (loan.montantInitial.valeur < 0)
                {
                    mCapitalAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                } else
                {
                    mCapitalAmount.setTextColor(Color.BLACK);
                }
            } else
            {
                mCapitalContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v)
        {
            if (getAdapterPosition() != RecyclerView.NO_POSITION && getAdapterPosition()<mData.size())
            {
                Object object = mData.get(getAdapterPosition());
                // Objects of any other type at that position are ignored, so rows of other kinds
                // in the same list do nothing here.
                if(object instanceof  Loan)
                {
                    Loan loan = (Loan) object;
                    if (loan != null)
                    {
                        if (MainActivity.thisRef != null)
                            MainActivity.thisRef.showBottomMenu(true);
                        // The loan reaches the fragment through its arguments bundle under
                        // LoanDetailFragment.KEY_LOAN, so Loan must stay Serializable for
                        // putSerializable to accept it.
                        Fragment fragment = new LoanDetailFragment();
                        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        String backStateName = "Detail d'un poste";
                        transaction.addToBackStack(backStateName);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(LoanDetailFragment.KEY_LOAN, loan);
                        fragment.setArguments(bundle);
                        // The detail fragment is added over content_frame under the back-stack
                        // name "Detail d'un poste", so Back returns to the list.
                        transaction.add(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }


            }
        }
    }
