/*
 * Binds one account entry (Poste) into a RecyclerView row and reacts to taps on it. The
 * constructor keeps the item list and the host FragmentActivity and looks up all child views once;
 * posteBinder is the bind entry point, calling init to clear recycled state, then choosing a
 * section (card, poste or epargne, plus optional bourse and conversion lines) from codeNature and
 * showHome. When isSplit is 1, showOperations fills operationContainer with child rows built by
 * other holder classes. Both tap handlers read the item at the holder's adapter position in the
 * same shared list, then either change the MainActivity menu selection, store an OperationTemp in
 * the session, or push a PosteDetailFragment.
 */
package fr.galsavio.fr.ui.ViewHolders;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.OperationTemp;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.fragments.PosteDetailFragment;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDUtils;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The holder registers itself as both click and long-click listener on the whole row, so neither
 * handler is tied to a bound entry; each looks the item up again at tap time.
 */
public class VHAccounts$ViewHolderPoste extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The constructor replaces this empty list with the caller's reference, so the handlers see
     * that list's current contents; it may be null, which both handlers check before indexing.
     */
    private ArrayList<Object> mData = new ArrayList<>();

    /**
     * Host activity, used as the Context for colours, inflation and toasts, and for its support
     * FragmentManager when the detail screen is opened.
     */
    private FragmentActivity mContext;

    /**
     * Row sections: posteBinder shows one of card, poste or epargne per entry, while bourse,
     * conversion and operation sections are toggled on their own.
     */
    public LinearLayout mCardContainer, mPosteContainer, mEpargneContainer, mBourseContainer, convertionContainer, operationContainer;

    public AppCompatTextView mBourseDate, mBourseAmount, convertionAmount;

    /**
     * The mPoste10 and mPoste10ap views belong to the card section and are reused by codes 011,
     * 522 and 050: the first pair holds the main amount and its date, the second pair a further
     * line that only 011 shows.
     */
    public TextView mTitle, mTitulaire, mBankName, mAmount, mPoste10Date, mPoste10Amount, mPoste10apDate, mPoste10apAmount, mEpargneTitle, mEpargneAmount;
    /**
     * Can be null when the inflated layout has no separator id, which is why every use is preceded
     * by a null check.
     */
    public View mSeparator;


    /**
     * All findViewById lookups happen here once, so binding does none; each cast assumes the
     * layout defines that id with the matching widget type.
     */
    public VHAccounts$ViewHolderPoste(View itemView, ArrayList<Object> data, FragmentActivity context) {
        super(itemView);

        // Listeners are set once per holder instance rather than at bind time, so rebinding the
        // row to another entry needs no listener changes.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        this.mData = data;
        this.mContext = context;

        mCardContainer = (LinearLayout) itemView.findViewById(R.id.cardContainer);
        mPosteContainer = (LinearLayout) itemView.findViewById(R.id.posteContainer);
        convertionContainer = (LinearLayout) itemView.findViewById(R.id.convertionContainer);
        operationContainer = (LinearLayout) itemView.findViewById(R.id.operationContainer);
        mEpargneContainer = (LinearLayout) itemView.findViewById(R.id.epargneContainer);
        mBourseContainer = (LinearLayout) itemView.findViewById(R.id.bourseContainer);

        mBourseDate = (AppCompatTextView) itemView.findViewById(R.id.bourseDate);
        mBourseAmount = (AppCompatTextView) itemView.findViewById(R.id.bourseAmount);
        convertionAmount = (AppCompatTextView) itemView.findViewById(R.id.convertionAmount);

        mTitle = (TextView) itemView.findViewById(R.id.title);
        mTitulaire = (TextView) itemView.findViewById(R.id.titulaire);
        mBankName = (TextView) itemView.findViewById(R.id.bankName);
        mAmount = (TextView) itemView.findViewById(R.id.amount);
        mPoste10Date = (TextView) itemView.findViewById(R.id.poste10Date);
        mPoste10Amount = (TextView) itemView.findViewById(R.id.poste10Amount);
        mPoste10apDate = (TextView) itemView.findViewById(R.id.poste10apDate);
        mPoste10apAmount = (TextView) itemView.findViewById(R.id.poste10apAmount);
        mSeparator = itemView.findViewById(R.id.separator);
        mEpargneTitle = (TextView) itemView.findViewById(R.id.epargneTitle);
        mEpargneAmount = (TextView) itemView.findViewById(R.id.epargneAmount);
    }

    /**
     * Always returns true, so the long press is consumed even when mData is null, the item is not
     * a Poste, or only the toast is shown.
     */
    @Override
    public boolean onLongClick(View view) {

        if (mData != null) {
            // As in onClick, the position is checked against the list bounds, so a stale position
            // or RecyclerView.NO_POSITION (-1) during a layout pass is ignored.
            Object selectedItem = (this.getAdapterPosition() >= 0 && this.getAdapterPosition() < mData.size()) ? mData.get(this.getAdapterPosition()) : null;
            // Items of any other type in the shared list are ignored, and the press is still
            // consumed.
            if (selectedItem instanceof Poste) {
                Poste poste = (Poste)selectedItem;
                String natureCode = poste.codeNature;
                // Only these nature codes open a detail screen. 077 and 078 qualify only with a
                // balance that is present and non-zero.
                // Any other code, including a non-zero-balance check that fails, shows the "no
                // details" toast instead.
                if ("001".equalsIgnoreCase(natureCode) ||
                        "002".equalsIgnoreCase(natureCode) ||
                        "003".equalsIgnoreCase(natureCode) ||
                        "004".equalsIgnoreCase(natureCode) ||
                        "005".equalsIgnoreCase(natureCode) ||
                        "006".equalsIgnoreCase(natureCode) ||
                        "020".equalsIgnoreCase(natureCode) ||
                        "021".equalsIgnoreCase(natureCode) ||
                        "022".equalsIgnoreCase(natureCode) ||
                        "023".equalsIgnoreCase(natureCode) ||
                        "024".equalsIgnoreCase(natureCode) ||
                        "025".equalsIgnoreCase(natureCode) ||
                        "026".equalsIgnoreCase(natureCode) ||
                        "027".equalsIgnoreCase(natureCode) ||
                        "028".equalsIgnoreCase(natureCode) ||
                        "029".equalsIgnoreCase(natureCode) ||
                        "031".equalsIgnoreCase(natureCode) ||
                        "037".equalsIgnoreCase(natureCode) ||
                        "070".equalsIgnoreCase(natureCode) ||
                        ("077".equalsIgnoreCase(natureCode) && poste.solde != null && poste.solde.valeur != 0) ||
                        ("078".equalsIgnoreCase(natureCode) && poste.solde != null && poste.solde.valeur != 0) ||
                        "080".equalsIgnoreCase(natureCode) ||
                        "730".equalsIgnoreCase(natureCode) ||
                        "081".equalsIgnoreCase(natureCode)) {
                    // Example: codeNature "077" with solde.valeur 0 fails its clause and shows the
                    // toast, while "077" with 12.5 reaches this call. A null codeNature matches no
                    // clause, since equalsIgnoreCase returns false for null, so it also gets the
                    // toast.
                    showSavingsPosteDetails(poste);
                } else {
                    Toast.makeText(mContext, "Pas de détails pour ce type de compte.", Toast.LENGTH_LONG).show();
                }
            }
        }

        return true;
    }

    /**
     * Pushes PosteDetailFragment into R.id.content_frame with add rather than replace, so the view
     * underneath stays in place and the back stack entry lets back navigation remove the detail
     * screen.
     */
    private void showSavingsPosteDetails(Poste poste) {
        // An entry with no numeroCompte returns here after passing the eligibility check, so
        // nothing opens and no toast is shown either.
        if (null == poste || null == poste.numeroCompte) {
            return;
        }

        // thisRef is a static reference that may be null; when present, the bottom menu is made
        // visible before the detail is pushed.
        if (MainActivity.thisRef != null) {
            MainActivity.thisRef.showBottomMenu(true);
        }

        PosteDetailFragment showDetailPosteFragment = PosteDetailFragment.newInstance(poste);
        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack("Detail d'un poste");
        transaction.add(R.id.content_frame, showDetailPosteFragment);
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, at the cost that it can be lost if that state is later restored.
        transaction.commitAllowingStateLoss();

        // The screen name is reported through the App singleton right after the transaction is
        // queued, whether or not it has run yet.
        App.getSharedInstance().sendScreenName("Detail poste Screen");
    }

    /**
     * Resets every recycled field before binding. Each branch of posteBinder only sets what it
     * uses, so without this a recycled row would keep another account's text and visible sections.
     * Note that text colours and operationContainer are not reset here.
     */
    public void init() {
        mPoste10Date.setText("");
        mPoste10Amount.setText("");
        mPoste10apDate.setText("");
        mPoste10apAmount.setText("");

        mTitle.setText("");
        mTitulaire.setText("");
        mBankName.setText("");
        mAmount.setText("");
        mEpargneTitle.setText("");
        mEpargneAmount.setText("");

        // Defaults after reset: the title and the four card-line views start visible, every
        // section and optional line starts hidden, so each branch only needs to reveal what it
        // uses.
        mTitle.setVisibility(View.VISIBLE);
        mPoste10Date.setVisibility(View.VISIBLE);
        mPoste10Amount.setVisibility(View.VISIBLE);
        mPoste10apDate.setVisibility(View.VISIBLE);
        mPoste10apAmount.setVisibility(View.VISIBLE);
        convertionContainer.setVisibility(View.GONE);
        mTitulaire.setVisibility(View.GONE);
        mBankName.setVisibility(View.GONE);
        mCardContainer.setVisibility(View.GONE);
        mPosteContainer.setVisibility(View.GONE);
        mEpargneContainer.setVisibility(View.GONE);
        mBourseContainer.setVisibility(View.GONE);
    }

    /**
     * The branch is chosen by a case-insensitive match on codeNature, which must be non-null: 011,
     * 522 and 050 use the card section, 999 the poste section with bourse extras, 000 the epargne
     * or poste section by comptePEA and showHome, and any other code the poste section. With
     * showHome 1 or 2 the bank name stays hidden on every path. isSplit of 1 appends operation
     * rows at the end.
     */
    public void posteBinder(Poste poste, int showHome, int isSplit) {
        // Must run first, since each branch below sets only part of the row and would otherwise
        // leave text or visible sections from the previous entry.
        init();

        // Two card lines: montantCarte10 dated on day 10, then montantCarteMois with its own day
        // and month. This branch needs montantCarte10, montantCarteMois and their monnaie to be
        // non-null.
        if (poste.codeNature.equalsIgnoreCase("011")) {
            mEpargneContainer.setVisibility(View.GONE);
            mPosteContainer.setVisibility(View.GONE);
            mCardContainer.setVisibility(View.VISIBLE);

            // 10 Du mois

            // Show amount

            String mois10 = (SommeNumberFormat.formatMoney(poste.montantCarte10.valeur) + " " + poste.montantCarte10.monnaie.symbole);
            // The accessibility text uses the raw valeur rather than the formatted amount, so it
            // carries the unformatted number followed by the symbol.
            String mois10ForDescription = (poste.montantCarte10.valeur + " " + poste.montantCarte10.monnaie.symbole);

            // Example: a dateCarte10 in March gives "A prélever le 10/03"; the day is always the
            // literal 10 and only the month comes from the date.
            String moisDate10 = "A prélever le " + (10) + "/" + DateFormatter.format("MM", poste.dateCarte10);
            // Negative amounts turn red and others use title_color; the colour is set on every
            // bind because init does not reset text colours.
            if (poste.montantCarte10.valeur < 0) {
                mPoste10Amount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else {
                mPoste10Amount.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
            }


            // A zero amount hides the whole first line, leaving only the montantCarteMois line
            // visible in the card.
            if (poste.montantCarte10.valeur == 0) {
                mPoste10Date.setVisibility(View.GONE);
                mPoste10Amount.setVisibility(View.GONE);
            } else {

                mPoste10Amount.setText(mois10);
                BREDUtils.setContentDescription(mPoste10Amount, mois10ForDescription);
                mPoste10Date.setText(moisDate10);
                mPoste10Date.setVisibility(View.VISIBLE);
                mPoste10Amount.setVisibility(View.VISIBLE);
            }
            // Move to next month
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, 1);

            String mois = SommeNumberFormat.formatMoney(poste.montantCarteMois.valeur) + " " + poste.montantCarteMois.monnaie.symbole;
            String moisForDescription = poste.montantCarteMois.valeur + poste.montantCarteMois.monnaie.symbole;
            String moisDate = "Encours depuis le " + DateFormatter.format("dd/MM", poste.dateCarteMois);

            if (poste.montantCarteMois.valeur < 0) {
                mPoste10apAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else {
                mPoste10apAmount.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
            }
            // Card rows hide the separator between the two card lines.
            if(mSeparator != null) {
                mSeparator.setVisibility(View.GONE);
            }
            mPoste10apAmount.setText(mois);
            BREDUtils.setContentDescription(mPoste10apAmount, moisForDescription);
            mPoste10apDate.setText(moisDate);
        } else if (poste.codeNature.equalsIgnoreCase("522")) {

            // Code 522 shows a single card line: solde with its currency symbol, or € when none is
            // given, dated today.
            mEpargneContainer.setVisibility(View.GONE);
            mCardContainer.setVisibility(View.VISIBLE);
            mPosteContainer.setVisibility(View.GONE);

            mPoste10apDate.setVisibility(View.GONE);
            mPoste10apAmount.setVisibility(View.GONE);
            if(mSeparator != null) {
                mSeparator.setVisibility(View.GONE);
            }


            // Fallback symbol used when solde, its monnaie or its symbole is missing.
            String sign = "€";
            if(poste.solde != null) {
                if(poste.solde != null && poste.solde.monnaie != null && poste.solde.monnaie.symbole != null) {
                    sign = poste.solde.monnaie.symbole;
                }
                String montantEnAttente = SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + sign;

                mPoste10Amount.setText(montantEnAttente);
                BREDUtils.setContentDescription(mPoste10Amount, montantEnAttente);
                if (poste.solde.valeur < 0) {
                    mPoste10Amount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                } else {
                    mPoste10Amount.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
                }
            }

            // The date line is always today's dd/MM and is set even when solde is null, in which
            // case the amount stays blank from init.
            mPoste10Date.setText("En attente au " + DateFormatter.format("dd/MM", new Date()));
        } else if (poste.codeNature.equalsIgnoreCase("050")) {

            // Code 050 is laid out exactly like 522; only the prefix of the date line differs.
            mEpargneContainer.setVisibility(View.GONE);
            mCardContainer.setVisibility(View.VISIBLE);
            mPosteContainer.setVisibility(View.GONE);

            mPoste10apDate.setVisibility(View.GONE);
            mPoste10apAmount.setVisibility(View.GONE);
            if(mSeparator != null) {
                mSeparator.setVisibility(View.GONE);
            }

            String sign = "€";
            if(poste.solde != null) {
                if(poste.solde != null && poste.solde.monnaie != null && poste.solde.monnaie.symbole != null) {
                    sign = poste.solde.monnaie.symbole;
                }
                String montantEnAttente = SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + sign;

                mPoste10Amount.setText(montantEnAttente);
                BREDUtils.setContentDescription(mPoste10Amount, montantEnAttente);
                if (poste.solde.valeur < 0) {
                    mPoste10Amount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                } else {
                    mPoste10Amount.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
                }
            }
            mPoste10Date.setText("Encours au " + DateFormatter.format("dd/MM", new Date()));

        } else if (poste.codeNature.equalsIgnoreCase("999")) {
            // Code 999 shows libelle as the title, an optional bank name, an optional converted
            // euro balance, montantTitres as the main amount, the holder and number line, and a
            // coupons line when montantCoupons is positive.
            mPosteContainer.setVisibility(View.VISIBLE);
            mCardContainer.setVisibility(View.GONE);


            mTitle.setText(poste.libelle);

            // With showHome 1 or 2 the bank name is hidden; otherwise it shows only when
            // non-empty, and stays hidden from init when empty.
            if (showHome == 1 || showHome == 2) {
                mBankName.setVisibility(View.GONE);
            } else {
                String bankName = poste.bankName;
                if (bankName != null && !bankName.isEmpty()) {
                    mBankName.setText(poste.bankName);
                    mBankName.setVisibility(View.VISIBLE);
                }
            }

            // The conversion line appears only when soldeEnEuros is present and always uses €.
            if (poste.soldeEnEuros != null) {
                convertionContainer.setVisibility(View.VISIBLE);
                String montantConverti = SommeNumberFormat.formatMoney(poste.soldeEnEuros) + " €";
                convertionAmount.setText(montantConverti);
            } else {
                convertionContainer.setVisibility(View.GONE);
            }

            // Defaults to € when montantTitres or its currency is missing.
            String monnaie = "€";

            if (poste.montantTitres != null) {
                if (poste.montantTitres != null && poste.montantTitres.monnaie != null && poste.montantTitres.monnaie.symbole != null) {
                    monnaie = poste.montantTitres.monnaie.symbole;
                }
            }

            // Example: a null montantTitres displays formatMoney(0) followed by " €", in
            // title_color since the red test below also needs a non-null value.
            mAmount.setText(SommeNumberFormat.formatMoney(poste.montantTitres != null ? poste.montantTitres.valeur : 0) + " " + monnaie);
            BREDUtils.setContentDescription(mAmount, (poste.montantTitres != null ? poste.montantTitres.valeur : 0) + " " + monnaie);

            if (poste.montantTitres != null && poste.montantTitres.valeur < 0) {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            } else {
                mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
            }

            mTitle.setText(poste.libelle);
            // The two fields are joined without empty checks, so a null field appears as the text
            // "null" in the string.
            String titulaire = poste.accountTitulaire + " - n°" + poste.numeroFormate;
            mTitulaire.setText(titulaire);
            mTitulaire.setVisibility(View.VISIBLE);

            // Coupons need a strictly positive value; zero or a missing montantCoupons hides the
            // bourse section.
            if (poste.montantCoupons != null && poste.montantCoupons.valeur > 0) {
                mBourseContainer.setVisibility(View.VISIBLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(poste.dateCoupons));
                String date = "Coupons crédités depuis " + DateFormatter.format("dd/MM", new Date(poste.dateCoupons));
                mBourseDate.setText(date);
                // The coupon amount is always suffixed with €, whatever currency the entry uses.
                mBourseAmount.setText(SommeNumberFormat.formatMoney(poste.montantCoupons.valeur) + " €");
                BREDUtils.setContentDescription(mBourseAmount, (poste.montantCoupons.valeur + " €"));
            } else {
                mBourseContainer.setVisibility(View.GONE);
            }

        } else if (poste.codeNature.equalsIgnoreCase("000")) {
            // For PEA account where comptePEA is true
            if (poste.comptePEA) {
                // PEA entries use the epargne section: libelleTitulaire in grey as the title,
                // libelle with the number as the second line, and solde in title_color whatever
                // its sign.
                mEpargneContainer.setVisibility(View.VISIBLE);
                mCardContainer.setVisibility(View.GONE);
                mPosteContainer.setVisibility(View.GONE);
                if (poste.libelleTitulaire != null && !poste.libelleTitulaire.isEmpty()) {
                    mEpargneTitle.setText(poste.libelleTitulaire);
                    mEpargneTitle.setTextColor(Color.GRAY);
                }

                String libelle = "";
                if (poste.libelle != null && !poste.libelle.isEmpty()) {
                    libelle = poste.libelle;
                }
                String numero = "";
                if (poste.numeroFormate != null && !poste.numeroFormate.isEmpty()) {
                    numero = " - n°" + poste.numeroFormate;
                }

                // Example: libelle "Compte" with numeroFormate "0001" gives "Compte - n°0001";
                // with both empty the string is "" and mTitulaire stays hidden.
                String titulaire = libelle + numero;

                if (titulaire != null && !titulaire.isEmpty()) {
                    mTitulaire.setVisibility(View.VISIBLE);
                    mTitulaire.setText(titulaire);
                    mTitulaire.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
                }

                if (poste.solde != null) {
                    // Here solde.monnaie must be non-null; there is no € fallback on this path.
                    mEpargneAmount.setText(SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole);
                    BREDUtils.setContentDescription(mEpargneAmount, (SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole));
                    mEpargneAmount.setTextColor(ContextCompat.getColor(mContext, R.color.title_color));
                }

            } else {

                // Inside this else comptePEA is false, so the choice depends on showHome alone:
                // any value other than 1 takes this path and 1 takes the next.
                if (showHome != 1 && !poste.comptePEA) {
                    mPosteContainer.setVisibility(View.VISIBLE);
                    mCardContainer.setVisibility(View.GONE);
                    mEpargneContainer.setVisibility(View.GONE);


                    if (poste.libelle != null && !poste.libelle.isEmpty()) {
                        mTitle.setText(poste.libelle);
                    }

                    // The bank name shows only when showHome is not 2 and bankName is non-empty.
                    if (showHome == 2 || poste.bankName == null || poste.bankName.isEmpty()) {
                        mBankName.setVisibility(View.GONE);
                    } else {
                        mBankName.setText(poste.bankName);
                        mBankName.setVisibility(View.VISIBLE);
                    }

                    // Example: accountTitulaire "X" with numeroFormate "01" gives "X - n°01"; with
                    // no holder the text starts with " - n°", and with neither the line stays
                    // hidden.
                    String titulaire = "";

                    if (poste.accountTitulaire != null && !poste.accountTitulaire.isEmpty()) {
                        titulaire = poste.accountTitulaire;
                    }

                    if (poste.numeroFormate != null && !poste.numeroFormate.isEmpty()) {
                        titulaire = titulaire + " - n°" + poste.numeroFormate;
                    }

                    if (titulaire != null && !titulaire.isEmpty()) {
                        mTitulaire.setVisibility(View.VISIBLE);
                        mTitulaire.setText(titulaire);
                    }

                    if (poste.solde != null) {
                        mAmount.setText(SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole);
                        BREDUtils.setContentDescription(mAmount, (SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole));
                        if (poste.solde.valeur < 0) {
                            mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        } else {
                            // Non-negative balances use Color.BLACK in the poste section, not the
                            // title_color used by the card and epargne sections.
                            mAmount.setTextColor(Color.BLACK);
                        }
                    }

                    // Display when comptePEA is false cause when its comtePEA then we don't to show separately Poste section.
                } else if (!poste.comptePEA) {
                    // With showHome 1 the roles swap: accountTitulaire becomes the title, and
                    // libelle leads the second line ahead of the number.
                    mPosteContainer.setVisibility(View.VISIBLE);
                    mCardContainer.setVisibility(View.GONE);
                    mEpargneContainer.setVisibility(View.GONE);

                    String titulaire = "";

                    if (poste.libelle != null && !poste.libelle.isEmpty()) {
                        titulaire = poste.libelle;
                    }

                    if (poste.accountTitulaire != null && !poste.accountTitulaire.isEmpty()) {
                        mTitle.setText(poste.accountTitulaire);
                    }

                    if (poste.numeroFormate != null && !poste.numeroFormate.isEmpty()) {
                        titulaire = titulaire + " - n°" + poste.numeroFormate;
                    }

                    if (titulaire != null && !titulaire.isEmpty()) {
                        mTitulaire.setVisibility(View.VISIBLE);
                        mTitulaire.setText(titulaire);
                    }


                    if (poste.solde != null) {
                        mAmount.setText(SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole);
                        // The accessibility text uses the raw valeur with monnaie.nomMini, while
                        // the visible text shows the formatted amount and symbol.
                        BREDUtils.setContentDescription(mAmount, (poste.solde.valeur + " " + poste.solde.monnaie.nomMini));
                        if (poste.solde.valeur < 0) {
                            mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                        } else {
                            mAmount.setTextColor(Color.BLACK);
                        }
                    }

                    // Display when comptePEA is true.
                } else {

                    mPosteContainer.setVisibility(View.GONE);
                    mCardContainer.setVisibility(View.GONE);
                    mEpargneContainer.setVisibility(View.VISIBLE);

                }
            }
        } else {
            // For any other code with showHome 1, the title and holder lines are hidden when their
            // sources are empty, and the conversion line carries its own accessibility text.
            if (showHome == 1) {
                mPosteContainer.setVisibility(View.VISIBLE);
                mCardContainer.setVisibility(View.GONE);
                mEpargneContainer.setVisibility(View.GONE);

                if (poste.libelle != null && !poste.libelle.isEmpty()) {
                    mTitle.setText(poste.libelle);
                } else mTitle.setVisibility(View.GONE);

                if (poste.soldeEnEuros != null) {
                    convertionContainer.setVisibility(View.VISIBLE);
                    String montantConverti = SommeNumberFormat.formatMoney(poste.soldeEnEuros) + " €";
                    convertionAmount.setText(montantConverti);
                    BREDUtils.setContentDescription(convertionAmount, (poste.soldeEnEuros + " €"));
                } else {
                    convertionContainer.setVisibility(View.GONE);
                }

                String titulaire = "";

                if (poste.accountTitulaire != null && !poste.accountTitulaire.isEmpty()) {
                    titulaire = poste.accountTitulaire;
                }

                if (poste.numeroFormate != null && !poste.numeroFormate.isEmpty()) {
                    titulaire = titulaire + " - n°" + poste.numeroFormate;
                }

                if (titulaire != null && !titulaire.isEmpty()) {
                    mTitulaire.setVisibility(View.VISIBLE);
                    mTitulaire.setText(titulaire);
                } else mTitulaire.setVisibility(View.GONE);

                // Defaults to € when solde, its monnaie or its symbole is missing.
                String monnaie = "€";
                if (poste.solde != null) {
                    if (poste.solde != null && poste.solde.monnaie != null && poste.solde.monnaie.symbole != null) {
                        monnaie = poste.solde.monnaie.symbole;
                    }
                    mAmount.setText(SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + monnaie);
                    BREDUtils.setContentDescription(mAmount, (poste.solde.valeur + " " + monnaie));
                    if (poste.solde.valeur < 0) {
                        mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    } else {
                        mAmount.setTextColor(Color.BLACK);
                    }
                }

            } else {
                // For any other code without showHome 1, the amount is set first and needs
                // solde.monnaie to be non-null.
                mPosteContainer.setVisibility(View.VISIBLE);
                mCardContainer.setVisibility(View.GONE);
                mEpargneContainer.setVisibility(View.GONE);

                if (poste.solde != null) {
                    mAmount.setText(SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole);
                    BREDUtils.setContentDescription(mAmount, (SommeNumberFormat.formatMoney(poste.solde.valeur) + " " + poste.solde.monnaie.symbole));
                    if (poste.solde.valeur < 0) {
                        mAmount.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    } else {
                        mAmount.setTextColor(Color.BLACK);
                    }
                }

                // Bank name and accountTitulaire are shown only for non-PEA entries with showHome
                // other than 1 and 2; otherwise the bank name is hidden.
                if (showHome != 1 && !poste.comptePEA && showHome != 2) {

                    if (poste.bankName != null && !poste.bankName.isEmpty()) {
                        mBankName.setText(poste.bankName);
                        mBankName.setVisibility(View.VISIBLE);
                    } else {
                        mBankName.setVisibility(View.GONE);
                    }

                    String titulaire = "";
                    if (poste.accountTitulaire != null && !poste.accountTitulaire.isEmpty()) {
                        titulaire = poste.accountTitulaire;
                    }

                    if (titulaire != null && !titulaire.isEmpty()) {
                        mTitulaire.setVisibility(View.VISIBLE);
                        mTitulaire.setText(titulaire);
                    } else mTitulaire.setVisibility(View.GONE);

                } else {
                    if (!poste.comptePEA) {
                        mTitulaire.setText(poste.libelleTitulaire);
                    }
                    mBankName.setVisibility(View.GONE);
                }


                // A missing or empty libelle hides the title, so the row then starts with the bank
                // name or holder line.
                if (poste.libelle != null && !poste.libelle.isEmpty()) {
                    mTitle.setText(poste.libelle);
                } else mTitle.setVisibility(View.GONE);

            }
        }

        // Any isSplit value other than 1 hides the operation rows; their child views stay in the
        // container until the next showOperations call clears them.
        if (isSplit == 1) {
            operationContainer.setVisibility(View.VISIBLE);
            showOperations(poste);
        } else {
            operationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds operationContainer from poste.operationsDetails, one child view per element: an
     * Operation, or a MyAccountItems of itemType 12, uses the operation layout with a
     * VHAccounts$ViewHolderOpe; any other MyAccountItems uses the date layout with a
     * VHAccounts$ViewHolderDate; other types add nothing. The child holders are new plain objects
     * on each call and are not recycled.
     */
    public void showOperations(Poste poste) {

        // Clearing first stops repeated binds of a recycled row from stacking one entry's
        // operations on top of another's.
        operationContainer.removeAllViews();

        if (poste.operationsDetails != null) {
            // The user is fetched once and passed to every child binder in the loop.
            User tmpUser = UserManager.getUser();
            for (Object ope : poste.operationsDetails) {

                if (ope instanceof Operation) {
                    LayoutInflater vi = LayoutInflater.from(mContext);
                    // Inflating with attachToRoot false gives the view the container's layout
                    // params, while addView below does the actual attaching.
                    View v = vi.inflate(R.layout.viewholder_operation_item, operationContainer, false);
                    // fill in any details dynamically here
                    VHAccounts$ViewHolderOpe holder = new VHAccounts$ViewHolderOpe(v, mData, mContext);
                    holder.operationBinder((Operation) ope, tmpUser, true);
                    // Only holder.itemView is kept, in the container; the holder object itself is
                    // not stored.
                    operationContainer.addView(holder.itemView);
                } else if (ope instanceof MyAccountItems && ((MyAccountItems) ope).itemType == 12) {
                    // Item type 12 is rendered with the operation layout
                    LayoutInflater vi = LayoutInflater.from(mContext);
                    View v = vi.inflate(R.layout.viewholder_operation_item, operationContainer, false);
                    VHAccounts$ViewHolderOpe holder = new VHAccounts$ViewHolderOpe(v, mData, mContext);
                    holder.binder((MyAccountItems) ope, tmpUser);
                    operationContainer.addView(holder.itemView);
                } else {
                    LayoutInflater vi = LayoutInflater.from(mContext);
                    View v = vi.inflate(R.layout.viewholder_date_item, operationContainer, false);
                    // fill in any details dynamically here
                    VHAccounts$ViewHolderDate holder = new VHAccounts$ViewHolderDate(v);
                    if (ope instanceof MyAccountItems) {
                        holder.binder(tmpUser, (MyAccountItems) ope, mContext, true);
                        operationContainer.addView(holder.itemView);
                    }
                }

            }
        }
    }

    /**
     * Routes by codeNature, which must be non-null: 522 does nothing, 999 switches the main menu
     * to BOURSE, and any other code stores an OperationTemp in the session before switching to
     * OPERATION. Every MainActivity call is skipped when thisRef is null, but the session write
     * still happens.
     */
    @Override
    public void onClick(View view) {

        // The position is checked against the list bounds to protect against a stale position
        // after the data has changed, or a -1 position.
        if (mData != null && this.getAdapterPosition() >= 0 && this.getAdapterPosition() < mData.size()) {
            Object selectedItem = mData.get(this.getAdapterPosition());
            if (selectedItem instanceof Poste) {
                Poste poste = (Poste) selectedItem;
                if (!poste.codeNature.equalsIgnoreCase("522")) {
                    if (poste.codeNature.equalsIgnoreCase("999")) {
                        if (MainActivity.thisRef != null) {
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.BOURSE);
                        }
                    } else {
                        if (MainActivity.thisRef != null) {
                            MainActivity.thisRef.showBottomMenu(true);
                        }
                        // The OperationTemp is built from poste.numero and the entry itself, and
                        // is stored before the menu switch, so any code run by setSelectedItem
                        // already finds it in the session.
                        OperationTemp op = new OperationTemp(poste.numero, poste);
                        SessionManager.newInstance().setOperationTemp(op);
                        if (MainActivity.thisRef != null) {
                            MainActivity.thisRef.setSelectedItem(MenuItemKey.OPERATION);
                        }
                    }
                }
            }
        }
    }
}
