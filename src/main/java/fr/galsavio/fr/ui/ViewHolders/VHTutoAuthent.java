/*
 * Row holder for the authentication tutorial card: its one behaviour is the crmButton tap, which
 * starts TutorialVideoActivity from the given activity.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.ui.activities.TutorialVideoActivity;

public class VHTutoAuthent extends RecyclerView.ViewHolder {

    private AppCompatActivity mContext;

    public VHTutoAuthent(final View v, final AppCompatActivity mContext) {
        super(v);
        this.mContext = mContext;

        AppCompatButton crmButton = v.findViewById(R.id.crmButton);
        // Wired once in the constructor, since the row has no per-item data to bind.
        crmButton.setOnClickListener(view -> mContext.startActivity(new Intent(mContext, TutorialVideoActivity.class)));
    }

}
