/*
 * Lets the user pick a currency from a loaded list, converts a euro amount and that currency into
 * each other as either field is typed in, and orders cash against the account shown in the header
 * pager. onStart loads accounts into accountAdapter and currencies into currencyAdapter through
 * AccountManager callbacks, and the first currency loaded becomes selectedCurrency. The selected
 * currency and isSellMode are shared by the text watchers, the list rows and the order request,
 * and they choose between the sell and buy banknote rates. The two text watchers detach each other
 * while writing, so an edit in one field updates the other without echoing back. A successful
 * order replaces the content frame with a confirmation fragment on the back stack.
 */
package fr.galsavio.fr.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.CashCommandResponse;
import fr.galsavio.fr.data.models.Currency;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.AccountAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.PosteHeaderViewPager;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CurrencyFragment extends BREDFragment {

    private EditText euroEditText;
    private TextView otherCurrencyTextView;
    private EditText otherCurrencyEditText;
    private TextView rateDateTextView;
    /**
     * When true, conversions, row rates and the order use coursVenteBillet and send the order flag
     * "1"; when false, they use coursAchatBillet and send "0".
     */
    private boolean isSellMode;
    /**
     * Currency read by both text watchers and by commandCash, and compared by reference in
     * CurrencyAdapter.getView to highlight its row; it is null until a row is tapped or the first
     * currency load succeeds.
     */
    private Currency selectedCurrency;
    private PosteHeaderViewPager pager;
    private AccountAdapter accountAdapter;
    private CurrencyAdapter currencyAdapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_currency_command, container, false);

        pager = rootView.findViewById(R.id.poste_header_viewpager);
        accountAdapter = new AccountAdapter(getActivity());
        pager.setAdapter(accountAdapter);

        ListView currencyListView = rootView.findViewById(R.id.currencyListView);
        // The currency adapter is only created once per fragment instance, so its items survive a
        // view recreation, while accountAdapter is rebuilt for every new view.
        if (currencyAdapter == null) {
            currencyAdapter = new CurrencyAdapter(getActivity());
        }
        currencyListView.setAdapter(currencyAdapter);

        // Tapping a row makes that currency the selected one and recomputes the foreign amount
        // from the current euro text.
        currencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCurrencyConversion(currencyAdapter.getItem(position));
            }
        });

        rateDateTextView = rootView.findViewById(R.id.rateDateTextView);

        euroEditText = rootView.findViewById(R.id.euroEditText);
        euroEditText.setOnEditorActionListener(currencyEditorActionListener);
        euroEditText.addTextChangedListener(euroTextWatcher);

        otherCurrencyTextView = rootView.findViewById(R.id.otherCurrencyTextView);
        otherCurrencyEditText = rootView.findViewById(R.id.otherCurrencyEditText);
        otherCurrencyEditText.setOnEditorActionListener(currencyEditorActionListener);
        otherCurrencyEditText.addTextChangedListener(otherCurrencyTextWatcher);

        AppCompatButton commandButton = rootView.findViewById(R.id.commandButton);
        commandButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                commandCash();
            }
        });

        return rootView;
    }

    @Override public void onStart() {
        super.onStart();
        // Both lists are requested again on every start, so returning to the fragment refreshes
        // the accounts and the rates.
        loadAccounts();
        loadCurrencies();
    }

    private void loadAccounts() {
        AccountManager accountManager = new AccountManager();
        accountManager.retreiveAccounts(new Callback<ArrayList<Account>>() {
            @Override public void success(ArrayList<Account> result) {
                accountAdapter.setData(result);
            }

            @Override public void failure(BREDError error) {
                // The callback can arrive after the fragment has left its activity, so the error
                // is only reported while an activity is attached, and that activity must be a
                // BREDActivity for the cast.
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    private void loadCurrencies() {
        // The spinner is only attached when the view exists, but close() is called on it in both
        // outcomes of the request.
        final LoadingView loadingView = new LoadingView(getActivity());
        if (getView() != null) {
            ((RelativeLayout) getView().findViewById(R.id.currenyLinearLayout)).addView(loadingView,
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        AccountManager accountManager = new AccountManager();
        accountManager.getCurrencyList(new Callback<List<Currency>>() {
            @Override public void success(List<Currency> result) {
                loadingView.close();
                // addCurrencyItems replaces the previous rows, and the first currency is then
                // selected so the header texts and the conversion have a rate; an empty result
                // leaves the earlier selection in place.
                currencyAdapter.addCurrencyItems(result);
                if (result != null && result.size() > 0) {
                    showCurrencyConversion(result.get(0));
                }
            }

            @Override public void failure(BREDError error) {
                loadingView.close();
                if (getActivity() != null) {
                    ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                }
            }
        });
    }

    /**
     * Sets the selected currency and updates the rate date and label. When the euro field is not
     * empty, it writes the euro amount times the sell or buy rate into the other field, for
     * example "100" at rate "1.5" gives "150.0". Because the other field's watcher is attached at
     * that point, the write in turn recomputes the euro field from it. A value that does not parse
     * leaves both fields as they were.
     */
    private void showCurrencyConversion(Currency currency) {
        selectedCurrency = currency;
        rateDateTextView.setText("Cours au " + currency.dateMajCours);
        otherCurrencyTextView.setText("Montant en " + currency.nom);
        String euroAmount = euroEditText.getText().toString();
        if (euroAmount != null && !"".equalsIgnoreCase(euroAmount)) {
            try {
                double amount = Double.parseDouble(euroAmount);
                double rate = 0d;
                if (isSellMode) {
                    rate = Double.parseDouble(currency.coursVenteBillet);
                } else {
                    rate = Double.parseDouble(currency.coursAchatBillet);
                }
                otherCurrencyEditText.setText("" + amount * rate);
            } catch (NumberFormatException e) {
            }
        }

        // Redraws the list so the highlight moves to the new selection and the row rates follow
        // isSellMode.
        currencyAdapter.notifyDataSetChanged();
    }

    private void commandCash() {
        // Nothing is sent until a currency is selected.
        if (selectedCurrency != null) {
            // The account debited is the one currently shown in the header pager.
            Account selectedAccount = accountAdapter.getItem(pager.getCurrentItem());
            String numeroSur9 = selectedAccount.numeroSur9;
            String deviseCode = selectedCurrency.code;
            String buyOrSell = isSellMode ? "1" : "0";
            double montantEnEuros = 0;
            // An empty or unparsable euro field leaves the amount at 0, and the request is still
            // sent.
            try {
                montantEnEuros = Double.parseDouble(euroEditText.getText().toString());
            } catch (Exception e) {
            }

            // This spinner covers the whole root view, which is cast to ViewGroup so it can be
            // added, and it is closed whatever the outcome.
            final LoadingView loadingView = new LoadingView(getActivity());
            if (getView() != null) {
                ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            AccountManager accountManager = new AccountManager();
            accountManager.commandCash(numeroSur9, deviseCode, buyOrSell, montantEnEuros, new Callback<CashCommandResponse>() {
                @Override public void success(CashCommandResponse result) {
                    loadingView.close();
                    // The confirmation screen only opens for a non-null response while an activity
                    // is attached. It receives the response under KEY_COMMAND and is put on the
                    // back stack, so Back returns to this form.
                    if (result != null && getActivity() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(CashCommandConfirmationFragment.KEY_COMMAND, result);
                        Fragment fragment = new CashCommandConfirmationFragment();
                        fragment.setArguments(bundle);
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.addToBackStack("Confirmation de la commande de devise");
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }

                @Override public void failure(BREDError error) {
                    loadingView.close();
                    if (getActivity() != null) {
                        ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                    }
                }
            });
        }
    }

    private final TextView.OnEditorActionListener currencyEditorActionListener = new TextView.OnEditorActionListener() {

        @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Done hides the keyboard and clears focus, and returning true consumes the action;
            // any other action returns false so the default handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                textView.clearFocus();
                return true;
            }
            return false;
        }
    };

    private final TextWatcher euroTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Writes the euro amount times the rate into the other field, for example "100" euros at
        // rate "1.5" gives "150.0". The other field's watcher is removed first and added back
        // after, because otherwise that write would trigger it and rewrite the euro field while it
        // is being typed. Empty text, an unparsable rate or no selected currency throw, and the
        // catch clears the other field.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            otherCurrencyEditText.removeTextChangedListener(otherCurrencyTextWatcher);
            try {
                if (isSellMode) {
                    otherCurrencyEditText.setText("" + Float.parseFloat(euroEditText.getText().toString()) * Float.parseFloat(selectedCurrency.coursVenteBillet));
                } else {
                    otherCurrencyEditText.setText("" + Float.parseFloat(euroEditText.getText().toString()) * Float.parseFloat(selectedCurrency.coursAchatBillet));
                }
            } catch (Exception e) {
                otherCurrencyEditText.setText("");
            }
            otherCurrencyEditText.addTextChangedListener(otherCurrencyTextWatcher);
        }

        // Repeats the same computation once the edit has been applied, with the same detach and
        // reattach of the partner watcher.
        @Override public void afterTextChanged(Editable s) {
            otherCurrencyEditText.removeTextChangedListener(otherCurrencyTextWatcher);
            try {
                if (isSellMode) {
                    otherCurrencyEditText.setText("" + Float.parseFloat(euroEditText.getText().toString()) * Float.parseFloat(selectedCurrency.coursVenteBillet));
                } else {
                    otherCurrencyEditText.setText("" + Float.parseFloat(euroEditText.getText().toString()) * Float.parseFloat(selectedCurrency.coursAchatBillet));
                }
            } catch (Exception e) {
                otherCurrencyEditText.setText("");
            }
            otherCurrencyEditText.addTextChangedListener(otherCurrencyTextWatcher);
        }
    };

    private final TextWatcher otherCurrencyTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Works the other way from euroTextWatcher: it divides the foreign amount by the rate, so
        // "150" at "1.5" gives "100.0" in the euro field. euroTextWatcher is detached during the
        // write so it does not echo back. Empty or unparsable input, or no selected currency,
        // clears the euro field.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            euroEditText.removeTextChangedListener(euroTextWatcher);
            try {
                if (isSellMode) {
                    euroEditText.setText("" + Float.parseFloat(otherCurrencyEditText.getText().toString()) / Float.parseFloat(selectedCurrency.coursVenteBillet));
                } else {
                    euroEditText.setText("" + Float.parseFloat(otherCurrencyEditText.getText().toString()) / Float.parseFloat(selectedCurrency.coursAchatBillet));
                }
            } catch (Exception e) {
                euroEditText.setText("");
            }
            euroEditText.addTextChangedListener(euroTextWatcher);
        }

        // Same reverse computation again once the edit has been applied.
        @Override public void afterTextChanged(Editable s) {
            euroEditText.removeTextChangedListener(euroTextWatcher);
            try {
                if (isSellMode) {
                    euroEditText.setText("" + Float.parseFloat(otherCurrencyEditText.getText().toString()) / Float.parseFloat(selectedCurrency.coursVenteBillet));
                } else {
                    euroEditText.setText("" + Float.parseFloat(otherCurrencyEditText.getText().toString()) / Float.parseFloat(selectedCurrency.coursAchatBillet));
                }
            } catch (Exception e) {
                euroEditText.setText("");
            }
            euroEditText.addTextChangedListener(euroTextWatcher);
        }
    };

    /**
     * Lists currencies with an icon, a name and the sell or buy rate chosen by the enclosing
     * fragment's isSellMode, and highlights the row whose object is selectedCurrency.
     */
    public class CurrencyAdapter extends BaseAdapter {
        private ArrayList<Currency> mData = new ArrayList<Currency>();
        private LayoutInflater inflater;

        public CurrencyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void addCurrencyItems(List<Currency> items) {
            // Replaces the items already shown with the new list.
            mData.clear();
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override public int getCount() {
            return mData.size();
        }

        @Override
        public Currency getItem(int position) {
            return mData.get(position);
        }

        /**
         * Item ids are just positions, so they change when the list is replaced.
         */
        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            Currency currency = getItem(position);
            // Rows are recycled: a convertView handed back by the list is refilled instead of
            // inflated, so the icon, texts and background are all set on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.currency_item, parent, false);
            }
            ImageView currencyImageView = ViewHolder.get(convertView, R.id.currencyImageView);
            // The icon is looked up by a drawable name built from the code, for example "USD"
            // becomes "dev_usd", in this app's package.
            currencyImageView.setImageResource(getResources().getIdentifier("dev_" + currency.code.toLowerCase(Locale.getDefault()), "drawable", getActivity().getPackageName()));

            TextView currencyTextView = ViewHolder.get(convertView, R.id.currencyTextView);
            currencyTextView.setText(currency.nom);

            TextView rateTextView = ViewHolder.get(convertView, R.id.rateTextView);
            if (isSellMode) {
                rateTextView.setText(currency.coursVenteBillet);
            } else {
                rateTextView.setText(currency.coursAchatBillet);
            }
            // This is a reference comparison, so only the same Currency object as the selection is
            // highlighted, not an equal one from a later load.
            if (currency == selectedCurrency) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transfer_light_grey));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }
    }
}
