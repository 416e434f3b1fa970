/*
 * Holds one partner row of a list. The constructor finds the title and description views once, and
 * bind fills them from an ImmoPartnerLegal and sets the row's tap handler.
 */
package fr.galsavio.fr.immo.viewmodel;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.immo.ImmoUtils;
import fr.galsavio.fr.immo.model.ImmoPartnerLegal;

/**
 * Legal information of a partner: its name and offer; a tap opens its terms of use.
 */
public class ViewHolderImmoPartner extends RecyclerView.ViewHolder {

    public AppCompatTextView mTitle;
    public AppCompatTextView mDescription;
    /**
     * Kept so that a tap can open the partner's terms of use from this activity.
     */
    public AppCompatActivity mActivity;
    public View mView;

    public ViewHolderImmoPartner(View item, AppCompatActivity activity) {
        super(item);
        mActivity = activity;
        mView = item;
        mTitle = item.findViewById(R.id.title);
        mDescription = item.findViewById(R.id.description);
    }

    public void bind(final ImmoPartnerLegal partner) {
        mTitle.setText(partner.titlePartner);
        mDescription.setText(partner.offerDescription);
        // The listener is replaced on each bind, so a recycled row opens the terms of the partner
        // bound last; when cguLink is null, a tap does nothing.
        mView.setOnClickListener(v -> {
            if (partner.cguLink != null) {
                ImmoUtils.bsdWeb(mActivity, partner.cguLink, partner.titlePartner);
            }
        });
    }
}
