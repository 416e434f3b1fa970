/*
 * Binds a section title row by copying the ParameterInfo title into its single text view.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.BREDActivity;

public class ViewHolderParameterTitleItem extends RecyclerView.ViewHolder
{
	private TextView	title;

	public ViewHolderParameterTitleItem(final View _view, final BREDActivity _activity)
	{
		super(_view);
		title = _view.findViewById(R.id.title);
	}

	public void bind(final ParameterInfo _info)
	{
		title.setText(_info.title);
	}
}
