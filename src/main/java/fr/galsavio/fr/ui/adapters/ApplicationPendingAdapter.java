/*
 * Feeds a ListView with a mixed list of pending-request rows: section titles, transfers,
 * contracts, grouped VAD files and generic pending applications. A caller loads the list with
 * setItems and toggles one expanded row with setSelectedIndex. getItemViewType and getView both
 * read the shared selectedIndex, so the expanded row gets a detailed layout while the others stay
 * compact. getView first picks a layout from the item's runtime class and selection, then fills it
 * through long chains of tests on code fields and subject strings. In the expanded transfer
 * layout, the modify and delete buttons forward the row's Transfer to the registered
 * pendingInterface.
 */
package fr.galsavio.fr.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import fr.galsavio.fr.R;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Card.CardWithdrawLimit;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.DomiciliationAcrediter;
import fr.galsavio.fr.data.models.FundOrderMoney;
import fr.galsavio.fr.data.models.PendingApplication;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.Transfer.Transfer;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.adapters.items.PendingApplicationTitleItem;
import fr.galsavio.fr.ui.views.BredAppCompatTextView;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.DateFormatter;
import fr.galsavio.fr.utils.SommeNumberFormat;
import fr.galsavio.fr.utils.StringFormatter;
import fr.galsavio.fr.utils.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * As a BaseAdapter it is queried per position by the ListView through getCount, getItemViewType,
 * isEnabled and getView. These calls must agree on mData and selectedIndex at the moment they run,
 * which is why every mutator below ends with notifyDataSetChanged.
 */
public class ApplicationPendingAdapter extends BaseAdapter {

    /**
     * The Activity serves as the context for the inflater, for string and color resources, and as
     * the host of the alert dialog opened by the info button.
     */
    private Activity mContext;
    /**
     * Holds items of several classes, and getView dispatches on their runtime class. An item of
     * any class not handled below gets the compact application layout with none of its views
     * filled.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * Receives the expanded transfer buttons' actions. It stays null until setInterface is called,
     * and while it is null the buttons' listeners do nothing.
     */
    private pendingInterface mInterface;


    /**
     * Position of the single expanded row, or -1 when no row is expanded. It is an index into
     * mData, not an item reference, so it marks whatever item currently sits at that index.
     */
    private int selectedIndex = -1;

    /**
     * Callbacks for the hosting screen: modify and delete receive the Transfer bound to the
     * expanded row whose button was tapped. Only transfer rows have these buttons, so no other
     * item kind reaches this interface.
     */
    public interface pendingInterface {
        void modify(Transfer item);
        void delete(Transfer item);
    }


    /**
     * The inflater is built once from the activity, and every row layout is inflated through it.
     */
    public ApplicationPendingAdapter(Activity context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The button listeners read mInterface when they are clicked, not when the row is built. A
     * call made after rows are already on screen therefore still takes effect for those rows.
     */
    public void setInterface(pendingInterface pendingInterface){
        this.mInterface = pendingInterface;
    }

    /**
     * Clears mData and refills it from the argument, so later changes to the caller's list do not
     * show until setItems is called again. selectedIndex keeps its value across calls.
     */
    public void setItems(List<Object> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Toggles expansion. Selecting a new position moves the expansion there, and selecting the
     * expanded position again collapses it. Example: starting from -1, calls with 3, 3 and then 5
     * leave 3, then -1, then 5. The refresh is required because both the view type and the layout
     * depend on selectedIndex.
     */
    public void setSelectedIndex(int position) {
        if(selectedIndex != position) {
            selectedIndex = position;
        }else {
            selectedIndex = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Uses List.remove(Object), which removes the first element equal to the argument. If no
     * element matches, the list is unchanged, but the views are still refreshed.
     */
    public void removeItem(Object pendingApplication) {
        mData.remove(pendingApplication);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Every position from 0 to this count minus one must resolve through getItem.
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // ArrayList.get throws IndexOutOfBoundsException for any position outside 0 to size - 1.
        return mData.get(position);
    }

    /**
     * The position doubles as the id, so ids follow positions and shift whenever items are
     * inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns 0 for section titles, 1 for collapsed rows and 2 for the expanded row, and each
     * value must stay below getViewTypeCount. Example: with selectedIndex 4, a Transfer at
     * position 4 gives 2, a row at position 5 gives 1, and a title at position 4 would still give
     * 0, because titles are tested first.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof PendingApplicationTitleItem) {
            return 0;
        } else if (selectedIndex != position) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Rows that return false here cannot be clicked in the ListView, so a tap cannot expand them.
     * Only PendingApplication items whose objet contains the mobility-file text are disabled, and
     * objet must be non-null for those items. Titles, transfers, contracts and grouped files stay
     * enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        if (getItem(position) instanceof PendingApplication){
            PendingApplication ob = (PendingApplication) getItem(position);
            // Bank mobility files cannot be selected
            if(ob.objet.contains("Dossier de mobilité bancaire")){
                return false;
            }
        }
        return true;
    }

    /**
     * Must exceed the largest value getItemViewType returns, which is 2.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * convertView is never reused: every call inflates a fresh layout, so the binding code can
     * assume each view starts from its layout defaults rather than from a previous row's state.
     * Work happens in two phases, first choosing and inflating a layout, then filling it according
     * to the item's kind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Object item = getItem(position);
        boolean isSectionItem = item instanceof PendingApplicationTitleItem;
        // Layout choice: titles get the section layout; transfers and pending applications switch
        // between a compact and a selected layout; contracts and grouped VAD files get the
        // contract layout; anything else falls back to the compact application layout.
        if (isSectionItem) {
            view = mInflater.inflate(R.layout.pending_application_section_title, parent, false);
        } else if (item instanceof Transfer) {
            if (position != selectedIndex) {
                view = mInflater.inflate(R.layout.pending_transfer_item, parent, false);
            } else {
                view = mInflater.inflate(R.layout.pending_transfer_selected_item, parent, false);
            }
        }else if (item instanceof Contract || item instanceof RegroupementVAD) {
            view = mInflater.inflate(R.layout.pending_contract_item, parent, false);
        } else if (item instanceof PendingApplication || item instanceof RegroupementVAD) {
            if (position != selectedIndex) {
                view = mInflater.inflate(R.layout.pending_application_item, parent, false);
            } else {
                view = mInflater.inflate(R.layout.pending_application_selected_item, parent, false);
            }
        }  else {
            view = mInflater.inflate(R.layout.pending_application_item, parent, false);
        }


        // Title rows always receive their title text. The icon view shows the item's icon text
        // when it is non-null and is set to GONE otherwise, so it takes no space.
        if (isSectionItem) {
            TextView titleTv = ViewHolder.get(view, R.id.title);
            BredAppCompatTextView icon = ViewHolder.get(view, R.id.icon);

            PendingApplicationTitleItem itemWithData = (PendingApplicationTitleItem) item;
            titleTv.setText(itemWithData.getTitle());

            if (itemWithData.getIconImg() != null) {
                icon.setText(itemWithData.getIconImg());
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }

        } else {

            // Transfer rows share the status, amount and date steps between the compact and
            // expanded layouts. Only the block guarded by position == selectedIndex is specific to
            // the expanded layout.
            if (item instanceof Transfer) {
                Transfer pendingTransferItem = (Transfer) item;

                if (pendingTransferItem != null) {

                    // activationPaylib turns true only when a user is signed in, that user's
                    // activationPaylib flag is set, and the transfer's codeOrigine equals "9"
                    // ignoring case. A null codeOrigine leaves it false. The flag later changes
                    // which account texts, status label and date are shown.
                    boolean activationPaylib = false;
                    // UserManager.getUser may return null; the check below covers that case.
                    User user = UserManager.getUser();
                    if (user != null && user.activationPaylib && pendingTransferItem.codeOrigine != null) {
                        if (pendingTransferItem.codeOrigine.equalsIgnoreCase("9")) {
                            activationPaylib = true;
                        }
                    }

                    TextView amountTextView = ViewHolder.get(view, R.id.amountTextView);
                    TextView dateTextView = ViewHolder.get(view, R.id.dateTextView);
                    TextView statusTextView = ViewHolder.get(view, R.id.statusTextView);
                    ImageView iconImageView = ViewHolder.get(view, R.id.iconImageView);
                    TextView motifTextView = ViewHolder.get(view, R.id.motif);
                    TextView motifHeader = ViewHolder.get(view, R.id.motifHeader);
                    BredAppCompatTextView transferTypeImage = ViewHolder.get(view, R.id.transferTypeImage);

                    // Expanded transfer row: fills the debit, credit, beneficiary and reason views
                    // and wires the two action buttons.
                    if (position == selectedIndex) {

                        TextView creditAccountTextView = ViewHolder.get(view, R.id.creditAccountTextView);
                        TextView debitAccountTextView = ViewHolder.get(view, R.id.debitAccountTextView);
                        TextView creditTitulaireTextView = ViewHolder.get(view, R.id.creditTitulaireTextView);
                        AppCompatButton modifyButton = ViewHolder.get(view, R.id.modifyButton);
                        AppCompatButton deleteButton = ViewHolder.get(view, R.id.deleteButton);

                        // annulable and modifiable control the two buttons independently. An
                        // allowed action gets a listener that passes this row's transfer to
                        // mInterface; a refused action has its button greyed and disabled, so taps
                        // do nothing.
                        if (pendingTransferItem.annulable) {
                            deleteButton.setOnClickListener(v -> {
                                if (mInterface != null) {
                                    mInterface.delete(pendingTransferItem);
                                }
                            });
                        } else {
                            deleteButton.setTextColor(Color.GRAY);
                            deleteButton.setEnabled(false);
                        }
                        if (pendingTransferItem.modifiable) {
                            modifyButton.setOnClickListener(v -> {
                                if (mInterface != null) {
                                    mInterface.modify(pendingTransferItem);
                                }
                            });
                        } else {
                            modifyButton.setTextColor(Color.GRAY);
                            modifyButton.setEnabled(false);
                        }

                        // A non-null debtorIban marks an instant transfer, and its whole summary
                        // goes into the debit view as one block. This test comes before any
                        // codeType test, so it wins whatever the code type is.
                        if (pendingTransferItem.detail.debtorIban != null) {
                            // The block reads, in order: debtor name; "Compte n°" plus the
                            // account; the debtor IBAN; a blank line; the beneficiary name; the
                            // creditor IBAN. The instant-transfer line is appended after another
                            // blank line, with the label added when one is set.
                            String transferMoneyTextTmp = pendingTransferItem.detail.debtorName + "\nCompte n°" + pendingTransferItem.detail.clientAccount + "\n" + pendingTransferItem.detail.debtorIban + "\n\n" + pendingTransferItem.libelleNomBeneficiaire + "\n" + pendingTransferItem.detail.creditorIban;
                            if (pendingTransferItem.detail.label != null) {
                                transferMoneyTextTmp = transferMoneyTextTmp + "\n\nVirement instantané : " + pendingTransferItem.detail.label;
                            } else {
                                transferMoneyTextTmp = transferMoneyTextTmp + "\n\nVirement instantané ";
                            }
                            if (debitAccountTextView != null) {
                                debitAccountTextView.setText(transferMoneyTextTmp);
                            }
                        } else if ("C".equalsIgnoreCase(pendingTransferItem.codeType)) {

                            // For code type "C" (any case), the credit text depends on
                            // codeFamille. detail itself is read without a null check here, so it
                            // must be non-null.
                            if (pendingTransferItem.detail.codeFamille != null) {
                                String creditAccountTmp = "";

                                // Family codes give three credit formats. The free/list families
                                // and the listed EUR/IBAN families show the trimmed creditor label
                                // plus an "IBAN : " line from iban4. VIRCPTE turns each dash in
                                // formatAffichage into a line break. VIRTDON shows the label
                                // alone. Any other family leaves creditAccountTmp empty, which
                                // clears the credit view. Example: formatAffichage "A-B" under
                                // VIRCPTE becomes "A\nB".
                                if ("VIRLIBR".equalsIgnoreCase(pendingTransferItem.detail.codeFamille) || "VIRLIST".equalsIgnoreCase(pendingTransferItem.detail.codeFamille)) {
                                    creditAccountTmp = pendingTransferItem.detail.crediteur.libelle.trim() + "\n" + "IBAN : " + pendingTransferItem.detail.crediteur.iban4;
                                } else if ("VIREURP".equalsIgnoreCase(pendingTransferItem.detail.codeFamille) || "VIRIBNP".equalsIgnoreCase(pendingTransferItem.detail.codeFamille)
                                        || "VIRIBNL".equalsIgnoreCase(pendingTransferItem.detail.codeFamille) || "VIRIBGP".equalsIgnoreCase(pendingTransferItem.detail.codeFamille)
                                        || "VIREURL".equalsIgnoreCase(pendingTransferItem.detail.codeFamille)) {
                                    creditAccountTmp = pendingTransferItem.detail.crediteur.libelle.trim() + "\n" + "IBAN : " + pendingTransferItem.detail.crediteur.iban4;
                                } else if ("VIRCPTE".equalsIgnoreCase(pendingTransferItem.detail.codeFamille)) {
                                    creditAccountTmp = pendingTransferItem.detail.crediteur.formatAffichage.replace("-", "\n");
                                } else if ("VIRTDON".equalsIgnoreCase(pendingTransferItem.detail.codeFamille)) {
                                    creditAccountTmp = pendingTransferItem.detail.crediteur.libelle.trim();
                                }
                                if (creditAccountTextView != null) {
                                    creditAccountTextView.setText(creditAccountTmp);
                                }
                                // The reason prefers motif when it has non-blank content, trimmed.
                                // Next it tries motifVirement, trimmed, with a trailing newline.
                                // If neither is present, both the header and the value are hidden.
                                // A motif made only of spaces counts as absent.
                                if (pendingTransferItem.detail.motif != null && !"".equalsIgnoreCase(pendingTransferItem.detail.motif.trim())) {
                                    if (motifTextView != null) {
                                        motifTextView.setText(pendingTransferItem.detail.motif.trim());
                                    }
                                } else if (pendingTransferItem.detail.motifVirement != null && !pendingTransferItem.detail.motifVirement.isEmpty()) {
                                    if (motifTextView != null) {
                                        motifTextView.setText(pendingTransferItem.detail.motifVirement.trim() + "\n");
                                    }
                                } else {
                                    motifHeader.setVisibility(View.GONE);
                                    motifTextView.setVisibility(View.GONE);
                                }
                            }

                            // Concatenating with "" turns a null beneficiary name into the literal
                            // text "null" instead of passing null to setText.
                            String tmpCreditTitulaire = "" + pendingTransferItem.libelleNomBeneficiaire;
                            creditTitulaireTextView.setText(tmpCreditTitulaire);

                            // Under activationPaylib, the debit view shows ibanSearchRef,
                            // numeroCompteDebiteur and the signed-in user's civility and names.
                            // The credit view shows beneficiaryName and the phone number. user is
                            // non-null here, because the flag can only be true when user was
                            // non-null.
                            if (activationPaylib) {
                                iconImageView.setVisibility(View.VISIBLE);
                                String debitAccountTextViewTmp = "Compte :" + pendingTransferItem.detail.ibanSearchRef + "\n" +
                                        "iban :" + pendingTransferItem.detail.numeroCompteDebiteur + "\n" +
                                        user.civilite + " " + user.prenom + " " + user.nom;
                                debitAccountTextView.setText(debitAccountTextViewTmp);
                                String creditAccountTextViewTmp = pendingTransferItem.detail.beneficiaryName + "\n" + pendingTransferItem.detail.numeroTelephoneBeneficiaire;
                                if (creditAccountTextView != null) {
                                    creditAccountTextView.setText(creditAccountTextViewTmp);
                                }
                                if (pendingTransferItem.detail.motifVirement != null && !pendingTransferItem.detail.motifVirement.isEmpty()) {
                                    if (motifTextView != null) {
                                        motifTextView.setText(pendingTransferItem.detail.motifVirement.trim() + "\n");
                                    }
                                } else {
                                    motifHeader.setVisibility(View.GONE);
                                    motifTextView.setVisibility(View.GONE);
                                }
                            } else {
                                iconImageView.setVisibility(View.GONE);
                            }
                            // This runs after the activationPaylib block. When
                            // debiteur.formatAffichage is present, it overwrites the debit text
                            // set above, with dashes turned into line breaks. Every level is
                            // null-checked, so if any part is missing the earlier text stays.
                            if (debitAccountTextView != null) {
                                if (pendingTransferItem.detail != null) {
                                    if (pendingTransferItem.detail.debiteur != null) {
                                        if (pendingTransferItem.detail.debiteur.formatAffichage != null) {
                                            debitAccountTextView.setText(pendingTransferItem.detail.debiteur.formatAffichage.replace("-", "\n"));
                                        }
                                    }
                                }
                            }
                        }
                        else if ("I".equalsIgnoreCase(pendingTransferItem.codeType)) {
                            // International transfers (code type "I") take the beneficiary and
                            // bank details from domiciliationAcrediter, which must be non-null.
                            DomiciliationAcrediter domiciliationAcrediter = pendingTransferItem.detail.domiciliationAcrediter;
                            String tmpCreditTitulaire = "" + domiciliationAcrediter.nomBeneficiaire;
                            creditTitulaireTextView.setText(tmpCreditTitulaire);
                            String creditAccountTextViewTmp = "";

                            // Type "I" adds an IBAN line, type "B" a BBAN line, and any other type
                            // adds neither. The BIC line always reads domiciliationAcrediter.iban,
                            // so iban must be set even for type "B". Example: type "B" yields
                            // "BBAN : " plus the bban, a line break, then "BIC : " plus the bic.
                            if ("I".equalsIgnoreCase(domiciliationAcrediter.type)) {
                                creditAccountTextViewTmp += "IBAN : " + domiciliationAcrediter.iban;
                            }
                            if ("B".equalsIgnoreCase(domiciliationAcrediter.type)) {
                                creditAccountTextViewTmp += "BBAN : " + domiciliationAcrediter.bban;
                            }
                            creditAccountTextViewTmp = creditAccountTextViewTmp + "\n" + "BIC : " + domiciliationAcrediter.iban.bic;

                            if (creditAccountTextView != null) {
                                creditAccountTextView.setText(creditAccountTextViewTmp);
                            }

                            if (debitAccountTextView != null) {
                                // The debit side shows only the issuer's account number;
                                // domiciliationEmetteur and its rib must be non-null.
                                debitAccountTextView.setText("Compte n°" + pendingTransferItem.detail.domiciliationEmetteur.rib.numeroDeCompte);
                            }

                            // libelle1 is shown as the reason. When it is null, the reason header
                            // and value are hidden.
                            if (pendingTransferItem.detail.libelle1 != null) {
                                if (motifTextView != null) {
                                    motifTextView.setText(pendingTransferItem.detail.libelle1);
                                }
                            } else {
                                motifHeader.setVisibility(View.GONE);
                                motifTextView.setVisibility(View.GONE);
                            }

                        } else {

                            // For all other code types, the reason shows motif untrimmed when it
                            // has content. The credit and debit views show formatAffichage with
                            // dashes turned into line breaks, so crediteur and debiteur must both
                            // be non-null.
                            if (pendingTransferItem.detail.motif != null && !"".equalsIgnoreCase(pendingTransferItem.detail.motif.trim())) {
                                if (motifTextView != null) {
                                    motifTextView.setText(pendingTransferItem.detail.motif);
                                }
                            } else {
                                motifHeader.setVisibility(View.GONE);
                                motifTextView.setVisibility(View.GONE);
                            }
                            if (creditAccountTextView != null) {
                                creditAccountTextView.setText(pendingTransferItem.detail.crediteur.formatAffichage.replace("-", "\n"));
                            }

                            if (debitAccountTextView != null) {
                                debitAccountTextView.setText(pendingTransferItem.detail.debiteur.formatAffichage.replace("-", "\n"));
                            }
                        }

                    } else {

                        // Compact transfer rows vary only the beneficiary line, following the same
                        // priority as the expanded view: instant transfer first, then
                        // activationPaylib, then code type "C", "I" and the others.
                        TextView creditTitulaireTextView = ViewHolder.get(view, R.id.creditTitulaireTextView);
                        if (creditTitulaireTextView != null) {
                            if (pendingTransferItem.detail.debtorIban != null) {
                                creditTitulaireTextView.setText(pendingTransferItem.libelleNomBeneficiaire);
                            } else if (activationPaylib) {
                                // Under activationPaylib, a beneficiaryName equal, ignoring case,
                                // to the fixed friend-payment label is replaced by the
                                // beneficiary's phone number; any other name is shown as is.
                                // beneficiaryName must be non-null on this path.
                                if (pendingTransferItem.detail.beneficiaryName.equalsIgnoreCase("Paylib entre amis")) {
                                    creditTitulaireTextView.setText(pendingTransferItem.detail.numeroTelephoneBeneficiaire);
                                } else {
                                    creditTitulaireTextView.setText(pendingTransferItem.detail.beneficiaryName);
                                }
                            } else if ("C".equalsIgnoreCase(pendingTransferItem.codeType)) {
                                if (pendingTransferItem.detail != null) {
                                    if (pendingTransferItem.detail.crediteur != null) {
                                        if (pendingTransferItem.detail.crediteur.libelle != null) {
                                            creditTitulaireTextView.setText(pendingTransferItem.detail.crediteur.libelle);
                                        }
                                    }
                                }
                            } else if ("I".equalsIgnoreCase(pendingTransferItem.codeType)) {
                                creditTitulaireTextView.setText(pendingTransferItem.detail.domiciliationAcrediter.nomBeneficiaire);
                            } else {
                                if (pendingTransferItem.detail != null) {
                                    if (pendingTransferItem.detail.crediteur != null) {
                                        if (pendingTransferItem.detail.crediteur.libelle != null) {
                                            creditTitulaireTextView.setText(pendingTransferItem.detail.crediteur.libelle);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Status: code type "P" shows the settlement period code and hides the icon.
                    // activationPaylib shows getLibelleEtat's French label with the icon visible.
                    // Otherwise the raw libelleEtat is shown and the icon is hidden. Because "P"
                    // is tested first, it wins over activationPaylib.
                    if ("P".equalsIgnoreCase(pendingTransferItem.codeType)) {
                        if (statusTextView != null) {
                            statusTextView.setText(pendingTransferItem.detail.codePeriodeReglement);
                        }
                        iconImageView.setVisibility(View.GONE);
                    } else if (activationPaylib) {
                        iconImageView.setVisibility(View.VISIBLE);
                        if (statusTextView != null) {
                            statusTextView.setText(getLibelleEtat(pendingTransferItem.libelleEtat));
                        }
                    } else {
                        iconImageView.setVisibility(View.GONE);
                        if (statusTextView != null) {
                            statusTextView.setText(pendingTransferItem.libelleEtat);
                        }
                    }

                    // montant
                    if (amountTextView != null && pendingTransferItem != null) {
                        // The currency symbol defaults to "€" and is replaced only when montant,
                        // monnaie and symbole are all non-null. Example: if formatMoney yields
                        // "12,50" and symbole is "$", the row shows "12,50 $"; with a null monnaie
                        // it shows "12,50 €".
                        String tmpDevise = "€";
                        if (pendingTransferItem.montant != null
                                && pendingTransferItem.montant.monnaie != null
                                && pendingTransferItem.montant.monnaie.symbole != null) {
                            tmpDevise = pendingTransferItem.montant.monnaie.symbole;
                        }

                        if (pendingTransferItem != null && pendingTransferItem.montant != null) {
                            // The amount is set only when montant is present; otherwise the view
                            // keeps its layout text.
                            String montantFormat = SommeNumberFormat.formatMoney(pendingTransferItem.montant.valeur) + " " + tmpDevise;
                            amountTextView.setText(montantFormat);
                        }
                    }

                    // Date sources, in priority order: creationTimestamp for instant transfers;
                    // dateDeffet for "I"; dateSaisie for "VD" and for activationPaylib; otherwise
                    // dateEcheance, which a "C" transfer that is not enCours replaces with
                    // dateSaisie. date stays 0 when no source applies, and 0 is still passed to
                    // the formatter.
                    long date = 0;

                    // date : virement instantané
                    if (pendingTransferItem.detail.debtorIban != null) {
                        // Each dated branch also writes a glyph into transferTypeImage when that
                        // view exists, so the glyph and the date source are chosen together.
                        date = pendingTransferItem.detail.creationTimestamp;
                        if (transferTypeImage != null) {
                            transferTypeImage.setText("\uf04e");
                        }
                    }
                    // virement international
                    else if ("I".equalsIgnoreCase(pendingTransferItem.codeType)) {
                        // Only the instant-transfer test comes before this one, so an "I" transfer
                        // that also has a debtorIban is dated and drawn as instant.
                        date = pendingTransferItem.detail.dateDeffet;
                        if (transferTypeImage != null) {
                            transferTypeImage.setText("\uf0ac");
                        }
                    }

                    // VAD
                    else if("VD".equalsIgnoreCase(pendingTransferItem.codeType)) {
                            // "VD" transfers use their entry date and share a glyph with
                            // in-progress "C" transfers.
                            date = pendingTransferItem.dateSaisie;
                            if (transferTypeImage != null) {
                                transferTypeImage.setText("\uf017");
                            }
                    }

                    // paylib
                    else if (activationPaylib) {
                        // activationPaylib transfers that are not instant, "I" or "VD" take
                        // dateSaisie, and no glyph is written, so transferTypeImage keeps its
                        // layout text.
                        date = pendingTransferItem.dateSaisie;
                    } else {

                        // date
                        if (pendingTransferItem != null && pendingTransferItem.detail != null && pendingTransferItem.detail.dateEcheance != null) {
                            // dateEcheance is null-checked as an object; when it is null the date
                            // stays 0, unless the "C" branch below replaces it.
                            date = pendingTransferItem.detail.dateEcheance;
                        }

                        // icone
                        if ("C".equalsIgnoreCase(pendingTransferItem.codeType) && pendingTransferItem.enCours) {
                            // For code type "C", enCours picks between two glyphs, and a finished
                            // "C" transfer also switches its date to dateSaisie. Every other code
                            // type gets a third glyph and keeps dateEcheance.
                            if (transferTypeImage != null) {
                                transferTypeImage.setText("\uf017");
                            }
                        }else if ("C".equalsIgnoreCase(pendingTransferItem.codeType) && !pendingTransferItem.enCours) {
                            if (transferTypeImage != null) {
                                transferTypeImage.setText("\uf08b");
                            }
                            date = pendingTransferItem.dateSaisie;
                        } else {
                            if (transferTypeImage != null) {
                                transferTypeImage.setText("\uf021");
                            }
                        }
                    }

                    // The chosen value is passed as milliseconds to
                    // DateFormatter.formatForDisplayFromTimeInMillis.
                    if(dateTextView != null) {
                        dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(date));
                    }

                }

            }
            // Expanded mode
            else if (item instanceof PendingApplication && position == selectedIndex) {
                // Expanded pending application: setIcon picks the glyph from the subject first,
                // then a chain of subject tests decides how the detail views are filled, and the
                // first matching test wins. The mobility-file subject binds nothing here, so its
                // expanded layout keeps its inflated defaults; isEnabled stops taps from opening
                // such rows.
                PendingApplication pendingApplication = (PendingApplication) item;

                BredAppCompatTextViewV5 icon = ViewHolder.get(view, R.id.icon);

                setIcon(icon, pendingApplication.objet);

                // Confirmation de code confidentiel
                if (pendingApplication.objet.contains("Confirmation de code confidentiel")) {

                    // Card PIN confirmation: the status is fixed text rather than etat; the card
                    // label and number fill the account line; the holder's name fills field1. The
                    // 48-hour notice goes into field2's title slot, and the remaining slots are
                    // hidden.
                    TextView applicationTextView = ViewHolder.get(view, R.id.applicationTextView);
                    TextView dateTextView = ViewHolder.get(view, R.id.dateTextView);
                    TextView statusTextView = ViewHolder.get(view, R.id.statusTextView);
                    TextView accountTitleTextView = ViewHolder.get(view, R.id.accountTitleTextView);
                    TextView accountTextView = ViewHolder.get(view, R.id.accountTextView);
                    TextView field1TitleTextView = ViewHolder.get(view, R.id.field1TitleTextView);
                    TextView field1TextView = ViewHolder.get(view, R.id.field1TextView);
                    TextView field2TitleTextView = ViewHolder.get(view, R.id.field2TitleTextView);
                    TextView field2TextView = ViewHolder.get(view, R.id.field2TextView);
                    TextView field3TitleTextView = ViewHolder.get(view, R.id.field3TitleTextView);
                    TextView field3TextView = ViewHolder.get(view, R.id.field3TextView);

                    // title
                    applicationTextView.setText(pendingApplication.objet);
                    // date
                    Date date = new Date(pendingApplication.date);
                    // The date is rendered as day/month/year from pendingApplication.date in
                    // milliseconds. SimpleDateFormat uses the device's default locale and time
                    // zone.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    dateTextView.setText(dateFormatter.format(date));
                    // status
                    statusTextView.setText("TRAITÉ");
                    // accountTitle
                    accountTitleTextView.setText("CARTE");
                    // accountNumber
                    accountTextView.setText(pendingApplication.detail.libelleCarte + " " + pendingApplication.detail.numeroCarte);

                    // field1
                    if (field1TextView != null) {
                        // The field1 and title views are null-checked, but the title, date, status
                        // and account views above are used directly and must exist in this layout.
                        field1TextView.setText(pendingApplication.detail.civilite + " " + pendingApplication.detail.nom + " " + pendingApplication.detail.prenom);
                    }
                    //  title 1
                    if (field1TitleTextView != null) {
                        field1TitleTextView.setVisibility(View.GONE);
                    }

                    //  title 2
                    if (field2TitleTextView != null) {
                        field2TitleTextView.setText("Votre code vous sera expédié sous un délai de 48h (hors week-end et jours fériés).");
                    }

                    // field2
                    if (field2TextView != null) {
                        field2TextView.setVisibility(View.GONE);
                    }
                    // title 3
                    if (field3TitleTextView != null) {
                        field3TitleTextView.setVisibility(View.GONE);
                    }

                    if (field3TextView != null) {
                        field3TextView.setVisibility(View.GONE);
                    }
                }
                // Déverrouillage CB
                else if (pendingApplication.objet.equalsIgnoreCase("Déverrouillage carte bancaire")) {

                    // Unlock matches the subject exactly, ignoring case. The account and field
                    // titles are hidden, so the card label and the number-plus-holder line stand
                    // alone.
                    TextView applicationTextView = ViewHolder.get(view, R.id.applicationTextView);
                    TextView dateTextView = ViewHolder.get(view, R.id.dateTextView);
                    TextView statusTextView = ViewHolder.get(view, R.id.statusTextView);
                    TextView accountTitleTextView = ViewHolder.get(view, R.id.accountTitleTextView);
                    TextView accountTextView = ViewHolder.get(view, R.id.accountTextView);
                    TextView field1TitleTextView = ViewHolder.get(view, R.id.field1TitleTextView);
                    TextView field1TextView = ViewHolder.get(view, R.id.field1TextView);
                    TextView field2TitleTextView = ViewHolder.get(view, R.id.field2TitleTextView);
                    TextView field2TextView = ViewHolder.get(view, R.id.field2TextView);
                    TextView field3TitleTextView = ViewHolder.get(view, R.id.field3TitleTextView);
                    TextView field3TextView = ViewHolder.get(view, R.id.field3TextView);

                    // title
                    applicationTextView.setText(pendingApplication.objet);
                    // date
                    Date date = new Date(pendingApplication.date);
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    dateTextView.setText(dateFormatter.format(date));
                    // status
                    statusTextView.setText(pendingApplication.etat);
                    // accountNumber

                    accountTextView.setText(pendingApplication.detail.libelleCarte);

                    // field1
                    if (field1TextView != null) {
                        field1TextView.setText("n°" + pendingApplication.detail.numeroCarte + " " + pendingApplication.detail.civilite + " " + pendingApplication.detail.nom + " " + pendingApplication.detail.prenom);
                    }

                    // information text depending on the card type
                    if (pendingApplication.detail.typeCarte != null) {
                        // typeCarte "CBB" or "BBB" gets the withdrawal-only unlock text, and every
                        // other non-null type gets the general text. A null typeCarte leaves
                        // field2 as the layout defines it.
                        if (pendingApplication.detail.typeCarte.equalsIgnoreCase("CBB") || pendingApplication.detail.typeCarte.equalsIgnoreCase("BBB")) {
                            if (field2TextView != null) {
                                field2TextView.setText(StringFormatter.fromHtml(mContext.getString(R.string.pending_tempo_unlock_info_retrait)));
                            }
                        } else if (pendingApplication.detail.typeCarte.equalsIgnoreCase("CBL") || pendingApplication.detail.typeCarte.equalsIgnoreCase("BVL")) {
                            if (field2TextView != null) {
                                field2TextView.setText(StringFormatter.fromHtml(mContext.getString(R.string.pending_tempo_unlock_info_all)));
                            }
                        } else {
                            if (field2TextView != null) {
                                field2TextView.setText(StringFormatter.fromHtml(mContext.getString(R.string.pending_tempo_unlock_info_all)));
                            }
                        }
                    }

                    //  title 1
                    if (field1TitleTextView != null) {
                        field1TitleTextView.setVisibility(View.GONE);
                    }

                    if (accountTitleTextView != null) {
                        accountTitleTextView.setVisibility(View.GONE);
                    }
                    //  title 2
                    if (field2TitleTextView != null) {
                        field2TitleTextView.setVisibility(View.GONE);
                    }

                    // title 3
                    if (field3TitleTextView != null) {
                        field3TitleTextView.setVisibility(View.GONE);
                    }

                    if (field3TextView != null) {
                        field3TextView.setVisibility(View.GONE);
                    }

                }
                // Verrouillage temporaire carte bancaire
                else if (pendingApplication.objet.contains("Verrouillage temporaire carte bancaire")) {

                    // Temporary lock matches by substring and otherwise mirrors the unlock layout.
                    TextView applicationTextView = ViewHolder.get(view, R.id.applicationTextView);
                    TextView dateTextView = ViewHolder.get(view, R.id.dateTextView);
                    TextView statusTextView = ViewHolder.get(view, R.id.statusTextView);
                    TextView accountTitleTextView = ViewHolder.get(view, R.id.accountTitleTextView);
                    TextView accountTextView = ViewHolder.get(view, R.id.accountTextView);
                    TextView field1TitleTextView = ViewHolder.get(view, R.id.field1TitleTextView);
                    TextView field1TextView = ViewHolder.get(view, R.id.field1TextView);
                    TextView field2TitleTextView = ViewHolder.get(view, R.id.field2TitleTextView);
                    TextView field2TextView = ViewHolder.get(view, R.id.field2TextView);
                    TextView field3TitleTextView = ViewHolder.get(view, R.id.field3TitleTextView);
                    TextView field3TextView = ViewHolder.get(view, R.id.field3TextView);

                    // title
                    applicationTextView.setText(pendingApplication.objet);
                    // date
                    Date date = new Date(pendingApplication.date);
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    dateTextView.setText(dateFormatter.format(date));
                    // status
                    statusTextView.setText(pendingApplication.etat);
                    // accountNumber
                    accountTextView.setText(pendingApplication.detail.libelleCarte);

                    // field1
                    if (field1TextView != null) {
                        field1TextView.setText("n°" + pendingApplication.detail.numeroCarte + " " + pendingApplication.detail.civilite + " " + pendingApplication.detail.nom + " " + pendingApplication.detail.prenom);
                    }

                    // information text depending on the card type
                    if (pendingApplication.detail.typeCarte != null) {
                        // The lock text has three cases, unlike unlock: "CBB" or "BBB" gets the
                        // withdrawal text, "CBL" or "BVL" gets its own text, and any other
                        // non-null type gets the general one.
                        if (pendingApplication.detail.typeCarte.equalsIgnoreCase("CBB") || pendingApplication.detail.typeCarte.equalsIgnoreCase("BBB")) {
                            if (field2TextView != null) {
                                field2TextView.setText(StringFormatter.fromHtml(mContext.getString(R.string.pending_tempo_lock_info_retrait)));
                            }
                        } else if (pendingApplication.detail.typeCarte.equalsIgnoreCase("CBL") || pendingApplication.detail.typeCarte.equalsIgnoreCase("BVL")) {
                            if (field2TextView != null) {
                                field2TextView.setText(StringFormatter.fromHtml(mContext.getString(R.string.pending_tempo_lock_info_electron)));
                            }
                        } else {
                            if (field2TextView != null) {
                                field2TextView.setText(StringFormatter.fromHtml(mContext.getString(R.string.pending_tempo_lock_info_all)));
                            }
                        }
                    }

                    //  title 1
                    if (field1TitleTextView != null) {
                        field1TitleTextView.setVisibility(View.GONE);
                    }

                    if (accountTitleTextView != null) {
                        accountTitleTextView.setVisibility(View.GONE);
                    }
                    //  title 2
                    if (field2TitleTextView != null) {
                        field2TitleTextView.setVisibility(View.GONE);
                    }

                    // title 3
                    if (field3TitleTextView != null) {
                        field3TitleTextView.setVisibility(View.GONE);
                    }

                    if (field3TextView != null) {
                        field3TextView.setVisibility(View.GONE);
                    }

                } else if (pendingApplication.objet.contains("Activation devise") || pendingApplication.objet.contains("Désactivation devise")) {


                    // Currency activation or deactivation: detail.activationDevise chooses the
                    // texts. detail.devise must be non-null, because its libelle is read in both
                    // cases. At the end, the account and field1 titles are made visible and the
                    // field3 pair is hidden.
                    TextView applicationTextView = ViewHolder.get(view, R.id.applicationTextView);
                    TextView dateTextView = ViewHolder.get(view, R.id.dateTextView);
                    TextView statusTextView = ViewHolder.get(view, R.id.statusTextView);
                    TextView accountTitleTextView = ViewHolder.get(view, R.id.accountTitleTextView);
                    TextView accountTextView = ViewHolder.get(view, R.id.accountTextView);
                    TextView field1TitleTextView = ViewHolder.get(view, R.id.field1TitleTextView);
                    TextView field1TextView = ViewHolder.get(view, R.id.field1TextView);
                    TextView field2TitleTextView = ViewHolder.get(view, R.id.field2TitleTextView);
                    TextView field2TextView = ViewHolder.get(view, R.id.field2TextView);
                    TextView field3TitleTextView = ViewHolder.get(view, R.id.field3TitleTextView);
                    TextView field3TextView = ViewHolder.get(view, R.id.field3TextView);

                    // title
                    applicationTextView.setText(pendingApplication.objet);
                    if (applicationTextView != null) {
                        applicationTextView.setText(pendingApplication.objet);
                    }
                    // date
                    Date date = new Date(pendingApplication.date);
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                    if (dateTextView != null) {
                        dateTextView.setText(dateFormatter.format(date));
                    }
                    // status
                    if (statusTextView != null) {
                        statusTextView.setText(pendingApplication.etat);
                    }
                    // accountTitle
                    if (accountTitleTextView != null) {
                        // The account title combines "CARTE " with the card label, and the account
                        // line combines the card number with civility, first name and last name,
                        // in that order.
                        accountTitleTextView.setText("CARTE " + pendingApplication.detail.libelleCarte);
                        accountTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue));
                    }
                    // accountNumber
                    if (accountTextView != null) {
                        accountTextView.setText("n°" + pendingApplication.detail.numeroCarte + " " + pendingApplication.detail.civilite + " " + pendingApplication.detail.prenom + " " + pendingApplication.detail.nom);
                        accountTextView.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
                    }

                    // Activation puts the activated currency in field1's title with the exemption
                    // note beneath it. Two reminder paragraphs appear in bold, one in field2's
                    // title and one in field2's value, which is made visible.
                    if(pendingApplication.detail.activationDevise){
                        //  title 1
                        if (field1TitleTextView != null) {
                            field1TitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.bred_blue));
                        }
                        if (field1TitleTextView != null) {
                            field1TitleTextView.setText("Devise activée : " + pendingApplication.detail.devise.libelle);
                        }
                        if (field1TextView != null) {
                            field1TextView.setTextColor(ContextCompat.getColor(mContext, R.color.framboise));
                        }
                        if (field1TextView != null) {
                            field1TextView.setText("• Les opérations réalisées avec votre carte dans la devise activée sont désormais éligibles à l'exonération des frais et commissions bancaire BRED.\n");
                        }
                        //  title 2
                        if (field2TitleTextView != null) {
                            field2TitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.framboise));
                        }
                        if (field2TitleTextView != null) {
                            field2TitleTextView.setText("Pour rappel :\n\n•Ces opérations seront réalisées en débit immédiat sur le compte en devise correspondant.");
                        }
                        if(field2TitleTextView != null) {
                            field2TitleTextView.setTypeface(null, Typeface.BOLD);
                        }
                        // field2
                        if (field2TextView != null) {
                            field2TextView.setTextColor(ContextCompat.getColor(mContext, R.color.ec_blue));
                        }
                        if (field2TextView != null) {
                            field2TextView.setText("• Pensez à alimenter cotre compte en devises afin d'éviter la facturation de commissions bancaires et frais en cas de provision insuffisante.");
                        }
                        if (field2TextView != null) {
                            field2TextView.setVisibility(View.VISIBLE);
                        }
                        if (field2TextView != null) {
                            field2TextView.setTypeface(null, Typeface.BOLD);
                        }

                    }else{


                        //  title 1
                        if (field1TitleTextView != null) {
                            // Deactivation names the deactivated currency, adds the
                            // loss-of-exemption note, and places one bold reminder in field2's
                            // title; field2's value is hidden.
                            field1TitleTextView.setText("Devise désactivée : " + pendingApplication.detail.devise.libelle);
                        }
                        if (field1TextView != null) {
                            field1TextView.setTextColor(ContextCompat.getColor(mContext, R.color.framboise));
                        }
                        if (field1TextView != null) {
                            field1TextView.setText("• Les opérations de paiement et de retrait réalisées avec votre carte, dans la devise ci-dessus, ne sont désormais plus éligibles à l'exonération des frais et commissions bancaires BRED.\n");
                        }

                        //  title 2
                        if (field2TitleTextView != null) {
                            field2TitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.ec_blue));
                            field2TitleTextView.setText("Pour rappel :\n\n•Ces opérations seront réalisées en débit immédiat sur votre compte en euros et facturées selon les conditions tarifaires en vigueur");
                            field2TitleTextView.setVisibility(View.VISIBLE);
                            field2TitleTextView.setTypeface(null, Typeface.BOLD);
                        }
                        // field2
                        if (field2TextView != null) {
                            field2TextView.setVisibility(View.GONE);
                        }
                    }


                    if(accountTitleTextView != null) {
                        accountTitleTextView.setVisibility(View.VISIBLE);
                    }
                    //  title 1
                    if(field1TitleTextView != null) {
                        field1TitleTextView.setVisibility(View.VISIBLE);
                    }

                    // title 3
                    if(field3TitleTextView != null) {
                        field3TitleTextView.setVisibility(View.GONE);
                    }
                    if(field3TextView != null) {
                        field3TextView.setVisibility(View.GONE);
                    }
                }


                // Dossier de mobilité bancaire
                else if (pendingApplication.objet.equalsIgnoreCase("Dossier de mobilité bancaire")) {

                }

                // Tous les autres
                else {

                    // Generic expanded layout: title, date and status come straight from the
                    // application. Here the date goes through DateFormatter instead of
                    // SimpleDateFormat.
                    TextView applicationTextView = ViewHolder.get(view, R.id.applicationTextView);
                    TextView dateTextView = ViewHolder.get(view, R.id.dateTextView);
                    TextView statusTextView = ViewHolder.get(view, R.id.statusTextView);

                    applicationTextView.setText(pendingApplication.objet);
                    dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(pendingApplication.date));
                    statusTextView.setText(pendingApplication.etat);

                    TextView accountTitleTextView = ViewHolder.get(view, R.id.accountTitleTextView);
                    TextView accountTextView = ViewHolder.get(view, R.id.accountTextView);
                    TextView field1TitleTextView = ViewHolder.get(view, R.id.field1TitleTextView);
                    TextView field1TextView = ViewHolder.get(view, R.id.field1TextView);
                    TextView field2TitleTextView = ViewHolder.get(view, R.id.field2TitleTextView);
                    TextView field2TextView = ViewHolder.get(view, R.id.field2TextView);
                    TextView field3TitleTextView = ViewHolder.get(view, R.id.field3TitleTextView);
                    TextView field3TextView = ViewHolder.get(view, R.id.field3TextView);
                    TextView field4TitleTextView = ViewHolder.get(view, R.id.field4TitleTextView);
                    TextView field5TitleTextView = ViewHolder.get(view, R.id.field5TitleTextView);
                    TextView field5TextView = ViewHolder.get(view, R.id.field5TextView);
                    TextView field6TitleTextView = ViewHolder.get(view, R.id.field6TitleTextView);
                    TextView field6TextView = ViewHolder.get(view, R.id.field6TextView);
                    TextView field7TitleTextView = ViewHolder.get(view, R.id.field7TitleTextView);
                    TextView field7TextView = ViewHolder.get(view, R.id.field7TextView);
                    TextView field8TextView = ViewHolder.get(view, R.id.field8TextView);

                    LinearLayout cardLimitContainer = ViewHolder.get(view, R.id.cardLimitContainer);
                    LinearLayout infoButtonContainer = ViewHolder.get(view, R.id.infoButtonContainer);
                    Button infoButton = ViewHolder.get(view, R.id.infoButton);


                    // The info container, card-limit container and field8 start hidden for every
                    // subject in this block, and only the limit-change branches show them again.
                    infoButtonContainer.setVisibility(View.GONE);

                    // The listener is attached for every subject, but the button is only reachable
                    // when a limit branch shows its container. It opens a simple dialog with the
                    // card-limit information string.
                    infoButton.setOnClickListener(v -> {
                        AlertDialogBuilder.createSimpleAlertDialog(mContext, "Information délai de prise en charge", mContext.getString(R.string.cards_limit_infos), null);
                    });

                    if (cardLimitContainer != null) {
                        cardLimitContainer.setVisibility(View.GONE);
                    }

                    if (field8TextView != null) {
                        field8TextView.setVisibility(View.GONE);
                    }

                    // Commande de cheq
                    if ("Commande de chéquiers".equalsIgnoreCase(pendingApplication.objet)) {


                        // Account title
                        accountTitleTextView.setText("COMPTE");
                        //  title 1
                        field1TitleTextView.setText("TYPE DE CHÉQUIER");

                        //  title 2
                        field2TitleTextView.setText("MONNAIE DU CHÉQUIER");

                        // title 3
                        field3TitleTextView.setText("NOMBRE DE CHÉQUIERS");

                        // desc account
                        accountTextView.setText("Compte n°" + pendingApplication.detail.idCompte.trim() + " - " + pendingApplication.detail.libCompte.trim());
                        // Cheque order: the account line is "Compte n°" plus the trimmed idCompte
                        // and libCompte. The fields show the cheque-book type, the currency code
                        // and the count. idCompte, libCompte and monnaie must be non-null.
                        field1TextView.setText(pendingApplication.detail.type);
                        field2TextView.setText(pendingApplication.detail.monnaie.code);
                        field3TextView.setText(pendingApplication.detail.nombre);

                    }
                    // commande de devises
                    else if ("Commande de devises".equalsIgnoreCase(pendingApplication.objet)) {

                        // Account title
                        accountTitleTextView.setText("COMPTE DÉBITÉ");

                        //  title 1
                        field1TitleTextView.setText("MONTANT EN DEVISES");

                        //  title 2
                        field2TitleTextView.setText("MONTANT DÉBITÉ");

                        // title 3
                        field3TitleTextView.setText("LIVRAISON");

                        // desc account
                        accountTextView.setText("Compte n°" + pendingApplication.detail.numeroCompte.trim() + " - " + pendingApplication.detail.libelleTiers.trim());
                        // Currency order: field1 joins valeurDevise with the currency code, field2
                        // shows valeurFranc followed by " €", and field3 builds a sentence from
                        // the delivery branch label and the availability dates as received.
                        field1TextView.setText(pendingApplication.detail.valeurDevise + " " + pendingApplication.detail.devise.code);
                        field2TextView.setText(pendingApplication.detail.valeurFranc + " €");
                        field3TextView.setText("Ces billets seront disponibles à  votre agence " + pendingApplication.detail.peoDeLivraison.libelle + " à partir du " + pendingApplication.detail.dateDispoDebut + " et jusqu'au " + pendingApplication.detail.dateDispoFin);

                    }
                    // BO param carte
                    else if ("Gérer mes paiements".equalsIgnoreCase(pendingApplication.objet) || "Paramétrage carte - Paiements à distance et opérations à l’étranger".equalsIgnoreCase(pendingApplication.objet)) {

                        // These two subjects are matched exactly and tested before the substring
                        // "Paramétrage" branch below, so the longer card-settings title lands here
                        // and not there.
                        String zone = "";


                        // zone joins every blocked zone, with ", " after each one. Example: ["A",
                        // "B"] gives "A, B, ". An empty list leaves "", which selects the allowed
                        // text below. zonesGeoblocking must be non-null.
                        for (String string : pendingApplication.detail.zonesGeoblocking) {
                            zone += string + ", ";
                        }

                        // Account title
                        accountTitleTextView.setText("CARTE");
                        //  title 1
                        field1TitleTextView.setText("PAIEMENTS EN VENTE À DISTANCE");

                        // desc account
                        accountTextView.setText("CARTE " + pendingApplication.detail.num_cb + " " + pendingApplication.detail.leNom);

                        // Only the first character of inhibitionVad is upper-cased: "bloqué"
                        // becomes "Bloqué". inhibitionVad must be non-empty, or charAt(0) throws.
                        StringBuilder tempString = new StringBuilder(pendingApplication.detail.inhibitionVad);

                        tempString.setCharAt(0, Character.toUpperCase(tempString.charAt(0)));

                        field1TextView.setText(tempString);

                        // is active
                        if (zone.equalsIgnoreCase("")) {
                            field2TitleTextView.setText("PAIEMENTS ET RETRAITS À L'ÉTRANGER");
                            field2TextView.setText("Paiements à l'étranger : Autorisés");

                        } else {

                            zone.substring(0, zone.length() - 3);

                            field2TitleTextView.setText("PAIEMENTS ET RETRAITS À L'ÉTRANGER");
                            field2TextView.setText("Bloqués dans les zones : " + zone);
                        }
                    }
                    // Contestation BO validation
                    else if ("Contestation sur opération carte".equalsIgnoreCase(pendingApplication.objet)) {

                        // Account title
                        accountTitleTextView.setText("CARTE");

                        //  title 1
                        field1TitleTextView.setText("MONTANT DE L'OPÉRATION");

                        //  title 2
                        field2TitleTextView.setText("DATE DE L'OPÉRATION");

                        // title 3
                        field3TitleTextView.setText("DATE DE L'OPÉRATION EN DOUBLE");

                        // desc account
                        accountTextView.setText(pendingApplication.detail.leLibelle.trim() + " " + pendingApplication.detail.num_cb.trim() + " " + pendingApplication.detail.lePrenom.trim() + " " + pendingApplication.detail.leNom.trim());
                        // Dispute: the card line joins the trimmed label, card number, first name
                        // and last name. The fields show the amount with " €", the operation date
                        // and the duplicate date, all as received.
                        field1TextView.setText(pendingApplication.detail.leMontant + " €");
                        field2TextView.setText(pendingApplication.detail.laDate);
                        field3TextView.setText(pendingApplication.detail.laDateDouble);

                    }
                    // Paramétrage carte : géoblocage ou vente à distance
                    else if (pendingApplication.objet.contains("Paramétrage")) {

                        // Any other subject containing "Paramétrage" hides the field3 pair and
                        // shows the card line. The branch below then chooses between the
                        // geoblocking and remote-payment presentations.
                        field3TitleTextView.setVisibility(View.GONE);
                        field3TextView.setVisibility(View.GONE);

                        // Account title
                        accountTitleTextView.setText("CARTE");

                        // desc account
                        accountTextView.setText(pendingApplication.detail.leLibelle.trim() + " " + pendingApplication.detail.num_cb.trim() + " " + pendingApplication.detail.lePrenom.trim() + " " + pendingApplication.detail.leNom.trim());

                        // When geoblocking is present, it replaces the title; field1 shows the
                        // selected zone, and field2 states blocked or allowed according to
                        // isBlocked. Otherwise inhibitionVad becomes the title, field1 holds the
                        // remote-payment sentence and field2 is hidden.
                        if (pendingApplication.detail.geoblocking != null) {
                            field1TitleTextView.setVisibility(View.VISIBLE);
                            field2TextView.setText("");
                            field2TextView.setVisibility(View.VISIBLE);
                            applicationTextView.setText(pendingApplication.detail.geoblocking);
                            if (pendingApplication.detail.isBlocked) {
                                field1TitleTextView.setText("ZONE SÉLECTIONNÉE");
                                field1TextView.setText(pendingApplication.detail.zoneGeoblocking);
                                field2TextView.setText("Tous les paiements et retraits par carte bancaire sont désormais bloqués pour la zone sélectionnée");
                            } else {
                                field1TitleTextView.setText("ZONE SÉLECTIONNÉE");
                                field1TextView.setText(pendingApplication.detail.zoneGeoblocking);
                                field2TextView.setText("Tous les paiements et retraits par carte bancaire sont désormais autorisés pour la zone sélectionnée");
                            }
                        } else {
                            applicationTextView.setText(pendingApplication.detail.inhibitionVad);
                            field1TitleTextView.setText("");
                            field2TextView.setText("");
                            field2TextView.setVisibility(View.GONE);
                            if (pendingApplication.detail.isBlocked) {
                                field1TextView.setText("Tous les achats par internet, courrier ou téléphone, paiements en plusieurs fois ou paiements d’abonnements par carte bancaire sont désormais bloqués");
                            } else {
                                field1TextView.setText("Tous les achats par internet, courrier ou téléphone, paiements en plusieurs fois ou paiements d’abonnements par carte bancaire sont désormais autorisés");
                            }
                        }
                    }
                    // Renseignement sur opération carte
                    else if ("Renseignement sur une opération carte".equalsIgnoreCase(pendingApplication.objet)) {

                        // Account title
                        accountTitleTextView.setText("CARTE");

                        //  title 1
                        field1TitleTextView.setText("MONTANT DE L'OPÉRATION");

                        //  title 2
                        field2TitleTextView.setText("DATE DE L'OPÉRATION");

                        // title 3
                        field3TitleTextView.setText("NOM DU COMMERÇANT");

                        // desc account
                        accountTextView.setText(pendingApplication.detail.leLibelle.trim() + " " + pendingApplication.detail.num_cb.trim() + " " + pendingApplication.detail.lePrenom.trim() + " " + pendingApplication.detail.leNom.trim());
                        // Information request: the card line is built like a dispute's, and field3
                        // shows the merchant name instead of a second date.
                        field1TextView.setText(pendingApplication.detail.leMontant + " €");
                        field2TextView.setText(pendingApplication.detail.laDate);
                        field3TextView.setText(pendingApplication.detail.nomCommercant);
                    } else if ("Modification plafond de paiement".equalsIgnoreCase(pendingApplication.objet)) {


                        // Account title
                        accountTitleTextView.setText("CARTE");
                        if (pendingApplication.detail != null) {

                            // When demandeCarteCS is false, field8 shows the pending-limit note
                            // and the info button is visible; when it is true, both are hidden.
                            if (!pendingApplication.demandeCarteCS) {
                                field8TextView.setVisibility(View.VISIBLE);
                                infoButtonContainer.setVisibility(View.VISIBLE);
                                field8TextView.setText(mContext.getString(R.string.cards_limit_infos_pending));
                            } else {
                                infoButtonContainer.setVisibility(View.GONE);
                                field8TextView.setVisibility(View.GONE);
                            }

                            if(pendingApplication.detail.plafondPaiement != null){

                                // The card line is built from whichever of libelleCarte,
                                // numeroCarte and titulaire are non-null, each trimmed, with a
                                // space before each later part. Example: "A ", null and "B" give
                                // "A B"; if libelleCarte is null, the line starts with a space.
                                String name = "";

                                if(pendingApplication.detail.libelleCarte != null){
                                   name += "" + pendingApplication.detail.libelleCarte.trim();
                                }

                                if(pendingApplication.detail.numeroCarte != null){
                                    name += " " + pendingApplication.detail.numeroCarte.trim();
                                }

                                if(pendingApplication.detail.titulaire != null){
                                    name += " " + pendingApplication.detail.titulaire.trim();
                                }

                                String replacementMoyenPaiement = name;

                                accountTextView.setText(replacementMoyenPaiement);
                                //  title 1
                                field1TitleTextView.setText("NOUVEAU PLAFOND");

                                String str = "";

                                str += " \n " + pendingApplication != null ? "pendingApplication ......Ok!" : "pendingApplication .....Ko!";
                                str += " \n " + pendingApplication.detail != null ? "pendingApplication.detail ......Ok!" : "pendingApplication.detail .....Ko!";
                                str += " \n " + pendingApplication.detail.plafondPaiement != null ? "pendingApplication.detail.plafondPaiement ......Ok!" : "pendingApplication.detail.plafondPaiement .....Ko!";
                                str += " \n " + ((pendingApplication.detail.plafondPaiement.montantPlafond > 0) ? "pendingApplication.detail.plafondPaiement.montantPlafond ......Ok!" : "pendingApplication.detail.plafondPaiement.montantPlafond .....Ko!");

                                Log.e("DEBUG_PLAFOND", "str : \n" + str);

                                // desc account
                                String montantPlafond = SommeNumberFormat.formatMoney(pendingApplication.detail.plafondPaiement.montantPlafond);

                                // montantPlafond is formatted by SommeNumberFormat.formatMoney and
                                // followed by " €".
                                if (field1TextView != null) {
                                    field1TextView.setText(montantPlafond + " €");
                                }
                                //  title 2
                                field2TitleTextView.setText("VALABLE JUSQU'AU :");

                                // dateEcheance is read as milliseconds and shown as
                                // day/month/year.
                                Date date = new Date(pendingApplication.detail.plafondPaiement.dateEcheance);
                                // desc account
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                field2TextView.setText(dateFormatter.format(date));




                                // If laDuree is present, the duration row is shown. If it is
                                // absent, the row's title is hidden and both texts are cleared;
                                // the value view is emptied but its visibility is left as is.
                                if (pendingApplication.detail.laDuree != null) {
                                    // title 3
                                    field3TitleTextView.setText("DURÉE DE LA DEMANDE");
                                    // title 3
                                    field3TitleTextView.setVisibility(View.VISIBLE);
                                    // value 3
                                    field3TextView.setText(pendingApplication.detail.laDuree);
                                } else {
                                    field3TitleTextView.setVisibility(View.GONE);
                                    field3TitleTextView.setText(null);
                                    field3TextView.setText(null);
                                }
                            }else{

                                // Older shape: the card line is built from leLibelle, num_cb_aff,
                                // lePrenom and leNom, each trimmed when added. The new and old
                                // limits are shown as received, followed by " €".
                                String name = "";

                                if(pendingApplication.detail.leLibelle != null){
                                    name += "" + pendingApplication.detail.leLibelle.trim();
                                }

                                if(pendingApplication.detail.num_cb != null){
                                    name += " " + pendingApplication.detail.num_cb_aff.trim();
                                }

                                if(pendingApplication.detail.lePrenom != null){
                                    name += " " + pendingApplication.detail.lePrenom.trim();
                                }

                                if(pendingApplication.detail.leNom != null){
                                    name += " " + pendingApplication.detail.leNom.trim();
                                }

                                String replacementMoyenPaiement = name;

                                accountTextView.setText(replacementMoyenPaiement);
                                //  title 1
                                field1TitleTextView.setText("NOUVEAU PLAFOND");

                                // desc account
                                field1TextView.setText(pendingApplication.detail.nouveauPlafond + " €");
                                //  title 2
                                field2TitleTextView.setText("ANCIEN PLAFOND");
                                // desc account
                                field2TextView.setText(pendingApplication.detail.lePlafond + " €");

                                if (pendingApplication.detail.laDuree != null) {
                                    // title 3
                                    field3TitleTextView.setText("DURÉE DE LA DEMANDE");
                                    // title 3
                                    field3TitleTextView.setVisibility(View.VISIBLE);
                                    // value 3
                                    field3TextView.setText(pendingApplication.detail.laDuree);
                                } else {
                                    field3TitleTextView.setVisibility(View.GONE);
                                    field3TitleTextView.setText(null);
                                    field3TextView.setText(null);
                                }
                            }
                        } else {

                            // Account title
                            accountTextView.setText("N/A");
                            //  title 1
                            field1TitleTextView.setText("NOUVEAU PLAFOND");

                            // desc account
                            field1TextView.setText("N/A");
                            //  title 2
                            field2TitleTextView.setText("ANCIEN PLAFOND");
                            // desc account
                            field2TextView.setText("N/A");

                            // With a null detail, every value reads "N/A" and the duration texts
                            // are cleared, while the titles still name a new and an old limit.
                            field3TitleTextView.setText(null);
                            field3TextView.setText(null);
                        }

                    } else if ("Modification plafond de retrait".equalsIgnoreCase(pendingApplication.objet)) {
                        if (pendingApplication.detail.listePlafondRetrait != null) {
                            field3TitleTextView.setVisibility(View.GONE);

                            // The same demandeCarteCS rule as for payment limits decides whether
                            // the pending note and the info button appear.
                            if (!pendingApplication.demandeCarteCS) {
                                infoButtonContainer.setVisibility(View.VISIBLE);
                                field8TextView.setVisibility(View.VISIBLE);
                                field8TextView.setText(mContext.getString(R.string.cards_limit_infos_pending));
                            } else {
                                infoButtonContainer.setVisibility(View.GONE);
                                field8TextView.setVisibility(View.GONE);
                            }

                            String displayCb = "";

                            if(pendingApplication.detail.libelleCarte != null){
                                displayCb += "" + pendingApplication.detail.libelleCarte.trim();
                            }

                            if(pendingApplication.detail.numeroCarte != null){
                                displayCb +=  " " + pendingApplication.detail.numeroCarte.trim();
                            }

                            if(pendingApplication.detail.titulaire != null){
                                displayCb +=  " " + pendingApplication.detail.titulaire.trim();
                            }

                            // Account title
                            accountTextView.setText(displayCb);
                            //  title 1
                            field1TitleTextView.setText("NOUVEAU PLAFOND");

                            // desc account
                            String newMontantGlobal = SommeNumberFormat.formatMoney(pendingApplication.detail.listePlafondRetrait.plafondRetraitGlobal.montantPlafond);
                            String newMontantNational = SommeNumberFormat.formatMoney(pendingApplication.detail.listePlafondRetrait.plafondRetraitNational.montantPlafond);
                            String newMontantInternationnal = SommeNumberFormat.formatMoney(pendingApplication.detail.listePlafondRetrait.plafondRetraitInternational.montantPlafond);
                            // champMontant lists the global limit first, with the national and
                            // international limits in brackets. Example: formatMoney texts "500",
                            // "300" and "200" give "500€ (FR 300€ / INT 200€) ". All three limit
                            // objects must be non-null.
                            String champMontant = newMontantGlobal + "€" + " (FR " + newMontantNational + "€" + " / INT " + newMontantInternationnal + "€) ";
                            field1TextView.setText(champMontant);

                            // Duree

                            //  title 2
                            field2TitleTextView.setText("VALABLE JUSQU'AU :");

                            // The validity date is taken from the global limit only.
                            Date date = new Date(pendingApplication.detail.listePlafondRetrait.plafondRetraitGlobal.dateEcheance);
                            // desc account
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                            field2TextView.setText(dateFormatter.format(date));
                            if (pendingApplication.detail.laDuree != null) {
                                // title 3
                                field3TitleTextView.setText("DURÉE DE LA DEMANDE");

                                field3TextView.setText(pendingApplication.detail.laDuree);

                                // title 3
                                field3TitleTextView.setVisibility(View.VISIBLE);
                            } else {
                                field3TitleTextView.setVisibility(View.GONE);
                                field3TitleTextView.setText(null);
                                field3TextView.setText(null);
                            }

                        } else {
                            // The older withdrawal shape uses the same card-line rule as the older
                            // payment shape.
                            String displayCb = "";

                            if(pendingApplication.detail.leLibelle != null){
                                displayCb += "" + pendingApplication.detail.leLibelle.trim();
                            }

                            if(pendingApplication.detail.num_cb != null){
                                displayCb +=  " " + pendingApplication.detail.num_cb_aff.trim();
                            }

                            if(pendingApplication.detail.lePrenom != null) {
                                displayCb +=  " " + pendingApplication.detail.lePrenom.trim();
                            }

                            if(pendingApplication.detail.leNom != null){
                                displayCb +=  " " + pendingApplication.detail.leNom.trim();
                            }

                            // Account title
                            accountTextView.setText(displayCb);
                            //  title 1
                            field1TitleTextView.setText("NOUVEAU PLAFOND");

                            // desc account
                            field1TextView.setText(pendingApplication.detail.nouveauPlafond + " €");
                            //  title 2
                            field2TitleTextView.setText("ANCIEN PLAFOND");
                            // desc account
                            field2TextView.setText(pendingApplication.detail.lePlafond + " €");

                            if (pendingApplication.detail.laDuree != null) {
                                // title 3
                                field3TitleTextView.setText("DURÉE DE LA DEMANDE");
                                // title 3
                                field3TitleTextView.setVisibility(View.VISIBLE);
                                // value 3
                                field3TextView.setText(pendingApplication.detail.laDuree);
                            } else {
                                field3TitleTextView.setVisibility(View.GONE);
                                field3TitleTextView.setText(null);
                                field3TextView.setText(null);
                            }
                        }

                    }

                    else if ("Modification plafond de paiement et de retrait".equalsIgnoreCase(pendingApplication.objet)) {


                        // Combined payment and withdrawal change: the title is replaced with the
                        // payment-only wording. The payment branch above matches its subject
                        // exactly, so this longer subject reaches this branch.
                        applicationTextView.setText("Modification plafond de paiement");

                        if (pendingApplication.detail != null) {

                            // Whenever detail is present, field8, the info button and the
                            // card-limit container are shown, regardless of demandeCarteCS.
                            field8TextView.setVisibility(View.VISIBLE);
                            field3TitleTextView.setVisibility(View.GONE);
                            infoButtonContainer.setVisibility(View.VISIBLE);
                            cardLimitContainer.setVisibility(View.VISIBLE);

                            field8TextView.setText(mContext.getString(R.string.cards_limit_infos_pending));

                            // Account title
                            accountTitleTextView.setText("CARTE");

                            // The payment part reuses the single payment branch's card line,
                            // amount and date formatting. Each part is filled only when its own
                            // data is present.
                            if(pendingApplication.detail.plafondPaiement != null) {

                                String name = "";

                                if(pendingApplication.detail.libelleCarte != null){
                                    name += "" + pendingApplication.detail.libelleCarte.trim();
                                }

                                if(pendingApplication.detail.numeroCarte != null) {
                                    name += " " + pendingApplication.detail.numeroCarte.trim();
                                }
                                if(pendingApplication.detail.titulaire != null){
                                    name += " " + pendingApplication.detail.titulaire.trim();
                                }

                                String replacementMoyenPaiement = name;

                                accountTextView.setText(replacementMoyenPaiement);

                                //  title 1
                                field1TitleTextView.setText("NOUVEAU PLAFOND");

                                // desc account
                                String montantPlafond = SommeNumberFormat.formatMoney(pendingApplication.detail.plafondPaiement.montantPlafond);

                                // The combined branch does not null-check field1TextView, unlike
                                // the single payment branch.
                                field1TextView.setText(montantPlafond + " €");
                                //  title 2
                                field2TitleTextView.setText("VALABLE JUSQU'AU :");

                                Date date = new Date(pendingApplication.detail.plafondPaiement.dateEcheance);
                                // desc account
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                field2TextView.setText(dateFormatter.format(date));

                                if (pendingApplication.detail.laDuree != null) {
                                    // title 3
                                    field3TitleTextView.setText("DURÉE DE LA DEMANDE");

                                    field3TextView.setText(pendingApplication.detail.laDuree);
                                    // title 3
                                    field3TitleTextView.setVisibility(View.VISIBLE);
                                } else {
                                    field3TitleTextView.setVisibility(View.GONE);
                                    field3TitleTextView.setText(null);
                                    field3TextView.setText(null);
                                }
                            }
                            // The withdrawal part fills the second block inside the card-limit
                            // container. If listePlafondRetrait is null, field4 to field7 keep
                            // their layout text while the container stays visible.
                            if(pendingApplication.detail.listePlafondRetrait != null){


                                String name = "";

                                if(pendingApplication.detail.libelleCarte != null){
                                    name += "" + pendingApplication.detail.libelleCarte.trim();
                                }

                                if(pendingApplication.detail.numeroCarte != null){
                                    name += " " + pendingApplication.detail.numeroCarte.trim();
                                }

                                if(pendingApplication.detail.titulaire != null ){
                                    name += " " + pendingApplication.detail.titulaire.trim();
                                }

                                // The second block's heading goes in field4, the card line in
                                // field5, the amounts in field6 and the global limit's validity
                                // date in field7.
                                CardWithdrawLimit cardWithdrawLimit = pendingApplication.detail.listePlafondRetrait;
                                //  title 1
                                field4TitleTextView.setText("Modification plafond de retrait");

                                field5TitleTextView.setText("CARTE");
                                field5TextView.setText(name);

                                field6TitleTextView.setText("NOUVEAU PLAFOND");

                                String newMontantGlobal = SommeNumberFormat.formatMoney(cardWithdrawLimit.plafondRetraitGlobal.montantPlafond);
                                String newMontantNational = SommeNumberFormat.formatMoney(cardWithdrawLimit.plafondRetraitNational.montantPlafond);
                                String newMontantInternationnal = SommeNumberFormat.formatMoney(cardWithdrawLimit.plafondRetraitInternational.montantPlafond);
                                // Spacing differs slightly from the single withdrawal branch.
                                // Example: "500", "300" and "200" give "500 € (FR 300€/ INT
                                // 200€)".
                                String champMontant = newMontantGlobal + " €" + " (FR " + newMontantNational + "€" + "/ INT " + newMontantInternationnal + "€)";
                                field6TextView.setText(champMontant);

                                // Duree

                                //  title 2
                                field7TitleTextView.setText("VALABLE JUSQU'AU :");

                                Date date = new Date(cardWithdrawLimit.plafondRetraitGlobal.dateEcheance);
                                // desc account
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                                field7TextView.setText(dateFormatter.format(date));

                            }
                            field8TextView.setText(mContext.getString(R.string.cards_limit_infos_pending));

                        } else {

                            // Account title
                            accountTextView.setText("N/A");
                            //  title 1
                            field1TitleTextView.setText("NOUVEAU PLAFOND");

                            // desc account
                            field1TextView.setText("N/A");
                            //  title 2
                            field2TitleTextView.setText("ANCIEN PLAFOND");
                            // desc account
                            field2TextView.setText("N/A");

                            field3TitleTextView.setText(null);
                            field3TextView.setText(null);
                            // With a null detail, the values read "N/A" and the withdrawal block's
                            // container is hidden.
                            cardLimitContainer.setVisibility(View.GONE);
                        }

                    }

                    // "Demande de souscription à l’augmentation de capital"
                    else if ("Demande de souscription à l’augmentation de capital".equalsIgnoreCase(pendingApplication.objet)) {

                        // Account title
                        accountTitleTextView.setText("Bénéficiaire");
                        //  title 1
                        field1TitleTextView.setText("Nombre de part(s) sociale(s)");

                        //  title 2
                        field2TitleTextView.setText("Comptes débités");

                        // title 3
                        field3TitleTextView.setText("Montant total");

                        // desc account
                        accountTextView.setText(pendingApplication.detail.intitule);
                        // Capital increase: field1 shows nbParts cast to int, so any fractional
                        // part is dropped. Example: 3.0 gives "3".
                        field1TextView.setText((int) pendingApplication.detail.nbParts + "");

                        // Each eligible account adds two lines: "n°" with the formatted number and
                        // trimmed name, then its subscribed amount with "€". Two accounts give
                        // four lines. comptesEligibles must be non-null.
                        ArrayList<Account> accountList = pendingApplication.detail.comptesEligibles;

                        String desc = "";

                        for (Account tmp : accountList) {
                            desc += "n°" + tmp.numeroFormate + " - " + tmp.intitule.trim() + "\n";
                            desc += SommeNumberFormat.formatMoney(tmp.montantPartsSouscrites) + "€\n";
                        }

                        field2TextView.setText(desc);
                        // The total is formatted by formatMoney, and "€" plus a trailing line
                        // break are appended.
                        field3TextView.setText(SommeNumberFormat.formatMoney(pendingApplication.detail.montantParts) + "€\n");
                    }
                    // commande d'espece
                    else if (pendingApplication.objet.contains("Commande d'espèces")) {

                        // Account title
                        accountTitleTextView.setText("COMPTE DÉBITÉ");
                        //  title 1
                        field1TitleTextView.setText("MONTANT");

                        //  title 2
                        field2TitleTextView.setText("DÉTAIL");

                        // title 3
                        field3TitleTextView.setText("DATE DE LIVRAISON");

                        // desc account
                        accountTextView.setText("Compte n°" + pendingApplication.detail.dossier.numeroCompte.trim() + " - " + pendingApplication.detail.dossier.libelleCompte.trim());
                        // Cash order: all values come from detail.dossier, which must be non-null.
                        // The amount is shown as received, followed by " €".
                        field1TextView.setText(pendingApplication.detail.dossier.montant + " €");

                        String tempDetail = "";

                        // Each FundOrderMoney adds one line: count, " x ", packaging, " de ",
                        // label. nombre is cast to int, so 2.0 gives "2 x …".
                        for (FundOrderMoney money : pendingApplication.detail.dossier.fondCommandeList) {
                            tempDetail += (int) money.nombre + " x " + money.conditionnementDetail + " de " + money.libelle + "\n";
                        }

                        field2TextView.setText(tempDetail);

                        // The delivery date uses dateLivraisonStart when it is non-zero, and falls
                        // back to dateLivraisonSouhaitee otherwise.
                        if (pendingApplication.detail.dossier.dateLivraisonStart != 0) {
                            field3TextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(pendingApplication.detail.dossier.dateLivraisonStart) + "\n");

                        } else {
                            field3TextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(pendingApplication.detail.dossier.dateLivraisonSouhaitee) + "\n");
                        }
                    } else if (pendingApplication.objet.contains("Réattribution carte bancaire suite à opposition")) {

                        // Account title
                        accountTitleTextView.setText("CARTE OPPOSÉ");

                        // Field title 1
                        field1TitleTextView.setText("MOTIF");

                        // hidden title 2 and 3
                        field2TitleTextView.setVisibility(View.GONE);
                        // Card reissue after opposition: field1 holds the delivery notice, and
                        // both remaining title and value pairs are hidden. Every card-line part is
                        // trimmed, so each must be non-null.
                        field3TitleTextView.setVisibility(View.GONE);

                        // Account values
                        accountTextView.setText(pendingApplication.detail.libelleCarte.trim() + " " + pendingApplication.detail.numeroCarte.trim() + " " + pendingApplication.detail.civilite.trim() + " " + pendingApplication.detail.nom.trim() + " " + pendingApplication.detail.prenom.trim());

                        // field values
                        if (pendingApplication.detail.codeUnique) {
                            // codeUnique chooses between postal delivery with an unchanged code
                            // and delivery to the branch.
                            field1TextView.setText("Votre nouvelle carte (code inchangé) vous sera expédiée par voie postale sous un délai de 48H (hors week-end et jours fériés).");
                        } else {
                            field1TextView.setText("Votre nouvelle carte sera expédiée à votre agence sous un délai de 48H (hors week-end et jours fériés).");
                        }
                        field2TextView.setVisibility(View.GONE);
                        field3TextView.setVisibility(View.GONE);

                    } else if (pendingApplication.objet.contains("Opposition carte bancaire")) {

                        // Account title
                        accountTitleTextView.setText("CARTE");
                        //  title 1
                        field1TitleTextView.setText("MOTIF");

                        //  title 2
                        field2TitleTextView.setVisibility(View.GONE);
                        // title 3
                        field3TitleTextView.setVisibility(View.GONE);

                        // desc account
                        accountTextView.setText(pendingApplication.detail.libelleCarte.trim() + " " + pendingApplication.detail.numeroCarte.trim() + " " + pendingApplication.detail.civilite.trim() + " " + pendingApplication.detail.nom.trim() + " " + pendingApplication.detail.prenom.trim());
                        // Card opposition: field1 shows motifOpposition as received, and fields 2
                        // and 3 are hidden.
                        field1TextView.setText(pendingApplication.detail.motifOpposition);
                        field2TextView.setVisibility(View.GONE);
                        field3TextView.setVisibility(View.GONE);
                    } else {
                        // Any other subject clears every label and value in this layout; the views
                        // stay visible but empty.
                        accountTitleTextView.setText("");
                        // desc account
                        accountTextView.setText("");
                        //  title 1
                        field1TitleTextView.setText("");
                        // desc field 1
                        field1TextView.setText("");
                        //  title 2
                        field2TitleTextView.setText("");

                        // desc field 2
                        field2TextView.setText("");

                        // title 3
                        field3TitleTextView.setText("");
                        // desc field 3
                        field3TextView.setText("");
                    }

                }

            } else {

                // Compact rows for applications, grouped VAD files and contracts, plus any other
                // item class. These lookups use findViewById directly instead of ViewHolder.get.
                TextView applicationTextView = view.findViewById(R.id.applicationTextView);
                TextView dateTextView = view.findViewById(R.id.dateTextView);
                TextView statusTextView = view.findViewById(R.id.statusTextView);
                BredAppCompatTextViewV5 icon = view.findViewById(R.id.icon);

                if (item instanceof PendingApplication) {
                    PendingApplication pendingApplication = (PendingApplication) item;

                    setIcon(icon, pendingApplication.objet);

                    // Mobility files show a fixed title instead of the subject, and no date is
                    // set, so the date view keeps its layout text.
                    if (pendingApplication.objet.contains("Dossier de mobilité bancaire")) {
                        if (applicationTextView != null) {
                            applicationTextView.setText("Dossier de mobilité bancaire");
                        }
                        // Met l'etat a la place de l'affichage du statut
                        String etatTmp = pendingApplication.etat.replace("_", " ");
                        // etat becomes sentence case: underscores turn into spaces, the first
                        // letter is upper-cased and the rest lower-cased. Example: "EN_ATTENTE"
                        // gives "En attente". etat must be non-empty, or substring throws.
                        String tempEtat = etatTmp.substring(0, 1).toUpperCase() + etatTmp.substring(1).toLowerCase();

                        if (statusTextView != null) {
                            statusTextView.setText(tempEtat);
                        }
                    }else if (pendingApplication.objet.contains("Paramétrage")) {
                        // Met l'etat a la place de l'affichage du nom du compte

                        if(pendingApplication.detail.geoblocking != null){
                            // The title shows geoblocking if set, else inhibitionVad. With both
                            // null, the title keeps its layout text; the date and status are
                            // filled as for other applications.
                            applicationTextView.setText(pendingApplication.detail.geoblocking);
                        }else if(pendingApplication.detail.inhibitionVad != null){
                            applicationTextView.setText(pendingApplication.detail.inhibitionVad);
                        }


                        Date date = new Date(pendingApplication.date);
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                        if (dateTextView != null) {
                            dateTextView.setText(dateFormatter.format(date));
                        }
                        if (statusTextView != null) {
                            statusTextView.setText(pendingApplication.etat);
                        }
                    }else {
                        // All other applications show the subject, a day/month/year date and the
                        // raw etat.
                        if (applicationTextView != null) {
                            applicationTextView.setText(pendingApplication.objet);
                        }
                        Date date = new Date(pendingApplication.date);
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                        if (dateTextView != null) {
                            dateTextView.setText(dateFormatter.format(date));
                        }
                        if (statusTextView != null) {
                            statusTextView.setText(pendingApplication.etat);
                        }
                    }
                } else if (item instanceof RegroupementVAD) {
                    // Grouped VAD files show their subject only when it is non-null; the date goes
                    // through DateFormatter.
                    RegroupementVAD pendingApplication = (RegroupementVAD) item;
                    if (pendingApplication != null) {
                        if (pendingApplication.objet != null && applicationTextView != null) {
                            applicationTextView.setText(pendingApplication.objet);
                        }
                        if (dateTextView != null && dateTextView != null) {
                            dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(pendingApplication.date));
                        }

                        // An etatDossier of "ATTENTE_RETOUR", in any case, is shown as "À SIGNER",
                        // and any other value is shown as is. The colour is decided separately by
                        // aSigner, so "À SIGNER" appears in grey when aSigner is false.
                        if (pendingApplication.etatDossier != null && pendingApplication.etatDossier.equalsIgnoreCase("ATTENTE_RETOUR")) {
                            if (statusTextView != null) {
                                statusTextView.setText("À SIGNER");
                            }
                        } else if (statusTextView != null) {
                            statusTextView.setText(pendingApplication.etatDossier);
                        }
                        if (pendingApplication.aSigner) {
                            if (statusTextView != null) {
                                // A fixed ARGB literal is used instead of a color resource when
                                // the file awaits signature.
                                statusTextView.setTextColor(0xAAFF0000);
                            }
                        } else {
                            if (statusTextView != null) {
                                statusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
                            }
                        }
                    }
                }else if (item instanceof Contract) {
                    // Contracts: objet + "" turns a null subject into the text "null". The status
                    // colour follows aSigner: the fixed ARGB value when true, the grey resource
                    // otherwise.
                    Contract contract = (Contract) item;
                    if(contract != null){
                        if(applicationTextView != null){
                            applicationTextView.setText(contract.objet + "");
                        }
                        if(dateTextView != null){
                            dateTextView.setText(DateFormatter.formatForDisplayFromTimeInMillis(contract.date));
                        }
                        if(statusTextView != null) {
                            statusTextView.setText(contract.etat);
                            if (contract.aSigner) {
                                statusTextView.setTextColor(0xAAFF0000);
                            } else {
                                statusTextView.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
                            }
                        }
                    }
                }

            }
        }
        // Every branch returns the view inflated at the top of this call.
        return view;
    }

    /**
     * Tests the subject for substrings in order, and the first match sets the glyph. Many
     * card-related subjects share one glyph, so reordering those tests does not change the result.
     * objet must be non-null, while a null icon view is tolerated in every branch.
     */
    private void setIcon(BredAppCompatTextViewV5 icon, String objet) {
        // Demande de souscription à l’augmentation de capital
        if (objet.contains("Demande de souscription à l’augmentation de capital")) {
            if (icon != null) {
                icon.setText("\uf201");
            }
        }
        // commande d'espece
        else if (objet.contains("Commande d'espèces")) {
            if (icon != null) {
                icon.setText("\uf53a");
            }
        }
        // cheq
        else if (objet.contains("Commande de chéquiers")) {
            if (icon != null) {
                icon.setText("\uf53c");
            }

        }
        // Commande de devise
        else if (objet.contains("Commande de devise")) {
            // A substring test, so "Commande de devises" also lands here.
            if (icon != null) {
                icon.setText("\uf81d");
            }
        } else if (objet.contains("Contestation sur opération carte")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        }else if (objet.contains("Renseignement sur une opération carte")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Modification plafond de paiement")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Modification plafond de retrait")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Modification plafond de paiement et de retrait")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Gérer mes paiements")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Réattribution carte bancaire suite à opposition")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Verrouillage temporaire carte bancaire")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Déverrouillage carte bancaire")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Opposition carte bancaire")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Confirmation de code confidentiel")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Activation devise")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Désactivation devise")) {
            if (icon != null) {
                icon.setText("\uf09d");
            }
        } else if (objet.contains("Dossier de mobilité bancaire")) {
            if (icon != null) {
                icon.setText("\uf19c");
            }
        }
        // !
        else {
            // Any subject matching none of the tests above gets this fallback glyph.
            if (icon != null) {
                icon.setText("\uf059");
            }

        }
    }



    /**
     * Maps a transfer state code to a French label by exact, case-sensitive comparison. Unknown
     * codes, other casings and null all return "". Example: "OPEN" gives "En attente", while
     * "open" gives "".
     */
    private String getLibelleEtat(String etatTransfer) {
        String libelle = "";
        // "COMPLETED" and "COMPLETE" share one label, so either spelling shows as processed.
        if ("COMPLETED".equals(etatTransfer) || "COMPLETE".equals(etatTransfer)) {
            libelle = "Traité";
        } else if ("OPEN".equals(etatTransfer)) {
            libelle = "En attente";
        } else if ("FAILED".equals(etatTransfer)) {
            libelle = "Rejeté";
        } else if ("REQUESTING_PAYMENT".equals(etatTransfer)) {
            libelle = "En cours";
        } else if ("CANCELLED".equals(etatTransfer)) {
            libelle = "Annulé";
        }
        return libelle;
    }
}
