/*
 * Walks the user through one or more card purchases that are waiting for a split-payment choice,
 * with one ViewPager page per purchase. onCreateView reads the transactions from the arguments set
 * by either newInstance, fills the pager adapter and keeps a "current / total" stepper in step
 * with the selected page. Each page's buttons either call the server through CardManager or show
 * an information dialog, and every path that completes a choice ends in validation, which moves to
 * the next page or closes the host activity. indexTransaction is the shared cursor: onPageSelected
 * writes it and validation reads it.
 */
package fr.galsavio.fr.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.CardP3FMonthlyPayment;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransaction;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransactions;
import fr.galsavio.fr.ui.views.IndexPathBredSecure;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class P3FFragment extends BREDFragment {

    /**
     * The list shown by the pager; after setData the adapter holds this same list object, so flags
     * set on its elements are seen by both.
     */
    private ArrayList<CardP3FPendingTransaction> transactions;
    private P3FPagerAdapter adapter;
    private AppCompatTextView stepperText;
    /**
     * Zero-based position of the page in view; it starts at 0 so the first stepper text reads "1 /
     * n".
     */
    private int indexTransaction = 0;
    private ViewPager mViewPager;
    private CardP3FPendingTransactions p3FPendingTransactions;
    private CardP3FPendingTransaction p3FPendingTransaction;
    private IndexPathBredSecure stepper;
    private LoadingView loadingView;

    public P3FFragment() {
    }

    /**
     * Builds the fragment for a single purchase; queryParams is stored under "UUID" only when it
     * is non-null.
     */
    public static P3FFragment newInstance(CardP3FPendingTransaction p3FPendingTransaction, String queryParams) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("p3FPendingTransaction", p3FPendingTransaction);
        if (queryParams != null) {
            arguments.putString("UUID", queryParams);
        }
        P3FFragment fragment = new P3FFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds the fragment for a batch; onCreateView prefers this list over the single transaction
     * when the list is non-empty.
     */
    public static P3FFragment newInstance(CardP3FPendingTransactions p3FPendingTransactions) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("p3FPendingTransactions", p3FPendingTransactions);
        P3FFragment fragment = new P3FFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // AuthentificationActivity.thisRef is a static reference that may be null, so launching
        // parameters are cleared only when that activity exists.
        AuthentificationActivity activity = AuthentificationActivity.thisRef;
        if (activity != null) {
            //s'il y un activity security on doit clear les deep links car ils ont été utilisé par cette activity.
            activity.clearLaunchingParameters();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_p3f, container, false);

        stepper = rootView.findViewById(R.id.stepper);
        stepperText = rootView.findViewById(R.id.stepperText);
        loadingView = rootView.findViewById(R.id.loadingView);

        mViewPager = rootView.findViewById(R.id.viewpager);
        adapter = new P3FPagerAdapter(getActivity());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indexTransaction = position;
                stepperText.setText((indexTransaction + 1) + " / " + transactions.size());
                stepper.setTotalIndex(transactions.size());
                stepper.indexTarget(indexTransaction, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        Bundle arguments = getArguments();
        if (arguments != null) {
            p3FPendingTransactions = (CardP3FPendingTransactions) arguments.getSerializable("p3FPendingTransactions");
            p3FPendingTransaction = (CardP3FPendingTransaction) arguments.getSerializable("p3FPendingTransaction");
            arguments.getString("UUID");
            // Chooses the source: a non-empty batch wins, otherwise the single purchase is wrapped
            // in a one-element list; with neither, a mandatory alert closes the host once
            // acknowledged.
            if (p3FPendingTransactions != null && p3FPendingTransactions.transactions != null && !p3FPendingTransactions.transactions.isEmpty()) {
                transactions = p3FPendingTransactions.transactions;
            } else if (p3FPendingTransaction != null) {
                transactions = new ArrayList<>();
                transactions.add(p3FPendingTransaction);
            } else {
                AlertDialogBuilder.createSimpleMandatoryAlertDialog(getActivity(), "Échec de la demande", "Aucune opération trouvé.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                });
            }
        }
        // Seeds the stepper for page 0 before any swipe, because onPageSelected does not fire for
        // the initial page; with no transactions the host is closed straight away.
        if (transactions != null && !transactions.isEmpty()) {
            stepperText.setText((indexTransaction + 1) + " / " + transactions.size());
            stepper.setTotalIndex(transactions.size());
            stepper.indexTarget(indexTransaction, false);
            adapter.setData(transactions);
        } else {
            finishActivity();
        }
        return rootView;
    }

    /**
     * Builds the HTML page text naming the merchant, the formatted amount and the purchase date.
     * The date arrives as year-month-day and is rewritten as day/month/year; if parsing fails the
     * exception is printed and the date part keeps its initial value, so the sentence still
     * renders.
     */
    public static Spanned getText(CardP3FPendingTransaction transaction) {

        String strDate = "";
        try {
            SimpleDateFormat dfInput = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dfInput.parse(transaction.purchaseDate);
            SimpleDateFormat dfOutput = new SimpleDateFormat("dd/MM/yyyy");
            strDate = dfOutput.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String text = "Votre achat <b>" + transaction.merchantName + "</b> de <b>" + SommeNumberFormat.formatMoney(transaction.totalAmount) + "€</b> fait le <b>" + strDate + "</b> est éligible au paiement en 3 fois.\n\n" + "<i>Service facturé selon les conditions tarifaires en vigueur.</i>\n";

        return StringFormatter.fromHtml(text);
    }

    /**
     * Inflates one page per transaction and wires its four buttons; it is an inner class so the
     * handlers can reach the fragment's pager, index, loading view and finishActivity.
     */
    public class P3FPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private ArrayList<CardP3FPendingTransaction> mData = new ArrayList<>();

        public P3FPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        /**
         * Stores the given list by reference, not a copy, and tells the pager to rebuild its
         * pages.
         */
        public void setData(ArrayList<CardP3FPendingTransaction> list) {
            mData = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View viewPager = inflater.inflate(R.layout.viewpager_p3f_item, container, false);

            final CardP3FPendingTransaction transaction = mData.get(position);
            viewPager.findViewById(R.id.infoButton).setOnClickListener(v -> AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", "Le Paiement en 3 fois est un service optionnel \n" + "facturé à l’utilisation.\n" + "\n" + "Seuls les achats compris dans la fourchette de montant choisie sont éligibles au fractionnement en 3 fois. \n" + "\n" + "En cas d’absence de réponse, \n" + "l’achat sera débité en 1 fois \n" + "selon le type de débit de votre carte bancaire.\n", null));
            viewPager.findViewById(R.id.cancelButton).setOnClickListener(v -> cancel(transaction));
            // Both payment buttons go through the same request method and differ only in the
            // is3times flag.
            viewPager.findViewById(R.id.threeTimeButton).setOnClickListener(v -> paymentCall(true, transaction));
            viewPager.findViewById(R.id.oneTimeButton).setOnClickListener(v -> paymentCall(false, transaction));

            AppCompatTextView description = viewPager.findViewById(R.id.description);
            FrameLayout validationContainer = viewPager.findViewById(R.id.validationContainer);
            // Pages are inflated again whenever the pager recreates them, so the validation area
            // is shown only for transactions whose alreadyCalled flag was set after a confirmed
            // choice.
            if (!transaction.alreadyCalled) {
                validationContainer.setVisibility(View.GONE);
            } else {
                validationContainer.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText("" + getText(transaction));
            }

            container.addView(viewPager);
            return viewPager;
        }

        /**
         * Removes the page view that instantiateItem added; isViewFromObject works because
         * instantiateItem returns that same view as the page key.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Handles postponing: shows the response deadline, reformatted to day/month/year as
         * getText does, and on acknowledgement advances via validation without any server call, so
         * alreadyCalled stays false.
         */
        private void cancel(CardP3FPendingTransaction transaction) {
            String strDate = "";
            try {
                SimpleDateFormat dfInput = new SimpleDateFormat("yyyy-MM-dd");
                Date date = dfInput.parse(transaction.responseDeadline);
                SimpleDateFormat dfOutput = new SimpleDateFormat("dd/MM/yyyy");
                strDate = dfOutput.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String text = "Validez votre achat avant le " + strDate + " depuis votre espace cartes sur BREDConnect.\n\nPassé ce délai votre achat ne sera plus éligible au paiement en 3 fois.\n";
            AlertDialogBuilder.createSimpleInformationAlertDialog(getActivity(), "Information", text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    validation();
                }
            });
        }

        /**
         * Sends the user's choice, 3 installments when is3times is true and a single debit
         * otherwise, for the purchase's p3fFileNumber. The loading view covers the request and is
         * stopped on both outcomes; on failure an error dialog is shown and the page stays
         * current, so the user can try again.
         */
        private void paymentCall(final boolean is3times, final CardP3FPendingTransaction pendingTransaction) {
            if (loadingView != null) {
                loadingView.start();
            }
            CardManager.getP3fManageCustomerResponse(pendingTransaction.p3fFileNumber, is3times, new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {
                    if (loadingView != null) {
                        loadingView.stop();
                    }
                    if (is3times) {
                        // The installment dialog is built only when exactly three monthly payments
                        // are present, each with its debit date reformatted and its amount
                        // formatted. With any other count nothing is shown and the pager stays on
                        // this page.
                        if (pendingTransaction.monthlyPayments != null && pendingTransaction.monthlyPayments.size() == 3) {
                            CardP3FMonthlyPayment tranche1 = pendingTransaction.monthlyPayments.get(0);
                            CardP3FMonthlyPayment tranche2 = pendingTransaction.monthlyPayments.get(1);
                            CardP3FMonthlyPayment tranche3 = pendingTransaction.monthlyPayments.get(2);
                            String text = "Votre achat sera débité en 3 fois.\n\n";

                            try {
                                SimpleDateFormat dfInput = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = dfInput.parse(tranche1.monthlyPaymentDebitDate);
                                SimpleDateFormat dfOutput = new SimpleDateFormat("dd/MM/yyyy");
                                String strDate = dfOutput.format(date);

                                SimpleDateFormat dfInput2 = new SimpleDateFormat("yyyy-MM-dd");
                                Date date2 = dfInput2.parse(tranche2.monthlyPaymentDebitDate);
                                SimpleDateFormat dfOutput2 = new SimpleDateFormat("dd/MM/yyyy");
                                String strDate2 = dfOutput2.format(date2);

                                SimpleDateFormat dfInput3 = new SimpleDateFormat("yyyy-MM-dd");
                                Date date3 = dfInput3.parse(tranche3.monthlyPaymentDebitDate);
                                SimpleDateFormat dfOutput3 = new SimpleDateFormat("dd/MM/yyyy");
                                String strDate3 = dfOutput3.format(date3);
                                // The full text replaces the heading only once all three dates
                                // parse; a ParseException leaves just the heading sentence.
                                text = "Votre achat sera débité en 3 fois.\n\n" + SommeNumberFormat.formatMoney(tranche1.monthlyPaymentAmount) + " € le " + strDate + "\n\n";
                                text += SommeNumberFormat.formatMoney(tranche2.monthlyPaymentAmount) + " € le " + strDate2 + "\n\n";
                                text += SommeNumberFormat.formatMoney(tranche3.monthlyPaymentAmount) + " € le " + strDate3;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            AlertDialogBuilder.confirmationSimpleMandatory(getActivity(), text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Marking the transaction before advancing means its page
                                    // shows the validation area if the user swipes back to it.
                                    pendingTransaction.alreadyCalled = true;
                                    dialog.dismiss();
                                    validation();
                                }
                            });
                        }
                    } else {
                        AlertDialogBuilder.confirmationSimpleMandatory(getActivity(), "Votre choix a été pris en compte", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingTransaction.alreadyCalled = true;
                                dialog.dismiss();
                                validation();
                            }
                        });
                    }
                }

                @Override
                public void failure(final BREDError e) {
                    if (loadingView != null) {
                        loadingView.stop();
                    }
                    AlertDialogBuilder.errorDialog(e, getActivity());
                }
            });
        }

        /**
         * Advances using the index kept by onPageSelected: with 3 pages, index 1 gives 2 < 3 so
         * page 2 is selected, while index 2 gives 3 < 3, which is false, so the host activity is
         * closed.
         */
        private void validation() {
            Log.e("P3FFragment", "---> validation()");
            Log.e("P3FFragment", "indexTransaction : " + indexTransaction);

            if (indexTransaction + 1 < mData.size()) {
                mViewPager.setCurrentItem(indexTransaction + 1, true);
            } else {
                finishActivity();
            }
        }

    }

    /**
     * ActionP3FValidationActivity hosts end through their own terminateActivity; any other host is
     * simply finished.
     */
    private void finishActivity() {
        if (getActivity() instanceof ActionP3FValidationActivity) {
            ActionP3FValidationActivity action = (ActionP3FValidationActivity) getActivity();
            action.terminateActivity();
        } else {
            getActivity().finish();
        }
    }
}
