/*
 * Shows a "load more" row in the operations list; tapping either its button or the whole row asks
 * the given OperationInterface to load more operations.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.fragments.Operations.OperationInterface;

public class VHOperationMore extends RecyclerView.ViewHolder {

    public VHOperationMore(View itemView, final OperationInterface operationInterface) {
        super(itemView);

        AppCompatButton moreResultButton = itemView.findViewById(R.id.moreResultButton);

        moreResultButton.setOnClickListener(view -> {
            // A null interface makes both taps do nothing.
            if (operationInterface != null) {
                operationInterface.loadMoreOperations();
            }
        });

        itemView.setOnClickListener(view -> {
            if (operationInterface != null) {
                operationInterface.loadMoreOperations();
            }
        });

    }
}
