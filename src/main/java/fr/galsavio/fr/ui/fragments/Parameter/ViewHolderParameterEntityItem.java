/*
 * Binds the entity header row. It shows the selected entity name, and a tap opens a picker listing
 * the raisonSociale of each entity in info.optionMandataire. A pick updates the title and passes
 * the position to the listener's updateMandataireOption, which reloads the options for that
 * entity.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.OptionResponse;
import fr.galsavio.fr.ui.fragments.PickerDialogFragment;
import fr.galsavio.fr.utils.App;

import java.util.ArrayList;

public class ViewHolderParameterEntityItem extends RecyclerView.ViewHolder
{
	public AppCompatTextView	mTitle;
	public CardView	mEntityButton;

	public ViewHolderParameterEntityItem(final View _view, final Activity _activity)
	{
		super(_view);
		mTitle = _view.findViewById(R.id.title);
		mEntityButton = _view.findViewById(R.id.entityButton);
	}

	public void bind(final ParameterInfo _info, final ParameterListener _listener)
	{
		mTitle.setText(_info.title);

		mEntityButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(final View _v)
			{
				final PickerDialogFragment pickerDialogFragment= new PickerDialogFragment();

				final Bundle arguments = new Bundle();
				arguments.putString(PickerDialogFragment.KEY_TITLE,"Entité");
				final ArrayList<String> names = new ArrayList<>();
				// The names list is built in the same order as optionMandataire. That keeps a
				// picker position valid as an index into both lists.
				for(OptionResponse item : _info.optionMandataire){
					names.add(item.raisonSociale);
				}
				arguments.putStringArrayList(PickerDialogFragment.KEY_DATA, names);
				pickerDialogFragment.setArguments(arguments);

				pickerDialogFragment.setPickerDialogListener(position -> {
						ViewHolderParameterEntityItem.this.mTitle.setText(names.get(position));
							if (_listener != null) {
								_listener.updateMandataireOption(position);
							}

				});
				// The dialog is shown through the fragment manager of App's current activity, cast
				// to FragmentActivity, not through the activity passed to the constructor.
				pickerDialogFragment.show(((FragmentActivity)App.getSharedInstance().getCurrentActivity()).getSupportFragmentManager(), "fragment_dialog_picker");
			}
		});
	}
}
