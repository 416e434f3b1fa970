/*
 * Shows a switch bound to an operation's keep flag and sends each change to the server as a
 * categorize request. bind turns the switch on when keep is set and installs a listener that calls
 * categorize. categorize passes the operation's id in a one-element list, with the new state, to
 * AccountManager.categorizeOperations. The loading view shows while the request runs; keep takes
 * the new value on success and the opposite value on failure.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.AccountManager;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.ui.adapters.items.OperationItem;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class VHOperationCategorize extends RecyclerView.ViewHolder {

	public SwitchCompat pointerSwitch;
	public Activity mContext;
	public View mView;
	public LoadingView loadingViewpPointer;

	public VHOperationCategorize(View view, Activity context) {
		super(view);

		pointerSwitch = view.findViewById(R.id.pointerSwitch);
		loadingViewpPointer = view.findViewById(R.id.loadingViewpPointer);

		mView = view;
		mContext = context;

		// Tapping the row forwards to the switch, so the same change listener and request run as
		// for a direct tap.
		mView.setOnClickListener(v -> pointerSwitch.performClick());
	}

	public void bind(OperationItem item) {

		// The switch is only turned on here, never off, so a reused holder keeps its earlier state
		// for an operation whose keep is false.
		if (item.getOperation() != null && item.getOperation().keep) {
			pointerSwitch.setChecked(true);
		}
		if (pointerSwitch != null && item != null) {
			pointerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					categorize(item, isChecked);
				}
			});
		}
	}

	public void categorize(final OperationItem item, final boolean checked) {

		if (item == null)
			return;

		List<Operation> operationsList = new ArrayList<>();
		Operation op = item.getOperation();
		op.checked = checked;
		operationsList.add(op);

		if (loadingViewpPointer != null)
			loadingViewpPointer.setVisibility(View.VISIBLE);

		List<String> operationIds = new ArrayList<>();
		operationIds.add(item.getOperation().id);

		new AccountManager().categorizeOperations(null, null, operationIds, checked, new Callback<Boolean>() {
			@Override
			public void success(Boolean categorizeResponse) {

				// keep is written only from the callbacks, after the server has answered, not when
				// the switch is flipped.
				item.getOperation().keep = checked;
				if (loadingViewpPointer != null)
					loadingViewpPointer.setVisibility(View.GONE);
			}

			@Override
			public void failure(BREDError bredError) {

				// On failure, keep becomes the inverse of the requested state; for example, a
				// failed turn-on leaves keep false, while the switch itself stays where the user
				// put it.
				item.getOperation().keep = !checked;
				if (loadingViewpPointer != null)
					loadingViewpPointer.setVisibility(View.GONE);

				AlertDialogBuilder.errorDialog(bredError, mContext);
			}
		});
	}
}
