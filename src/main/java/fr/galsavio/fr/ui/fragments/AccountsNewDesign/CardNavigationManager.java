/*
 * Static helpers that take a card picked in the accounts screen, fetch a list of cards from
 * CardManager, find the card's position in that list, and then open the matching card screen as a
 * fragment in R.id.content_frame or show a dialog. Most entry points follow the same path: show
 * the loading view, make the asynchronous CardManager call, hide the loader in both success and
 * failure, then either replace the content with a fragment given "card" and "index" arguments or
 * fall back to an error or phone-call dialog. The index passed on is the card's position in the
 * list returned by that particular fetch, so a screen must be opened with an index taken from the
 * same kind of list it was built for. Failures from the network are shown through
 * AlertDialogBuilder.errorDialog.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CRMManager;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransactions;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.P3FActivity;
import fr.galsavio.fr.ui.activities.WebCRMActivity;
import fr.galsavio.fr.ui.fragments.Card.CardConfidentialCodeFragment;
import fr.galsavio.fr.ui.fragments.Card.CardGeoFragment;
import fr.galsavio.fr.ui.fragments.Card.CardLimitFragment;
import fr.galsavio.fr.ui.fragments.Card.CardLimitProFragment;
import fr.galsavio.fr.ui.fragments.Card.CardMultiDevisesFragment;
import fr.galsavio.fr.ui.fragments.Card.CardOperationInformationFragment;
import fr.galsavio.fr.ui.fragments.Card.CardOppositionFragment;
import fr.galsavio.fr.ui.fragments.Card.CardSmartPinFragment;
import fr.galsavio.fr.ui.fragments.Card.CardTempLockFragment;
import fr.galsavio.fr.ui.fragments.Card.CardTempUnLockFragment;
import fr.galsavio.fr.ui.fragments.Card.CardTravelFragment;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Document;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds no state of its own; every method is static and works only on its arguments, the current
 * user from UserManager and the lists returned by CardManager.
 */
public class CardNavigationManager {

    /**
     * Builds the full address by putting a fixed base address in front of the trimmed relative
     * path, then hands it to Document.showDocument using the activity's support fragment manager.
     */
    public static void showWebView(String url, AppCompatActivity activity) {
        String urlContains = "https://www.bank.example/" + url.trim();
        Document.showDocument(urlContains, activity.getSupportFragmentManager());
    }

    /**
     * Opens either the temporary unlock or the temporary lock screen for the card, depending on
     * its carteVerrouillee flag; the index used is the card's position in the list from
     * getListeCardWithoutWizz, where list entries are matched by numeroCarteAff against the card's
     * numeroFormat.
     */
    public static void showTemporaryLockScreen(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        if (mLoadingView != null) {
            mLoadingView.start();
        }
        CardManager.getListeCardWithoutWizz(new Callback<ArrayList<Card>>() {
            @Override
            public void success(ArrayList<Card> object) {
                if (mLoadingView != null) {
                    mLoadingView.stop();
                }

                // The loop leaves index at the first match, or at the list size when nothing
                // matches. For example, with three cards and a match on the second, index is 1;
                // with no match it ends at 3, which the check below turns into -1.
                int index = 0;
                for (Card thatCard : object) {
                    if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        // Copies the account number from the matched list entry into the caller's
                        // card object, so the fragment created below receives a card that carries
                        // numCompte.
                        card.numCompte = thatCard.numCompte;
                        break;
                    }
                    index++;
                }
                // No matching card found
                if (index == object.size()) {
                    index = -1;
                }

                // A card that is not in the list cannot be locked from the app, so the user is
                // offered the phone opposition line instead.
                if (index == -1) {
                    showOperationDisagreementIfAuthorized(mContext);
                } else {
                    // A locked card gets the unlock screen and an unlocked card gets the lock
                    // screen; both receive the same index and card.
                    if (card.carteVerrouillee) {
                        CardTempUnLockFragment lockFragment = CardTempUnLockFragment.newInstance(index, card);
                        FragmentManager manager = mContext.getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        ft.addToBackStack("CardTempUnLockFragment()");
                        ft.replace(R.id.content_frame, lockFragment);
                        ft.commitAllowingStateLoss();
                    } else {
                        CardTempLockFragment lockFragment = CardTempLockFragment.newInstance(index, card);
                        FragmentManager manager = mContext.getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        ft.addToBackStack("CardTempLockFragment()");
                        ft.replace(R.id.content_frame, lockFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.stop();
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Opens the limit screen for the card using its position in the list from retrieveLimitCards.
     */
    public static void showLimitInformationIfAuthorized(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        CardManager.retrieveLimitCards(new Callback<ArrayList<Card>>() {
            @Override
            public void success(ArrayList<Card> object) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                // Returns quietly when the activity or the list is missing, after the loader has
                // already been hidden.
                if (mContext == null || object == null) {
                    return;
                }
                int index = 0;
                for (Card thatCard : object) {
                    if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        // Only the first match opens a screen, and the method returns at once; if
                        // no entry matches, nothing is opened and no dialog is shown.
                        showLimitInformation(card, index, mContext);
                        return;
                    }
                    index++;
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Shows a cancelable dialog offering to call the opposition phone number taken from string
     * resources; confirming opens the dialer prefilled with that number rather than placing the
     * call.
     */
    public static void showOperationDisagreementIfAuthorized(AppCompatActivity mContext) {

        String oppositionBredPhoneNumber = mContext.getString(R.string.opposition_cb_bred_phone_number);
        // The first "0" in the resource string is replaced with "+33" so the dial URI uses the
        // international prefix; for example "01 23" would become "+331 23", while the unchanged
        // form is kept for the dialog title.
        String oppositionBredPhoneNumberToCall = mContext.getString(R.string.opposition_cb_bred_phone_number).replaceFirst("0", "+33");

        AlertDialogBuilder.createCancelableAlertDialog(mContext,
                "Appeler " + oppositionBredPhoneNumber + " ?",
                "La mise en opposition va bloquer définitivement votre carte.\n\n*Service gratuit + prix d'un appel local",
                "APPELER",
                (dialog, which) -> {
                    // startActivity throws when no installed app handles ACTION_DIAL; the catch
                    // turns any such failure into a long toast instead of a crash.
                    try {
                        String uri = "tel:" + oppositionBredPhoneNumberToCall;

                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(uri));
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        if (mContext != null) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.call_phone_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Posts the "modif_plafond" event tag, then opens a limit screen with the card and index; the
     * caller must supply an index from the retrieveLimitCards list, as the method above does.
     */
    public static void showLimitInformation(Card card, int index, AppCompatActivity mContext) {
        CRMManager.postEventTag("modif_plafond");
        // The "card" and "index" keys are the arguments the card screens read back; the same two
        // keys are used in every bundle built in this class.
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);
        bundle.putInt("index", index);

        User user = UserManager.getUser();
        Fragment fragment;
        // When the current user has activationPlafondCarteLot2Pro set, the standard limit screen
        // is used for every card, including professional ones; only otherwise does typeCBPro
        // choose the professional screen. A null user falls through to the typeCBPro check.
        if (user != null && user.activationPlafondCarteLot2Pro) {
            fragment = new CardLimitFragment();
        } else {
            if (card.typeCBPro) {
                fragment = new CardLimitProFragment();
            } else {
                fragment = new CardLimitFragment();
            }
        }

        fragment.setArguments(bundle);
        FragmentManager manager = mContext.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.addToBackStack("CardLimitFragment");
        ft.replace(R.id.content_frame, fragment);
        // State loss is allowed, like the callback paths in this class, because this may run from
        // a network callback after the activity has saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the opposition flow: fetches the ordered card list through getCards, finds the card by
     * numeroFormat, asks the server whether opposition is allowed for that index, and chooses a
     * screen or dialog from the answer.
     */
    public static void showOpposition(Card card, final AppCompatActivity mContext, final LoadingView mLoadingView) {
        getCards(mLoadingView, mContext, new Callback<LinkedList<Card>>() {
            @Override
            public void success(LinkedList<Card> list) {

                // index stays -1 when no card was given, which leads straight to the phone
                // opposition dialog.
                int index = -1;
                if (card != null) {
                    index = getCardIndexBredEtMoi(card, list);
                    Log.e("DEBUG", "showOpposition INDEX  :" + index);
                }


                if (index == -1) {
                    showOperationDisagreementIfAuthorized(mContext);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);

                    // The index is copied into a final local so the inner eligibility callback can
                    // capture it and put it in the fragment arguments.
                    final int mCardSelected = index;
                    Log.e("DEBUG", "verifyEligibilityOpposition INDEX  :" + index);
                    Log.e("DEBUG", "mCardSelected INDEX  :" + mCardSelected);
                    // The eligibility check uses the index from the getCards list, so that list's
                    // ordering, with minor cards moved to the end, must match the ordering the
                    // server-side index refers to.
                    CardManager.verifyEligibilityOpposition(index, new Callback<String>() {
                        @Override
                        public void success(String result) {
                            if (mLoadingView != null) {
                                mLoadingView.setVisibility(View.GONE);
                            }
                            // "ELIGIBLE" opens the opposition screen, "NON_ELIGIBLE_JOUR_J"
                            // explains that the card is still being made, and "NON_ELIGIBLE"
                            // offers the phone line; any other answer only hides the loader.
                            // Comparisons ignore case.
                            if (result.equalsIgnoreCase("ELIGIBLE")) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("card", card);
                                bundle.putInt("index", mCardSelected);

                                Fragment fragment = new CardOppositionFragment();
                                fragment.setArguments(bundle);
                                FragmentManager manager = mContext.getSupportFragmentManager();
                                FragmentTransaction ft = manager.beginTransaction();
                                ft.addToBackStack("CardOppositionFragment()");
                                ft.replace(R.id.content_frame, fragment);
                                ft.commitAllowingStateLoss();
                            } else if (result.equalsIgnoreCase("NON_ELIGIBLE_JOUR_J")) {
                                AlertDialogBuilder.createSimpleAlertDialog(mContext, "Opération non disponible", "Votre carte est actuellement en cours de fabrication.\n\nUn SMS de confirmation vous informera de son expédition.", null);
                            } else if (result.equalsIgnoreCase("NON_ELIGIBLE")) {
                                showOperationDisagreementIfAuthorized(mContext);
                            }
                        }

                        @Override
                        public void failure(BREDError error) {
                            if (mLoadingView != null) {
                                mLoadingView.setVisibility(View.GONE);
                            }
                            AlertDialogBuilder.errorDialog(error, mContext);
                        }
                    });
                }
            }

            // Shows the error first and then stops the loader; getCards has already hidden the
            // loader and shown its own error dialog before this callback can be reached.
            @Override
            public void failure(BREDError error) {

                AlertDialogBuilder.errorDialog(error, mContext);

                if (mLoadingView != null) {
                    mLoadingView.stop();
                }
            }
        });
    }

    /**
     * Returns the card's position in the given list by comparing numeroFormat on both sides,
     * whereas getCardIndex compares the list entry's numeroCarteAff; it returns -1 for a null
     * card, a null list or no match.
     */
    public static int getCardIndexBredEtMoi(Card card, List<Card> mCards) {
        int index = 0;
        if ((card == null) || (mCards == null)) {
            return -1;
        }

        if (mCards != null) {
            for (Card thatCard : mCards) {
                if (thatCard.numeroFormat.equalsIgnoreCase(card.numeroFormat)) {
                    break;
                }
                index++;
            }
        }

        // The loop alone cannot tell "matched at the last position" from "ran off the end", so
        // this check handles both. For a list of two with no match, index reaches 2, which is at
        // least the size, giving -1; with a match at position 1, the entry at 1 matches and 1 is
        // returned.
        if (index >= mCards.size() || !mCards.get(index).numeroFormat.equalsIgnoreCase(card.numeroFormat)) {
            return -1;
        } else {
            return index;
        }
    }

    /**
     * Opens the operation information screen using the card's position in the list from
     * retrieveOperationInformationCards; unlike the other fetches, this one goes through a new
     * CardManager instance.
     */
    public static void showOperationInformationIfAuthorized(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        mLoadingView.setVisibility(View.VISIBLE);
        CardManager cardManager = new CardManager();
        cardManager.retrieveOperationInformationCards(new Callback<List<Card>>() {
            @Override
            public void success(List<Card> object) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }

                int index = 0;
                // The first entry whose numeroCarteAff matches opens the screen; without a match,
                // nothing is shown once the loader is hidden.
                for (Card thatCard : object) {
                    if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        showOperationInformation(card, index, mContext);
                        break;
                    }
                    index++;
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Builds the operation information fragment with the card and index and replaces the content
     * area, adding it to the back stack so Back returns to the previous screen.
     */
    public static void showOperationInformation(Card card, int index, AppCompatActivity mContext) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);
        bundle.putInt("index", index);
        Fragment fragment = new CardOperationInformationFragment();
        fragment.setArguments(bundle);
        FragmentManager manager = mContext.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.addToBackStack("CardOperationInformationFragment");
        ft.replace(R.id.content_frame, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the geographic restriction screen only when the card is found in the list from
     * getListeCardGeoBlocking; otherwise it shows a fixed error saying the card's restrictions
     * cannot be changed.
     */
    public static void showModifyRestriction(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        mLoadingView.setVisibility(View.VISIBLE);
        CardManager.getListeCardGeoBlocking(new Callback<List<Card>>() {
            @Override
            public void success(List<Card> object) {
                // check card belongs to us
                int index = -1;
                if (card != null) {
                    // getCardIndex matches numeroCarteAff against numeroFormat, the same rule the
                    // other screens that rely on a server-provided list use.
                    index = getCardIndex(card, object);
                }

                if (index == -1) {
                    if (mContext != null) {
                        AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Vous ne pouvez pas modifier les restrictions de cette carte.", 0), mContext);
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", index);
                    bundle.putSerializable("card", card);
                    Fragment fragment = new CardGeoFragment();
                    fragment.setArguments(bundle);
                    FragmentManager manager = mContext.getSupportFragmentManager();
                    if (manager != null) {
                        FragmentTransaction ft = manager.beginTransaction();
                        ft.addToBackStack("CardGeoFragment");
                        ft.replace(R.id.content_frame, fragment);
                        ft.commitAllowingStateLoss();
                    }
                }
                // On success the loader is hidden after navigation rather than before, and on both
                // the found and the not-found paths.
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Blocks the feature when there is no card or its realIndex is -1; otherwise starts the P3F
     * activity with the pending transactions only, so the card itself is not passed on.
     */
    public static void showP3F(Card card, AppCompatActivity appCompatActivity, CardP3FPendingTransactions pendingTransactions) {

        if (card == null || card.realIndex == -1) {
            AlertDialogBuilder.errorDialog(new BREDError("Échec de la demande", "Vous ne pouvez pas utiliser cette fonctionnalité sur cette carte.", 0), appCompatActivity);
        } else {
            P3FActivity.newInstance(appCompatActivity, pendingTransactions);
        }
    }

    /**
     * Same lookup as the numeroFormat version above, but it compares the list entry's
     * numeroCarteAff with the card's numeroFormat. It returns -1 for null input or no match; an
     * empty list leaves index at 0, which equals the size, so the result is -1.
     */
    public static int getCardIndex(Card card, List<Card> mCards) {
        int index = 0;
        if ((card == null) || (mCards == null)) {
            return -1;
        }

        if (mCards != null) {
            for (Card thatCard : mCards) {
                if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                    break;
                }
                index++;
            }
        }

        if (index >= mCards.size() || !mCards.get(index).numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
            return -1;
        } else {
            return index;
        }
    }

    /**
     * Opens the confidential code screen for the card using its position in the list from
     * getListeCardWithoutWizz, copying the matched entry's numCompte into the card first.
     */
    public static void showCodeConfidentialScreen(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        mLoadingView.setVisibility(View.VISIBLE);
        CardManager.getListeCardWithoutWizz(new Callback<ArrayList<Card>>() {
            @Override
            public void success(ArrayList<Card> result) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }

                int index = 0;
                for (Card thatCard : result) {
                    if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        card.numCompte = thatCard.numCompte;
                        break;
                    }
                    index++;
                }
                // No matching card found
                if (index == result.size()) {
                    index = -1;
                }

                // A missing card gets a mandatory alert saying the operation is not available,
                // rather than the phone dialog used by the lock flow.
                if (index == -1) {
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(mContext, "Échec de la demande", "Cette opération n'est pas disponible sur cette carte.", null);
                } else {
                    CardConfidentialCodeFragment lockFragment = CardConfidentialCodeFragment.newInstance(index, card);
                    FragmentManager manager = mContext.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.addToBackStack("CardConfidentialCodeFragment");
                    ft.replace(R.id.content_frame, lockFragment);
                    ft.commitAllowingStateLoss();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Opens the multi-currency screen; the index comes from the retrieveLimitCards list, the same
     * list the limit and smart PIN screens use, and numCompte is copied from the match.
     */
    public static void showMultiDevises(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        CardManager.retrieveLimitCards(new Callback<ArrayList<Card>>() {
            @Override
            public void success(ArrayList<Card> result) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                int index = 0;
                for (Card thatCard : result) {
                    if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        card.numCompte = thatCard.numCompte;
                        break;
                    }
                    index++;
                }
                // No matching card found
                if (index == result.size()) {
                    index = -1;
                }
                // As in the confidential code flow, no match shows a mandatory unavailability
                // alert, and a match opens the screen through its newInstance factory.
                if (index == -1) {
                    AlertDialogBuilder.createSimpleMandatoryAlertDialog(mContext, "Échec de la demande", "Cette opération n'est pas disponible sur cette carte.", null);
                } else {
                    CardMultiDevisesFragment lockFragment = CardMultiDevisesFragment.newInstance(index, card);
                    FragmentManager manager = mContext.getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.addToBackStack("CardMultiDevisesFragment");
                    ft.replace(R.id.content_frame, lockFragment);
                    ft.commitAllowingStateLoss();
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Fetches the ordered list through getCards and passes it on to the list-based overload;
     * getCards shows any fetch error itself before this callback is reached.
     */
    public static void declareTravel(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        getCards(mLoadingView, mContext, new Callback<LinkedList<Card>>() {
            @Override
            public void success(LinkedList<Card> list) {
                declareTravel(list, card, mContext, mLoadingView);
            }

            @Override
            public void failure(BREDError error) {

            }

        });
    }

    /**
     * Finds the card's position by numeroFormat, asks the server whether travel can be declared
     * for that index, and opens the travel screen when it can; a null list shows an unavailability
     * dialog instead.
     */
    public static void declareTravel(LinkedList<Card> mList, Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        if (mList != null) {
            int index = 0;
            for (Card thatCard : mList) {
                // The comparison calls numeroFormat on the passed card, so the card must not be
                // null here.
                if (card.numeroFormat.equalsIgnoreCase(thatCard.numeroFormat)) {
                    break;
                }
                index++;
            }
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.VISIBLE);
            }
            int finalIndex = index;
            // The index is copied into finalIndex so both the eligibility request and the inner
            // callback use the same value.
            CardManager.travelDeclareEligibility(finalIndex, new Callback<Object>() {
                @Override
                public void success(Object result) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    // This calls the three-argument overload that opens the travel screen, not the
                    // list-based one again.
                    declareTravel(card, finalIndex, mContext);
                }

                @Override
                public void failure(BREDError error) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }

                    // An error with code 100201 shows its server message in a plain "Information"
                    // dialog; every other error goes through the standard error dialog.
                    if (error.getErrorCode() == 100201) {
                        AlertDialogBuilder.createSimpleAlertDialog(mContext, "Information", error.getErrorMessage(), null);
                    } else {
                        AlertDialogBuilder.errorDialog(error, mContext);
                    }
                }
            });
        } else {
            AlertDialogBuilder.createCancelableAlertDialog(mContext, "Échec de la demande", "Cette opération n'est pas disponible sur cette carte.", "Ok", null);
        }
    }

    /**
     * This opens the travel screen allowing state loss, since it may run from a network callback
     * after the activity has saved its state.
     */
    public static void declareTravel(Card card, int index, AppCompatActivity mContext) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);
        bundle.putInt("index", index);
        Fragment fragment = new CardTravelFragment();
        fragment.setArguments(bundle);
        FragmentManager manager = mContext.getSupportFragmentManager();
        if (manager != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.addToBackStack("travelFragment");
            ft.replace(R.id.content_frame, fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Starts WebCRMActivity with the card's urlChatBotMastercard in the "urlChatBotMastercard"
     * extra, which the activity reads to load the chatbot.
     */
    public static void showChatBot(Card card, AppCompatActivity mContext) {
        Intent intent = new Intent(mContext, WebCRMActivity.class);
        intent.putExtra("urlChatBotMastercard", card.urlChatBotMastercard);
        mContext.startActivity(intent);
    }

    /**
     * Fetches all cards and reorders them before passing them on: cards with carteMineur set are
     * moved after the others, keeping the original order within each group. The loader is shown at
     * the start, and on failure it is hidden and the error dialog is shown here.
     */
    public static void getCards(LoadingView mLoadingView, final AppCompatActivity mContext, Callback<LinkedList<Card>> callback) {
        mLoadingView.setVisibility(View.VISIBLE);
        CardManager.retrieveCards(new Callback<List<Card>>() {

            @Override
            public void success(List<Card> list) {
                // The callback runs only for a non-empty list; a null or empty result does not
                // reach the caller.
                if (list != null && !list.isEmpty()) {

                    // Put minor cards at the end.

                    LinkedList<Card> mainCardsHolder = new LinkedList<Card>();
                    LinkedList<Card> minorCardsHolder = new LinkedList<Card>();

                    for (Card card : list) {
                        if (card.carteMineur) {
                            minorCardsHolder.add(card);
                        } else {
                            mainCardsHolder.add(card);
                        }
                    }

                    // Appending the minor cards after the main ones turns a fetched order of A
                    // (main), B (minor), C (main) into A, C, B, and that position is the index the
                    // opposition and travel flows send to the server.
                    for (Card minorCard : minorCardsHolder) {
                        mainCardsHolder.add(minorCard);
                    }

                    callback.success(mainCardsHolder);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Opens the smart PIN screen for the first entry in the retrieveLimitCards list whose
     * numeroCarteAff matches the card's numeroFormat; a null activity or list, or no match, opens
     * nothing.
     */
    public static void showSmartPinCode(Card card, AppCompatActivity mContext, LoadingView mLoadingView) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        CardManager.retrieveLimitCards(new Callback<ArrayList<Card>>() {
            @Override
            public void success(ArrayList<Card> object) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mContext == null || object == null) {
                    return;
                }
                int index = 0;
                for (Card thatCard : object) {
                    if (thatCard.numeroCarteAff.equalsIgnoreCase(card.numeroFormat)) {
                        showSmartPinNavigation(card, index, mContext);
                        return;
                    }
                    index++;
                }
            }

            @Override
            public void failure(BREDError error) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                AlertDialogBuilder.errorDialog(error, mContext);
            }
        });
    }

    /**
     * Posts the "smart_pin" event tag, then replaces the content area with a smart PIN fragment
     * built by CardSmartPinFragment.newInstance from the index and card; the back stack entry is
     * named "CardLimitFragment".
     */
    public static void showSmartPinNavigation(Card card, int index, AppCompatActivity mContext) {
        CRMManager.postEventTag("smart_pin");
        Bundle bundle = new Bundle();
        bundle.putSerializable("card", card);
        bundle.putInt("index", index);
        FragmentManager manager = mContext.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.addToBackStack("CardLimitFragment");
        ft.replace(R.id.content_frame, CardSmartPinFragment.newInstance(index, card));
        ft.commitAllowingStateLoss();
    }

}
