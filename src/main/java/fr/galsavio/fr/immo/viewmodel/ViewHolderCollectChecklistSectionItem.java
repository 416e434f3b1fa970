/*
 * Row holder for a checklist section title: the constructor finds the libelle text view once, and
 * bind writes the given string into it, skipping null.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;

public class ViewHolderCollectChecklistSectionItem extends RecyclerView.ViewHolder {

    public AppCompatTextView libelle;

    public ViewHolderCollectChecklistSectionItem(View v, Activity activity) {

        super(v);

        libelle = v.findViewById(R.id.libelle);
    }

    public void bind(String libelleValue) {

        if (libelleValue != null) {
            libelle.setText(libelleValue);
        }
    }
}
