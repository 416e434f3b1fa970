/*
 * Turns the banks of a MyAccounts model into display entries, one MyAccountsInfos per bank, each
 * holding an items list that mixes header rows, parsed products and built operations. Bank walks
 * each bank's owners and element groups and uses Gson to turn each item's raw JSON into an object
 * chosen by the item's type. A second pass then drops, reorders and pairs postes that share an
 * account number, driven by codeNature. createBankListPart wraps Bank and inserts the
 * ParseAllBankPart.AllBank entry. The input models and the current user are changed in place, and
 * one flag lives in an instance field across banks and calls.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Account.Casden;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.SituationRecap;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccount;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountElements;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountOwnerItems;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountRaw;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccounts;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountsInfos;
import fr.galsavio.fr.utils.SommeNumberFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ParseBankPart extends ParseAllInOne {

    /**
     * Set to true in the '011' card branch and read in the '050'/'522' branch to skip its date
     * header. It is an instance field that is never reset here, so once set it holds for later
     * banks and later calls on the same object.
     */
    private boolean isDiffPaymentAdded = false;

    /**
     * Returns an empty list when myAccounts is null. Bank's entries keep their order, and the
     * AllBank entry is added only when it is non-null and there are at least two banks.
     */
    public ArrayList<MyAccountsInfos> createBankListPart(MyAccounts myAccounts) {

        ArrayList<MyAccountsInfos> bankList = new ArrayList<>();

        if (myAccounts != null) {

            MyAccountsInfos myBankAccountInfo = ParseAllBankPart.AllBank(myAccounts);
            ArrayList<MyAccountsInfos> bankList2 = Bank(myAccounts);

            if (bankList2 != null) {

                if (myBankAccountInfo != null && bankList2.size() > 1) {
                    bankList.addAll(bankList2);
                    // Inserted at index 1, directly after the first bank: for banks [A, B] the
                    // result is [A, AllBank, B].
                    bankList.add(1, myBankAccountInfo);
                }
                else {
                    bankList.addAll(bankList2);
                }

            }

        }
        return bankList;

    }

    /**
     * Builds one MyAccountsInfos per entry of myAccounts.banques, in order. Its items start with
     * that entry itself at index 0, followed by the filtered and reordered rows built from the
     * bank's owners.
     */
    public ArrayList<MyAccountsInfos> Bank(MyAccounts myAccounts) {

        ArrayList<MyAccountsInfos> bankList = new ArrayList<>();
        ArrayList<MyAccountsInfos> myCompAccList = new ArrayList<>();

        for (MyAccount myAccount : myAccounts.banques) {

            ArrayList<Object> items = new ArrayList<>();
            // global is formatted by SommeNumberFormat.formatMoney and suffixed with " €" to give
            // the display total.
            String sommeStr = SommeNumberFormat.formatMoney(Double.valueOf(myAccount.global)) + " €";

            MyAccountsInfos myCompte = new MyAccountsInfos();
            myCompte.situation = new ArrayList<>();
            myCompte.global = sommeStr;
            myCompte.AgregatorListId = new ArrayList<>();
            myCompte.isLinxo = myAccount.linxoBank;
            myCompte.migrationId = myAccount.migrationId;

            // Only non-BRED banks carry the sync fields (lastSuccess, status, fid, id, bankId).
            // BRED banks get only a name and the TYPE_BRED type.
            if (!myAccount.bred) {

                myCompte.bankName = myAccount.bankName;
                myCompte.isBred = false;
                myCompte.type = MyAccountsInfos.TYPE_OTHER_BANK;
                myCompte.lastSuccess = myAccount.lastSuccess;
                myCompte.status = myAccount.status;
                myCompte.fid = myAccount.fid;
                myCompte.id = myAccount.id;
                myCompte.bankId = myAccount.bankId;
            }
            else {
                myCompte.isBred = true;
                myCompte.bankName = myAccount.bankName;
                myCompte.type = MyAccountsInfos.TYPE_BRED;
            }


            for (MyAccountOwnerItems ownerItems : myAccount.ownerItems) {

                //add owner if myAccount is in Bred Bank
                if (myAccount.bred && !myAccount.ownerItems.isEmpty()) {
                    MyAccountItems name = new MyAccountItems();
                    if (ownerItems.type.equalsIgnoreCase("TITULAIRE")) {
                        if (myAccount.bankName != null && !myAccount.bankName.isEmpty()) {
                            name.libelle = myAccount.bankName;
                        }
                        name.libelle = "Mes Comptes";
                    }
                    else {
                        name.libelle = ownerItems.intitule == null ? "" : ownerItems.intitule;
                    }
                    name.itemType = MyAccountItems.TYPE_HEADER_BLUE;
                    name.type = ownerItems.type.equalsIgnoreCase("TITULAIRE") ? "name" : "nameOther";
                    name.ownerRef = ownerItems;
                    items.add(name);
                }
                // Element groups flagged inGlobalBalance are also copied into the bank's situation
                // recap. Each item is stamped with the bank name, which changes the input objects
                // themselves.
                for (MyAccountElements elements : ownerItems.elements) {
                    if (elements.inGlobalBalance) {
                        elements.bankName = myAccount.bankName;
                        SituationRecap situationRecap = new SituationRecap();
                        situationRecap.elements = elements;
                        ArrayList<Object> tmp = new ArrayList<>();
                        for (MyAccountItems s : elements.items) {
                            s.bankName = myAccount.bankName;
                            tmp.add(s);
                        }
                        situationRecap.items = tmp;
                        myCompte.situation.add(situationRecap);
                    }
                }

                // Each element group becomes a grey title row followed by its parsed items. The
                // item's type, compared without case, picks the model class that Gson builds from
                // getRaw().
                for (MyAccountElements elements : ownerItems.elements) {
                    MyAccountItems title = new MyAccountItems();
                    title.libelle = elements.libelle == null ? "" : elements.libelle;
                    title.itemType = MyAccountItems.TYPE_HEADER_GREY;
                    title.type = "title";

                    items.add(title);

                    // Counts the items visited in this group. Because it is bumped for every item,
                    // whatever its type or whether it was parsed, the title is removed only when
                    // elements.items is empty.
                    int compteur = 0;
                    for (MyAccountItems item : elements.items) {

                        if (item.type.equalsIgnoreCase("ASSURANCEVIE")) {
                            if (item.getRaw() != null) {
                                LifeInsurance assuranceVie = new Gson().fromJson(item.getRaw(), new TypeToken<LifeInsurance>() {}.getType());
                                items.add(assuranceVie);

                                // Each contract gets a back-reference to its parent policy and is
                                // listed right after it.
                                for (LifeInsuranceContract contract : assuranceVie.avoirs.contrats) {
                                    contract.lifeSafeRef = assuranceVie;
                                    items.add(contract);
                                }
                            }
                        }
                        else if (item.type.equalsIgnoreCase("CASDEN")) {
                            Casden casden = new Gson().fromJson(item.getRaw(), new TypeToken<Casden>() {}.getType());
                            items.add(casden);
                        }
                        else if (item.type.equalsIgnoreCase("POSTE")) {
                            // A POSTE raw holds both an Account and a Poste. The Poste is filled
                            // with the account's number, PEA flag, holder name and the item's
                            // balances, so it can stand alone in the list.
                            MyAccountRaw post = new Gson().fromJson(item.getRaw(), new TypeToken<MyAccountRaw>() {}.getType());
                            Account compte = post.compte;
                            Poste poste = post.poste;
                            poste.comptePEA = compte.comptePEA;
                            // Both numero and numeroCompte get the account number. numeroCompte is
                            // the key the second pass uses to pair postes that belong to the same
                            // account.
                            poste.numero = poste.numeroCompte = compte.numero;
                            poste.numeroFormate = compte.numeroFormate;
                            poste.account = compte;
                            poste.soldeEnEuro = item.soldeEnEuros;
                            poste.soldeEnDevise = item.soldeEnDevise;
                            poste.accountTitulaire = compte.intitule;

                            // Operations parsed inside the raw are kept. Only when there are none
                            // are the item's operations copied in, and a null item list leaves an
                            // empty list.
                            if (poste.operations == null || poste.operations.isEmpty()) {
                                poste.operations = new ArrayList<>();
                                if (item.operations != null)
                                    for (Operation o : item.operations) {
                                        poste.operations.add(o);
                                    }
                            }

                            // The first BRED poste with codeNature '000' is stored on the current
                            // user as posteRef. Later ones do not replace it.
                            if (myAccount.bred && poste.codeNature.equalsIgnoreCase("000")) {
                                User user = UserManager.getUser();
                                if (user != null && user.posteRef == null) {
                                    UserManager.getUser().posteRef = poste;
                                }
                            }

                            // Holders get an empty holder label and other owners get the account's
                            // intitule. A non-empty idMandant outside a bredPM bank forces the
                            // intitule back in below.
                            if (!ownerItems.type.equalsIgnoreCase("TITULAIRE")) {
                                poste.libelleTitulaire = compte.intitule;
                            }
                            else {
                                poste.libelleTitulaire = "";
                            }

                            poste.bankName = myAccount.bankName;

                            if (poste.codeNature.equalsIgnoreCase("999")) {
                                poste.libelle = "Portefeuille Titres";
                            }

                            if (compte.idMandant != null && !compte.idMandant.isEmpty() && !myAccount.bredPM) {
                                poste.libelleTitulaire = compte.intitule;
                            }

                            items.add(poste);
                        }
                        else if (item.type.equalsIgnoreCase("PRET")) {
                            if (item.getRaw() != null) {
                                Loan loan = new Gson().fromJson(item.getRaw(), new TypeToken<Loan>() {}.getType());
                                items.add(loan);
                            }
                        }
                        else if (item.type.equalsIgnoreCase("AGREGATEUR")) {
                            if (item.getRaw() != null) {
                                AccountAggregatorBankInfo bankInfo = new Gson().fromJson(item.getRaw(), new TypeToken<AccountAggregatorBankInfo>() {}.getType());
                                // Aggregator entries record their id on the bank entry and copy
                                // the bank's identifiers, so an entry can be traced back to its
                                // connection.
                                myCompte.AgregatorListId.add(bankInfo.id);
                                bankInfo.name = bankInfo.libellePoste;
                                bankInfo.accountGroupName = myAccount.bankName;
                                bankInfo.fid = myAccount.fid;
                                bankInfo.bankId = myAccount.bankId;
                                bankInfo.migrationId = myAccount.migrationId;
                                bankInfo.bibank = myAccount.bibank;
                                bankInfo.currentBalance = SommeNumberFormat.formatMoney(Double.valueOf(bankInfo.solde));
                                String date = null;

                                // dateSolde is used as epoch milliseconds. A value of zero or less
                                // leaves currentBalanceDate null, and a positive one is shown as
                                // dd/MM/yyyy in the French locale.
                                if (bankInfo.dateSolde > 0) {

                                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
                                    Date date1 = new Date(bankInfo.dateSolde);

                                    date = formatter.format(date1);

                                }
                                bankInfo.currentBalanceDate = date;
                                myCompte.isLinxo = myAccount.linxoBank;
                                items.add(bankInfo);
                                compteur++;
                            }
                        }
                        compteur++;
                    }
                    // drop the title when the section has no items
                    if (compteur == 0)
                        items.remove(items.size() - 1);
                }

            }

            ArrayList<Object> itemsFiltered = new ArrayList<>();


            Operation opOut;

            // Second pass over the collected rows. Objects are copied in order into itemsFiltered,
            // except postes with codeNature '050' or '522'. Those are put back later next to their
            // linked account, or by a matching card poste.
            for (Object object : items) {
                boolean isGood = true;
                boolean isPoste = object instanceof Poste;
                if (isPoste) {
                    Poste poste = (Poste) object;
                    if (poste.codeNature.equalsIgnoreCase("050") ||
                        poste.codeNature.equalsIgnoreCase("522")) {
                        isGood = false;
                    }
                }

                if (isGood)
                    itemsFiltered.add(object);

                // Only postes reach the pairing logic below. Each codeNature branch searches the
                // full items list for postes with the same numeroCompte.
                if (!(object instanceof AccountAggregatorBankInfo) && isPoste) {
                    Poste poste = (Poste) object;

                    // A '999' securities poste on a PEA account is followed by a valuation
                    // operation, an optional coupons operation and a "Liquidités disponibles"
                    // operation for each matching '000' cash poste. The cash balance is added to
                    // montantTitres, and the poste takes the account's label.
                    if (poste.codeNature.equalsIgnoreCase("999") && poste.comptePEA) {
                        Calendar datec = Calendar.getInstance();
                        datec.setTime(new Date(poste.dateTitres));

                        opOut = new Operation();
                        // Calendar.MONTH is zero-based, so it is shifted by one and zero-padded
                        // below 9. For example, day 5 of month index 2 gives "5/03" and month
                        // index 10 gives "11". The day itself is not padded.
                        opOut.libelle = poste.libelle + " Val .au " + datec.get(Calendar.DAY_OF_MONTH) + "/" + (datec.get(Calendar.MONTH) < 9 ? "0" + (datec.get(Calendar.MONTH) + 1) : (datec.get(Calendar.MONTH) + 1));
                        opOut.montant = poste.montantTitres.valeur;
                        itemsFiltered.add(opOut);
                        opOut.posteRef = poste;
                        poste.libelle = poste.account.libelle;

                        if (poste.montantCoupons.valeur > 0) {
                            datec.setTime(new Date(poste.dateCoupons));

                            opOut = new Operation();
                            opOut.libelle = "Coupons crédités depuis " + datec.get(Calendar.DAY_OF_MONTH) + "/" + (datec.get(Calendar.MONTH) < 9 ? "0" + (datec.get(Calendar.MONTH) + 1) : (datec.get(Calendar.MONTH) + 1));
                            opOut.montant = poste.montantCoupons.valeur;
                            itemsFiltered.add(opOut);
                            opOut.posteRef = poste;
                        }

                        for (Object otherItem : items) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if (otherPoste.codeNature.equalsIgnoreCase("000") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte)) {
                                    otherPoste.libelle = "Liquidités disponibles";
                                    opOut = new Operation();
                                    opOut.libelle = otherPoste.libelle;
                                    opOut.montant = otherPoste.solde.valeur;
                                    poste.montantTitres.valeur += otherPoste.solde.valeur;
                                    itemsFiltered.add(opOut);
                                    opOut.posteRef = otherPoste;
                                }
                            }
                        }

                        // Marks the last operation emitted for this securities group. That is the
                        // last liquidity line if any matched, otherwise the coupons or valuation
                        // line.
                        opOut.end = 1;
                    }

                    // A deferred card poste ('050'/'522') takes the operations of its linked
                    // account. When a matching '000' poste is already in itemsFiltered, the steps
                    // below reorder the list, with the card's own operations first cleared.
                    if (poste.codeNature.equalsIgnoreCase("050") || poste.codeNature.equalsIgnoreCase("522")) {
                        poste.operations = null;
                        for (Object otherItem : items) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if ((otherPoste.codeNature.equalsIgnoreCase("000") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte)) && itemsFiltered.contains(otherPoste)) {
                                    // The card poste was filtered out, so remove is a no-op and it
                                    // is inserted before the '000' poste. The '000' poste is then
                                    // moved in front of it. Tracing [X, P000, Y] gives [X, P000,
                                    // Card, Y], with a date header then placed just before Card.
                                    itemsFiltered.remove(poste);
                                    itemsFiltered.add(itemsFiltered.indexOf(otherPoste), poste);
                                    itemsFiltered.remove(otherPoste);
                                    itemsFiltered.add(itemsFiltered.indexOf(poste), otherPoste);
                                    poste.operations = otherPoste.operations;
                                    if (!isDiffPaymentAdded) {
                                        // The date header is labeled with the card's libelle, or
                                        // "Carte bancaire" when that is null. It is skipped once
                                        // isDiffPaymentAdded is set.
                                        MyAccountItems mp = new MyAccountItems(poste.libelle == null ? "Carte bancaire" : poste.libelle, MyAccountItems.TYPE_DATE);
                                        itemsFiltered.add(itemsFiltered.indexOf(poste), mp);
                                    }
                                }


                                // The same reordering is applied against a '011' poste on the same
                                // account, which always gets a date header before the card.
                                if ((otherPoste.codeNature.equalsIgnoreCase("011") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte))) {
                                    itemsFiltered.remove(poste);
                                    itemsFiltered.add(itemsFiltered.indexOf(otherPoste), poste);
                                    itemsFiltered.remove(otherPoste);
                                    itemsFiltered.add(itemsFiltered.indexOf(poste), otherPoste);
                                    poste.operations = otherPoste.operations;

                                    MyAccountItems mp = new MyAccountItems(poste.libelle == null ? "Carte bancaire" : poste.libelle, MyAccountItems.TYPE_DATE);
                                    itemsFiltered.add(itemsFiltered.indexOf(poste), mp);
                                }


                            }
                        }
                    }

                    // A '011' card poste takes over the operations of the '000' account with the
                    // same number and shares its card totals with that account. The '000' poste is
                    // moved directly before the card with a date header between them. Matching
                    // '050'/'522' postes and the account's operations are then appended after it.
                    if (poste.codeNature.equalsIgnoreCase("011")) {
                        poste.operations = null;
                        for (Object otherItem : items) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if ((otherPoste.codeNature.equalsIgnoreCase("000") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte))) {
                                    isDiffPaymentAdded = true;

                                    if (otherPoste.operations != null && !otherPoste.operations.isEmpty())
                                        poste.operations = otherPoste.operations;
                                    // The card totals are copied to the '000' poste, so the
                                    // account row can show them even though its own operations are
                                    // listed under the card.
                                    otherPoste.montantCarte10 = poste.montantCarte10;
                                    otherPoste.montantCarteMois = poste.montantCarteMois;
                                    if (otherPoste.operations != null && !otherPoste.operations.isEmpty()) {

                                        otherPoste.operationsDetails = getOperations(otherPoste);
                                    }
                                    itemsFiltered.remove(otherPoste);

                                    itemsFiltered.add(itemsFiltered.indexOf(poste), otherPoste);
                                    MyAccountItems mp = new MyAccountItems();
                                    mp.libelle = poste.libelle == null ? "Carte bancaire" : poste.libelle;
                                    mp.itemType = MyAccountItems.TYPE_DATE;
                                    itemsFiltered.add(itemsFiltered.indexOf(poste), mp);

                                    for (Object hiddenItem : items) {
                                        if (hiddenItem instanceof Poste) {
                                            Poste hiddenPoste = (Poste) hiddenItem;
                                            if ((hiddenPoste.codeNature.equalsIgnoreCase("050") || hiddenPoste.codeNature.equalsIgnoreCase("522")) && hiddenPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte)) {
                                                itemsFiltered.add(hiddenPoste);
                                            }
                                        }
                                    }
                                    if (otherPoste.operations != null && !otherPoste.operations.isEmpty())
                                        itemsFiltered.addAll(getOperations(otherPoste));
                                }
                            }
                        }
                    }

                    if (poste.codeNature.equalsIgnoreCase("000")) {
                        // Stays true only when no '011' card shares this account number and, for a
                        // PEA account, no '999' securities poste does either. Only then are the
                        // account's operations listed after it.
                        boolean hasCard = true;
                        for (Object otherItem : items) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if (otherPoste.codeNature.equalsIgnoreCase("011") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte)) {
                                    poste.montantCarte10 = otherPoste.montantCarte10;
                                    poste.montantCarteMois = otherPoste.montantCarteMois;
                                    hasCard = false;
                                    // The card's operations are cleared here, so the linked
                                    // account's operations are not listed twice.
                                    otherPoste.operations = null;
                                }
                                if (poste.comptePEA && otherPoste.codeNature.equalsIgnoreCase("999") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte)) {
                                    hasCard = false;
                                }
                            }
                        }

                        if (poste.comptePEA) {
                            boolean isTitre = false;
                            for (Object otherItem : items) {
                                if (otherItem instanceof Poste) {
                                    Poste otherPoste = (Poste) otherItem;
                                    if (otherPoste.codeNature.equalsIgnoreCase("999") && otherPoste.numeroCompte.equalsIgnoreCase(poste.numeroCompte)) {
                                        isTitre = true;
                                    }
                                }
                            }
                            // A PEA cash poste is dropped when a '999' securities poste covers it,
                            // since that poste already reports it as liquidity.
                            if (isTitre) {
                                itemsFiltered.remove(poste);
                            }
                            else {
                                // Otherwise the PEA cash poste is turned into a securities poste:
                                // codeNature becomes '999', montantTitres points at its solde, and
                                // it gets a single "Liquidités disponibles" operation marked as
                                // the group's end.
                                poste.libelle = poste.account.libelle;
                                poste.libelleTitulaire = poste.accountTitulaire;
                                poste.withPostePortefeuille = false;
                                Operation operation = new Operation();
                                operation.libelle = "Liquidités disponibles";
                                operation.montant = poste.solde.valeur;
                                poste.codeNature = "999";
                                poste.montantTitres = poste.solde;
                                itemsFiltered.add(operation);
                                operation.posteRef = poste;
                                operation.end = 1;
                            }
                        }

                        if (!poste.comptePEA && hasCard && poste.operations != null && !poste.operations.isEmpty()) {
                            // getOperations is called twice: once for the rows appended to the
                            // list and once for operationsDetails on the poste.
                            itemsFiltered.addAll(getOperations(poste));
                            poste.operationsDetails = getOperations(poste);
                        }

                    }

                }
            }

            // The bank entry itself goes first, so consumers find the bank summary at index 0
            // followed by its rows.
            itemsFiltered.add(0, myCompte);
            myCompte.items = itemsFiltered;

            myCompAccList.add(myCompte);
        }
        return myCompAccList;
    }


}
