/*
 * Builds the per-bank display lists for the professional accounts screen from a MyAccounts tree. A
 * first pass takes the first bank flagged bred. It records that bank's in-global-balance elements
 * as SituationRecap positions. It also regroups that bank's POSTE items by holder label and
 * element label into a synthetic mandatary bank, which is appended to myAccounts.banques. A second
 * pass turns each bank into a MyAccountsInfos whose flat item list holds owner and element headers
 * plus objects parsed from each item's raw JSON. That list is then rebuilt: postes sharing an
 * account number are paired by codeNature so they can be reordered, share operations and card
 * totals, and receive date titles and recent operation rows.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign.NewDesignUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Account.Account;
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

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Extends ParseAllInOne, from which it uses getOperations and the static getDateString to build
 * operation rows.
 */
public class ParseBankPro extends ParseAllInOne {
    /**
     * Set to true once a 011 poste is matched with a 000 poste of the same account. While it is
     * false, a 050/522 poste matched with a 000 poste also gets a card title inserted. It is never
     * reset here, so it stays true for later calls on the same instance.
     */
    private boolean isDiffPaymentAdded = false;

    public ParseBankPro() {

    }

    /**
     * Returns one MyAccountsInfos per bank in banques order, or an empty list when myAccounts is
     * null. It mutates its input: it appends a bank to myAccounts.banques, writes bankName onto
     * elements and items, and may set the current user's posteRef. The banques, ownerItems,
     * elements and items lists, and each type string, are iterated or compared without null
     * checks, so they must be non-null.
     */
    public ArrayList<MyAccountsInfos> createBankListPro(MyAccounts myAccounts) {
        ArrayList<MyAccountsInfos> financialList = new ArrayList<>();

        ArrayList<Poste> bankProListOfPoste = new ArrayList<>();

        ArrayList<SituationRecap> positions = new ArrayList<>();
        // Groups POSTE items by holder label, then by element label. The LinkedHashMap keeps
        // holders in the order first met, but the inner HashMap gives no ordering guarantee for
        // element groups.
        LinkedHashMap<String, HashMap<String, ArrayList<MyAccountItems>>> map = new LinkedHashMap<>();

        if (myAccounts != null) {

            //Banque Mandants
            for (MyAccount bank : myAccounts.banques) {
                // Only bred banks are merged, and the break below stops the loop after the first
                // one, so at most one mandatary bank is added.
                if (!bank.bred)
                    continue;

                // The synthetic bank is flagged bred and bredPM and reuses the source bank's
                // global amount for its header total.
                MyAccount bankMandatary = new MyAccount();
                bankMandatary.bred = true;
                bankMandatary.bredPM = true;
                bankMandatary.global = bank.global;

                for (MyAccountOwnerItems titulaire : bank.ownerItems) {

                    for (MyAccountElements myAccountElement : titulaire.elements) {

                        // Only elements counted in the global balance become positions. Every
                        // returned MyAccountsInfos later receives this same positions list.
                        if (myAccountElement.inGlobalBalance) {

                            myAccountElement.bankName = bank.bankName;

                            //MERGE situation
                            SituationRecap situationRecap = new SituationRecap();
                            situationRecap.elements = myAccountElement;
                            ArrayList<Object> objectsSituations = new ArrayList<Object>();
                            // Each item is tagged with its bank name before being stored as a
                            // plain Object in the recap.
                            for (MyAccountItems situation : myAccountElement.items) {
                                situation.bankName = bank.bankName;
                                objectsSituations.add(situation);
                            }
                            situationRecap.items = objectsSituations;
                            positions.add(situationRecap);

                        }
                    }

                    // This second walk covers all elements, whether or not they are in the global
                    // balance.
                    for (MyAccountElements myAccountElement : titulaire.elements) {

                        for (MyAccountItems myAccountItems : myAccountElement.items) {

                            if (myAccountItems.type.equalsIgnoreCase("POSTE")) {

                                Gson gson = new Gson();
                                Type myAccountRaw = new TypeToken<MyAccountRaw>() {
                                }.getType();
                                // The raw JSON must hold both compte and poste, since both are
                                // dereferenced right after parsing.
                                MyAccountRaw raw = gson.fromJson(myAccountItems.getRaw(), myAccountRaw);

                                Account account = raw.compte;
                                Poste poste = raw.poste;

                                // Account identity is copied onto the poste; later steps pair
                                // postes through numeroCompte.
                                poste.comptePEA = account.comptePEA;
                                poste.numero = account.numero;
                                poste.numeroCompte = account.numero;
                                poste.numeroFormate = account.numeroFormate;
                                poste.account = account;
                                poste.accountTitulaire = account.intitule;

                                // A parsed poste that already carries operations gets them
                                // replaced by a fresh list of the item's operations. In that case
                                // myAccountItems.operations must be non-null.
                                if (poste.operations != null && !poste.operations.isEmpty()) {
                                    poste.operations = new ArrayList<>();

                                    for (Operation operation : myAccountItems.operations) {
                                        poste.operations.add(operation);

                                    }
                                }

                                // The holder label is empty for TITULAIRE owners and the account
                                // title otherwise. The idMandant check below overrides this with
                                // the account title for any non-null idMandant, even under a
                                // TITULAIRE owner.
                                if (!titulaire.type.equalsIgnoreCase("TITULAIRE")) {
                                    poste.libelleTitulaire = account.intitule;
                                } else {
                                    poste.libelleTitulaire = "";
                                }
                                poste.bankName = bank.bankName;

                                // Postes with codeNature 999 get the label PEA when the account is
                                // a PEA, else Portefeuille Titres.
                                if (poste.codeNature.equalsIgnoreCase("999")) {
                                    if (account.comptePEA) {
                                        poste.libelle = "PEA";
                                    } else {
                                        poste.libelle = "Portefeuille Titres";
                                    }
                                }

                                if (account.idMandant != null) {
                                    poste.libelleTitulaire = account.intitule;
                                }

                                bankProListOfPoste.add(poste);

                                User userData = UserManager.getUser();
                                // Grouping runs only for a logged-in user whose universKey is
                                // neither P nor R (case-insensitive); otherwise the map stays
                                // empty and the mandatary bank gets no owners.
                                if (userData != null && !"P".equalsIgnoreCase(userData.universKey)
                                        && !"R".equalsIgnoreCase(userData.universKey)) {
                                    // Example: postes a and b with holder "" under element
                                    // "Comptes", and c with holder "X" under "Comptes", give {"":
                                    // {"Comptes": [a, b]}, "X": {"Comptes": [c]}}.
                                    HashMap<String, ArrayList<MyAccountItems>> hashMap = map.get(poste.libelleTitulaire);
                                    if (hashMap != null) {
                                        ArrayList<MyAccountItems> myAccountItemsArrayList = hashMap.get(myAccountElement.libelle);
                                        if (myAccountItemsArrayList != null) {
                                            myAccountItemsArrayList.add(myAccountItems);
                                        } else {
                                            myAccountItemsArrayList = new ArrayList<>();
                                            myAccountItemsArrayList.add(myAccountItems);
                                            hashMap.put(myAccountElement.libelle, myAccountItemsArrayList);
                                        }
                                    } else {
                                        ArrayList<MyAccountItems> myAccountItemsArrayList = new ArrayList<>();
                                        myAccountItemsArrayList.add(myAccountItems);
                                        hashMap = new HashMap<>();
                                        hashMap.put(myAccountElement.libelle, myAccountItemsArrayList);
                                        map.put(poste.libelleTitulaire, hashMap);
                                    }
                                }
                            }
                        }
                    }
                }

                // Each holder label becomes a TITULAIRE owner, and each element label becomes an
                // element holding the same MyAccountItems objects as the source bank.
                bankMandatary.ownerItems = new ArrayList<>();
                for (String libelleTitulaire : map.keySet()) {
                    MyAccountOwnerItems myAccountOwnerItems = new MyAccountOwnerItems();
                    myAccountOwnerItems.intitule = libelleTitulaire;
                    myAccountOwnerItems.type = "TITULAIRE";

                    HashMap<String, ArrayList<MyAccountItems>> hashMap = map.get(libelleTitulaire);

                    myAccountOwnerItems.elements = new ArrayList<>();
                    for (String libelleElement : hashMap.keySet()) {
                        MyAccountElements myAccountElements = new MyAccountElements();
                        myAccountElements.libelle = libelleElement;
                        myAccountElements.items = new ArrayList<>();
                        ArrayList<MyAccountItems> myAccountItemsArrayList = hashMap.get(libelleElement);
                        myAccountElements.items.addAll(myAccountItemsArrayList);
                        myAccountOwnerItems.elements.add(myAccountElements);
                    }
                    bankMandatary.ownerItems.add(myAccountOwnerItems);
                }
                // The break right after this add is needed: continuing the for-each after
                // modifying banques would make its iterator throw ConcurrentModificationException.
                myAccounts.banques.add(bankMandatary);

                break;

            }

            // This loop also visits the mandatary bank just appended, as the last entry.
            for (MyAccount bank : myAccounts.banques) {

                ArrayList<Object> listItems = new ArrayList<>();
                // bank.global goes through Double.valueOf and SommeNumberFormat.formatMoney, with
                // a euro sign appended.
                String formaterGlobal = SommeNumberFormat.formatMoney(Double.valueOf(bank.global)) + " €";
                MyAccountsInfos myAccountsInfos = new MyAccountsInfos();
                myAccountsInfos.global = formaterGlobal;

                // A missing bank name falls back to "BRED" for both bred and other banks.
                String formatedBred = "BRED";
                if (bank.bankName != null) {
                    formatedBred = bank.bankName;
                }

                // Non-bred banks carry the aggregator fields lastSuccess, status, fid and id. Bred
                // banks are typed TYPE_BRED and leave those fields unset.
                if (!bank.bred) {
                    myAccountsInfos.bankName = formatedBred;
                    myAccountsInfos.isBred = false;
                    myAccountsInfos.type = MyAccountsInfos.TYPE_OTHER_BANK;
                    myAccountsInfos.lastSuccess = bank.lastSuccess;
                    myAccountsInfos.status = bank.status;
                    myAccountsInfos.fid = bank.fid;
                    myAccountsInfos.id = bank.id;
                } else {
                    myAccountsInfos.isBred = true;
                    if (bank.bankName == null) {
                        myAccountsInfos.bankName = formatedBred;
                    } else {
                        myAccountsInfos.bankName = bank.bankName;
                    }
                    myAccountsInfos.type = MyAccountsInfos.TYPE_BRED;
                }

                for (MyAccountOwnerItems titulaire : bank.ownerItems) {

                    if (!bank.bred) {
                        if (bank.ownerItems.isEmpty()) {
                            continue;
                        }
                    }

                    // Each owner opens with a blue header. Its type is "name" for TITULAIRE owners
                    // and "nameOther" otherwise, and a null intitule gives an empty label.
                    MyAccountItems myAccountBankName = new MyAccountItems();
                    String libelle = "";

                    if (titulaire.intitule != null) {
                        libelle = titulaire.intitule;
                    }

                    myAccountBankName.libelle = libelle;
                    myAccountBankName.itemType = MyAccountItems.TYPE_HEADER_BLUE;
                    myAccountBankName.type = "nameOther";

                    if (titulaire.type.equalsIgnoreCase("TITULAIRE")) {
                        myAccountBankName.type = "name";
                    }

                    listItems.add(myAccountBankName);

                    for (MyAccountElements myAccountElement : titulaire.elements) {

                        // Each element opens with a grey "title" header, which may be removed
                        // again below.
                        MyAccountItems myAccountLibelle = new MyAccountItems();
                        String libelleElement = "";

                        if (myAccountElement.libelle != null) {
                            libelleElement = myAccountElement.libelle;
                        }

                        myAccountLibelle.libelle = libelleElement;
                        myAccountLibelle.itemType = MyAccountItems.TYPE_HEADER_GREY;
                        myAccountLibelle.type = "title";
                        listItems.add(myAccountLibelle);

                        // Counts the items under the title; the title is removed if there are none
                        int hasItems = 0;

                        // Each item's raw JSON is parsed according to its type; items of other
                        // types only raise the counter.
                        for (MyAccountItems myAccountItems : myAccountElement.items) {

                            // A life insurance entry is followed by each of its contracts, and
                            // each contract points back to its parent. avoirs and contrats must be
                            // non-null.
                            if (myAccountItems.type.equalsIgnoreCase("ASSURANCEVIE")) {

                                if (myAccountItems.getRaw() != null) {
                                    Gson gson = new Gson();
                                    Type life = new TypeToken<LifeInsurance>() {
                                    }.getType();
                                    LifeInsurance lifeInsurance = gson.fromJson(myAccountItems.getRaw(), life);
                                    listItems.add(lifeInsurance);

                                    for (LifeInsuranceContract contracts : lifeInsurance.avoirs.contrats) {
                                        contracts.lifeSafeRef = lifeInsurance;
                                        listItems.add(contracts);
                                    }

                                }

                            } else if (myAccountItems.type.equalsIgnoreCase("POSTE")) {

                                Gson gson = new Gson();
                                Type myAccountRaw = new TypeToken<MyAccountRaw>() {
                                }.getType();
                                MyAccountRaw raw = gson.fromJson(myAccountItems.getRaw(), myAccountRaw);

                                Account account = raw.compte;
                                Poste poste = raw.poste;
                                poste.comptePEA = account.comptePEA;
                                poste.numero = account.numero;
                                poste.numeroCompte = account.numero;
                                poste.numeroFormate = account.numeroFormate;
                                poste.account = account;
                                poste.accountTitulaire = account.intitule;
                                // Unlike the first pass, the item's operation list is assigned
                                // directly, so the poste and the item share it.
                                poste.operations = myAccountItems.operations;

                                // For bred banks, the first 000 poste met becomes the user's
                                // posteRef. Later ones do not overwrite it while it is set.
                                if (bank.bred) {
                                    if (poste.codeNature.equalsIgnoreCase("000")) {
                                        User userData = UserManager.getUser();
                                        if (userData != null && userData.posteRef == null) {
                                            UserManager.getUser().posteRef = poste;
                                        }
                                    }
                                }

                                if (!titulaire.type.equalsIgnoreCase("TITULAIRE")) {
                                    poste.libelleTitulaire = account.intitule;
                                } else {
                                    poste.libelleTitulaire = "";
                                }

                                String formatedBredBankName = "BRED";
                                if (bank.bankName != null) {
                                    formatedBredBankName = bank.bankName;
                                }

                                poste.bankName = formatedBredBankName;

                                if (poste.codeNature.equalsIgnoreCase("999")) {
                                    if (account.comptePEA) {
                                        poste.libelle = "PEA";
                                    } else {
                                        poste.libelle = "Portefeuille Titres";
                                    }
                                }

                                // Here the account title replaces the holder label only when
                                // idMandant is non-null and non-empty.
                                if (account.idMandant != null && !account.idMandant.isEmpty()) {
                                    poste.libelleTitulaire = account.intitule;
                                }

                                listItems.add(poste);

                            } else if (myAccountItems.type.equalsIgnoreCase("PRET")) {
                                // Loans are added only when raw JSON is present.
                                if (myAccountItems.getRaw() != null) {
                                    Gson gson = new Gson();
                                    Type loan = new TypeToken<Loan>() {
                                    }.getType();
                                    Loan loanItem = gson.fromJson(myAccountItems.getRaw(), loan);
                                    listItems.add(loanItem);
                                }

                            } else if (myAccountItems.type.equalsIgnoreCase("AGREGATEUR")) {

                                // Aggregator entries take their display name from libellePoste and
                                // their group name from the bank, or "Autre" when the bank has no
                                // name. solde is formatted as money. dateSolde is formatted as
                                // dd/MM/yyyy in the French locale when positive; for example, a
                                // dateSolde of 0 leaves currentBalanceDate null.
                                if (myAccountItems.getRaw() != null) {

                                    Gson gson = new Gson();
                                    Type aggregator = new TypeToken<AccountAggregatorBankInfo>() {
                                    }.getType();
                                    AccountAggregatorBankInfo item = gson.fromJson(myAccountItems.getRaw(), aggregator);
                                    item.name = item.libellePoste;

                                    String bankName = "Autre";
                                    if (bank.bankName != null) {
                                        bankName = bank.bankName;
                                    }
                                    item.accountGroupName = bankName;

                                    item.fid = bank.fid;
                                    item.currentBalance = SommeNumberFormat.formatMoney(Double.valueOf(item.solde));

                                    if (item.dateSolde > 0) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
                                        item.currentBalanceDate = sdf.format(new Date(item.dateSolde));
                                    } else {
                                        item.currentBalanceDate = null;
                                    }

                                    listItems.add(item);
                                    hasItems++;

                                }
                            }
                            hasItems++;
                        }
                        // hasItems stays zero only when the element has no items at all. The last
                        // entry added is then the grey title just pushed, so that title is
                        // removed.
                        if (hasItems == 0) {
                            listItems.remove(listItems.size() - 1);
                        }
                    }
                }

                // Entries are copied in order into listItemsNew, and the poste rules below move or
                // insert entries there. The nested loops read listItems only, so changes to
                // listItemsNew do not disturb the iteration.
                ArrayList<Object> listItemsNew = new ArrayList<>();


                for (Object item:listItems){


                    listItemsNew.add(item);

                    if (item instanceof AccountAggregatorBankInfo){

                        AccountAggregatorBankInfo aggregatorItem = (AccountAggregatorBankInfo)item;

                    } else if (item instanceof Poste) {

                        Poste currentIteration = (Poste)item;

                        // For a PEA 999 poste, every 000 poste with the same account number is
                        // relabelled and moved to the current end of listItemsNew, right after
                        // this poste.
                        if (currentIteration.codeNature.equalsIgnoreCase("999") && currentIteration.comptePEA) {

                            for (Object diff : listItems) {

                                if (diff instanceof Poste) {

                                    Poste diffPoste = (Poste) diff;

                                    if (diffPoste.codeNature.equalsIgnoreCase("000") &&
                                            diffPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {
                                        diffPoste.libelle = "Liquidités disponibles";
                                        listItemsNew.remove(diffPoste);
                                        listItemsNew.add(diffPoste);

                                    }
                                }
                            }
                        }

                        // For 050/522 postes, operations are cleared, then taken from a matching
                        // 000 or 011 poste of the same account.
                        if (currentIteration.codeNature.equalsIgnoreCase("050") || currentIteration.codeNature.equalsIgnoreCase("522")) {

                            currentIteration.operations = null;

                            for (Object diff : listItems) {

                                if (diff instanceof Poste) {

                                    Poste diffPoste = (Poste) diff;

                                    if (diffPoste.codeNature.equalsIgnoreCase("000") &&
                                            diffPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {

                                        // The two remove/insert steps place the current poste
                                        // right after the matched one. For example, [D, X, C]
                                        // becomes [C, D, X] and then [D, C, X]. Nothing moves when
                                        // the matched poste has not yet been copied.
                                        if (listItemsNew.contains(diffPoste)) {
                                            listItemsNew.remove(currentIteration);
                                            listItemsNew.add(listItemsNew.indexOf(diffPoste), currentIteration);

                                            listItemsNew.remove(diffPoste);
                                            listItemsNew.add(listItemsNew.indexOf(currentIteration), diffPoste);
                                        }

                                        currentIteration.operations = diffPoste.operations;

                                        // Adds the title for the bank card transactions
                                        if (!isDiffPaymentAdded) {

                                            String bankCardTitleName = (currentIteration.libelle != null ? currentIteration.libelle : "Carte bancaire");
                                            MyAccountItems itemTitle = new MyAccountItems(bankCardTitleName, MyAccountItems.TYPE_DATE);
                                            listItemsNew.add(listItemsNew.indexOf(currentIteration), itemTitle); // Add current title for new operations (deferred debit and cash withdrawn)

                                        }
                                    }

                                    if (diffPoste.codeNature.equalsIgnoreCase("011") &&
                                            diffPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {
                                        // Same reordering as for the 000 match. With a 011 match,
                                        // the card title is inserted without checking the flag.
                                        if (listItemsNew.contains(diffPoste)) {
                                            listItemsNew.remove(currentIteration);
                                            listItemsNew.add(listItemsNew.indexOf(diffPoste), currentIteration);

                                            listItemsNew.remove(diffPoste);
                                            listItemsNew.add(listItemsNew.indexOf(currentIteration), diffPoste);
                                        }

                                        currentIteration.operations = diffPoste.operations;

                                        String bankCardTitleName = (currentIteration.libelle != null ? currentIteration.libelle : "Carte bancaire");
                                        MyAccountItems itemTitle = new MyAccountItems(bankCardTitleName, MyAccountItems.TYPE_DATE);
                                        listItemsNew.add(listItemsNew.indexOf(currentIteration), itemTitle); // Add current title for new operations (deferred debit and cash withdrawn)
                                    }
                                }
                            }
                        }

                        // For a 011 poste with a matching 000 poste, operations are borrowed from
                        // the 000 poste only when it has some. Card totals are copied onto the 000
                        // poste.
                        if (currentIteration.codeNature.equalsIgnoreCase("011")) {

                            currentIteration.operations = null;

                            for (Object diff : listItems) {

                                if (diff instanceof Poste) {

                                    Poste diffPoste = (Poste) diff;

                                    if (diffPoste.codeNature.equalsIgnoreCase("000") &&
                                            diffPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {

                                        isDiffPaymentAdded = true;
                                        if (diffPoste.operations != null && !diffPoste.operations.isEmpty()) {
                                            currentIteration.operations = diffPoste.operations;
                                        }

                                        diffPoste.montantCarte10 = currentIteration.montantCarte10;
                                        diffPoste.montantCarteMois = currentIteration.montantCarteMois;

                                        // The 000 poste is moved to just before this 011 poste,
                                        // then a card title is inserted between them. For example,
                                        // [C, X, D] becomes [D, C, X] and then [D, title, C, X].
                                        listItemsNew.remove(diffPoste);
                                        listItemsNew.add(listItemsNew.indexOf(currentIteration), diffPoste);

                                        // Adds the title for the bank card transactions
                                        MyAccountItems itemTitle = new MyAccountItems();
                                        String bankCardTitleName = (currentIteration.libelle != null ? currentIteration.libelle : "Carte bancaire");
                                        itemTitle.libelle = bankCardTitleName;
                                        itemTitle.itemType = MyAccountItems.TYPE_DATE;
                                        listItemsNew.add(listItemsNew.indexOf(currentIteration), itemTitle); // Add current title for new operations (deferred debit and cash withdrawn)

                                        // Every 050/522 poste of the same account is appended
                                        // after the 011 block, followed by the 000 poste's
                                        // operation rows from getOperations.
                                        for (Object diffT : listItems) {

                                            if (diffT instanceof Poste) {

                                                Poste diffTPoste = (Poste) diffT;

                                                if ((diffTPoste.codeNature.equalsIgnoreCase("050") || diffTPoste.codeNature.equalsIgnoreCase("522")) && diffTPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {

                                                    listItemsNew.add(diffTPoste);

                                                }
                                            }
                                        }

                                        if (diffPoste.operations != null && !diffPoste.operations.isEmpty()) {
                                            listItemsNew.addAll(getOperations(diffPoste));
                                        }
                                    }
                                }
                            }
                        }

                        // A 000 poste lists its own operations only when no 011 poste shares its
                        // account number and, for PEA accounts, no 999 poste does. A matching 011
                        // poste hands over its card totals and has its operations cleared.
                        if (currentIteration.codeNature.equalsIgnoreCase("000")) {

                            boolean isDiffPaymentNeeded = true;

                            for (Object diff : listItems) {

                                if (diff instanceof Poste) {

                                    Poste diffPoste = (Poste) diff;

                                    if (diffPoste.codeNature.equalsIgnoreCase("011") &&
                                            diffPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {

                                        currentIteration.montantCarte10 = diffPoste.montantCarte10;
                                        currentIteration.montantCarteMois = diffPoste.montantCarteMois;
                                        diffPoste.operations = null;

                                        isDiffPaymentNeeded = false;
                                    }

                                    if (currentIteration.comptePEA && diffPoste.codeNature.equalsIgnoreCase("999") &&
                                            diffPoste.numeroCompte.equalsIgnoreCase(currentIteration.numeroCompte)) {
                                        isDiffPaymentNeeded = false;
                                    }
                                }
                            }

                            if (!currentIteration.comptePEA && isDiffPaymentNeeded) {
                                if (currentIteration.operations != null && !currentIteration.operations.isEmpty()) {
                                    // At most five operations are listed, each pointing back to
                                    // its poste. A date title is inserted whenever dateOperation
                                    // differs from the previous one; for example, values 100, 100,
                                    // 200 give title, op, op, title, op.
                                    int index = 0;
                                    long title = 0;
                                    for (Operation diff : currentIteration.operations) {

                                        diff.posteRef = currentIteration;

                                        if (title != diff.dateOperation) {

                                            MyAccountItems itemTitle = new MyAccountItems();
                                            itemTitle.libelle = ParseAllInOne.getDateString(diff.dateOperation);
                                            itemTitle.itemType = MyAccountItems.TYPE_DATE;
                                            listItemsNew.add(itemTitle);
                                            title = diff.dateOperation;
                                        }

                                        //Add flag to current operation if it is the last operation
                                        if (diff == currentIteration.operations.get(currentIteration.operations.size() - 1)) {
                                            diff.end = 1;
                                        }

                                        listItemsNew.add(diff);

                                        // Show at most 5 operations
                                        index++;
                                        if (index == 5) {
                                            break;
                                        }
                                    }
                                }
                            }
                            // A 000 poste on a PEA account is relabelled, and its first copy in
                            // listItemsNew is removed. Together with the move at the 999 step, one
                            // matching PEA poste leaves a single copy whichever of the two comes
                            // first in listItems.
                            if (currentIteration.comptePEA) {

                                currentIteration.libelle = "Liquidités disponibles";
                                listItemsNew.remove(currentIteration);

                            }
                        }
                    }
                }


                // Each bank's entry gets its rebuilt list and the shared positions list.
                myAccountsInfos.items = listItemsNew;
                myAccountsInfos.situation = positions;
                financialList.add(myAccountsInfos);
            }
            return financialList;
        }

        return financialList;
    }
}
