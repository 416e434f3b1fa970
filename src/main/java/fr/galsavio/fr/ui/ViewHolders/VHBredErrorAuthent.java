/*
 * Holds the text view of an authentication error row and fills it with a BREDError's message.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;

public class VHBredErrorAuthent extends RecyclerView.ViewHolder
{
    private AppCompatTextView textError;
    
    public VHBredErrorAuthent(final View itemView, final AppCompatActivity appCompatActivity) {
        super(itemView);
        this.textError = (AppCompatTextView)itemView.findViewById(R.id.textError);
    }
    
    /**
     * A null view, error or message leaves the text unchanged, so a recycled row keeps its
     * previous message.
     */
    public void bind(final BREDError bredError) {
        if (this.textError != null && bredError != null && bredError.getErrorMessage() != null) {
            this.textError.setText(bredError.getErrorMessage());
        }
    }
}
