/*
 * Lists spending categories (MyAccountStat) for one account. Each row shows an icon, a name, a
 * transaction count, a share of a total and the sum in the account's currency symbol. setItems
 * replaces the rows and the total together, and getView divides each row's sum by that total to
 * get its percentage. The currency symbol is read once at construction from the account's "000"
 * poste.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountStat;
import fr.galsavio.fr.utils.FontManager;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class BudgetOperationAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<MyAccountStat> mData = new ArrayList<>();
    /**
     * The denominator for every row's percentage; it changes only through setItems.
     */
    private double totalAmount = 0.0;
    private String devise;

    public BudgetOperationAdapter(Activity context, Account account) {
        if (context != null) {
            this.inflater = LayoutInflater.from(context);
        }
        mContext = context;
        // The currency symbol is fixed for the adapter's life, even if other postes use other
        // currencies.
        this.devise = account.getPoste("000").monnaie.symbole;
    }


    /**
     * A null list leaves both the rows and the total unchanged.
     */
    public void setItems(List<MyAccountStat> data, double totalAmount) {
        if (data != null) {
            mData.clear();
            mData.addAll(data);
            this.totalAmount = totalAmount;
            notifyDataSetChanged();
        }
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mData.size();
    }

    @Override
    public MyAccountStat getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyAccountStat item = getItem(position);

        // A recycled convertView is reused as is; the lookups below go through ViewHolder.get.
        if (convertView == null) {
            if (inflater != null)
                convertView = inflater.inflate(R.layout.mybudget_operation_item, parent, false);
        }


        TextView percentageTextView = (TextView) ViewHolder.get(convertView, R.id.percentageTextView);
        TextView categoNameTextView = (TextView) ViewHolder.get(convertView, R.id.categoNameTextView);
        TextView amountTextView = (TextView) ViewHolder.get(convertView, R.id.amountTextView);
        TextView nbTransacTextView = (TextView) ViewHolder.get(convertView, R.id.nbTransacTextView);
        TextView categoIcon = (TextView) ViewHolder.get(convertView, R.id.categoIcon);

        // Falls back to the "y" glyph when the category has no picto. The icon is text drawn with
        // a custom font by FontManager and tinted with the category colour.
        String icon = "y";
        if (item.categoPicto != null) {
            icon = item.categoPicto;
        }
        FontManager.setFontBred2ttf(categoIcon, mContext, icon);
        categoIcon.setTextColor(item.categoColor);

        // A null or empty key is shown as "AUTRE".
        if (item.key != null && !item.key.isEmpty()) {
            categoNameTextView.setText(item.key);
        } else {
            categoNameTextView.setText("AUTRE");
        }

        // Counts of 0 and 1 take the singular and larger counts the plural, e.g. "1 transaction"
        // and "3 transactions".
        if (item.operations_count > 1)
            nbTransacTextView.setText(item.operations_count + " transactions");
        else
            nbTransacTextView.setText(item.operations_count + " transaction");

        // The sign is dropped and two decimals are kept, so a sum of -45 with a total of -300
        // shows "15.00% des dépenses". String.format uses the default locale, so the decimal mark
        // may be a comma.
        double percentageTrxn = (item.sum * 100) / this.totalAmount;
        String resultStr = String.format("%.2f", Math.abs(percentageTrxn));
        percentageTextView.setText(resultStr + "% des dépenses");

        amountTextView.setText(SommeNumberFormat.formatMoney(item.sum) + " " + devise);

        // Negative sums are red, and zero or positive sums are black.
        if (item.sum < 0.0)
            amountTextView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
        else
            amountTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));

        return convertView;

    }
}
