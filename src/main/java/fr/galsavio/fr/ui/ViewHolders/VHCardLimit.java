/*
 * Binds a card row that shows the card's payment and withdrawal limits, each as the remaining
 * amount over the ceiling, alongside its title, subtitle, icon and video button. Limit data is
 * cached on the Card as plafondSave. When it is absent, displayLimitInfos fetches the list of
 * limit cards and matches the row's card by its formatted number to get a position. It then
 * requests that position's current limit, caches the result and renders it through updatePlafond.
 * mBoundCard tracks which Card the holder currently shows, so a late response for a previous card
 * is cached but not drawn. Locked cards and cards created today show no limits, and taps on them
 * do nothing.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardCurrentLimit;
import fr.galsavio.fr.ui.activities.YoutubeActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.CardNavigationManager;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyCard;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.FontManager;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;

public class VHCardLimit extends RecyclerView.ViewHolder {

    private View mView;
    private AppCompatActivity mContext;
    private AppCompatTextView mTitle;
    private AppCompatTextView mSubtitle;
    private AppCompatTextView mIcon;
    private AppCompatButton mYoutubeButton;

    /**
     * The payment and withdrawal containers are shown or hidden independently, and the divider
     * between them follows whichever block updatePlafond sets last.
     */
    private LinearLayout paiementContainer;
    private LinearLayout retraitContainer;
    private AppCompatTextView retraitPlafondText;
    private AppCompatTextView paiementAmountText;
    private AppCompatTextView paiementPlafondText;
    private AppCompatTextView retraitAmountText;
    private View dividerView;
    private LoadingView mLoadingView;
    /**
     * Compared by reference inside the fetch callback. It changes on every bind, while the card
     * captured by the callback does not.
     */
    private Card mBoundCard;

    public VHCardLimit(View view, AppCompatActivity context) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mSubtitle = view.findViewById(R.id.subtitle);
        mIcon = view.findViewById(R.id.icon);
        mYoutubeButton = view.findViewById(R.id.youtubeButton);
        paiementAmountText = view.findViewById(R.id.paiementAmountText);
        paiementPlafondText = view.findViewById(R.id.paiementPlafondText);
        retraitAmountText = view.findViewById(R.id.retraitAmountText);
        retraitPlafondText = view.findViewById(R.id.retraitPlafondText);
        dividerView = view.findViewById(R.id.dividerView);
        paiementContainer = view.findViewById(R.id.paiementContainer);
        retraitContainer = view.findViewById(R.id.retraitContainer);
        mLoadingView = view.findViewById(R.id.loadingViewCell);
        mContext = context;
        mView = view;
    }

    /**
     * Runs on each bind of a recycled holder, so every view not set here keeps the previous row's
     * state.
     */
    public void bind(final MyCard card) {
        if (card.youtubeLink != null) {
            mYoutubeButton.setVisibility(View.VISIBLE);
            mYoutubeButton.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, YoutubeActivity.class);
                intent.putExtra("VIDEO_ID", card.youtubeLink);
                mContext.startActivity(intent);
            });
        } else {
            // INVISIBLE keeps the button's space so rows line up whether or not they have a video.
            mYoutubeButton.setVisibility(View.INVISIBLE);
        }
        // Only type 6 switches the icon typeface in this holder.
        if (card.type == 6) {
            FontManager.setFontAwesomeV5Regular400(mIcon, mContext);
        }

        // Null icon, title or subtitle values leave the previous text in place; the three colors
        // are applied on every bind.
        if (card.icon != null) {
            mIcon.setText(card.icon);
        }

        if (card.title != null) {
            mTitle.setText(card.title);
        }

        if (card.subtitle != null) {
            mSubtitle.setText(card.subtitle);
        }

        mTitle.setTextColor(card.colorTitle);
        mSubtitle.setTextColor(card.colorSubtitle);
        mIcon.setTextColor(card.colorIcon);

        // Set before any fetch starts, so the callback can tell whether this holder still shows
        // the same card.
        mBoundCard = card.card;
        // Limits are loaded only for cards that are neither locked nor created today. For other
        // cards, the limit views keep whatever state the layout or an earlier bind gave them.
        if (!card.card.carteVerrouillee && !card.card.carteCreeJourJ) {
            displayLimitInfos(card.card);
        }

        if (card.card != null) {
            mView.setOnClickListener(view -> {
                // The flags are read again at tap time, so a change to the shared Card after
                // binding is taken into account.
                if (!card.card.carteVerrouillee && !card.card.carteCreeJourJ) {
                    CardNavigationManager.showLimitInformationIfAuthorized(card.card, mContext, mLoadingView);
                }
            });
        }
    }

    /**
     * Uses the cached plafondSave when present, so rebinding a card whose limits were already
     * fetched draws them at once without a request.
     */
    public void displayLimitInfos(Card card) {
        if (card.plafondSave != null) {
            updatePlafond(card.plafondSave, card);
        } else {
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.VISIBLE);
            }
            CardManager cardsManager = new CardManager();
            cardsManager.retrieveLimitCards(new Callback<ArrayList<Card>>() {
                @Override
                public void success(ArrayList<Card> response) {
                    // A null or empty list only hides the spinner; the limit texts and containers
                    // are left untouched.
                    if (response != null && !response.isEmpty()) {
                        int i = 0;
                        // i counts positions in the response. The limit request for the first card
                        // whose displayed number matches the row's formatted number, ignoring
                        // case, uses that position and then leaves the loop. For example, a match
                        // at the third entry sends getplafond(2).
                        for (Card limitCard : response) {
                            if (limitCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                                CardManager.getplafond(i, new Callback<CardCurrentLimit>() {
                                    @Override
                                    public void success(CardCurrentLimit response) {
                                        // Cached even when the holder has since been rebound, so
                                        // the next bind of this card skips the request.
                                        card.plafondSave = response;
                                        if (mLoadingView != null) {
                                            mLoadingView.setVisibility(View.GONE);
                                        }
                                        // A row rebound to another card meanwhile keeps that card's figures.
                                        if (mBoundCard == card) {
                                            updatePlafond(response, card);
                                        }
                                    }

                                    // Shows the error first, then zeroes both amounts, hides both
                                    // containers and the divider, and makes the spoken text "0 sur
                                    // 0 €".
                                    @Override
                                    public void failure(BREDError error) {
                                        AlertDialogBuilder.errorDialog(error, mContext);
                                        if (mLoadingView != null) {
                                            mLoadingView.setVisibility(View.GONE);
                                        }

                                        paiementAmountText.setText("0,00 \u20ac");
                                        paiementPlafondText.setText("/ 0,00 \u20ac");
                                        retraitAmountText.setText("0,00 \u20ac");
                                        retraitPlafondText.setText("/ 0,00 \u20ac");
                                        BREDUtils.setContentDescription(paiementAmountText, "0 sur 0 \u20ac");
                                        BREDUtils.setContentDescription(retraitAmountText, "0 sur 0 \u20ac");
                                        // The ceiling texts are excluded from accessibility
                                        // because each amount view's description already reads
                                        // "remaining sur ceiling", covering both figures.
                                        paiementPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                        retraitPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                        retraitContainer.setVisibility(View.GONE);
                                        paiementContainer.setVisibility(View.GONE);
                                        dividerView.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            }
                            ++i;
                        }
                    } else if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    // Gives the same zeroed, hidden state as a limit-request failure, with the
                    // error dialog shown last.
                    retraitContainer.setVisibility(View.GONE);
                    paiementContainer.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                    paiementAmountText.setText("0,00 \u20ac");
                    paiementPlafondText.setText("/ 0,00 \u20ac");
                    retraitAmountText.setText("0,00 \u20ac");
                    retraitPlafondText.setText("/ 0,00 \u20ac");
                    BREDUtils.setContentDescription(paiementAmountText, "0 sur 0 \u20ac");
                    BREDUtils.setContentDescription(retraitAmountText, "0 sur 0 \u20ac");
                    paiementPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    retraitPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    AlertDialogBuilder.errorDialog(error, mContext);
                }
            });
        }
    }

    /**
     * Renders remaining = ceiling − current outstanding for payment and for withdrawal. The
     * payment ceiling comes from card.plafondPaiement, while the withdrawal ceiling comes from the
     * fetched plafondSave. When listeEncours is null, nothing on screen changes. For example, a
     * ceiling of 1500 with 320.5 outstanding gives a remaining 1179.5, shown over 1500.
     */
    private void updatePlafond(CardCurrentLimit plafondSave, Card card) {
        if (plafondSave.listeEncours != null) {
            CardCurrentLimit paymentCurrentAmount = null;
            // Only the first entry of encoursPaiement is used.
            if (plafondSave.listeEncours.encoursPaiement != null && !plafondSave.listeEncours.encoursPaiement.isEmpty()) {
                paymentCurrentAmount = plafondSave.listeEncours.encoursPaiement.get(0);
            }
            // A missing outstanding entry or a zero payment ceiling hides the payment block and
            // divider and zeroes its texts.
            if (paymentCurrentAmount != null && card.plafondPaiement.montantPlafond != 0.) {
                String montantEncours = SommeNumberFormat.formatMoney(card.plafondPaiement.montantPlafond - paymentCurrentAmount.montantEncours) + " \u20ac ";
                String montantPlafond = SommeNumberFormat.formatMoney(card.plafondPaiement.montantPlafond) + " \u20ac";
                paiementAmountText.setText(montantEncours);
                paiementPlafondText.setText("/ " + montantPlafond);
                // The spoken text is built from the raw doubles rather than formatMoney; with the
                // numbers above it reads "1179.5 € sur 1500.0 €".
                BREDUtils.setContentDescription(paiementAmountText, card.plafondPaiement.montantPlafond - paymentCurrentAmount.montantEncours + " \u20ac sur " + card.plafondPaiement.montantPlafond + " \u20ac");
                paiementPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                paiementContainer.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                paiementContainer.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                BREDUtils.setContentDescription(paiementAmountText, "0 sur 0 \u20ac");
                paiementAmountText.setText("0,00 \u20ac");
                paiementPlafondText.setText("/ 0,00 \u20ac");
                paiementPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            // Withdrawal needs a non-null encoursRetrait list and a non-zero global withdrawal
            // ceiling; otherwise the block is hidden and zeroed.
            if (plafondSave.listeEncours.encoursRetrait != null && plafondSave.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond != 0.) {
                // An empty list or a null first entry gives the same zeroed, hidden state, again
                // using only the first entry.
                if (!plafondSave.listeEncours.encoursRetrait.isEmpty() && plafondSave.listeEncours.encoursRetrait.get(0) != null) {
                    CardCurrentLimit currentAmount = plafondSave.listeEncours.encoursRetrait.get(0);
                    if (currentAmount != null) {
                        String montantEncours = SommeNumberFormat.formatMoney(plafondSave.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond - currentAmount.montantEncours) + " \u20ac ";
                        String montantPlafond = SommeNumberFormat.formatMoney(plafondSave.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond) + " \u20ac";

                        retraitAmountText.setText(montantEncours);
                        retraitPlafondText.setText("/ " + montantPlafond);
                        retraitPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        BREDUtils.setContentDescription(retraitAmountText, plafondSave.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond - currentAmount.montantEncours + " \u20ac sur " + plafondSave.listePlafondRetraitDTO.plafondRetraitGlobal.montantPlafond + " \u20ac");
                        retraitContainer.setVisibility(View.VISIBLE);
                        // Every withdrawal branch sets the divider after the payment branch has,
                        // so the withdrawal result decides its final visibility even when the
                        // payment block is shown.
                        dividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    retraitAmountText.setText("0,00 \u20ac");
                    retraitPlafondText.setText("/ 0,00 \u20ac");
                    BREDUtils.setContentDescription(retraitAmountText, "0 sur 0 \u20ac");
                    retraitPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    retraitContainer.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                }
            } else {
                retraitContainer.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                retraitAmountText.setText("0,00 \u20ac");
                retraitPlafondText.setText("/ 0,00 \u20ac");
                BREDUtils.setContentDescription(retraitAmountText, "0 sur 0 \u20ac");
                retraitPlafondText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }
}
