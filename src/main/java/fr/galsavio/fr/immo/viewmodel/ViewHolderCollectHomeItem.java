/*
 * Row holder for a collect project: bind shows the project label and its montant formatted by
 * SommeNumberFormat.formatMoney with a trailing euro sign, and a null item leaves the row
 * unchanged.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.model.ImmoCollectProject;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class ViewHolderCollectHomeItem extends RecyclerView.ViewHolder {

    public AppCompatTextView libelle;
    public AppCompatTextView amount;

    public ViewHolderCollectHomeItem(View v, Activity activity) {

        super(v);

        amount = v.findViewById(R.id.amount);
        libelle = v.findViewById(R.id.libelle);

        // The cast requires a BREDActivity host; another activity type throws ClassCastException.
        BREDActivity mActivity = (BREDActivity) activity;
    }

    public void bind(ImmoCollectProject item) {

        if (item != null) {

            libelle.setText(item.libelle);
            amount.setText(SommeNumberFormat.formatMoney(Double.valueOf(item.montant))+" €");
        }
    }
}
