/*
 * Feeds a list that mixes several kinds of row for an account screen: entity and account headers,
 * balance lines, a PFM shortcut, card, securities, savings-pot and loan summaries, and
 * life-insurance contracts. getView first picks a layout from the item's itemType. It then casts
 * the item to the concrete class that type implies and fills that layout, so each AccountItem must
 * really be that subclass. Rows are inflated anew on every call, so visibility and colour changes
 * made for one row never carry over to another. Two buttons call back into MainActivity: the IBAN
 * button selects the IBAN menu entry, and the PFM button opens the other-accounts screen.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.ui.activities.MainActivity;
import fr.galsavio.fr.ui.adapters.items.AccountCagnotteItem;
import fr.galsavio.fr.ui.adapters.items.AccountCardItem;
import fr.galsavio.fr.ui.adapters.items.AccountItem;
import fr.galsavio.fr.ui.adapters.items.AccountItemType;
import fr.galsavio.fr.ui.adapters.items.AccountLifeInsuranceContractItem;
import fr.galsavio.fr.ui.adapters.items.AccountLoanItem;
import fr.galsavio.fr.ui.adapters.items.AccountPosteItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitleItem;
import fr.galsavio.fr.ui.adapters.items.AccountTitreItem;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountDetailAdapter extends BaseAdapter {

    private Activity context;
    private LayoutInflater inflater;

    /**
     * Fixed at construction; when true, TITLE and TITLE_MANDATAIRE rows make their IBAN button
     * visible and clickable.
     */
    private boolean showIbanButton = false;
    /**
     * Rows in display order. addAccountItems appends to this list, and setAccountItems replaces it
     * with the caller's own list object.
     */
    private List<AccountItem> mData = new ArrayList<>();

    public AccountDetailAdapter(Activity context, boolean showIbanButton){
        this.showIbanButton = showIbanButton;
        this.context = context;
        // The inflater is created only for a non-null context, and getView depends on it for every
        // row.
        if (context != null) {
            inflater = LayoutInflater.from(context);
        }
    }

    public void addAccountItems(List<AccountItem> accountItems){
        // Null or empty input is ignored with no refresh; otherwise the items go after the
        // existing rows.
        if(accountItems !=null && !accountItems.isEmpty()){
            mData.addAll(accountItems);
            notifyDataSetChanged();
        }
    }

    public void setAccountItems(List<AccountItem> accountItems){
        // Replaces the whole list, but null or empty input leaves the current rows on screen
        // rather than clearing them.
        if(accountItems != null && accountItems.size() > 0) {
            mData = accountItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public AccountItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the item, when the data
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountItem accountItem = getItem(position);
        AccountItemType type = accountItem.itemType;
        // Any recycled convertView is discarded because each listed type inflates a fresh row.
        // That is why the binding below can hide views without ever resetting them. TITLE and
        // TITLE_MANDATAIRE share one layout, and CAGNOTTE, LOAN, TITRE and CARD share the card
        // layout.
        switch (type){
            case TITLE_ENTITY:
                convertView = inflater.inflate(R.layout.account_title_entity_item, parent, false);
                break;
            case TITLE:
            case TITLE_MANDATAIRE:
                convertView = inflater.inflate(R.layout.account_title_item, parent, false);
                break;
            case POSTE:
                convertView = inflater.inflate(R.layout.account_poste_item, parent, false);
                break;
            case PFM:
                convertView = inflater.inflate(R.layout.account_pfm_item, parent, false);
                break;
            case CAGNOTTE:
            case LOAN:
            case TITRE:
            case CARD:
                convertView = inflater.inflate(R.layout.account_card_billing_item, parent, false);
                break;
            case LIFE_INSURANCE:
                convertView = inflater.inflate(R.layout.account_life_insurance_contract_item, parent, false);
                break;
        }

        // Each case casts to the subclass its type implies and looks up views by id in the fresh
        // row. A wrongly typed item fails here with ClassCastException.
        switch (type){
            case TITLE_ENTITY: {
                AccountTitleItem titleEntityItem = (AccountTitleItem) accountItem;
                TextView accountIntitule = (TextView) ViewHolder.get(convertView, R.id.intituleTextView);
                accountIntitule.setText(titleEntityItem.getTitulaire());
            }
            break;
            case TITLE_MANDATAIRE:
            case TITLE:{
                AccountTitleItem titleItem = (AccountTitleItem) accountItem;

                // Only made visible when enabled; otherwise the button keeps whatever visibility
                // the layout gives it.
                if(showIbanButton){
                    ImageButton ibanButton = ViewHolder.get(convertView, R.id.ibanButton);
                    ibanButton.setVisibility(View.VISIBLE);
                    ibanButton.setOnClickListener(v -> {
                        // The adapter must be built with a MainActivity for this click to select
                        // the IBAN entry.
                        MainActivity mainActivity = (MainActivity) context;
                        if (mainActivity != null) {
                            mainActivity.setSelectedItem(MenuItemKey.IBAN);
                        }
                    });
                }

                TextView accountIntitule = ViewHolder.get(convertView, R.id.intituleTextView);
                TextView accountNumero = ViewHolder.get(convertView, R.id.accountNumberTextView);
                TextView accountDateVirement = ViewHolder.get(convertView, R.id.dateTextView);
                accountIntitule.setText(titleItem.getTitulaire());
                accountNumero.setText(titleItem.getAccountNumber());
                accountDateVirement.setText(titleItem.getDateText());


                // The date is hidden on mandatary headers and whenever the text is null or empty,
                // e.g. a TITLE row with "" hides it. Otherwise it is shown explicitly.
                if (type == AccountItemType.TITLE_MANDATAIRE || titleItem.getDateText() == null || titleItem.getDateText().isEmpty()) {
                    accountDateVirement.setVisibility(View.GONE);
                } else {
                    accountDateVirement.setVisibility(View.VISIBLE);
                }

            }
            break;
            case POSTE: {
                AccountPosteItem postItem = (AccountPosteItem) accountItem;
                TextView libelleTextView = ViewHolder.get(convertView, R.id.titleTextView);
                TextView amountTextView = ViewHolder.get(convertView, R.id.amountTextView);
                if (null != postItem.posteLibelle) {
                    libelleTextView.setText(postItem.posteLibelle);
                }
                // Shows the formatted amount, a space, then the item's currency symbol.
                amountTextView.setText(SommeNumberFormat.formatMoney(postItem.amount) + " " + postItem.deviseSymbole);

                ImageView imageCagnotte = ViewHolder.get(convertView, R.id.imageCagnotte);
                // The icon is shown only when poste.hasLivretConnected is true and hidden
                // otherwise.
                if (postItem.poste.hasLivretConnected) {
                    imageCagnotte.setVisibility(View.VISIBLE);
                } else {
                    imageCagnotte.setVisibility(View.GONE);
                }

                // Negative amounts are red; zero and positive amounts are black.
                if (postItem.amount < 0)
                    amountTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
                else
                    amountTextView.setTextColor(ContextCompat.getColor(context, R.color.black));

                // For mandatary users only, shows the last-movement date built from postItem.date
                // milliseconds. Other users keep the layout's default for this view.
                if (UserManager.isMandataire()) {
                    TextView dateTextView = ViewHolder.get(convertView, R.id.dateTextView);
                    dateTextView.setVisibility(View.VISIBLE);
                    dateTextView.setText("Dernier mouvement au " + DateFormatter.formatForDisplayFromTimeInMillis(postItem.date));
                }

            }
            break;
            case PFM:{
                LinearLayout pfmButton = convertView.findViewById(R.id.pfmButton);
                // Works through the static MainActivity.thisRef, so that reference must hold the
                // live activity when the button is tapped.
                pfmButton.setOnClickListener(v -> {
                    MainActivity.thisRef.setSelectedItem(MenuItemKey.ACCOUNT_OTHER);
                    MainActivity.thisRef.displayPfmSearchScreen = true;
                });
            }
            break;
            case CARD: {
                AccountCardItem cardItem = (AccountCardItem) accountItem;
                TextView montantDebite = ViewHolder.get(convertView, R.id.lastMonthTextView);
                TextView montantDebiteValeur = ViewHolder.get(convertView, R.id.lastMonthAmountTextView);
                TextView montantEncours = ViewHolder.get(convertView, R.id.currentMonthTextView);
                TextView montantEncoursValeur = ViewHolder.get(convertView, R.id.currentMontAmountTextView);

                Calendar mycal = Calendar.getInstance();
                // The debit line appears only on days 1 to 10 and only when montant10 is non-zero.
                // For example, on day 10 with a value of 42 it shows the label plus today's month
                // as MM/yyyy, then "42" and the symbol. From day 11, or with a value of 0, both
                // views are hidden.
                if (mycal.get(Calendar.DAY_OF_MONTH) < 11 && cardItem.getMontant10().valeur != 0) {
                    SimpleDateFormat formatterMonth = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
                    montantDebite.setText(context.getResources().getString(R.string.account_list_last_month) + formatterMonth.format(mycal.getTime()));
                    montantDebiteValeur.setText(cardItem.getMontant10().valeur + " " + cardItem.getMontant10().monnaie.symbole);
                }
                else{
                    montantDebite.setVisibility(View.GONE);
                    montantDebiteValeur.setVisibility(View.GONE);
                }

                // dateCarteMois is read as epoch milliseconds. The current-month label is "01/"
                // plus its two-digit month, so any date in the fourth month gives "01/04".
                Date carteMonth = new Date(cardItem.getCard().dateCarteMois);
                SimpleDateFormat formatterMonth = new SimpleDateFormat("MM", Locale.getDefault());
                montantEncours.setText(context.getResources().getString(R.string.account_list_current_month, "01/" + formatterMonth.format(carteMonth)));
                montantEncoursValeur.setText(cardItem.getMontantMois().valeur + " " + cardItem.getMontantMois().monnaie.symbole);
            }
            break;

            case TITRE:
                AccountTitreItem titreItem = (AccountTitreItem) accountItem;
                TextView montantValorisation = ViewHolder.get(convertView, R.id.lastMonthTextView);
                TextView montantValorisationValeur = ViewHolder.get(convertView, R.id.lastMonthAmountTextView);
                TextView montantCoupon = ViewHolder.get(convertView, R.id.currentMonthTextView);
                TextView montantCouponValeur = ViewHolder.get(convertView, R.id.currentMontAmountTextView);
                TextView billingCard = ViewHolder.get(convertView, R.id.billingCardTextView);
                billingCard.setText("Portefeuille Titres");
                Calendar myCal = Calendar.getInstance();
                SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                // The valuation line is shown only when a securities total exists, and it is dated
                // from dateTitres in dd/MM/yyyy.
                if (titreItem.getMontantTitres() != null) {
                    Date dateTitres = new Date(titreItem.getTitre().dateTitres);
                    montantValorisation.setText(context.getResources().getString(R.string.account_list_valorisation, formatterDate.format(dateTitres)));
                    montantValorisationValeur.setText(titreItem.getMontantTitres().valeur + " " + titreItem.getMontantTitres().monnaie.symbole);
                    montantValorisationValeur.setTextColor(ContextCompat.getColor(context, R.color.black));
                } else {
                    montantValorisation.setVisibility(View.GONE);
                    montantValorisationValeur.setVisibility(View.GONE);
                }
                // The coupon line appears only for a non-zero coupon amount. Its date comes from
                // dateCoupons, or falls back to today when that field is 0.
                if (titreItem.getMontantCoupons().valeur != 0) {
                    Date dateMontantCoupon = myCal.getTime();
                    if (titreItem.getTitre().dateCoupons != 0)
                        dateMontantCoupon = new Date(titreItem.getTitre().dateCoupons);
                    montantCoupon.setText(context.getResources().getString(R.string.account_list_coupon, formatterDate.format(dateMontantCoupon)));
                    montantCouponValeur.setText(titreItem.getMontantCoupons().valeur + " " + titreItem.getMontantCoupons().monnaie.symbole);
                    montantCouponValeur.setTextColor(ContextCompat.getColor(context, R.color.black));
                } else {
                    montantCoupon.setVisibility(View.GONE);
                    montantCouponValeur.setVisibility(View.GONE);
                }
                break;

            case CAGNOTTE:
                AccountCagnotteItem cagnotteItem = (AccountCagnotteItem) accountItem;
                TextView montant = ViewHolder.get(convertView, R.id.lastMonthTextView);
                TextView montantValeur = ViewHolder.get(convertView, R.id.lastMonthAmountTextView);
                TextView goal = ViewHolder.get(convertView, R.id.currentMonthTextView);
                TextView goalValeur = ViewHolder.get(convertView, R.id.currentMontAmountTextView);
                ImageView imageCagnotte = ViewHolder.get(convertView, R.id.imageCagnotte);
                TextView cagnotteNomCagnotte = ViewHolder.get(convertView, R.id.billingCardTextView);
                cagnotteNomCagnotte.setText("Cagnotte : " + cagnotteItem.cagnotte.libelle);
                imageCagnotte.setVisibility(View.VISIBLE);

                montant.setText("- Solde : ");
                goal.setText("- Montant à atteindre : ");

                // Savings-pot balance and target are formatted the same way and always end with
                // the euro sign.
                montantValeur.setText(SommeNumberFormat.formatMoney(cagnotteItem.cagnotte.montant) + " €");
                montantValeur.setTextColor(ContextCompat.getColor(context, R.color.black));

                goalValeur.setText(SommeNumberFormat.formatMoney(cagnotteItem.cagnotte.goal) + " €");
                goalValeur.setTextColor(ContextCompat.getColor(context, R.color.black));
                break;

            case LOAN:
                AccountLoanItem loanItem = (AccountLoanItem) accountItem;
                Loan loan = loanItem.getLoan();

                TextView loanTextView = ViewHolder.get(convertView, R.id.billingCardTextView);
                // The heading is the loan's file number with surrounding spaces trimmed.
                loanTextView.setText("PRÊT DOSSIER N°" + loan.numeroDossier.trim());

                TextView montantEmprunte = ViewHolder.get(convertView, R.id.lastMonthTextView);
                TextView montantEmprunteValeur = ViewHolder.get(convertView, R.id.lastMonthAmountTextView);
                TextView montantRestant = ViewHolder.get(convertView, R.id.currentMonthTextView);
                TextView montantRestantValeur = ViewHolder.get(convertView, R.id.currentMontAmountTextView);

                // The borrowed and remaining lines are each hidden on their own when their amount
                // is null, so one can show without the other.
                if (loan.montantInitial != null) {
                    montantEmprunte.setText(context.getResources().getString(R.string.account_list_loan_borrowed));
                    montantEmprunteValeur.setText(SommeNumberFormat.formatMoney(loan.montantInitial.valeur) + " " + loan.montantInitial.monnaie.symbole);
                    montantEmprunteValeur.setTextColor(ContextCompat.getColor(context, R.color.black));
                } else {
                    montantEmprunte.setVisibility(View.GONE);
                    montantEmprunteValeur.setVisibility(View.GONE);
                }

                if (loan.montantCapitalDu != null) {
                    montantRestant.setText(context.getResources().getString(R.string.account_list_loan_due));
                    montantRestantValeur.setText(SommeNumberFormat.formatMoney(loan.montantCapitalDu.valeur) + " " + loan.montantCapitalDu.monnaie.symbole);
                    montantRestantValeur.setTextColor(ContextCompat.getColor(context, R.color.black));
                } else {
                    montantRestant.setVisibility(View.GONE);
                    montantRestantValeur.setVisibility(View.GONE);
                }

                break;

            case LIFE_INSURANCE:
                AccountLifeInsuranceContractItem item = (AccountLifeInsuranceContractItem) accountItem;

                TextView titleTextView = ViewHolder.get(convertView, R.id.titleTextView);
                TextView amountTextView = ViewHolder.get(convertView, R.id.amountTextView);
                titleTextView.setText(item.getContractLibelle());
                amountTextView.setText(SommeNumberFormat.formatMoney(item.getAmount()) + " €");
                amountTextView.setTextColor(ContextCompat.getColor(context, R.color.black));

                // A row with no contract is drawn bold with no icon. A row with a contract gets
                // the small arrow on its left and normal weight, so both states are set
                // explicitly.
                if (item.getContract() == null){
                    titleTextView.setCompoundDrawables(null, null, null, null);
                    titleTextView.setTypeface(null, Typeface.BOLD);
                    amountTextView.setTypeface(null, Typeface.BOLD);
                }
                else{
                    titleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_eject_right_small, 0, 0, 0);
                    titleTextView.setTypeface(null, Typeface.NORMAL);
                    amountTextView.setTypeface(null, Typeface.NORMAL);
                }
                break;
        }

            // Returns the freshly inflated row. For a type outside the first switch, this is the
            // convertView that was passed in.
            return convertView;
    }

}
