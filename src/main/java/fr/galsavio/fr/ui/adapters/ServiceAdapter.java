/*
 * Lists agency service codes as text rows, turning three known codes into a localized label with a
 * leading icon and showing any other code as its raw text. Each row is a TextView inflated from
 * one layout or reused from convertView, and getView reads the code through getItem before it
 * picks the label.
 */
package fr.galsavio.fr.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;

public class ServiceAdapter extends BaseAdapter {

	public static String KEY_DISTRIBUTEUR = "distributeur" ;
	public static String KEY_DISABLED_ACCESS = "disabled_access" ;
	public static String KEY_SAFE = "safe" ;

	private Context context;
	private final String[] serviceValues;
	private LayoutInflater inflater;

	public ServiceAdapter(Context context, String[] serviceValues){
		this.context = context;

		inflater = LayoutInflater.from(context);
		this.serviceValues = serviceValues ;
	}

	@Override
	public int getCount() {
		return serviceValues.length ;
	}

	@Override
	public Object getItem(int position) {
		if (position < serviceValues.length) {
			return serviceValues[position] ;
		}
		return null ;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Must exceed every value getItemViewType returns; with positions 0 to length-1 as types,
	 * length+5 leaves room, e.g. 3 codes give 8 types for types 0 to 2.
	 */
	@Override
	public int getViewTypeCount() {
		return serviceValues.length + 5;
	}

	/**
	 * Each position is its own view type, so a recycled TextView handed to getView only comes from
	 * the same position and already carries that row's icon.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = null;
		if(convertView == null){
			tv = (TextView) inflater.inflate(R.layout.agency_service_item, parent, false);
		} else {
			tv = (TextView) convertView;
		}

		String value = (String) getItem(position) ;

		// Codes are matched ignoring case; a null code from getItem matches none of the keys and
		// falls to the raw-text branch.
		if (KEY_DISTRIBUTEUR.equalsIgnoreCase(value)) {
			tv.setText(context.getResources().getString(R.string.cashpoint));

			Drawable safePicto = ContextCompat.getDrawable(context, R.drawable.picto_safe_collected);

			Drawable distributeurDrawable = ContextCompat.getDrawable(context, R.drawable.img_distributeur);
			tv.setCompoundDrawablesWithIntrinsicBounds(distributeurDrawable, null, null, null);
		}
		else if (KEY_DISABLED_ACCESS.equalsIgnoreCase(value)) {
			tv.setText(context.getResources().getString(R.string.disabled_access));
			Drawable disabledAccessDrawable = ContextCompat.getDrawable(context, R.drawable.img_disabledaccess);
			tv.setCompoundDrawablesWithIntrinsicBounds(disabledAccessDrawable, null, null, null);
		} else if (KEY_SAFE.equalsIgnoreCase(value)) {
			tv.setText(context.getResources().getString(R.string.safe));
			Drawable coffreDrawable = ContextCompat.getDrawable(context, R.drawable.img_agence_coffre);
			tv.setCompoundDrawablesWithIntrinsicBounds(coffreDrawable, null, null, null);
		}else {
			tv.setText(value);
		}

		return tv;
	}
}
