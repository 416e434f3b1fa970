/*
 * Builds rows for a ListView of fund orders, with headers and orders in one list. setItems
 * replaces the list. getView picks a layout by the object's class. An order row shows the account
 * label, a status glyph and colour, the amount, the state label and the creation date. Tapping the
 * row toggles a detail line, and for orders still in progress it also toggles a cancel button. The
 * cancel button passes the order to the FundOrderHistoryInterface listener.
 */
package fr.galsavio.fr.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.FundOrderHistory;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;
import fr.galsavio.fr.ui.adapters.items.OperationItemType;
import fr.galsavio.fr.ui.fragments.FundOrderHistoryInterface;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FundOrderHistoryAdapter extends BaseAdapter {
	
	private FundOrderHistoryInterface mListener;
	private FragmentActivity mContext;
	/**
	 * Holds FundOrderHistory orders and OperationHeaderItem headers in display order.
	 */
	private ArrayList<Object> mData = new ArrayList<>();
	private LayoutInflater inflater;
	
	public FundOrderHistoryAdapter(FragmentActivity c, FundOrderHistoryInterface mListener) {
		mContext = c;
		inflater = LayoutInflater.from(mContext);
		this.mListener = mListener;
	}
	
	/**
	 * The items are copied into the adapter's own list, and the ListView is told to refresh.
	 */
	public void setItems(ArrayList items) {
		mData.clear();
		mData.addAll(items);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return mData.size();
	}
	
	/**
	 * The number of view types comes from OperationItemType, not from the two classes getView
	 * handles.
	 */
	public int getViewTypeCount() {
		return OperationItemType.getCount();
	}
	
	
	public Object getItem(int position) {
		return mData.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		Object object = this.getItem(position);
		
		if (object instanceof FundOrderHistory) {
			final FundOrderHistory operation = (FundOrderHistory) object;
			
			convertView = inflater.inflate(R.layout.fundorder_history_item, parent, false);
			
			final TextView title = ViewHolder.get(convertView, R.id.title);
			final TextView icon = ViewHolder.get(convertView, R.id.icon);
			final TextView status = ViewHolder.get(convertView, R.id.status);
			final TextView amount = ViewHolder.get(convertView, R.id.amount);
			final TextView date = ViewHolder.get(convertView, R.id.date);
			
			AppCompatTextView detail = ViewHolder.get(convertView, R.id.detail);
			AppCompatButton cancelButton = ViewHolder.get(convertView, R.id.cancelButton);

			// The listener is read when the button is clicked, so a null listener makes the button
			// do nothing.
			cancelButton.setOnClickListener(v -> {
				if (mListener != null)
					mListener.cancel(operation);
			});
			
			// The detail line's visibility is the toggle state. If it is shown, one tap hides both
			// the detail and the cancel button. If it is hidden, a tap shows the detail, and also
			// the cancel button when the state is neither DELIVRED nor CANCELLED.
			convertView.setOnClickListener(v -> {
				if (detail.getVisibility() == View.VISIBLE){
					cancelButton.setVisibility(View.GONE);
					detail.setVisibility(View.GONE);
				} else{
					if (!operation.etat.equalsIgnoreCase("DELIVRED") && !operation.etat.equalsIgnoreCase("CANCELLED"))
						cancelButton.setVisibility(View.VISIBLE);
					detail.setVisibility(View.VISIBLE);
				}
			});
			
			title.setText(operation.libelleCompte);
			
			// The state is matched ignoring case. DELIVRED gets a green glyph, CANCELLED a red
			// one, and any other state a grey one. The first two also hide the cancel button.
			if (operation.etat.equalsIgnoreCase("DELIVRED")){
				icon.setText("\uf00c");
				icon.setTextColor(ContextCompat.getColor(mContext, R.color.green_bright));
				cancelButton.setVisibility(View.GONE);
			} else if (operation.etat.equalsIgnoreCase("CANCELLED")){
				icon.setText("\uf00d");
				icon.setTextColor(ContextCompat.getColor(mContext, R.color.red));
				cancelButton.setVisibility(View.GONE);
			} else {
				icon.setText("\uf017");
				icon.setTextColor(Color.GRAY);
			}
			
			amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(operation.montant)) + " €");
			status.setText(operation.libelleEtat);
			
			// Both timestamps are passed to new Date(long), so they are epoch milliseconds. They
			// are formatted as day/month/year.
			SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			// Only the first entry of fondCommandeList goes into the detail line, as its count
			// times its packaging.
			detail.setText("Date de livraison : " + simpleDate.format(new Date(operation.dateLivraisonSouhaitee)) + "\nDétail : " + operation.fondCommandeList.get(0).nombre + " x " + operation.fondCommandeList.get(0).conditionnementDetail);
			
			date.setText(simpleDate.format(new Date(operation.dateCreation)));
			
		} else if (object instanceof OperationHeaderItem) {
			
			convertView = inflater.inflate(R.layout.operation_header_item, parent, false);
			
			final TextView label = ViewHolder.get(convertView, R.id.headerTextView);
			
			label.setText(((OperationHeaderItem) object).headerTitle);
		}

		
		// For an object of neither class, convertView is returned unchanged, as passed in.
		return convertView;
	}
	
}
