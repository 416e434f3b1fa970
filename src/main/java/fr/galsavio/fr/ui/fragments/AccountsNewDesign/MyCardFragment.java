/*
 * Shows the user's cards as pages of a horizontal ViewPager, with a vertical list below it of the
 * actions offered for whichever card is selected. Each onStart calls getCards. If universKey is
 * null, "P" or "R", getCards fetches every card directly; otherwise it first fetches the entity
 * list (personneMorales), preselects the first entity and then fetches the cards. Both paths store
 * the result in cardList and call updateDisplay, which builds the ordered carousel list `cards`,
 * hands it to CardTopPagerAdapter and selects page 0. Page changes write mCardSelected and call
 * refreshDisplay, which rebuilds the CardAdapter entries for that card. The bottom sheet behind
 * pmButton lets the user pick another entity, which runs updateDisplay again.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.viewpagerindicator.CirclePageIndicator;

import fr.galsavio.fr.R;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.CardManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardPersonneMorale;
import fr.galsavio.fr.data.models.Card.CardPersonneMoraleCompte;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.BREDActivity;
import fr.galsavio.fr.ui.adapters.CardAdapter;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyCard;
import fr.galsavio.fr.ui.fragments.Card.CardPMComboAdapter;
import fr.galsavio.fr.ui.views.LoadingView;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.BREDFragment;
import fr.galsavio.fr.utils.Safety;
import fr.galsavio.fr.utils.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Pager positions, mCardSelected and indexes into `cards` all refer to the same list, because
 * mTopAdapter is always given `cards` after updateDisplay runs. Any change to `cards` must be
 * pushed to mTopAdapter and followed by a valid mCardSelected, or refreshDisplay will read the
 * wrong card.
 */
public class MyCardFragment extends BREDFragment {
    /**
     * Display the recyclerView
     */
    private RecyclerView recyclerview;

    /**
     * Cards shown in the carousel
     */
    private LinkedList<Card> cards = new LinkedList<>();

    /**
     * Card selected in the carousel
     */
    private int mCardSelected = -1;

    /**
     * Adapter
     */
    private CardAdapter adapter;

    /**
     * Display mainContainer with all view
     */
    private LinearLayout mainCardContainer;

    /**
     * Pager indicator
     */
    private CirclePageIndicator mPageIndicator;

    /**
     * Row holding the two toggle buttons. Only updateDisplay and onCreateView make it visible, and
     * only when the user has activationCartesMineurs and at least one minor card was found;
     * nothing here hides it again.
     */
    private LinearLayout switchButton;
    private AppCompatButton myCardButton;
    private AppCompatButton myMinorCardButton;

    /**
     * Cards for minors
     */
    private LinkedList<Card> minor = new LinkedList<>();

    /**
     * Display no card
     */
    private AppCompatTextView noCard;

    /**
     * Progress bar
     */
    private LoadingView mLoadingView;

    /**
     * Adapter that draws one page per entry of `cards`, so a pager position is also an index into
     * `cards`.
     */
    private CardTopPagerAdapter mTopAdapter;
    private ViewPager mViewPagerTop;

    /**
     * List all cards
     */
    private LinkedList<Card> cardList;

    /**
     * For own cards in Pm
     */
    private ArrayList<CardPersonneMorale> personneMorales;

    /**
     * Pm user
     */
    private CardPersonneMorale entite;
    /**
     * pmButton becomes visible only when the entity list is non-empty, and it opens bsdComboPM.
     * pmTitle shows "raisonSociale idPM" of the entity currently in `entite`.
     */
    private RelativeLayout pmButton;
    private AppCompatTextView pmTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // CardManager.resetRetrievedCard is called on every view creation, ahead of the fetch that
        // onStart starts.
        CardManager.resetRetrievedCard();
        View view = inflater.inflate(R.layout.fragment_card_list, container, false);

        /* Creates the adapter and sets it to the recyclerview */
        recyclerview = view.findViewById(R.id.recyclerview);
        // Vertical list of MyCard entries; refreshDisplay and updateDisplay replace its whole
        // content through adapter.setData.
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new CardAdapter(getActivity());
        recyclerview.setAdapter(adapter);

        mainCardContainer = view.findViewById(R.id.mainCardContainer);
        noCard = view.findViewById(R.id.noCard);
        switchButton = view.findViewById(R.id.switchButton);
        myCardButton = view.findViewById(R.id.myCardButton);
        pmTitle = view.findViewById(R.id.pmTitle);
        myMinorCardButton = view.findViewById(R.id.myMinorCardButton);
        mLoadingView = view.findViewById(R.id.loadingView);
        mViewPagerTop = view.findViewById(R.id.viewPagerTop);
        pmButton = view.findViewById(R.id.pmButton);
        // Keeps up to three pages on each side of the current one alive, so swiping across a few
        // cards does not inflate them again.
        mViewPagerTop.setOffscreenPageLimit(3);

        // Pager indicator
        mPageIndicator = view.findViewById(R.id.pageIndicator);
        mPageIndicator.setFillColor(ContextCompat.getColor(getActivity(), R.color.bred_blue));

        // Disabling the pressed button and enabling the other makes the pair behave as a two-state
        // toggle. Page 0 is the first non-minor card in the non-entity ordering, because
        // updateDisplay puts non-minor cards first.
        myCardButton.setOnClickListener(v -> {
            myCardButton.setEnabled(false);
            myMinorCardButton.setEnabled(true);
            if (cards != null && cards.size() > 0) {
                mViewPagerTop.setCurrentItem(0);
            }
        });

        // Jumps to the first card with carteMineur. Since minors are appended after all others,
        // cards [A, B, M1, M2] gives i = 2. When no card is a minor, the loop ends without moving
        // the pager.
        myMinorCardButton.setOnClickListener(v -> {
            myMinorCardButton.setEnabled(false);
            myCardButton.setEnabled(true);
            if (cards != null && cards.size() > 0) {
                int i = 0;
                for (Card card : cards) {
                    if (card.carteMineur) {
                        mViewPagerTop.setCurrentItem(i);
                        break;
                    }
                    i++;
                }
            }
        });

        // Adapter top
        mTopAdapter = new CardTopPagerAdapter();
        mViewPagerTop.setAdapter(mTopAdapter);
        // Only onPageSelected does any work; scroll progress and scroll state are ignored.
        mViewPagerTop.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e("DEBUG", "onPageSelected card position : " + position);
                // The position can be used directly as an index into `cards`, because the pager
                // adapter is backed by that same list.
                mCardSelected = position;
                refreshDisplay();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        User user = UserManager.getUser();
        // minor is only filled by updateDisplay, which runs after the cards arrive in onStart and
        // shows the switch then. At view creation it is still the empty list or the previous run's.
        if (user != null && user.activationCartesMineurs && !minor.isEmpty()) {
            switchButton.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Greys out a card image: saturation 0 removes all colour, and image alpha 128 out of 255
     * draws it at about half opacity. Below Jelly Bean the whole view's alpha is set to 0.5
     * instead. The pager adapter calls either this or setUnlocked for every page it builds, so a
     * recycled look never carries over.
     */
    public static void setLocked(ImageView imageView) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        imageView.setColorFilter(new ColorMatrixColorFilter(cm));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(128);
        } else {
            imageView.setAlpha(0.5f);
        }
    }

    /**
     * Undoes setLocked: it drops the colour filter and restores full opacity (255, or view alpha 1
     * on older versions).
     */
    public static void setUnlocked(ImageView imageView) {
        imageView.setColorFilter(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(255);
        } else {
            imageView.setAlpha(1);
        }
    }

    /**
     * Get the card selected
     *
     * @return selected card
     */
    public Card getCardSelected(int carouselSelectedItem) {
        // Returns null for the -1 "nothing selected" value or an empty list. Any other index must
        // be below cards.size(), because LinkedList.get throws IndexOutOfBoundsException
        // otherwise.
        if (cards != null && !cards.isEmpty() && carouselSelectedItem != -1) {
            return cards.get(carouselSelectedItem);
        }
        return null;
    }

    /**
     * Refresh display for the selected card
     */
    public void refreshDisplay() {
        // Builds the action entries for the selected card. The order of the add calls is the order
        // shown in the list. One of three branches is chosen from the card state, and
        // carteCreeJourJ is checked before carteVerrouillee, so a card flagged both ways gets the
        // created-today set.
        Card card = getCardSelected(mCardSelected);
        if (card != null) {
            noCard.setVisibility(View.GONE);

            // The first three MyCard arguments pick colours per branch. R.color.grey marks an
            // entry as muted, bred_blue_new highlights it, and grey_medium is the third colour
            // used with highlighted entries.
            int coloWhit = ContextCompat.getColor(getContext(), R.color.grey);
            int coloBredBlue = ContextCompat.getColor(getContext(), R.color.bred_blue_new);
            int colorUnActive = ContextCompat.getColor(getContext(), R.color.grey_medium);
            int colorAvantage = ContextCompat.getColor(getContext(), R.color.canard);
            User user = UserManager.getUser();

            LinkedList<MyCard> menusEntries = new LinkedList<>();
            // With no loaded user the adapter is not touched, so the list keeps whatever entries
            // it held before.
            if (user != null) {
                // Created-today branch: every standard entry uses the grey triple. Only the
                // advantages and insurance entries get their own colour, which is the same in all
                // three branches.
                if (card.carteCreeJourJ) {// card creer le JJ
                    // The integer passed fourth goes with the same entry in every branch (for
                    // example 6 for both lock and unlock), so code that reads it does not depend
                    // on the branch.
                    if (card.activationBoutonGererPlafond)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 0, "\uf1de", "Gérer mes plafonds",
                                "Consulter et modifier mon plafond de paiement et retrait.", card));
                    if (card.activationP3F)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 13, "\uf38a", "Gérer mes paiements en 3 fois",
                                "Valider mes paiements carte bancaire éligibles au P3F", card));

                    if (card.activationSmartPin)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 12, "\uf06e", "Voir mon code confidentiel",
                                "Consulter le code secret de ma carte.", card));

                    if (card.activationBoutonVerrouDeverrouCarte)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 6, "\uf30d", "Verrouiller temporairement",
                                "Verrouiller temporairement l'utilisation de ma carte", card, "MWD5bW_EU38"));

                    if (card.activationBoutonOppositionCarte)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 5, "\uf05e", "Faire opposition",
                                "Opposer ma carte en cas de perte, vol ou usage frauduleux", card, "w-roGdPrxvU"));

                    if (card.activationBoutonDemandeCodeConfidentiel)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 3, "\uf059", "Code confidentiel oublié",
                                "Demander la confirmation de mon code confidentiel", card));

                    // This entry needs two switches: geoblocking turned on for the user and
                    // payment management turned on for the card.
                    if (user.activationGeoblocking && card.activationBoutonGererPaiement)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 4, "\uf283", "Paramétrer ma carte",
                                "Contrôler mes paiements à distance et son usage à l'étranger", card, "cWqTtH2VO0o"));

                    if (card.activationVoyageCB)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 1, "\uf072", "Déclarer un voyage",
                                "Assurer le bon fonctionnement de ma carte à l'étranger", card));

                    if (card.activationBoutonVerifierCommercant)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 7, "\uf00c", "Vérifiez le commerçant",
                                "Confirmer l'identité d'un commerçant", card));

                    if (card.activationMultiDevises)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 2, "\uf652", "Gérer ma carte multidevise",
                                "Activer / désactiver mes devises", card));

                    // Advantages and insurance entries also need their URL to be non-null, so a
                    // card with the flag set but no URL gets no entry.
                    if (card.activationBoutonAvantages && card.urlAvantage != null)
                        menusEntries.add(new MyCard(colorAvantage, colorAvantage, colorUnActive, 8, "\uf0a3", "Mes avantages",
                                "Découvrir les avantages de ma carte", card));

                    if (card.activationBoutonAssurancesAssistances && card.urlAssurancesAssistances != null)
                        menusEntries.add(new MyCard(colorAvantage, colorAvantage, colorUnActive, 9, "\uf0e9", "Mes Assurances et assistances",
                                "Consulter la notice d'information", card));

                    // The chat entry passes null as its description, unlike the other entries.
                    if (card.chatBotMastercard)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 10, "\uf0e9", "Besoin d'informations?\\nDécouvrez Milo, le robot dédié aux Cartes Bancaires Mastercard", null, card));

                } else if (card.carteVerrouillee) {
                    // Locked branch: it matches the created-today set, except that the lock entry
                    // becomes "Déverrouiller ma carte" with a different glyph, and only that entry
                    // and opposition use the highlighted blue colours.
                    if (card.activationBoutonGererPlafond)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 0, "\uf1de", "Gérer mes plafonds",
                                "Consulter et modifier mon plafond de paiement et retrait.", card));
                    if (card.activationP3F)// Gérer mes paiements en 3 fois
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 13, "\uf38a", "Gérer mes paiements en 3 fois",
                                "Valider mes paiements carte bancaire éligibles au P3F", card));
                    if (card.activationSmartPin)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 12, "\uf06e", "Voir mon code confidentiel",
                                "Consulter le code secret de ma carte.", card));
                    if (card.activationBoutonVerrouDeverrouCarte)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 6, "\uf3c2", "Déverrouiller ma carte",
                                "Activer l'utilisation de ma carte", card, "MWD5bW_EU38"));
                    if (card.activationBoutonOppositionCarte)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 5, "\uf05e", "Faire opposition",
                                "Opposer ma carte en cas de perte, vol ou usage frauduleux", card, "w-roGdPrxvU"));
                    if (card.activationBoutonDemandeCodeConfidentiel)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 3, "\uf059", "Code confidentiel oublié",
                                "Demander la confirmation de mon code confidentiel", card));
                    if (user.activationGeoblocking && card.activationBoutonGererPaiement)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 4, "\uf283", "Paramétrer ma carte",
                                "Contrôler mes paiements à distance et son usage à l'étranger", card, "cWqTtH2VO0o"));
                    if (card.activationVoyageCB)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 1, "\uf072", "Déclarer un voyage",
                                "Assurer le bon fonctionnement de ma carte à l'étranger", card));
                    if (card.activationBoutonVerifierCommercant)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 7, "\uf00c", "Vérifiez le commerçant",
                                "Confirmer l'identité d'un commerçant", card));
                    if (card.activationMultiDevises)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 2, "\uf652", "Gérer ma carte multidevise",
                                "Activer / désactiver mes devises", card));

                    if (card.activationBoutonAvantages && card.urlAvantage != null)
                        menusEntries.add(new MyCard(colorAvantage, colorAvantage, colorUnActive, 8, "\uf0a3", "Mes avantages",
                                "Découvrir les avantages de ma carte", card));

                    if (card.activationBoutonAssurancesAssistances && card.urlAssurancesAssistances != null)
                        menusEntries.add(new MyCard(colorAvantage, colorAvantage, colorUnActive, 9, "\uf0e9", "Mes Assurances et assistances",
                                "Consulter la notice d'information", card));

                    if (card.chatBotMastercard)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 10, "\uf0e9", "Besoin d'informations?\\nDécouvrez Milo, le robot dédié aux Cartes Bancaires Mastercard", null, card));
                } else {
                    // Normal branch: every card action uses the highlighted blue triple, and the
                    // lock entry offers temporary locking.
                    if (card.activationBoutonGererPlafond)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 0, "\uf1de", "Gérer mes plafonds",
                                "Consulter et modifier mon plafond de paiement et retrait.", card));
                    if (card.activationP3F)// Gérer mes paiements en 3 fois
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 13, "\uf38a", "Gérer mes paiements en 3 fois",
                                "Valider mes paiements carte bancaire éligibles au P3F", card));
                    if (card.activationSmartPin)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 12, "\uf06e", "Voir mon code confidentiel",
                                "Consulter le code secret de ma carte.", card));
                    if (card.activationBoutonVerrouDeverrouCarte)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 6, "\uf30d", "Verrouiller temporairement",
                                "Verrouiller temporairement l'utilisation de ma carte", card, "MWD5bW_EU38"));
                    if (card.activationBoutonOppositionCarte)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 5, "\uf05e", "Faire opposition",
                                "Opposer ma carte en cas de perte, vol ou usage frauduleux", card, "w-roGdPrxvU"));
                    if (card.activationBoutonDemandeCodeConfidentiel)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 3, "\uf059", "Code confidentiel oublié",
                                "Demander la confirmation de mon code confidentiel", card));
                    if (user.activationGeoblocking && card.activationBoutonGererPaiement)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 4, "\uf283", "Paramétrer ma carte",
                                "Contrôler mes paiements à distance et son usage à l'étranger", card, "cWqTtH2VO0o"));
                    if (card.activationVoyageCB)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 1, "\uf072", "Déclarer un voyage",
                                "Assurer le bon fonctionnement de ma carte à l'étranger", card));
                    if (card.activationBoutonVerifierCommercant)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 7, "\uf00c", "Vérifiez le commerçant",
                                "Confirmer l'identité d'un commerçant", card));
                    if (card.activationMultiDevises)
                        menusEntries.add(new MyCard(coloBredBlue, coloBredBlue, colorUnActive, 2, "\uf652", "Gérer ma carte multidevise",
                                "Activer / désactiver mes devises", card));

                    if (card.activationBoutonAvantages && card.urlAvantage != null)
                        menusEntries.add(new MyCard(colorAvantage, colorAvantage, colorUnActive, 8, "\uf0a3", "Mes avantages",
                                "Découvrir les avantages de ma carte", card));

                    if (card.activationBoutonAssurancesAssistances && card.urlAssurancesAssistances != null)
                        menusEntries.add(new MyCard(colorAvantage, colorAvantage, colorUnActive, 9, "\uf0e9", "Mes Assurances et assistances",
                                "Consulter la notice d'information", card));

                    if (card.chatBotMastercard)
                        menusEntries.add(new MyCard(coloWhit, coloWhit, coloWhit, 10, "\uf0e9", "Besoin d'informations?\\nDécouvrez Milo, le robot dédié aux Cartes Bancaires Mastercard", null, card));
                }

                // Replaces the whole list in one call, so entries left from a previously selected
                // card never mix with the new ones.
                adapter.setData(menusEntries);
            }
        } else {
            // Reached when no card is selected, for example after updateDisplay sets mCardSelected
            // to -1 for an entity without accounts. The list is emptied and the no-card text is
            // shown.
            adapter.setData(new LinkedList<>());
            noCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bottom sheet that lists the entities in personneMorales, with a search field that filters
     * them. It is opened from pmButton, so personneMorales is already set when it runs.
     */
    private void bsdComboPM(Activity activity) {
        BottomSheetDialog mBottomDialog = new BottomSheetDialog(activity);
        View sheetDialog = View.inflate(activity, R.layout.bottom_dialog_meeting_combo, null);
        // init dialog
        mBottomDialog.setContentView(sheetDialog);
        mBottomDialog.setCanceledOnTouchOutside(true);
        // Asks for the keyboard to open with the sheet, so the search field can be typed into
        // right away.
        mBottomDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button previousButton = mBottomDialog.findViewById(R.id.previousButton);
        TextView title = mBottomDialog.findViewById(R.id.title);

        RecyclerView recyclerviewCombo = mBottomDialog.findViewById(R.id.recyclerviewCombo);
        recyclerviewCombo.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // On a pick, the title is updated and the chosen entity is stored. MyCardFragment.this is
        // needed because the lambda parameter hides the field. updateDisplay then refilters the
        // carousel to that entity's accounts, and the sheet is closed.
        CardPMComboAdapter adapterCombo = new CardPMComboAdapter(personneMorales, entite -> {
            pmTitle.setText(entite.raisonSociale + " " + entite.idPM);
            MyCardFragment.this.entite = entite;
            updateDisplay();
            mBottomDialog.cancel();
        });
        recyclerviewCombo.setAdapter(adapterCombo);
        // The heading is a fixed text, whatever the entity list holds.
        title.setText("Département coffre");

        EditText searchView = mBottomDialog.findViewById(R.id.searchView);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Each keystroke hands the full current text to the adapter's Filter, so the list always
        // matches the field's content.
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {
                // When user changed the Text
                adapterCombo.getFilter().filter(cs);
            }
        });

        // The back button only closes the sheet; the selected entity is left unchanged.
        previousButton.setOnClickListener(view -> mBottomDialog.cancel());

        mBottomDialog.show();
    }

    @Override
    public void onStart() {
        // Cards are fetched again on every start, so coming back to this screen reloads them from
        // CardManager.
        super.onStart();
        getCards();
    }

    /**
     * Update display list card
     */
    public void updateDisplay() {
        // Nothing is changed unless Safety.isSafeFragment accepts this fragment. This check
        // matters because updateDisplay is called from network callbacks and from the bottom
        // sheet.
        if (Safety.isSafeFragment(this)) {
            // An empty or missing cardList hides the spinner and the whole card container, and
            // shows only the no-card text.
            if (cardList == null || cardList.isEmpty()) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                mainCardContainer.setVisibility(View.GONE);
                noCard.setVisibility(View.VISIBLE);
                adapter.setData(new LinkedList<>());
                noCard.setVisibility(View.VISIBLE);
                return;
            }

            if (cardList != null && !cardList.isEmpty()) {
                noCard.setVisibility(View.GONE);
                // minor is rebuilt on each pass, so it only ever holds the minors from the latest
                // non-entity pass; in entity mode it stays empty.
                minor = new LinkedList<>();
                LinkedList<Card> cardTemp = new LinkedList<>();

                // personneMorales is non-null only after the entity path in getCards succeeded
                // with a non-empty list, so this branch means entity mode.
                if (personneMorales != null) {
                    if (entite != null && entite.comptes != null && !entite.comptes.isEmpty()) {
                        // Keeps the cards whose numeroCompte matches one of the entity's account
                        // numbers, ignoring case. The order follows the accounts first, then
                        // cardList. With accounts [X, Y] and cards [c1 on Y, c2 on X] the result
                        // is [c2, c1], and a card matching two accounts appears twice.
                        for (CardPersonneMoraleCompte compte : entite.comptes) {
                            for (Card cardE : cardList) {
                                if (cardE.numeroCompte.equalsIgnoreCase(compte.numero)) {
                                    cardTemp.add(cardE);
                                }
                            }
                        }
                    } else {
                        // The entity has no accounts, so the carousel and the action list are
                        // emptied and the no-card text is shown.
                        cards = cardTemp;
                        mTopAdapter.setDataCards(cards);
                        mCardSelected = -1;
                        adapter.setData(new LinkedList<>());
                        mPageIndicator.setVisibility(View.GONE);
                        noCard.setVisibility(View.VISIBLE);
                        return;
                    }
                } else {
                    // Splits the cards, then appends minors after all other cards, keeping each
                    // group in its original order. For [A minor, B, C minor] the result is [B, A,
                    // C], which the two toggle buttons rely on.
                    for (Card card : cardList) {
                        if (card.carteMineur) {
                            minor.add(card);
                        } else {
                            cardTemp.add(card);
                        }
                    }

                    for (Card card : minor) {
                        cardTemp.add(card);
                    }

                    User user = UserManager.getUser();
                    // The switch row is only ever shown here, never hidden, so it stays visible
                    // once a minor card has been seen.
                    if (user != null && user.activationCartesMineurs && !minor.isEmpty()) {
                        switchButton.setVisibility(View.VISIBLE);
                    }
                }

                cards = cardTemp;
                Log.e("DEBUG", "cards : " + cards.size());

                // The pager gets the new ordered list, so page positions again match indexes in
                // `cards`.
                mTopAdapter.setDataCards(cards);

                mViewPagerTop.invalidate();
                // setCurrentItem(0) does not report a page selection when the pager is already on
                // page 0. So mCardSelected is set and refreshDisplay is called directly, to make
                // the action list match the new first card.
                mViewPagerTop.setCurrentItem(0);

                mCardSelected = 0;
                refreshDisplay();
                // The dot indicator only appears when there is more than one page to swipe
                // between.
                if (cards.size() > 1) {
                    mPageIndicator.setViewPager(mViewPagerTop);
                    mPageIndicator.setVisibility(View.VISIBLE);
                } else {
                    mPageIndicator.setVisibility(View.GONE);
                }
            } else {
                adapter.setData(new LinkedList<>());
                noCard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Retrieve cards
     */
    public void getCards() {
        // A null user, a null universKey, or a universKey of "P" or "R" (any case) takes the
        // direct card fetch. Every other universKey goes through the entity list first.
        User user = UserManager.getUser();

        if (user == null || user.universKey == null || user.universKey.equalsIgnoreCase("P") || user.universKey.equalsIgnoreCase("R")) {
            mLoadingView.setVisibility(View.VISIBLE);
            CardManager.retrieveCards(new Callback<List<Card>>() {
                @Override
                public void success(List<Card> retrievedCards) {
                    // The callback's List is copied into a LinkedList, because cardList and the
                    // pager adapter work with LinkedList.
                    LinkedList<Card> retrievedList = new LinkedList<>();
                    retrievedList.addAll(retrievedCards);
                    cardList = retrievedList;
                    // The pager briefly receives the full unordered list here. updateDisplay then
                    // replaces it with the ordered `cards`.
                    mTopAdapter.setDataCards(cardList);
                    updateDisplay();

                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                }


                @Override
                public void failure(BREDError error) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }

                    // A failed fetch hides the spinner and shows an error dialog; cardList keeps
                    // its previous value.
                    AlertDialogBuilder.errorDialog(error, getActivity());
                }
            });
            return;
        }

        mLoadingView.setVisibility(View.VISIBLE);
        // Entity path: the card list is only requested once the entity list has arrived, so the
        // first entity can be preselected as the filter.
        CardManager.getcomptesPersonneMorale(new Callback<ArrayList<CardPersonneMorale>>() {
            @Override
            public void success(ArrayList<CardPersonneMorale> personneMorales) {
                // The first entity is preselected, so the carousel opens filtered on it. When the
                // list is empty, cards are not fetched; the spinner is hidden and the no-card text
                // is shown.
                if (personneMorales != null && !personneMorales.isEmpty()) {
                    // pmButton is shown and wired to the bottom sheet only when at least one
                    // entity exists.
                    pmButton.setVisibility(View.VISIBLE);
                    pmButton.setOnClickListener(v -> bsdComboPM(getActivity()));
                    MyCardFragment.this.personneMorales = personneMorales;
                    // The first entity becomes the active filter, and its name and id fill the
                    // title, before any card is loaded.
                    entite = MyCardFragment.this.personneMorales.get(0);
                    pmTitle.setText(personneMorales.get(0).raisonSociale + " " + personneMorales.get(0).idPM);

                    // Unlike the direct path, the pager is not fed here; updateDisplay alone
                    // builds the filtered list from cardList.
                    CardManager.retrieveCards(new Callback<List<Card>>() {
                        @Override
                        public void success(List<Card> retrievedCards) {
                            LinkedList<Card> retrievedList = new LinkedList<>();
                            retrievedList.addAll(retrievedCards);
                            cardList = retrievedList;

                            updateDisplay();

                            if (mLoadingView != null) {
                                mLoadingView.setVisibility(View.GONE);
                            }
                        }


                        @Override
                        public void failure(BREDError error) {
                            if (mLoadingView != null) {
                                mLoadingView.setVisibility(View.GONE);
                            }

                            // Card fetch errors in entity mode go to the host activity's error
                            // manager, which requires the hosting activity to be a BREDActivity.
                            if (getActivity() != null) {
                                ((BREDActivity) getActivity()).getErrorManager().addErrorMessage(error);
                            }
                        }
                    });
                } else {
                    // With no entities, no card fetch is made: the entity button is hidden, the
                    // spinner is stopped and the no-card text is shown.
                    pmButton.setVisibility(View.GONE);
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    noCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(BREDError error) {
                // A failure of the entity request shows an error dialog.
                AlertDialogBuilder.errorDialog(error, getActivity());
            }
        });
    }

    /**
     * Builds one inflated card view per entry of mCards. Each page shows the holder, the formatted
     * number, an image named after the card type, and a lock overlay for locked or created-today
     * cards.
     */
    public class CardTopPagerAdapter extends PagerAdapter {
        private LinkedList<Card> mCards = new LinkedList<>();

        /**
         * Keeps the given list itself rather than a copy, so the list must not be null. Notifying
         * once with an empty list first makes the pager drop every current page before the new
         * list is drawn.
         */
        public void setDataCards(LinkedList<Card> cards) {
            Log.e("DEBUG", "setDataCards : " + cards.size());
            mCards = new LinkedList<>();

            notifyDataSetChanged();
            mCards = cards;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh view is inflated for each page; nothing is reused between pages.
            ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.view_card_item, container, false);
            Card card = mCards.get(position);
            TextView ownerTextView = (TextView) ViewHolder.get(view, R.id.ownerTextView);
            FrameLayout lockContainer = (FrameLayout) ViewHolder.get(view, R.id.lockContainer);
            TextView numberTextView = (TextView) ViewHolder.get(view, R.id.numberTextView);
            ImageView cardImageView = (ImageView) ViewHolder.get(view, R.id.cardImageView);
            TextView tempLockIcon = view.findViewById(R.id.tempLockIcon);

            // titulaire and type are dereferenced without checks, so each card needs both to be
            // non-null.
            ownerTextView.setText(card.titulaire.trim());
            numberTextView.setText(card.numeroFormat);
            // Looks up a drawable whose name is the lower-cased card type: type "ABC" searches for
            // drawable "abc". When none exists, getIdentifier returns 0, getDrawable throws, the
            // exception is swallowed, and the image keeps the layout's default.
            int resId = getResources().getIdentifier(card.type.toLowerCase(), "drawable", getActivity().getPackageName());
            Drawable drawable = null;
            try {
                if (getContext() != null) {
                    drawable = ContextCompat.getDrawable(getContext(), resId);
                }
            } catch (Exception ignored) {

            }
            if (drawable != null)
                cardImageView.setImageResource(resId);

            // The same precedence as in refreshDisplay applies: the created-today check comes
            // before the locked check, and each shows its own glyph over a greyed image.
            if (card.carteCreeJourJ) {
                tempLockIcon.setText("\uf1da");
                lockContainer.setVisibility(View.VISIBLE);
                setLocked(cardImageView);
            } else if (card.carteVerrouillee) {
                tempLockIcon.setText("\uf30d");
                lockContainer.setVisibility(View.VISIBLE);
                setLocked(cardImageView);
            } else {
                setUnlocked(cardImageView);
                lockContainer.setVisibility(View.GONE);
            }
            // Adding the view to the container is part of the PagerAdapter contract. The returned
            // view is also the key that isViewFromObject compares against.
            container.addView(view);
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view returned by instantiateItem for this page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The page count follows mCards, so the pager shows nothing until setDataCards gives
            // it a non-empty list.
            return mCards.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is its own view, so identity comparison is enough.
            return view == object;
        }

        /**
         * The PagerAdapter default keeps existing pages unchanged, which would leave old holder
         * text and lock state on screen after setDataCards.
         */
        @Override
        public int getItemPosition(Object object) {
            // Refresh all children whenever notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }
}
