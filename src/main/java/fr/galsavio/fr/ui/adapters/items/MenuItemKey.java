/*
 * Maps menu and page identifiers to a fixed set of keys, each carrying an int code. Keys are found
 * in two ways. valueOf(int) looks the code up in a static map that is filled once from values()
 * when the enum initializes. getItemValue(String) matches a page name against a long chain of
 * case-insensitive aliases and defaults to ACCOUNTS. getValue returns the code so a key can
 * round-trip through an int. One branch of getItemValue also writes a banner name into the static
 * ImmoManager.BANNIERE_IMMO before returning, a side effect no other lookup has.
 */
package fr.galsavio.fr.ui.adapters.items;

import fr.galsavio.fr.immo.ImmoManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are not contiguous: 12 and 27 have no key, and 82 is shared by two constants. As a result,
 * ordinal() and getValue() differ from SAVES onward; for example, SAVES has ordinal 12 but value
 * 13.
 */
public enum MenuItemKey {
    ACCOUNTS(0),
    TRANSFER(1),
    BUDGET(2),
    ECODE(3),
    SAFE_BANK(4),
    SIGN(5),
    IBAN(6),
    SERVICES(7),
    OFFERS(8),
    CURRENCIES(9),
    CHECK(10),
    SIMULATORS(11),
    SAVES(13),
    AGENCIES(14),
    USEFULL_NUMBERS(15),
    PREFERENCES(16),
    LEGAL_INFORMATIONS(17),
    MAIL(18),
    MAIL_RECEIVED(19),
    MAIL_NEW(20),
    PENDING_APPLICATION(21),
    BOURSE(22),
    WEBSITE(23),
    TRANSFER_HISTORY(24),
    PENDING_DEMAND(25),
    ADVISOR(26),
    SAFE_PERSONAL(28),
    FRIENDLY_APP_1(29),
    SUBSCRIPTION(30),
    ALERT(31),
    CARD(32),
    BENEFICIARY(33),
    LIST(34),
    INTRADAY(35),
    SAFE_MANDATAIRE(36),
    SAFE_E_FACTURE(37),
    ACCOUNT_OTHER(38),
    EPARGNE_CONNECTEE(39),
    PENDING_CONTRACT(40),
    SEARCH(41),
    FUND_ORDER(42),
    DISCONNECT(43),
    FLOW_SUMMARY(44),
    FLOW_TRANSFER(45),
    FLOW_SIGNATURE(46),
    FLOW_HISTORY(47),
    INSURANCE(48),
    ECODE_MENU(49),
    MAIL_SEND(50),
    MAIL_FOLDER(51),
    MAIL_TRASH(52),
    MEETING(53),
    PRELEVEMENT_OPERATION(54),
    PRELEVEMENT_CREANCIER(55),
    PRELEVEMENT_OPPOSITION(56),
    FUND_ORDER_HISTORY(57),
    INSURANCE_CATEGORY(58),
    INSURANCE_CONTRACT(59),
    INSURANCE_CONTRACT_DETAIL(60),
    INSURANCE_COMPARTIMENTS(61),
    INSURANCE_TRANSFER(62),
    RECLAMATION(63),
    CONTRAT_PM(64),
    PREFERENCES_OPTION(65),
    TRUSTED_DEVICE(66),
    PAYLIB(67),
    TUTORIAL(68),
    PAYLIB_TRANSFER(69),
    FLOW_CALL(70),
    PREFERENCES_ACCESS(71),
    PREFERENCES_INFOS(72),
    MONEYPITCH(73),
    PASSWORD(74),

    MENU(75),
    IMMO_HOME(76),
    IMMO_PREPARE(77),
    IMMO_FINANCE(78),
    IMMO_MOVING(79),

    CHAT(80),
    SAFE_RELEVE(81),
    /**
     * Shares 82 with OPERATION. In the reverse map, OPERATION is put later and replaces this
     * entry, so valueOf(82) returns OPERATION and never TRANSFER_INCOMING.
     */
    TRANSFER_INCOMING(82),
    OPERATION(82),
    OPERATION_OTHER(83),
    BUDGET_ITEM(84),
    OPERATION_DETAIL(85),

    IMMO_REDIRECT(86),

    PARAM_DATA(87),
    PARAM_PERSONAL_DATA(88),

    RETIREMENT(89),
    RETIREMENT_SIMULATION(90),
    RETIREMENT_BOARD(91),
    RETIREMENT_EXPERTS(92),
    RETIREMENT_REDIRECT(93),
    AUGMENTATION_CAPITAL(94),
    P3F(95),
    QRCODE_GENERATION(96)
    ;

    /**
     * The int code from each constant's declaration, set only by the constructor and independent
     * of ordinal().
     */
    private int value;

    /**
     * Reverse index from code to key. It is a raw Map keyed by boxed Integer, which is why valueOf
     * casts its result.
     */
    private static Map map = new HashMap<>();

    // Reverse lookup from numeric value to key
    static {
        // The map field above is assigned before this block because static initializers run in
        // source order, and all constants already exist here, so values() is complete.
        MenuItemKey[] keys = values();
        for (MenuItemKey key : keys) {
            // Iterates in declaration order, so when two constants share a code, the later one
            // ends up in the map.
            map.put(key.value, key);
        }
    }

    MenuItemKey(int value) {
        this.value = value;
    }

    /**
     * Autoboxing turns pageType into an Integer that matches the keys stored by the static block.
     * Any code with no key, such as 12, 27 or a negative number, yields null, so callers need a
     * null check.
     */
    public static MenuItemKey valueOf(int pageType) {
        return (MenuItemKey) map.get(pageType);
    }

    /**
     * Returns the declared code, not ordinal(). Passing it to valueOf(int) gives the key back,
     * except that 82 always comes back as OPERATION.
     */
    public int getValue() {
        return value;
    }

    /**
     * Resolves a page name by testing branches in order and stopping at the first match, so a name
     * listed in more than one branch goes to the earliest. For example, souscription_epargne
     * appears in the OFFERS list and again in a later SUBSCRIPTION branch, and it yields OFFERS.
     * Nearly every test is equalsIgnoreCase, so "virement_don" and "VIREMENT_DON" both give
     * TRANSFER.
     */
    public static MenuItemKey getItemValue(String page) {
        // Fallback result for a null page and for any name that no branch matches.
        MenuItemKey key = MenuItemKey.ACCOUNTS;

        // This guard is needed because later branches call page.toUpperCase() and page.contains(),
        // which would throw on null, whereas the equalsIgnoreCase tests alone would simply return
        // false.
        if(page != null) {
            if("ACCOUNTS".equalsIgnoreCase(page)
                    || "account".equalsIgnoreCase(page)
                    || "synthese_compte".equalsIgnoreCase(page)) {
                // Same key as the fallback; account and synthese_compte resolve here by an
                // explicit match.
                key = ACCOUNTS;
            } else if ("TRANSFER".equalsIgnoreCase(page)
                    || "virement_ponctuel".equalsIgnoreCase(page)
                    || "virement_permanent".equalsIgnoreCase(page)
                    || "virement_pel".equalsIgnoreCase(page)
                    || "virement_pel_noe".equalsIgnoreCase(page)
                    || "virement_international".equalsIgnoreCase(page)
                    || "virement_don".equalsIgnoreCase(page)) {
                // Every transfer variant listed, including virement_don and the permanent and
                // international ones, lands on the single TRANSFER key. transfert_express reaches
                // the same key much further down.
                key = TRANSFER;
            } else if ("SEARCH".equalsIgnoreCase(page)) {
               key = SEARCH;
            } else if ("ECODE".equalsIgnoreCase(page)) {
               key = ECODE;
            } else if ("ECODE_MENU".equalsIgnoreCase(page)) {
               key = ECODE_MENU;
            } else if ("SIGN".equalsIgnoreCase(page) || "sign_document".equalsIgnoreCase(page)) {
               // sign_document is the only alias besides SIGN itself.
               key = SIGN;
            } else if ("IBAN".equalsIgnoreCase(page)) {
               key = IBAN;
            } else if ("SERVICES".equalsIgnoreCase(page)) {
               key = SERVICES;
            } else if ("CURRENCIES".equalsIgnoreCase(page)
                    || "currency_order".equalsIgnoreCase(page)
                    || "devises".equalsIgnoreCase(page)) {
               key = CURRENCIES;
            } else if ("CHECK".equalsIgnoreCase(page)
                    || "check_order".equalsIgnoreCase(page)
                    || "commande_chequier".equalsIgnoreCase(page)
                    || "cheques".equalsIgnoreCase(page)) {
               // Four names, including check_order, commande_chequier and cheques, select CHECK.
               key = CHECK;
            } else if ("SIMULATORS".equalsIgnoreCase(page)) {
               key = SIMULATORS;
            } else if ("OFFERS".equalsIgnoreCase(page)
                    || "souscription_epargne".equalsIgnoreCase(page)
                    || "new_fonctionPel".equalsIgnoreCase(page)
                    || "souscription_epargne_noe".equalsIgnoreCase(page)
                    || "credit_en_ligne".equalsIgnoreCase(page)
                    || "souscription_expat".equalsIgnoreCase(page)) {
               key = OFFERS;
            } else if ("SAVES".equalsIgnoreCase(page)
                    || "cagnotte".equalsIgnoreCase(page)) {
               key = SAVES;
            } else if ("AGENCIES".equalsIgnoreCase(page)
                    || "agency".equalsIgnoreCase(page)) {
               key = AGENCIES;
            } else if ("USEFULL_NUMBERS".equalsIgnoreCase(page)
                    || "telephone".equalsIgnoreCase(page)) {
               key = USEFULL_NUMBERS;
            } else if ("PREFERENCES".equalsIgnoreCase(page)
                    || "profil".equalsIgnoreCase(page)
                    || "profilInfo".equalsIgnoreCase(page)
                    || "preferencesInfos".equalsIgnoreCase(page)) {
               // preferencesInfos is matched here, before the PREFERENCES_INFOS branch that also
               // lists it, so that name resolves to PREFERENCES. profilInfo here and profilInfos
               // below differ by one letter, and because matching needs the whole string they do
               // not collide.
               key = PREFERENCES;
            } else if ("PREFERENCES_ACCESS".equalsIgnoreCase(page)
                    || "profilAccess".equalsIgnoreCase(page)
                    || "budgetAccess".equalsIgnoreCase(page)
                    || "preferencesAccess".equalsIgnoreCase(page)) {
                key = PREFERENCES_ACCESS;
            } else if ("PREFERENCES_INFOS".equalsIgnoreCase(page)
                    || "profilInfos".equalsIgnoreCase(page)
                    || "budgetInfos".equalsIgnoreCase(page)
                    || "preferencesInfos".equalsIgnoreCase(page)) {
                key = PREFERENCES_INFOS;
            } else if ("PREFERENCES_OPTION".equalsIgnoreCase(page)
                    || "profilOption".equalsIgnoreCase(page)
                    || "budgetOption".equalsIgnoreCase(page)
                    || "preferencesOption".equalsIgnoreCase(page)) {
                key = PREFERENCES_OPTION;
            } else if ("LEGAL_INFORMATIONS".equalsIgnoreCase(page)) {
               key = LEGAL_INFORMATIONS;
            } else if ("BOURSE".equalsIgnoreCase(page)
                    || "linebourse".equalsIgnoreCase(page)) {
               key = BOURSE;
            } else if ("WEBSITE".equalsIgnoreCase(page)) {
               key = WEBSITE;
            } else if ("TRANSFER_HISTORY".equalsIgnoreCase(page)
                    || "liste_virement".equalsIgnoreCase(page)) {
               key = TRANSFER_HISTORY;
            } else if ("PENDING_APPLICATION".equalsIgnoreCase(page)
                    || "contract_history".equalsIgnoreCase(page)) {
               key = PENDING_APPLICATION;
            } else if ("FRIENDLY_APP_1".equalsIgnoreCase(page)) {
               key = FRIENDLY_APP_1;
            } else if ("ALERT".equalsIgnoreCase(page)
                    || "alerteSolde".equalsIgnoreCase(page)
                    || "alerteCarte".equalsIgnoreCase(page)) {
               // alerteSolde and alerteCarte share the single ALERT key.
               key = ALERT;
            } else if ("CARD".equalsIgnoreCase(page)
                    || "demande_cartes".equalsIgnoreCase(page)
                    || "cartes".equalsIgnoreCase(page)
                    || "cb_gestion_paiements".equalsIgnoreCase(page)) {
               key = CARD;
            } else if ("BENEFICIARY".equalsIgnoreCase(page)) {
               key = BENEFICIARY;
            } else if("LIST".equalsIgnoreCase(page)
                    || "pm_liste".equalsIgnoreCase(page)) {
               key = LIST;
            } else if("INTRADAY".equalsIgnoreCase(page)
                    || "pm_intraday".equalsIgnoreCase(page)) {
               key = INTRADAY;
            } else if("EPARGNE_CONNECTEE".equalsIgnoreCase(page)) {
               key = EPARGNE_CONNECTEE;
            } else if("PENDING_CONTRACT".equalsIgnoreCase(page)) {
               key = PENDING_CONTRACT;
            }  else if(
                    "fund_order".equalsIgnoreCase(page)
                    || "showfond".equalsIgnoreCase(page)
                    || "commande_de_fond".equalsIgnoreCase(page)
                    || "especes".equalsIgnoreCase(page)) {
                key = MenuItemKey.FUND_ORDER;
            } else if("MAIL".equalsIgnoreCase(page)
                    || "EMAIL".equalsIgnoreCase(page)
                    || "email_read".equalsIgnoreCase(page)
                    || "emailConfirm".equalsIgnoreCase(page)) {
                // MAIL, EMAIL, email_read and emailConfirm go to MAIL. The new, reply, folder,
                // trash and received pages each get their own key in the branches that follow.
                key = MenuItemKey.MAIL;
            } else if("email_new".equalsIgnoreCase(page)) {
                key = MenuItemKey.MAIL_NEW;
            } else if("MAIL_SEND".equalsIgnoreCase(page)
                    || "email_reply".equalsIgnoreCase(page)) {
                key = MenuItemKey.MAIL_SEND;
            } else if("MAIL_FOLDER".equalsIgnoreCase(page)
                    || "email_classify".equalsIgnoreCase(page)
                    || "email_repository".equalsIgnoreCase(page)) {
                key = MenuItemKey.MAIL_FOLDER;
            } else if("MAIL_TRASH".equalsIgnoreCase(page)
                    || "email_delete".equalsIgnoreCase(page)) {
                key = MenuItemKey.MAIL_TRASH;
            } else if("email_received".equalsIgnoreCase(page)) {
                key = MenuItemKey.MAIL_RECEIVED;
            } else if("BUDGET".equalsIgnoreCase(page)) {
                key = MenuItemKey.BUDGET;
            } else if("DISCONNECT".equalsIgnoreCase(page)) {
                key = MenuItemKey.DISCONNECT;
            } else if("advisor".equalsIgnoreCase(page)) {
                // Only the exact word matches, in any letter case, so "ADVISOR" works too.
                key = MenuItemKey.ADVISOR;
            } else if("MEETING".equalsIgnoreCase(page)
                || "RENDEZVOUS".equalsIgnoreCase(page)
                || "rendezvous_liste".equalsIgnoreCase(page)) {
                key = MenuItemKey.MEETING;
            } else if("PRELEVEMENT_OPERATION".equalsIgnoreCase(page)
                    || "prelevements".equalsIgnoreCase(page)
                    || "preleveOperations".equalsIgnoreCase(page)) {
                key = MenuItemKey.PRELEVEMENT_OPERATION;
            } else if("PRELEVEMENT_CREANCIER".equalsIgnoreCase(page)
                    || "preleveCreanciers".equalsIgnoreCase(page)) {
                key = MenuItemKey.PRELEVEMENT_CREANCIER;
            } else if("PRELEVEMENT_OPPOSITION".equalsIgnoreCase(page)
                    || "preleveOppositions".equalsIgnoreCase(page)) {
                key = MenuItemKey.PRELEVEMENT_OPPOSITION;
            } else if("FUND_ORDER_HISTORY".equalsIgnoreCase(page)
                    || "especesHist".equalsIgnoreCase(page)
                    || "especesHistorique".equalsIgnoreCase(page)) {
                key = MenuItemKey.FUND_ORDER_HISTORY;
            } else if("INSURANCE".equalsIgnoreCase(page)
                    || "assurance".equalsIgnoreCase(page)
                    || "assurance_vie".equalsIgnoreCase(page)
                    || "mes_assurances".equalsIgnoreCase(page)
                    || "assuranceSupport".equalsIgnoreCase(page)) {
                // Five general insurance names go to INSURANCE. The more specific
                // assuranceAllocation, assuranceDetail, assuranceCompartiment and
                // assuranceVersement pages are matched in the branches below and get their own
                // keys.
                key = MenuItemKey.INSURANCE;
            } else if("INSURANCE_CATEGORY".equalsIgnoreCase(page)) {
                key = MenuItemKey.INSURANCE_CATEGORY;
            } else if("INSURANCE_CONTRACT".equalsIgnoreCase(page)
                    || "assuranceAllocation".equalsIgnoreCase(page)) {
                key = MenuItemKey.INSURANCE_CONTRACT;
            } else if("INSURANCE_CONTRACT_DETAIL".equalsIgnoreCase(page)
                    || "assuranceDetail".equalsIgnoreCase(page)) {
                key = MenuItemKey.INSURANCE_CONTRACT_DETAIL;
            } else if("INSURANCE_COMPARTIMENTS".equalsIgnoreCase(page)
                    || "assuranceCompartiment".equalsIgnoreCase(page)) {
                key = MenuItemKey.INSURANCE_COMPARTIMENTS;
            } else if (
                    "INSURANCE_TRANSFER".equalsIgnoreCase(page)
                    || "assuranceVersement".equalsIgnoreCase(page)
                    || "assurance_vie2".equalsIgnoreCase(page)
                    || "virement_assurance".equalsIgnoreCase(page)
                    || "assuranceTransfert".equalsIgnoreCase(page)) {
                // assurance_vie2 and virement_assurance go here, while assurance_vie without the 2
                // was already matched to INSURANCE above.
                key = MenuItemKey.INSURANCE_TRANSFER;
            } else if ("CONTRAT_PM".equalsIgnoreCase(page)) {
                key = MenuItemKey.CONTRAT_PM;
            } else if ("reclamation".equalsIgnoreCase(page)) {
                key = MenuItemKey.RECLAMATION;
            } else if ("simulators".equalsIgnoreCase(page)
                    || "simulateurs".equalsIgnoreCase(page)) {
                // Here simulateurs, and in the next branch simulator, add aliases for the same
                // SIMULATORS key; simulators itself resolves at the earlier SIMULATORS branch,
                // since case is ignored.
                key = MenuItemKey.SIMULATORS;
            } else if ("simulator".equalsIgnoreCase(page)) {
                key = MenuItemKey.SIMULATORS;
            } else if ("pending_demand".equalsIgnoreCase(page)) {
                key = MenuItemKey.PENDING_DEMAND;
            } else if ("SAFE".equalsIgnoreCase(page)
                    || "safebox".equalsIgnoreCase(page)
                    || "safebox_perso".equalsIgnoreCase(page)
                    || "safebox_collector_param".equalsIgnoreCase(page)
                    || "safebox_collector".equalsIgnoreCase(page)
                    || "safebox_collector_new".equalsIgnoreCase(page)
                    || "safebox_collector_newfiche".equalsIgnoreCase(page)) {
                key = MenuItemKey.SAFE_BANK;
            } else if ("SAFE_MANDATAIRE".equalsIgnoreCase(page)
                    || "pm_releves".equalsIgnoreCase(page)) {
                // pm_install_releves is handled further down with the same SAFE_MANDATAIRE result.
                key = MenuItemKey.SAFE_MANDATAIRE;
            } else if ("install_releves".equalsIgnoreCase(page)
                    || "releve_electronique".equalsIgnoreCase(page)) {
                key = MenuItemKey.SAFE_RELEVE;
            } else if ("install_safe".equalsIgnoreCase(page)
                    || "souscription_coffrefort".equalsIgnoreCase(page)) {
                key = MenuItemKey.SAFE_BANK;
            } else if (
                    "agregatoradd".equalsIgnoreCase(page)
                            || "agregator".equalsIgnoreCase(page)
            ) {
                // Both aggregator page names open ACCOUNT_OTHER.
                key = MenuItemKey.ACCOUNT_OTHER;
            } else if ("pm_install_releves".equalsIgnoreCase(page)) {
                key = MenuItemKey.SAFE_MANDATAIRE;
            } else if ("trustedDevice".equalsIgnoreCase(page)
                    || "devices".equalsIgnoreCase(page)) {
                key = MenuItemKey.TRUSTED_DEVICE;
            } else if ("paylib".equalsIgnoreCase(page)) {
                key = MenuItemKey.PAYLIB;
            } else if ("paylib_transfer".equalsIgnoreCase(page)) {
                key = MenuItemKey.PAYLIB_TRANSFER;
            } else if ("flux".equalsIgnoreCase(page)
                    || "fluxSynthese".equalsIgnoreCase(page)) {
                // flux and fluxSynthese open FLOW_SUMMARY, while fluxVirement, fluxSigne and
                // fluxHistorique each map to their own flow key below.
                key = MenuItemKey.FLOW_SUMMARY;
            } else if ("fluxVirement".equalsIgnoreCase(page)) {
                key = MenuItemKey.FLOW_TRANSFER;
            } else if ("fluxSigne".equalsIgnoreCase(page)) {
                key = MenuItemKey.FLOW_SIGNATURE;
            } else if ("fluxHistorique".equalsIgnoreCase(page)) {
                key = MenuItemKey.FLOW_HISTORY;
            } else if ("beneficiaires".equalsIgnoreCase(page)) {
                // A second alias for BENEFICIARY, matched far below the English name.
                key = MenuItemKey.BENEFICIARY;
            } else if ("souscription_epargne".equalsIgnoreCase(page)) {
                key = MenuItemKey.SUBSCRIPTION;
            } else if ("prets".equalsIgnoreCase(page)) {
                // prets, placement_monetaire, contrat_expat, operation_expat and fonction_connect
                // each have their own branch but all map to SUBSCRIPTION.
                key = MenuItemKey.SUBSCRIPTION;
            } else if ("placement_monetaire".equalsIgnoreCase(page)) {
                key = MenuItemKey.SUBSCRIPTION;
            } else if ("transfert_express".equalsIgnoreCase(page)) {
                // Joins the TRANSFER aliases listed at the top of the chain.
                key = MenuItemKey.TRANSFER;
            } else if ("contrat_expat".equalsIgnoreCase(page)) {
                key = MenuItemKey.SUBSCRIPTION;
            } else if ("operation_expat".equalsIgnoreCase(page)) {
                key = MenuItemKey.SUBSCRIPTION;
            } else if ("fonction_connect".equalsIgnoreCase(page)) {
                key = MenuItemKey.SUBSCRIPTION;

            } else if ("augmentation_capital1".equalsIgnoreCase(page)
                    || page.toUpperCase().contains("AUGMENTCAPITAL")
                    || page.toUpperCase().contains("AUGMENTATION_CAPITAL")
                    || page.toUpperCase().contains("AUGMENT_CAPITAL")
                    || page.toUpperCase().contains("AUGMENTATIONCAPITAL")
                    || "offersCapital".equalsIgnoreCase(page)
            ) {
                // Unlike the exact-name tests, this branch also matches substrings after
                // upper-casing. For example, "offersAugmentCapital" becomes
                // "OFFERSAUGMENTCAPITAL", contains AUGMENTCAPITAL and lands here, unless an
                // earlier branch has already claimed the name.
                key = MenuItemKey.AUGMENTATION_CAPITAL;
            } else if ("tutorial".equalsIgnoreCase(page)
                    || "TUTO".equalsIgnoreCase(page)) {
                // Both tutorial and TUTO give TUTORIAL, in any case.
                key = MenuItemKey.TUTORIAL;
            } else if ("MONEYPITCH".equalsIgnoreCase(page)) {
                key = MenuItemKey.MONEYPITCH;
            }  else if ("password".equalsIgnoreCase(page)) {
                key = MenuItemKey.PASSWORD;
            } else if ("IMMO_HOME".equalsIgnoreCase(page)) {
                key = IMMO_HOME;
            } else if ("IMMO_PREPARE".equalsIgnoreCase(page)) {
                key = IMMO_PREPARE;
            } else if ("IMMO_FINANCE".equalsIgnoreCase(page)) {
                key = IMMO_FINANCE;
            } else if ("IMMO_MOVING".equalsIgnoreCase(page)) {
                key = IMMO_MOVING;
            } else if ("CHAT".equalsIgnoreCase(page)) {
                key = CHAT;
            }  else if (page.contains("immo_service_")) {
                // This is a case-sensitive substring test, unlike its neighbours, so
                // "IMMO_SERVICE_x" falls through. Every occurrence of the prefix is removed; for
                // example, "immo_service_abc" stores "abc". That value stays in the static
                // ImmoManager.BANNIERE_IMMO after this call returns, until another matching call
                // overwrites it.
                ImmoManager.BANNIERE_IMMO = page.replace("immo_service_", "");
                // The returned key carries no banner name; that name is available only through the
                // static field set above.
                key = IMMO_REDIRECT;
            } else if ("consentement".equalsIgnoreCase(page)) {
                // consentement maps to PARAM_DATA, and droitsDonneesPerso, two branches down, maps
                // to PARAM_PERSONAL_DATA.
                key = PARAM_DATA;
            } else if ("P3F".equalsIgnoreCase(page)) {
                key = P3F;
            } else if ("droitsDonneesPerso".equalsIgnoreCase(page)) {
                key = PARAM_PERSONAL_DATA;
            } else if ("retraite_accueil".equalsIgnoreCase(page)) {
                // Each of the three retirement page names maps one-to-one to its own key.
                key = RETIREMENT;
            } else if ("retraite_simulation".equalsIgnoreCase(page)) {
                key = RETIREMENT_SIMULATION;
            } else if ("retraite_dashboard".equalsIgnoreCase(page)) {
                key = RETIREMENT_BOARD;
            } else if ("qrcode".equalsIgnoreCase(page)
                    || "qrcode_generation".equalsIgnoreCase(page)) {
                // The short and the long QR code names both give QRCODE_GENERATION.
                key = QRCODE_GENERATION;
            }
        }

        // Never null, because key starts at ACCOUNTS and is only ever replaced by a constant.
        return key;
    }
}
