/*
 * Fills a section header row in the operations list with a title and an optional total, coloured
 * red when negative.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.adapters.items.OperationHeaderItem;

public class VHOperationHeader extends RecyclerView.ViewHolder {

    public Context mContext;

    // region UI
    public TextView headerTitleTextView;
    public TextView totalAmountTextView;


    public VHOperationHeader(View itemView, Context context) {
        super(itemView);

        mContext = context;

        headerTitleTextView = itemView.findViewById(R.id.headerTextView);
        totalAmountTextView = itemView.findViewById(R.id.amountTextView);
    }
    // endregion

    public void bind(OperationHeaderItem operationHeaderItem){

        headerTitleTextView.setText(operationHeaderItem.getHeaderTitle());

        // A null amount hides the total; otherwise the text is shown exactly as given.
        if(operationHeaderItem.getAmount() != null){
            totalAmountTextView.setText(operationHeaderItem.getAmount());
            // The sign is read from the formatted text: any "-" makes it red, e.g. "-12,50 €",
            // while "12,50 €" stays black.
            if (operationHeaderItem.getAmount().contains("-")) {
                totalAmountTextView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else {
                totalAmountTextView.setTextColor(Color.BLACK);
            }
            totalAmountTextView.setVisibility(View.VISIBLE);
        }else{
            totalAmountTextView.setVisibility(View.GONE);
        }

    }

}
