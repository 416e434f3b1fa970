/*
 * Shows a switch for marking an operation as checked and sends each change to the server. bind
 * sets the switch from the operation's checked flag and installs a listener that calls
 * checkOperation. checkOperation updates the operation, wraps it in a one-element list and passes
 * it with the item's poste to AccountManager.checkOperations. The loading view stays visible
 * during the request, and the item's isChecked follows the server's answer, or becomes false on
 * failure.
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

public class VHOperationCategoPointer extends RecyclerView.ViewHolder {

    public SwitchCompat pointerSwitch;
    public Activity mContext;
    public View mView;
    public LoadingView loadingViewpPointer;

    public VHOperationCategoPointer(View view, Activity context) {
        super(view);

        pointerSwitch = view.findViewById(R.id.pointerSwitch);
        loadingViewpPointer = view.findViewById(R.id.loadingViewpPointer);

        mView = view;
        mContext = context;

        // Tapping anywhere on the row goes through performClick on the switch, which fires the
        // same change listener as a direct tap on the switch.
        mView.setOnClickListener(v -> pointerSwitch.performClick());
    }

    public void bind(OperationItem item) {

        // The switch is only ever turned on here, never off, so a reused holder keeps its previous
        // state when the new operation is unchecked.
        if (item.getOperation() != null && item.getOperation().checked) {
            pointerSwitch.setChecked(true);
        }
        if (pointerSwitch != null && item != null) {
            pointerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkOperation(item, isChecked);
                }
            });
        }
    }

    public void checkOperation(final OperationItem item, final boolean checked) {

        if (item == null)
            return;

        List<Operation> operationsList = new ArrayList<>();
        Operation op = item.getOperation();
        // The operation's checked flag is set before the request and is not restored on failure;
        // only item.isChecked reflects the outcome.
        op.checked = checked;
        operationsList.add(op);

        if (loadingViewpPointer != null)
            loadingViewpPointer.setVisibility(View.VISIBLE);

        new AccountManager().checkOperations(item.poste, operationsList, new Callback<Boolean>() {
            @Override
            public void success(Boolean checkResponse) {

                // The server's Boolean is stored as given, so a success callback carrying false
                // still leaves isChecked false.
                item.isChecked = checkResponse;
                if (loadingViewpPointer != null)
                    loadingViewpPointer.setVisibility(View.GONE);
            }

            @Override
            public void failure(BREDError bredError) {

                item.isChecked = false;
                if (loadingViewpPointer != null)
                    loadingViewpPointer.setVisibility(View.GONE);

                AlertDialogBuilder.errorDialog(bredError, mContext);
            }
        });
    }
}
