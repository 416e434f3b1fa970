/*
 * Binds one card-action row (a MyCard) in a RecyclerView list. It fills the title, subtitle, icon
 * and colors, shows a video button when a link is present, and sends taps through onClickManager
 * to the CardNavigationManager screen chosen by the row's numeric type. For type 13 rows, bind
 * also runs a two-step fetch: first the card list, then the pending P3F transactions for this
 * card's position in that list. It stores a non-empty result in mP3FPendingTransactions, and a
 * later tap reads that field to choose between opening the P3F screen and showing an information
 * dialog. The card's lock flag and same-day-creation flag narrow which row types can act.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransactions;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.services.CertificatManager;
import fr.galsavio.fr.ui.activities.LoginBREDSecureActivity;
import fr.galsavio.fr.ui.activities.YoutubeActivity;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.CardNavigationManager;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyCard;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5ProRegular;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.FontManager;

import java.util.ArrayList;

public class VHCard extends RecyclerView.ViewHolder {

    private View mView;
    private AppCompatActivity mContext;
    private AppCompatTextView mTitle;
    private AppCompatTextView mSubtitle;
    private AppCompatTextView mIcon;
    /**
     * Shown instead of mIcon only on type 13 rows; when an icon is set, bind makes exactly one of
     * the two views visible.
     */
    private BredAppCompatTextViewV5Regular900 iconP3f;
    private AppCompatButton mYoutubeButton;
    /**
     * bind sets this badge's icon-font character on every call, but only ever makes it visible,
     * and only after a P3F fetch returns at least one transaction.
     */
    private BredAppCompatTextViewV5ProRegular badge;
    /**
     * The layout may not contain a loading view, so every use below checks for null.
     */
    private LoadingView mLoadingView;

    /**
     * Result of the latest P3F fetch for this row. It is cleared at the start of each bind and
     * read by onClickManager case 13, so a tap before the fetch completes finds null and shows the
     * information dialog.
     */
    private CardP3FPendingTransactions mP3FPendingTransactions;

    /**
     * Looks up each child view once. The activity is kept because the click handlers start
     * activities and build dialogs from it.
     */
    public VHCard(View view, AppCompatActivity context) {
        super(view);
        mTitle = view.findViewById(R.id.title);
        mLoadingView = view.findViewById(R.id.loadingViewCell);
        badge = view.findViewById(R.id.badge);
        mSubtitle = view.findViewById(R.id.subtitle);
        mIcon = view.findViewById(R.id.icon);
        iconP3f = view.findViewById(R.id.iconP3f);
        mYoutubeButton = view.findViewById(R.id.youtubeButton);
        mContext = context;
        mView = view;
    }

    /**
     * Called each time a recycled holder is given a row. Any field not set explicitly here keeps
     * the value left by the previous row.
     */
    public void bind(final MyCard card) {
        // Sets the badge's icon-font character; whether the badge shows is decided later by the
        // P3F result.
        badge.setText("\uf0f3");
        // Reset before any fetch so that a tap on a reused holder cannot act on the previous
        // card's pending transactions.
        mP3FPendingTransactions = null;
        if (card.youtubeLink != null) {
            mYoutubeButton.setVisibility(View.VISIBLE);
            mYoutubeButton.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, YoutubeActivity.class);
                intent.putExtra("VIDEO_ID", card.youtubeLink);
                mContext.startActivity(intent);
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
            // shift between rows with and without a video.
            mYoutubeButton.setVisibility(View.INVISIBLE);
        }
        // Types 6 and 12 switch mIcon to two different icon-font weights. Other types leave
        // whatever typeface the view already has.
        if (card.type == 6) {
            FontManager.setFontAwesomeV5Regular400(mIcon, mContext);
        }
        if (card.type == 12) {
            FontManager.setFontAwesomeV5Regular900(mIcon, mContext);
        }
        // With a null icon, neither icon view is touched, so their text and visibility stay as the
        // layout or an earlier bind left them.
        if (card.icon != null) {
            if (card.type == 13) {
                mIcon.setVisibility(View.GONE);
                iconP3f.setVisibility(View.VISIBLE);
                iconP3f.setText(card.icon);
            } else {
                mIcon.setVisibility(View.VISIBLE);
                iconP3f.setVisibility(View.GONE);
                mIcon.setText(card.icon);
            }
        }

        // A null title or subtitle leaves the previous text in place, while the three colors below
        // are applied on every bind.
        if (card.title != null) {
            mTitle.setText(card.title);
        }

        if (card.subtitle != null) {
            mSubtitle.setText(card.subtitle);
        }

        mTitle.setTextColor(card.colorTitle);
        mSubtitle.setTextColor(card.colorSubtitle);
        mIcon.setTextColor(card.colorIcon);

        // Only rows backed by a Card get a tap handler; the row type selects the action in
        // onClickManager.
        if (card.card != null) {
            mView.setOnClickListener(view -> onClickManager(card.card, card.type));
        }

        // Pending P3F transactions are requested by the card's position in the server list, so the
        // list is fetched first to find that position.
        if (card.card != null && card.type == 13) {
            if (mLoadingView != null) {
                mLoadingView.start();
            }
            CardManager.getListeCardWithoutWizz(new Callback<ArrayList<Card>>() {
                @Override
                public void success(ArrayList<Card> response) {
                    // index stays -1 when getCardIndex does not find the card in the list; no
                    // transaction request is then sent.
                    int index = -1;
                    if (card != null) {
                        index = CardNavigationManager.getCardIndex(card.card, response);
                    }
                    if (index != -1) {
                        // Records the found position on the Card object itself, which is the same
                        // object the MyCard row holds.
                        card.card.realIndex = index;
                        CardManager.getP3fPendingTransactions(index, new Callback<CardP3FPendingTransactions>() {
                            @Override
                            public void success(CardP3FPendingTransactions response) {
                                if (mLoadingView != null) {
                                    mLoadingView.stop();
                                }
                                // Only a non-null response with a non-empty transaction list is
                                // kept. Otherwise mP3FPendingTransactions stays null and case 13
                                // shows the "no pending operation" dialog.
                                if (response != null && response.transactions != null && !response.transactions.isEmpty()) {
                                    mP3FPendingTransactions = response;
                                    badge.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                                if (mLoadingView != null) {
                                    mLoadingView.stop();
                                }
                            }
                        });
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if (mLoadingView != null) {
                        mLoadingView.stop();
                    }
                }
            });
        }
    }

    /**
     * Dispatches a tap by row type (where) in three tiers. A temporarily locked card allows types
     * 5 to 9, a card created today allows only 8 and 9, and any other card allows 0 to 10, 12 and
     * 13. Other types show an explanatory alert on a locked or new card, and do nothing on a
     * normal card.
     */
    private void onClickManager(Card card, int where) {
        if (card == null) {
            return;
        }

        // A card that is both locked and created today follows the locked rules, because this test
        // runs first.
        if (card.carteVerrouillee) {
            switch (where) {
                case 5:
                    CardNavigationManager.showOpposition(card, mContext, mLoadingView);
                    break;
                case 6:
                    CardNavigationManager.showTemporaryLockScreen(card, mContext, mLoadingView);
                    break;
                case 7:
                    CardNavigationManager.showOperationInformationIfAuthorized(card, mContext, mLoadingView);
                    break;
                case 8:
                    CardNavigationManager.showWebView(card.urlAvantage, mContext);
                    break;
                case 9:
                    Log.e("CARTE", "CARD_INSURANCE : " + card.urlAssurancesAssistances);
                    CardNavigationManager.showWebView(card.urlAssurancesAssistances, mContext);
                    break;
                default:
                    AlertDialogBuilder.createSimpleAlertDialog(mContext, "Information", "L'opération n'est pas disponible car la carte est temporairement verrouillée.", null);
                    break;
            }
        } else if (card.carteCreeJourJ) {
            switch (where) {
                case 8:
                    CardNavigationManager.showWebView(card.urlAvantage, mContext);
                    break;
                case 9:
                    Log.e("CARTE", "CARD_INSURANCE : " + card.urlAssurancesAssistances);
                    CardNavigationManager.showWebView(card.urlAssurancesAssistances, mContext);
                    break;
                default:
                    AlertDialogBuilder.createSimpleAlertDialog(mContext, "Information", "L'opération n'est pas disponible car la carte est en cours de création.", null);
                    break;
            }
        } else {
            switch (where) {
                case 0:
                    CardNavigationManager.showLimitInformationIfAuthorized(card, mContext, mLoadingView);
                    break;
                case 1:
                    CardNavigationManager.declareTravel(card, mContext, mLoadingView);
                    break;
                case 2:
                    CardNavigationManager.showMultiDevises(card, mContext, mLoadingView);
                    break;
                case 3:
                    CardNavigationManager.showCodeConfidentialScreen(card, mContext, mLoadingView);
                    break;
                case 4:
                    CardNavigationManager.showModifyRestriction(card, mContext, mLoadingView);
                    break;
                case 5:
                    CardNavigationManager.showOpposition(card, mContext, mLoadingView);
                    break;
                case 6:
                    CardNavigationManager.showTemporaryLockScreen(card, mContext, mLoadingView);
                    break;
                case 7:
                    CardNavigationManager.showOperationInformationIfAuthorized(card, mContext, mLoadingView);
                    break;
                case 8:
                    CardNavigationManager.showWebView(card.urlAvantage, mContext);
                    break;
                case 9:
                    Log.e("CARTE", "CARD_INSURANCE : " + card.urlAssurancesAssistances);
                    CardNavigationManager.showWebView(card.urlAssurancesAssistances, mContext);
                    break;
                case 10:
                    CardNavigationManager.showChatBot(card, mContext);
                    break;
                case 12:
                    // The smart PIN screen needs both the user's flag and an installed
                    // certificate; otherwise the dialog's button opens the secure login activity.
                    // With no current user, the tap does nothing.
                    User user = UserManager.getUser();
                    if (user != null) {
                        boolean hasCertificate = CertificatManager.isUserCertificateInstalled(mContext, user);
                        if (user.bredConnect && hasCertificate) {
                            CardNavigationManager.showSmartPinCode(card, mContext, mLoadingView);
                        } else {
                            AlertDialogBuilder.createNeedBREDConnectActivationSmartPinAlertDialog(mContext, (dialog, which) -> mContext.startActivity(new Intent(mContext, LoginBREDSecureActivity.class)));
                        }
                    }
                    break;
                case 13:
                    // Non-null only when bind's fetch found pending transactions. Otherwise an
                    // information dialog opens, and its "En savoir plus" button replaces it with a
                    // second dialog describing the service.
                    if (mP3FPendingTransactions != null) {
                        CardNavigationManager.showP3F(card, mContext, mP3FPendingTransactions);
                    } else {
                        String message = "Aucune opération P3F en attente de validation";
                        String info = "En savoir plus";
                        AlertDialogBuilder.createdDoubleInformationAlertDialog(mContext,
                                "Information",
                                message,
                                info, "fermer", (DialogInterface dialogInterface, int i) -> {
                                    // The first dialog is dismissed before the explanatory one is
                                    // built and shown, so the two are never on screen together.
                                    dialogInterface.dismiss();
                                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
                                    mBuilder.setMessage("Le Paiement en 3 fois est un service optionnel factur\u00e9 \u00e0 l\u2019utilisation.\n\nSeuls les achats compris dans la fourchette de montant choisie sont \u00e9ligibles au fractionnement en 3 fois.\n\nEn cas d\u2019absence de r\u00e9ponse, l\u2019achat sera d\u00e9bit\u00e9 en 1 fois selon le type de d\u00e9bit de votre carte bancaire.");
                                    mBuilder.setCancelable(true);
                                    mBuilder.setPositiveButton("Fermer", (dialog, id) -> dialog.cancel());

                                    AlertDialog alert11 = mBuilder.create();
                                    alert11.show();
                                }, (dialog, which) -> dialog.dismiss());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
