/*
 * Turns the all-banks account payload into one flat, ordered list of display rows, headed by a
 * summary object. AllBank first groups each bank's owner items under a header name and, inside it,
 * by element type, parsing each item's raw JSON into a life insurance, poste, loan, aggregator or
 * pot object. A second pass walks each header's objects to place card, securities and cash postes
 * next to one another and to append recent operations through the inherited getOperations.
 * getSituation and searchTypeAndMerge build the per-type recap, summing balances of the same type
 * across banks.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorBankInfo;
import fr.galsavio.fr.data.models.EpargneConnectee.ECBredy;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceContract;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.SituationRecap;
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
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Inherits posteComparatorByDate and getOperations from ParseAllInOne; every member here is
 * static.
 */
public class ParseAllBankPart extends ParseAllInOne {

    /**
     * Returns a MyAccountsInfos whose items list starts with that same object, followed by each
     * header's rows in the order the headers were first met. The first pass fills mapHeader and
     * the second pass reads it. Input objects are changed in place: items get bankName, null
     * element types become "inconnu", and poste operation lists are sorted or replaced.
     */
    public static MyAccountsInfos AllBank(MyAccounts myAccounts) {
        ArrayList<MyAccountItems> accountNewItems = new ArrayList();
        // Maps a header name to a map holding "account" (type to its list of parsed objects, plus
        // "#REF#"+type to the merged element) and "keys" (types in first-seen order); headers
        // keeps the header names in insertion order for the second pass.
        LinkedHashMap<String, LinkedHashMap<String, Object>> mapHeader = new LinkedHashMap<>();
        ArrayList<String> headers = new ArrayList<>();
        if (myAccounts.banques != null) {
            for (MyAccount banques : myAccounts.banques) {
                for (MyAccountOwnerItems ownerItem : banques.ownerItems) {
                    String name = "";
                    // Every TITULAIRE owner, from any bank, shares the header "Mes Comptes BRED";
                    // other owners are grouped by intitule, with null going to "Autres", so owners
                    // of different banks with the same intitule share one header.
                    if (ownerItem.type.equalsIgnoreCase("TITULAIRE")) {
                        name = "Mes Comptes " + "BRED";
                    } else {
                        name = ownerItem.intitule == null ? "Autres" : ownerItem.intitule;
                    }
                    LinkedHashMap<String, Object> mapType;
                    ArrayList<String> secondHeader;
                    // Looking the header up first lets later owners with the same name add to the
                    // same type map and key list instead of replacing them.
                    LinkedHashMap<String, Object> typeObj = mapHeader.get(name);
                    if (typeObj != null) {
                        mapType = (LinkedHashMap<String, Object>) typeObj.get("account");
                        secondHeader = (ArrayList<String>) typeObj.get("keys");
                    } else {
                        mapType = new LinkedHashMap<>();
                        secondHeader = new ArrayList<>();
                        typeObj = new LinkedHashMap<>();
                        typeObj.put("account", mapType);
                        typeObj.put("keys", secondHeader);
                        mapHeader.put(name, typeObj);
                        headers.add(name);
                    }
                    for (MyAccountElements elp : ownerItem.elements) {
                        // The null type is replaced on the input element itself, so getSituation
                        // later sees "inconnu" too.
                        if (elp.type == null) {
                            elp.type = "inconnu";
                        }
                        ArrayList<Object> accounts;
                        MyAccountElements elem;
                        // "#REF#" + type holds the merged header element for that type
                        if (!mapType.containsKey(elp.type) || mapType.get(elp.type) == null) {
                            // First element of this type under this header: start its object list
                            // and a merged header element copying libelle, global and type. Its
                            // items join the merged element only when inGlobalBalance is set.
                            accounts = new ArrayList<>();
                            mapType.put(elp.type, accounts);
                            elem = new MyAccountElements();
                            elem.libelle = elp.libelle == null ? "" : elp.libelle;
                            elem.global = elp.global;
                            elem.type = elp.type;
                            elem.items = new ArrayList<>();

                            for (MyAccountItems it : elp.items) {
                                it.bankName = banques.bankName;
                            }
                            if (elp.inGlobalBalance) {
                                elem.items.addAll(elp.items);
                            }
                            mapType.put("#REF#" + elp.type, elem);
                            secondHeader.add(elp.type);
                        } else {
                            // Later element of the same type: its global is added to the merged
                            // one even when inGlobalBalance is false, e.g. 1200.0 then 300.0 gives
                            // 1500.0, while its items are appended only when the flag is set.
                            elem = (MyAccountElements) mapType.get("#REF#" + elp.type);
                            elem.global += elp.global;
                            for (MyAccountItems it : elp.items) {
                                it.bankName = banques.bankName;
                            }
                            if (elp.inGlobalBalance) {
                                elem.items.addAll(elp.items);
                            }
                            accounts = (ArrayList<Object>) mapType.get(elp.type);
                        }

                        // Each item is parsed from its raw JSON according to its type, compared
                        // case-insensitively; items without a raw payload, or with a type not
                        // matched below, add nothing to the type's object list.
                        for (MyAccountItems aItem : elp.items) {
                            if (aItem.type.equalsIgnoreCase("ASSURANCEVIE")) {
                                if (aItem.getRaw() != null) {
                                    LifeInsurance mes = new Gson().fromJson(aItem.getRaw(), new TypeToken<LifeInsurance>() {
                                    }.getType());
                                    accounts.add(mes);
                                    // A life insurance is followed in the list by each of its
                                    // contracts, each pointing back to it through lifeSafeRef.
                                    for (LifeInsuranceContract ctr : mes.avoirs.contrats) {
                                        ctr.lifeSafeRef = mes;
                                        accounts.add(ctr);
                                    }
                                }
                            } else if (aItem.type.equalsIgnoreCase("POSTE") && aItem.getRaw() != null) {
                                // Like the other types, POSTE is skipped without a raw payload; a
                                // missing compte/poste inside it fails here.
                                MyAccountRaw myAccountRaw = new Gson().fromJson(aItem.getRaw(), new TypeToken<MyAccountRaw>() {
                                }.getType());
                                Account account = myAccountRaw.compte;

                                Poste poste = myAccountRaw.poste;

                                // The poste takes its titles, numbers, status, PEA flag and labels
                                // from the account, and its euro and currency balances from the
                                // item; numeroCompte is the value the second pass matches postes
                                // on.
                                poste.accountTitulaire = account.intitule;
                                poste.comptePEA = account.comptePEA;
                                poste.numero = poste.numeroCompte = account.numero;
                                poste.numeroFormate = account.numeroFormate;
                                poste.libelleTitulaire = account.intitule;
                                poste.bankName = banques.bankName;
                                poste.account = account;
                                poste.statut = account.statut;
                                poste.libelleCompte = account.libelle;
                                poste.soldeEnEuro = aItem.soldeEnEuros;
                                poste.soldeEnDevise = aItem.soldeEnDevise;

                                // The item's operations are used only when the raw poste has none;
                                // either way the list ends up sorted newest first.
                                if (poste.operations == null || poste.operations.isEmpty()) {
                                    poste.operations = new ArrayList<>();

                                    if (aItem.operations != null) {
                                        for (Operation op : aItem.operations) {
                                            poste.operations.add(op);
                                        }
                                    }

                                    Collections.sort(poste.operations, posteComparatorByDate());
                                } else {
                                    Collections.sort(poste.operations, posteComparatorByDate());
                                }

                                // soldeIntraday is the sum of the intraday amounts, e.g. -20.0 and
                                // -5.5 give -25.5.
                                double intradayTotal = 0d;
                                for (Operation op : poste.operations) {
                                    if (op.intraday) {
                                        intradayTotal += op.montant;
                                    }
                                }
                                poste.soldeIntraday = intradayTotal;

                                // A nonempty idMandant replaces the label; nature 999 then
                                // overrides it with "Portefeuille Titres", which the second pass
                                // uses as the start of the valuation row.
                                if (account.idMandant != null && !account.idMandant.isEmpty()) {
                                    poste.libelle = account.idMandant;
                                }

                                if (poste.codeNature.equalsIgnoreCase("999")) {
                                    poste.libelle = "Portefeuille Titres";
                                }

                                accounts.add(poste);

                            } else if (aItem.type.equalsIgnoreCase("PRET")) {
                                if (aItem.getRaw() != null) {
                                    accounts.add(new Gson().fromJson(aItem.getRaw(), new TypeToken<Loan>() {
                                    }.getType()));
                                }
                            } else if (aItem.type.equalsIgnoreCase("AGREGATEUR")) {
                                if (aItem.getRaw() != null) {
                                    AccountAggregatorBankInfo info = new Gson().fromJson(aItem.getRaw(), new TypeToken<AccountAggregatorBankInfo>() {
                                    }.getType());
                                    info.name = info.libellePoste;
                                    info.accountGroupName = banques.bankName;
                                    // The balance is formatted by SommeNumberFormat; a dateSolde
                                    // of zero or less leaves the date null, otherwise it is shown
                                    // as dd/MM/yyyy.
                                    info.currentBalance = SommeNumberFormat.formatMoney(info.solde);

                                    info.currentBalanceDate = info.dateSolde > 0 ? new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(new Date(info.dateSolde)) : null;

                                    accounts.add(info);
                                }
                            } else if (aItem.type.equalsIgnoreCase("CAGNOTTE")) {
                                if (aItem.getRaw() != null) {
                                    ECBredy bredy = new Gson().fromJson(aItem.getRaw(), new TypeToken<ECBredy>() {
                                    }.getType());
                                    // The pot's holder is taken from the owner item's intitule
                                    // rather than from the bank.
                                    bredy.titulaire = ownerItem.intitule;
                                    accounts.add(bredy);
                                }

                            }
                        }

                    }
                }
            }
        }
        // Second pass: for each header in insertion order, build headerItems (a grey header per
        // type followed by that type's objects), then copy them into finalItems while regrouping
        // postes.
        ArrayList<Object> finaleItems = new ArrayList<>();
        for (String head : headers) {
            LinkedHashMap<String, Object> obj = mapHeader.get(head);
            LinkedHashMap<String, Object> mapType = (LinkedHashMap<String, Object>) obj.get("account");
            ArrayList<String> secondHeader = (ArrayList<String>) obj.get("keys");
            ArrayList<Object> headerItems = new ArrayList<>();
            for (String type : secondHeader) {
                // Keys hold only element types, so this skips just a type whose own name contains
                // "#REF#", which would clash with the merged-element keys.
                if (type.contains("#REF#")) {
                    continue;
                }
                MyAccountElements elem = (MyAccountElements) mapType.get("#REF#" + type);
                if (elem != null) {
                    MyAccountItems myAccountItems = new MyAccountItems();
                    myAccountItems.libelle = elem.libelle == null ? "" : elem.libelle;
                    myAccountItems.global = elem.global;
                    myAccountItems.itemType = MyAccountItems.TYPE_HEADER_GREY;
                    // This test uses " BRED" with a leading space while the blue header below uses
                    // "BRED" alone, so an other-owner name containing BRED without a preceding
                    // space gets "nameOther" here but "name" below.
                    myAccountItems.type = head.contains(" BRED") ? "name" : "nameOther";
                    headerItems.add(myAccountItems);
                    headerItems.addAll((ArrayList<Object>) mapType.get(type));
                }
            }


            ArrayList<Object> finalItems = new ArrayList<>();
            // Removing "BRED" leaves "Mes Comptes " with a trailing space as the blue title; the
            // removal applies to any header name that contains it.
            String head2 = head.replace("BRED", "");
            MyAccountItems item = new MyAccountItems();
            item.libelle = head2;
            item.itemType = MyAccountItems.TYPE_HEADER_BLUE;
            item.type = head.contains("BRED") ? "name" : "nameOther";
            finalItems.add(item);

            // Rows are appended in headerItems order, but card (011) and cash (000) postes sharing
            // an account number are moved or inserted around each other, so finalItems can be
            // reordered while this loop runs.
            for (Object headerItem : headerItems) {
                boolean visible = true;

                if (headerItem instanceof Poste) {
                    Poste it = (Poste) headerItem;

                    // Natures "050" and "522" are hidden here and re-inserted after their matching
                    // "011" card poste sharing the same account number. A poste already placed (a
                    // "000" moved before a card poste that came first) is not added again.
                    if (it.codeNature.equalsIgnoreCase("050") || it.codeNature.equalsIgnoreCase("522") || finalItems.contains(it)) {
                        visible = false;
                    }
                }


                if (visible) {
                    finalItems.add(headerItem);
                }



                if (headerItem instanceof Poste) {
                    Poste itemsPoste = (Poste) headerItem;
                    // A securities poste (999) on a PEA gets a valuation row: e.g. label
                    // "Portefeuille Titres" and dateTitres on 5 March give "Portefeuille Titres
                    // Val .au 5/03", because Calendar months start at 0 and months before October
                    // are zero-padded while the day is not. The label is then reset to the account
                    // label.
                    if (itemsPoste.codeNature.equalsIgnoreCase("999") && itemsPoste.comptePEA) {

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(itemsPoste.dateTitres));
                        Operation opPTF = new Operation();
                        opPTF.libelle = itemsPoste.libelle + " Val .au " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) < 9 ? "0" + (cal.get(Calendar.MONTH) + 1) : cal.get(Calendar.MONTH) + 1);
                        opPTF.montant = itemsPoste.montantTitres.valeur;
                        finalItems.add(opPTF);
                        opPTF.posteRef = itemsPoste;
                        itemsPoste.libelle = itemsPoste.libelleCompte;
                        // A coupons row is added only for a positive coupons amount, dated from
                        // dateCoupons in the same day/month form.
                        if (itemsPoste.montantCoupons.valeur > 0) {
                            cal.setTime(new Date(itemsPoste.dateCoupons));
                            opPTF = new Operation();
                            opPTF.libelle = "Coupons crédités depuis " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) < 9 ? "0" + (cal.get(Calendar.MONTH) + 1) : cal.get(Calendar.MONTH) + 1);
                            opPTF.montant = itemsPoste.montantCoupons.valeur;
                            finalItems.add(opPTF);
                            opPTF.posteRef = itemsPoste;
                        }

                        // Each cash poste (000) with the same account number becomes a "Liquidités
                        // disponibles" row, and its balance is added to montantTitres, e.g. 8000.0
                        // of securities plus 500.0 cash gives 8500.0; a PEA cash poste is then
                        // dropped in its own 000 step.
                        for (Object otherItem : headerItems) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if (otherPoste.codeNature.equalsIgnoreCase("000") && otherPoste.numeroCompte.equalsIgnoreCase(itemsPoste.numeroCompte)) {
                                    otherPoste.libelle = "Liquidités disponibles";
                                    opPTF = new Operation();
                                    opPTF.libelle = otherPoste.libelle;
                                    opPTF.montant = otherPoste.solde.valeur;
                                    itemsPoste.montantTitres.valeur += otherPoste.solde.valeur;
                                    finalItems.add(opPTF);
                                    opPTF.posteRef = otherPoste;
                                }
                            }
                        }
                    }

                    // A card poste (011) is listed under its account's cash poste: its own
                    // operations are dropped, it takes the cash poste's operations when there are
                    // any, and it passes its card amounts on to the cash poste.
                    if (itemsPoste.codeNature.equalsIgnoreCase("011")) {
                        itemsPoste.operations = null;
                        for (Object otherItem : headerItems) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if (otherPoste.codeNature.equalsIgnoreCase("000") && otherPoste.numeroCompte.equalsIgnoreCase(itemsPoste.numeroCompte)) {
                                    if (otherPoste.operations != null && !otherPoste.operations.isEmpty()) {
                                        itemsPoste.operations = otherPoste.operations;
                                    }
                                    otherPoste.montantCarte10 = itemsPoste.montantCarte10;
                                    otherPoste.montantCarteMois = itemsPoste.montantCarteMois;
                                    // The cash poste is moved to just before the card, then a
                                    // date-type label row is inserted between them, giving: cash
                                    // poste, card label ("Carte bancaire" when the card has no
                                    // libelle), card poste.
                                    finalItems.remove(otherPoste);
                                    finalItems.add(finalItems.indexOf(itemsPoste), otherPoste);
                                    MyAccountItems itemsCARTE = new MyAccountItems();
                                    itemsCARTE.libelle = itemsPoste.libelle == null ? "Carte bancaire" : itemsPoste.libelle;
                                    itemsCARTE.itemType = MyAccountItems.TYPE_DATE;
                                    finalItems.add(finalItems.indexOf(itemsPoste), itemsCARTE);
                                    // The 050 and 522 postes hidden earlier are appended after the
                                    // card when their account number matches, followed by the cash
                                    // poste's recent operations.
                                    for (Object hiddenItem : headerItems) {
                                        if (hiddenItem instanceof Poste) {
                                            Poste hiddenPoste = (Poste) hiddenItem;
                                            if (hiddenPoste.codeNature.equalsIgnoreCase("050") || hiddenPoste.codeNature.equalsIgnoreCase("522")) {
                                                if (hiddenPoste.numeroCompte.equalsIgnoreCase(itemsPoste.numeroCompte)) {
                                                    finalItems.add(hiddenPoste);
                                                }
                                            }
                                        }
                                    }
                                    if (otherPoste.operations != null && !otherPoste.operations.isEmpty()) {
                                        finalItems.addAll(getOperations(otherPoste));
                                    }
                                }
                            }
                        }
                    }

                    // Cash poste (000): its operations are listed here only if it is not a PEA and
                    // no card shares its account number. A matching card has its operations set to
                    // null and hands over its card amounts, so either way the operations appear
                    // once, after the card.
                    if (itemsPoste.codeNature.equalsIgnoreCase("000")) {
                        boolean showOperations = true;
                        for (Object otherItem : headerItems) {
                            if (otherItem instanceof Poste) {
                                Poste otherPoste = (Poste) otherItem;
                                if (otherPoste.codeNature.equalsIgnoreCase("011") && otherPoste.numeroCompte.equalsIgnoreCase(itemsPoste.numeroCompte)) {
                                    itemsPoste.montantCarte10 = otherPoste.montantCarte10;
                                    itemsPoste.montantCarteMois = otherPoste.montantCarteMois;
                                    otherPoste.operations = null;
                                    showOperations = false;
                                }

                                if (itemsPoste.comptePEA) {
                                    if (otherPoste.codeNature.equalsIgnoreCase("999") && otherPoste.numeroCompte.equalsIgnoreCase(itemsPoste.numeroCompte)) {
                                        showOperations = false;
                                    }
                                }
                            }
                        }
                        if (!itemsPoste.comptePEA && showOperations) {
                            if (itemsPoste.operations != null && !itemsPoste.operations.isEmpty()) {
                                finalItems.addAll(getOperations(itemsPoste));
                            }
                        }

                        // A PEA cash poste is removed when a 999 poste of the same account exists,
                        // its balance already shown in that poste's rows; otherwise it becomes a
                        // portfolio poste with one "Liquidités disponibles" row.
                        if (itemsPoste.comptePEA) {
                            boolean toDeleted = false;
                            for (Object otherItem : headerItems) {
                                if (otherItem instanceof Poste) {
                                    Poste otherPoste = (Poste) otherItem;
                                    if (otherPoste.codeNature.equalsIgnoreCase("999") && otherPoste.numeroCompte.equalsIgnoreCase(itemsPoste.numeroCompte)) {
                                        toDeleted = true;
                                    }
                                }
                            }
                            if (toDeleted) {
                                finalItems.remove(itemsPoste);
                            } else {
                                itemsPoste.libelle = itemsPoste.libelleCompte;
                                itemsPoste.libelleTitulaire = itemsPoste.accountTitulaire;
                                itemsPoste.withPostePortefeuille = false;
                                Operation opPTF = new Operation();
                                opPTF.libelle = "Liquidités disponibles";
                                opPTF.montant = itemsPoste.solde.valeur;
                                itemsPoste.libelle = itemsPoste.libelleCompte;
                                itemsPoste.libelleTitulaire = itemsPoste.accountTitulaire;
                                itemsPoste.withPostePortefeuille = false;
                                // The nature becomes 999 after this poste's own 999 step has run,
                                // so it gets no valuation row, but later scans of headerItems in
                                // this header treat it as 999.
                                itemsPoste.codeNature = "999";
                                finalItems.add(opPTF);
                                opPTF.posteRef = itemsPoste;
                            }
                        }

                    }
                }
            }
            finaleItems.addAll(finalItems);
        }
        // The grand total sums each bank's own global, not the merged per-type values, and is
        // shown formatted with a euro sign.
        double allGlobal = 0d;
        // A null banques list counts as no banks here, as in the loop above.
        for (MyAccount acc : myAccounts.banques != null ? myAccounts.banques : new ArrayList<MyAccount>()) {
            allGlobal += acc.global;
        }
        MyAccountsInfos myAccountsInfos = new MyAccountsInfos();
        myAccountsInfos.type = MyAccountsInfos.TYPE_ALL_BANK;
        myAccountsInfos.global = SommeNumberFormat.formatMoney(allGlobal) + " €";
        // getSituation gets a copy of the bank list, or null when there is none, which yields an
        // empty recap.
        myAccountsInfos.situation = getSituation(myAccounts.banques == null ? null : new ArrayList<MyAccount>(myAccounts.banques));

        myAccountsInfos.bankName = "allbank";
        // The summary goes to index 0 of the same list it then holds as items, so that list
        // contains its own owner.
        finaleItems.add(0, myAccountsInfos);
        myAccountsInfos.items = finaleItems;
        return myAccountsInfos;
    }

    /**
     * Builds the per-type recap across banks; null or fewer than two banks give an empty list. A
     * bank flagged bred counts only its first owner item, while other banks count every owner
     * item. Only elements with inGlobalBalance are kept, as copies that share the original items
     * list.
     */
    public static ArrayList<SituationRecap> getSituation(ArrayList<MyAccount> accountHeaderItemArrayList) {

        ArrayList<MyAccountElements> arrayList = new ArrayList<>();
        if ((accountHeaderItemArrayList == null) || accountHeaderItemArrayList.size() <= 1) {
            return new ArrayList<>();
        }

        for (MyAccount accountHeader : accountHeaderItemArrayList) {

            if (accountHeader.bred) {

                if (accountHeader.ownerItems == null || accountHeader.ownerItems.isEmpty()) {
                    continue;
                }
                MyAccountOwnerItems myAccountOwnerItems = accountHeader.ownerItems.get(0);
                for (MyAccountElements myAccountElements : myAccountOwnerItems.elements) {
                    if (myAccountElements.inGlobalBalance) {

                        MyAccountElements element = new MyAccountElements();
                        element.bankName = accountHeader.bankName;
                        element.type = myAccountElements.type;
                        element.global = myAccountElements.global;
                        element.inGlobalBalance = myAccountElements.inGlobalBalance;
                        element.items = myAccountElements.items;
                        element.libelle = myAccountElements.libelle;
                        arrayList.add(element);
                    }
                }
                continue;
            }
            for (MyAccountOwnerItems myAccountOwnerItems : accountHeader.ownerItems) {
                for (MyAccountElements myAccountElements : myAccountOwnerItems.elements) {

                    if (myAccountElements.inGlobalBalance) {

                        MyAccountElements element = new MyAccountElements();
                        element.bankName = accountHeader.bankName;
                        element.type = myAccountElements.type;
                        element.global = myAccountElements.global;
                        element.inGlobalBalance = myAccountElements.inGlobalBalance;
                        element.items = myAccountElements.items;
                        element.libelle = myAccountElements.libelle;
                        arrayList.add(element);
                    }
                }
            }
        }

        ArrayList<MyAccountElements> sortedArray = new ArrayList<>();
        ArrayList<String> nameList = new ArrayList<>();

        // Distinct types are collected case-insensitively in first-seen order, so "COMPTE" and
        // "compte" form one entry named by whichever came first.
        for (MyAccountElements element : arrayList) {
            boolean contain = false;

            for (String name : nameList) {
                if (name.equalsIgnoreCase(element.type)) {
                    contain = true;
                }
            }
            if (!contain) {
                nameList.add(element.type);
            }
        }

        for (String name : nameList) {
            // Each type is merged across banks, e.g. 100.0 at one bank and 50.0 at another give
            // one element of 150.0 with both item lists joined.
            MyAccountElements element = searchTypeAndMerge(arrayList, name);
            if (element != null) {
                sortedArray.add(element);
            }

        }


        ArrayList<SituationRecap> situationRecapArrayList = new ArrayList<>();
        for (MyAccountElements element : sortedArray) {
            SituationRecap situationRecap = new SituationRecap();
            situationRecap.elements = element;
            // Recap items stay at their default when the merged element has no items; otherwise
            // they are a separate copy.
            if (element.items != null && !element.items.isEmpty()) {
                situationRecap.items = new ArrayList<>();
                situationRecap.items.addAll(element.items);
            }
            situationRecapArrayList.add(situationRecap);
        }

        return situationRecapArrayList;

    }

    /**
     * Returns null when no element matches the type case-insensitively. Otherwise it overwrites
     * the first match's global with the sum and its items with all matches' items joined, skipping
     * null lists; the first match is changed in place, which in getSituation touches only the
     * copies made there.
     */
    public static MyAccountElements searchTypeAndMerge(ArrayList<MyAccountElements> myAccountElements, String type) {

        MyAccountElements currentElement;
        double sum = 0;
        ArrayList<MyAccountItems> accountItems;

        ArrayList<MyAccountElements> elements = new ArrayList<>();
        for (MyAccountElements element : myAccountElements) {
            if (type.equalsIgnoreCase(element.type)) {
                elements.add(element);
            }
        }

        if (elements.isEmpty()) {
            return null;
        }
        currentElement = elements.get(0);
        accountItems = new ArrayList<>();

        for (MyAccountElements element : elements) {

            if (element.items != null) {
                accountItems.addAll(element.items);
            }
            sum += element.global;
        }
        currentElement.global = sum;
        currentElement.items = accountItems;
        return currentElement;
    }

}
