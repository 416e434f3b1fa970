/*
 * Shows an operation's detail lines as one block of text, one detail per line. The reference view
 * is made visible only when details exist; otherwise bind leaves the view as it was.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.adapters.items.OperationItem;

public class VHOperationCategoRef extends RecyclerView.ViewHolder {

    public AppCompatTextView reference;

    public VHOperationCategoRef(View view) {
        super(view);

        reference = view.findViewById(R.id.reference);
    }

    public void bind(OperationItem item) {

        if (reference != null && item != null && item != null && item.getOperation().details != null) {
            StringBuilder details = new StringBuilder();
            for (String detail : item.getOperation().details)
                details.append(detail + "\n");

            // trim drops the newline appended after the last detail; for example, details "A" and
            // "B" build "A\nB\n", which is displayed as "A\nB".
            reference.setText(details.toString().trim());
            reference.setVisibility(View.VISIBLE);
        }
    }
}
