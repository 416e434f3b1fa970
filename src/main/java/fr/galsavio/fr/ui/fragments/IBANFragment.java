/*
 * Lists the user's accounts as pairs of rows, a title row and an IBAN row, leaving out accounts
 * whose status is "P". On each start it shows a loading overlay, fetches the accounts and fills
 * the adapter. It then requests the IBAN separately for every account that lacks one, redrawing
 * the list on each reply. Failed requests are tracked so their rows stop spinning. IBAN rows offer
 * copying and sharing by mail or SMS, and a long press on either row of an account copies its
 * trimmed IBAN.
 */
package fr.galsavio.fr.ui.fragments;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.IBAN;
import fr.galsavio.fr.ui.views.BredAppCompatButton;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.ui.views.QRCodeView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.AnimRevealCircular;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.FileUtils;
import fr.galsavio.fr.utils.QRCodeGenerator;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class IBANFragment extends BREDFragment
{
    private View rootLayout;
    private IBANAdapter ibanAdapter;
    /**
     * Accounts whose IBAN request failed. getView checks membership here to choose between a
     * spinning row and an empty one.
     */
    private List<Account> failedIBANAccounts = new ArrayList<>();

    public IBANFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_iban, container, false);
        rootLayout = view.findViewById(R.id.content_frame);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        ibanAdapter = new IBANAdapter(getActivity());
        listView.setAdapter(ibanAdapter);
        // Both rows of an account map to the same Account through getItem, so long-pressing either
        // copies the same IBAN. If account.iban is null the dereference throws, and the catch
        // shows the "no IBAN available" toast instead. Returning false reports the long click as
        // not consumed.
        listView.setOnItemLongClickListener((parent, view1, position, id) -> {
            try
            {
                Account account = ibanAdapter.getItem(position);
                // Below Honeycomb only the older text-based clipboard exists. Newer versions store
                // a labelled ClipData.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(account.iban.iban.trim());
                }
                else
                {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("IBAN", account.iban.iban.trim());
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(getActivity(), "IBAN copié", Toast.LENGTH_LONG).show();
            }
            catch(Exception ex)
            {
                Toast.makeText(getActivity(), "Pas d'IBAN disponible", Toast.LENGTH_LONG).show();
            }
            return false;
        });
        return view;
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // The circular reveal is only run from Lollipop up. It animates rootLayout, which is only
        // assigned in onCreateView, so the view must already have been created by this point.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AnimRevealCircular animRevealShow = new AnimRevealCircular(rootLayout);
            animRevealShow.setCornerPosition(5);
            animRevealShow.setDurationShow(1000);
            animRevealShow.show();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so returning to the fragment refetches the accounts and any missing
        // IBANs.
        loadAccounts();
    }

    private void loadAccounts()
    {
        final LoadingView loadingView = new LoadingView(getActivity());
        // The overlay is only added when the fragment has a view. Both callbacks close it, whether
        // or not it was added.
        if (getView() != null)
        {
            ((ViewGroup) getView()).addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        new AccountManager().retreiveAccounts(new Callback<ArrayList<Account>>()
        {
            @Override
            public void success(ArrayList<Account> value)
            {
                loadingView.close();
                ArrayList<Account> listedAccounts = new ArrayList<>();
                // A null result is treated as an empty list. The status check ignores case, so
                // statuses "A", "p", "C" keep two accounts, giving the adapter four rows.
                if(value != null)
                {
                    for (Account account : value)
                    {
                        if (!"P".equalsIgnoreCase(account.statut))
                        {
                            listedAccounts.add(account);
                        }
                    }
                }
                ibanAdapter.setItems(listedAccounts);
                // Runs after setItems so rows appear at once with spinners while each IBAN is
                // fetched.
                getAccountIBAN(listedAccounts);
            }

            @Override
            public void failure(BREDError error)
            {
                loadingView.close();
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    private void getAccountIBAN(final List<Account> accounts)
    {
        for (final Account account : accounts)
        {
            // Only accounts without an IBAN are requested. Removing the account from the failed
            // list first makes its row spin again while the retry is pending.
            if (account.iban == null)
            {
                failedIBANAccounts.remove(account);
                new AccountManager().getAccountIBAN(account, new Callback<Account>()
                {
                    @Override
                    public void success(Account value)
                    {
                        // This only redraws the list. A row shows IBAN details only once
                        // account.iban is non-null.
                        ibanAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(BREDError error)
                    {
                        // Recorded before the redraw so getView hides the spinner for this account
                        // rather than spinning indefinitely.
                        failedIBANAccounts.add(account);
                        ibanAdapter.notifyDataSetChanged();
                        AlertDialogBuilder.errorDialog(error, getActivity());
                    }
                });
            }
        }
    }

    /**
     * Both the SMS and mail buttons lead here. The text is built from the IBAN fields plus the
     * account number. The attachment URL joins the base URL, the IBAN path constant, numeroSur11
     * and "/iban/pdf". Needs item.iban to be non-null, which holds because getView only wires
     * these buttons when it is.
     */
    private void shareIBAN(Account item, QRCodeView qrView)
    {
        String subject = "RIB-IBAN";
        IBAN iban = item.iban;
        String message = "Titulaire : " + iban.intitule + "\n";
        message += "Code Banque : " + iban.codeBanque + "\n";
        message += "Code guichet : " + iban.codeGuichet + "\n";
        message += "Compte : " + item.numero + "\n";
        message += "Clé : " + iban.cleRib + "\n";
        message += "Domiciliation : " + iban.libellePointDeVente + "\n\n";
        message += "IBAN : " + iban.iban + "\n";
        message += "BIC : " + iban.bic + "\n";

        String urlAttachment = Config.getBaseURL() + AccountManager.BRED_ACCOUNT_IBAN +"/"+ item.numeroSur11 +"/iban/pdf";
        FileUtils.sendMailWithFilesAttachment(getActivity(), qrView, urlAttachment, subject, message, "RIB/IBAN");
    }

    /**
     * Copies the holder name and the IBAN on two lines, unlike the long press, which copies only
     * the trimmed IBAN.
     */
    private void shareIBANClipBoard(Account item)
    {
        IBAN iban = item.iban;
        String message = "Titulaire : " + iban.intitule + "\n";
        message += "IBAN : " + iban.iban + "\n";

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("IBAN/BIC", message);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), "IBAN copié dans le presse papier", Toast.LENGTH_LONG).show();
    }

    //adapter

    private class IBANAdapter extends BaseAdapter
    {
        /**
         * Holds one entry per account, while the list shows two rows per entry.
         */
        private ArrayList<Account> mData = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public IBANAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(context);

        }

        public void setItems(List<Account> items)
        {
            mData.clear();
            // Copies the accounts into mData, so later changes to the caller's list do not alter
            // the rows until setItems is called again.
            mData.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Each account takes two rows, so three accounts give six positions.
            return mData.size() * 2;
        }

        @Override
        public Account getItem(int position)
        {
            // Integer division maps both rows to one account: positions 4 and 5 give index 2.
            return mData.get(position / 2);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Even positions are title rows (type 0) and odd positions IBAN rows (type 1). With
            // two view types, ListView only hands back a recycled convertView of the same type, so
            // the layout inflated below always matches.
            return position % 2;
        }


        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final Account item = getItem(position);
            int type = getItemViewType(position);

            if (convertView == null)
            {
                if (type == 0)
                {
                    convertView = inflater.inflate(R.layout.account_title_item_new, parent, false);
                }
                else
                {
                    convertView = inflater.inflate(R.layout.iban_item_new, parent, false);
                }

            }

            if (type == 0)
            {
                TextView intituleTextView = ViewHolder.get(convertView, R.id.intituleTextView);
                TextView accountNumberTextView = ViewHolder.get(convertView, R.id.accountNumberTextView);
                intituleTextView.setText(item.intitule);
                accountNumberTextView.setText(context.getResources().getString(R.string.compte_number_fmt, item.numeroFormateInsecable));

                TextView dateTextView = ViewHolder.get(convertView, R.id.dateTextView);
                // The title layout has a date field that this screen does not use.
                dateTextView.setVisibility(View.GONE);

            }
            else
            {
                LinearLayout ibanLayout = ViewHolder.get(convertView, R.id.ibanLayout);

                final LoadingView spinner = ViewHolder.get(convertView, R.id.spinner);
                // The spinner starts hidden, then one of three states applies: IBAN loaded shows
                // the details, request pending spins, and request failed leaves both spinner and
                // details hidden.
                spinner.setVisibility(View.GONE);
                if (item.iban != null)
                {
                    ibanLayout.setVisibility(View.VISIBLE);
                    TextView ibanTexView = ViewHolder.get(convertView, R.id.ibanTexView);
                    TextView bicTexView = ViewHolder.get(convertView, R.id.bicTewtView);
                    // Inserts a space after each group of four characters except at the end, so
                    // "FR7630004000" becomes "FR76 3000 4000".
                    ibanTexView.setText(item.iban.iban.replaceAll("(.{4})(?!$)", "$1 "));
                    bicTexView.setText(item.iban.bic);

                    final QRCodeView ibanQRCodeView = ViewHolder.get(convertView, R.id.ibanQRCodeView);
                    // The QR code is regenerated on every bind, sized from the view's layout
                    // height and width.
                    ibanQRCodeView.setQRCode(QRCodeGenerator.generateQRCodeForIBAN(item.iban, item.numero, ibanQRCodeView.getLayoutParams().height, ibanQRCodeView.getLayoutParams().width));
                    ibanQRCodeView.invalidate();

                    BredAppCompatButton copyButton = ViewHolder.get(convertView, R.id.copyButton);
                    BredAppCompatButton smsButton = ViewHolder.get(convertView, R.id.smsButton);
                    BredAppCompatButton mailButton = ViewHolder.get(convertView, R.id.mailButton);
                    // The listeners are reassigned on every bind so a recycled row acts on the
                    // account it now shows, not a previous one.
                    copyButton.setOnClickListener(v -> shareIBANClipBoard(item));
                    smsButton.setOnClickListener(v->shareIBAN(item,ibanQRCodeView));
                    mailButton.setOnClickListener(v->shareIBAN(item, ibanQRCodeView));
                    spinner.stopSpinner();
                }
                else if(!failedIBANAccounts.contains(item))
                {
                    // The IBAN request for this account is still pending: it has no IBAN yet and
                    // has not been recorded as failed.
                    spinner.startSpinner();
                    ibanLayout.setVisibility(View.GONE);
                }
                else
                {
                    ibanLayout.setVisibility(View.GONE);
                }
            }
            return convertView;

        }
    }
}
