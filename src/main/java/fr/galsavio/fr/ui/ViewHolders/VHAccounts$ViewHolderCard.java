/*
 * Binds a card row: label, formatted number, a picto chosen from the card type, and a
 * used-over-limit pair of amounts; tapping the row switches the main menu to the card entry. The
 * picto is looked up by resource name at bind time, and the amounts come from either the payment
 * or the withdrawal figures of the card.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.SommeNumberFormat;

public class VHAccounts$ViewHolderCard extends RecyclerView.ViewHolder implements View.OnClickListener {
    public AppCompatTextView  mTitle, mAmount,  mSubTitle,
            mCardLimitAmount;

    public ImageView mCardPicto;
    public VHAccounts$ViewHolderCard(View view) {
        super(view);
        view.setOnClickListener(this);


        mTitle = view.findViewById(R.id.title);
        mCardPicto = view.findViewById(R.id.cardPicto);
        mAmount = view.findViewById(R.id.amount);
        mSubTitle = view.findViewById(R.id.subTitle);
        mCardLimitAmount = view.findViewById(R.id.cardLimitAmount);


    }


    public void cardBinder(Card card, Context context) {
        mTitle.setText(card.libelle);
        mSubTitle.setText("n°" + card.numeroFormat);

        // -1 marks that no lookup was done because the card has no type.
        int resourceId = -1;
        if (card.type != null) {
            // The drawable name is the card type lower-cased, so a type "TYPEA" resolves to a
            // drawable named "typea".
            String drawableName = card.type.toLowerCase();
            resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        }

        //show the picto for this card
        if (resourceId != -1) {
            Drawable pictoDrawable = null;
            if (context != null) {
                // When no drawable has that name, getIdentifier returns 0 and getDrawable throws a
                // not-found exception, which is swallowed here so the picto ends up hidden.
                try {
                    pictoDrawable = ContextCompat.getDrawable(context, resourceId);
                } catch (Exception ignored) {
                }
            }
            // If loading fails the picto is hidden so the recycled holder shows no stale picto.
            if (pictoDrawable != null) {
                // The loaded drawable only serves to check that the resource loads; the view is
                // given the resource id itself.
                mCardPicto.setImageResource(resourceId);
                mCardPicto.setVisibility(View.VISIBLE);
            } else {
                mCardPicto.setVisibility(View.GONE);
            }
        } else
            mCardPicto.setVisibility(View.GONE);


        // When payment in-progress plus available sums to zero, the row shows withdrawal figures
        // instead: amount in progress over the total of in-progress and available withdrawals, so
        // 40 in progress and 260 available shows 40 over 300.
        if (card.montantEncours + card.montantDisponible ==0) {
            if (card.retraitEnCours + card.retraitDisponible == 0) {
                // The content description is built from the raw value with a euro sign, beside the
                // formatted visible text.
                mAmount.setText(SommeNumberFormat.formatMoney(card.retraitEnCours) + " €");
                BREDUtils.setContentDescription(mAmount, (card.retraitEnCours + " €"));

                mCardLimitAmount.setText("/ " + SommeNumberFormat.formatMoney(card.retraitEnCours + card.retraitDisponible) + "€");
                BREDUtils.setContentDescription(mCardLimitAmount, (card.retraitEnCours + card.retraitDisponible + " €"));
            } else {
                mAmount.setText(SommeNumberFormat.formatMoney(card.retraitEnCours) + "€");
                BREDUtils.setContentDescription(mAmount, (card.retraitEnCours + " €"));

                mCardLimitAmount.setText("/ " + SommeNumberFormat.formatMoney(card.retraitEnCours + card.retraitDisponible) + "€");
                BREDUtils.setContentDescription(mCardLimitAmount, (card.retraitEnCours + card.retraitDisponible + " €"));
            }
        } else {
            if (card.montantEncours + card.montantDisponible == 0) {
                mAmount.setText(SommeNumberFormat.formatMoney(card.montantEncours) + "€");
                BREDUtils.setContentDescription(mAmount, (card.montantEncours + " €"));


                mCardLimitAmount.setText("/ " + SommeNumberFormat.formatMoney(card.montantEncours + card.montantDisponible) + "€");
                BREDUtils.setContentDescription(mCardLimitAmount, (card.montantEncours + card.montantDisponible + " €"));
            }
            else {
                // Otherwise payment figures are shown: amount in progress over in-progress plus
                // available, so 120 and 880 give 120 over 1000.
                mAmount.setText(SommeNumberFormat.formatMoney(card.montantEncours) + "€");
                BREDUtils.setContentDescription(mAmount, (card.montantEncours + " €"));

                mCardLimitAmount.setText("/ " + SommeNumberFormat.formatMoney(card.montantEncours + card.montantDisponible) + "€");
                BREDUtils.setContentDescription(mCardLimitAmount, (card.montantEncours + card.montantDisponible + " €"));
            }


        }


    }

    @Override
    public void onClick(View v) {
        if (MainActivity.thisRef != null) {
            MainActivity.thisRef.setSelectedItem(MenuItemKey.CARD);
        }
    }

}
