/*
 * Holds the header row. Its discover button sends an event tag and a page tag, then opens a fixed
 * guide page in a web sheet that has a constant title.
 */
package fr.galsavio.fr.ui.fragments.Retirement.viewmodel;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.ui.fragments.Retirement.RetirementUtil;

public class ViewHolderRetirementTitleItem extends RecyclerView.ViewHolder {

    public ViewHolderRetirementTitleItem(View view, AppCompatActivity context) {
        super(view);
        AppCompatButton mDiscoverButton = view.findViewById(R.id.buttonDiscover);
        // The listener is attached once in the constructor, because the page it opens never
        // depends on bound data.
        mDiscoverButton.setOnClickListener(v -> {
            CRMManager.postEventTag("guide_retraite");
            CRMManager.postPageTag("guide_retraite");
            RetirementUtil.bsdWeb(context, "https://www.bank.example/guides/retraite?viewmode=transac", "Découvrez votre guide retraite");
        });
    }
}
