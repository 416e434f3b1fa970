/*
 * Builds the app's menu as a shared static list of BREDMenuItem entries from a server-supplied
 * MainMenu tree and the current User. The asynchronous constructMenu(Callback) fetches the main
 * tree and then the preference tree through UserManager, merges them, rebuilds the list, raises
 * some User activation flags from the merged keys, and hands the list to the callback. A build
 * flattens the tree into node keys with parseMenu and flatenMenu, and adds each section only when
 * isMenuContains finds its key or a User field allows it. addItemMenu appends to the shared list,
 * so it must follow the reset that starts each build.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.adapters.items.BREDMenuItem;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuManager
{
    /**
     * Null until the first constructMenu(MainMenu, User) call assigns a fresh list. Each rebuild
     * replaces the reference instead of clearing the old list, so a list already handed out keeps
     * its earlier contents.
     */
    private static ArrayList<BREDMenuItem> menuItems;

    /**
     * Returns the live shared list, not a copy, and returns null before any build has run.
     */
    public static ArrayList<BREDMenuItem> getMenuItems()
    {
        return menuItems;
    }

    /**
     * Appends a visible top-level entry to the shared list. It relies on constructMenu(MainMenu,
     * User) having created that list first, since the field starts null. Parent entries in
     * constructMenu pass a null key together with a list of submenu items.
     */
    public static void addItemMenu(String icon, String name, MenuItemKey key, ArrayList<String> keywords, ArrayList<BREDMenuItem> subMenuItems)
    {
        menuItems.add(new BREDMenuItem(icon, name, key, keywords, subMenuItems, true));
    }

    /**
     * Same as the overload above, but lets the caller hide the entry; constructMenu uses this to
     * add the secondary card entries with visible set to false.
     */
    public static void addItemMenu(String icon, String name, MenuItemKey key, ArrayList<String> keywords, ArrayList<BREDMenuItem> subMenuItems, boolean visible)
    {
        menuItems.add(new BREDMenuItem(icon, name, key, keywords, subMenuItems, visible));
    }

    /**
     * Walks the tree depth first and returns every node in pre-order: the given node first, then
     * each child's whole subtree in turn. For a root R with children A and B, where A has child C,
     * the result is [R, A, C, B]. A node whose menus list is null is treated as a leaf. The root
     * must be non-null, because its menus field is read.
     */
    public static ArrayList<MainMenu> parseMenu(MainMenu mainMenu)
    {
        ArrayList<MainMenu> menus = new ArrayList<>();
        menus.add(mainMenu);

        if (mainMenu.menus != null)
        {
            for (MainMenu menu : mainMenu.menus)
            {
                menus.addAll(MenuManager.parseMenu(menu));
            }
        }

        return menus;
    }

    /**
     * Reduces the tree to the keys of its nodes in the same pre-order, skipping null keys and
     * keeping duplicates. With R (key null), A ("flux"), C ("gestion_carte") and B ("flux"), the
     * result is ["flux", "gestion_carte", "flux"]. The returned list is new on each call and never
     * null.
     */
    public static ArrayList<String> flatenMenu(MainMenu mainMenu)
    {
        ArrayList<String> menuKeys = new ArrayList<>();

        ArrayList<MainMenu> menus = MenuManager.parseMenu(mainMenu);
        for (MainMenu menu : menus)
        {
            if (menu.key != null)
                menuKeys.add(menu.key);
        }

        return menuKeys;
    }

    /**
     * Compares ignoring case, so "prefs_devices" matches a server key "Prefs_devices". It stops at
     * the first match and returns false for a null or empty list. The key argument must be
     * non-null whenever the list has entries.
     */
    public static boolean isMenuContains(ArrayList<String> menuKeys, String key)
    {
        if (menuKeys != null)
            for (String menuKey : menuKeys)
                if (key.equalsIgnoreCase(menuKey))
                    return true;

        return false;
    }

    /**
     * Copies the array into a new resizable ArrayList, so later changes to the returned list do
     * not write through to the array.
     */
    public static ArrayList<String> getKeywords(String[] keywords)
    {
        return new ArrayList<>(Arrays.asList(keywords));
    }

    /**
     * Runs the two requests in sequence: the preference tree is fetched only after the main tree
     * succeeds, so both trees are available when the list is built. The User is read once before
     * the first request, and that same object is updated when the responses arrive. If the main
     * request fails, the callback gets the error and the shared list is not rebuilt.
     */
    public static void constructMenu(final Callback<ArrayList<BREDMenuItem>> callback)
    {
        final User user = UserManager.getUser();

        UserManager.getMenuMain(new Callback<MainMenu>()
        {
            @Override
            public void success(final MainMenu mainMenu)
            {
                UserManager.getMenuPrefs(new Callback<MainMenu>()
                {
                    @Override
                    public void success(MainMenu menuPrefs)
                    {
                        // Preference entries are appended to the main tree's own children list, so
                        // the fetched MainMenu object is modified in place. If either tree or its
                        // children list is null, the preferences are dropped and the build uses
                        // the main tree alone.
                        if (mainMenu != null && mainMenu.menus != null && menuPrefs != null && menuPrefs.menus != null)
                            mainMenu.menus.addAll(menuPrefs.menus);

                        // The build must run first because it assigns the fresh list that the
                        // callback receives below. The merged keys are then flattened again to set
                        // the flags.
                        constructMenu(mainMenu, user);

                        ArrayList<String> menuKeys = MenuManager.flatenMenu(mainMenu);

                        // Flags are only ever set to true here. A key that is absent leaves the
                        // field's existing value untouched.
                        if (user != null)
                        {
                            // Module flux
                            if (isMenuContains(menuKeys, "flux"))
                                user.activationModuleFlux = true;

                            // Module agrégateur
                            if (isMenuContains(menuKeys, "agregator"))
                                user.activationAgreagator = true;

                            // Appareil de confiance
                            if (isMenuContains(menuKeys, "Prefs_devices"))
                                user.activationTrustedDevice = true;

                            // Update coordonnées
                            if (isMenuContains(menuKeys, "update_coordonnees"))
                                user.activationUpdateCoordonnée = true;

                            // Gestion carte
                            if (isMenuContains(menuKeys, "gestion_carte"))
                                user.gestionCarte = true;
                        }

                        // Passes the list object assigned by this build; a later rebuild assigns a
                        // new list and does not alter this one.
                        if (callback != null)
                            callback.success(menuItems);
                    }

                    @Override
                    public void failure(BREDError BREDError)
                    {
                        // The preferences could not be fetched, so the list is built from the main
                        // tree only and the callback still reports success.
                        constructMenu(mainMenu, user);

                        ArrayList<String> menuKeys = MenuManager.flatenMenu(mainMenu);

                        // Only three flags are raised on this path. Unlike the success path, the
                        // coordinates-update and card-management flags are not touched here.
                        if (user != null)
                        {
                            // Module flux
                            if (isMenuContains(menuKeys, "flux"))
                                user.activationModuleFlux = true;

                            // Module agrégateur
                            if (isMenuContains(menuKeys, "agregator"))
                                user.activationAgreagator = true;

                            // Appareil de confiance
                            if (isMenuContains(menuKeys, "Prefs_devices"))
                                user.activationTrustedDevice = true;
                        }

                        if (callback != null)
                            callback.success(menuItems);
                    }
                });
            }

            @Override
            public void failure(BREDError BREDError)
            {
                // The main request's error is passed on unchanged; with a null callback the
                // failure goes unreported.
                if (callback != null)
                    callback.failure(BREDError);
            }
        });
    }

    /**
     * Rebuilds the shared list from scratch, with entries in the order they are added; submenu
     * parents hold a null key and their own list of children. The user's universKey is compared
     * without a null check once the build reaches the product section, so for a non-null user it
     * must be non-null.
     */
    public static void constructMenu(MainMenu mainMenu, User user)
    {
        // The reset happens before the null-user check, so a null user leaves an empty list rather
        // than the previous build's entries.
        menuItems = new ArrayList<>();
        ArrayList<String> menuKeys = MenuManager.flatenMenu(mainMenu);
        if (user == null)
            return;
        if (menuKeys == null)
            return;

        ArrayList<BREDMenuItem> subMenuItems;

        // The accounts-synthesis key brings two top-level entries: the summary and the RIB/IBAN
        // editor.
        if (isMenuContains(menuKeys, "synthese_compte"))
        {
            addItemMenu("\uf153", "Synthèse de mes comptes", MenuItemKey.ACCOUNTS, getKeywords(new String[]{"synthèse", "solde", "compte", "liste", "opération", "agrégateur", "agrégation", "autres", "consulter", "consultez", "consulte", "visualiser", "visualise", "visualisez"}), null);
            addItemMenu("\uf38a", "Éditer un RIB / IBAN", MenuItemKey.IBAN, getKeywords(new String[]{"compte", "rib", "iban", "relevé", "identité", "bancaire", "numéro", "édite", "imprime", "envoye"}), null);
        }

        // Moneypitch depends on a User field rather than a menu key, and it carries no search
        // keywords.
        if (user.activationMoneypitch)
            addItemMenu("\uf153", "Moneypitch", MenuItemKey.MONEYPITCH, null, null);

        // mineur : autorisation en gestion d'un virement
        if (!user.mineur || user.mineurAutoriseVirement)
        {
            // univers "0" : pas de menu virement
            if (user.univers == null || !user.univers.equalsIgnoreCase("0"))
            {
                // menu normal
                if (isMenuContains(menuKeys, "liste_virement"))
                {
                    // Transfers become a parent entry. New transfer and history are always
                    // present, while beneficiaries and Rapid' Epargne are each optional.
                    subMenuItems = new ArrayList<>();

                    subMenuItems.add(new BREDMenuItem("\uf0ec", "Nouveau virement", MenuItemKey.TRANSFER, getKeywords(new String[]{"mouvement", "virement", "versement", "transfer", "émettre", "fond", "envoye", "argent", "internationnal", "assurance", "paylib", "sepa", "flash", "bénéficiaire"}), null, true));
                    subMenuItems.add(new BREDMenuItem("\uf1da", "Historique / Gérer mes virements", MenuItemKey.TRANSFER_HISTORY, getKeywords(new String[]{"mouvement", "virement", "versement", "transfer", "historique"}), null, true));

                    if (isMenuContains(menuKeys, "beneficiaires"))
                    {
                        subMenuItems.add(new BREDMenuItem("\uf234", "Liste de mes bénéficiaires", MenuItemKey.BENEFICIARY, getKeywords(new String[]{"virement", "versement", "transfer", "ajoute", "bénéficiaire", "destinataire", "compte"}), null, true));
                    }

                    // Rapid' Epargne is added for universKey P at any age, and for R only when the
                    // user is not a minor; other universes never get it.
                    if (user.universKey.equalsIgnoreCase("P") || (user.universKey.equalsIgnoreCase("R") && !user.mineur))
                    {
                        subMenuItems.add(new BREDMenuItem("\uf4d3", "Rapid' Epargne", MenuItemKey.SAVES, getKeywords(new String[]{"virement", "versement", "transfer", "épargne", "rapid", "cagnotte", "partage"}), null, true));
                    }

                    addItemMenu("\uf0ec", "Accéder à mes virements", null, null, subMenuItems);
                }
                else if (isMenuContains(menuKeys, "flux"))
                {
                    // Without "liste_virement", a "flux" key still yields one direct TRANSFER
                    // entry, with no submenu or keywords.
                    addItemMenu("\uf0ec", "Accéder à mes virements", MenuItemKey.TRANSFER, null, null);
                }
            }
        }

        if (isMenuContains(menuKeys, "prelevements"))
        {
            addItemMenu("\uf4c0", "Gérer mes prélèvements", MenuItemKey.PRELEVEMENT_OPERATION, getKeywords(new String[]{"prélèvement", "créancier", "opposition", "opposer"}), null);
        }

        if (isMenuContains(menuKeys, "gestion_carte"))
        {
            // One visible card entry is followed by seven hidden ones that all carry the same CARD
            // key, each with its own keywords.
            addItemMenu("\uf09d", "Gérer mes cartes bancaires", MenuItemKey.CARD, getKeywords(new String[]{"carte", "plafond", "voyage", "visuel", "bred&moi", "commerçant", "débit", "code", "verroui", "assurance", "perdu", "vol", "opposition", "contester", "opposer", "étranger"}), null);

            addItemMenu("\uf1de", "Gérer mes plafonds cartes", MenuItemKey.CARD, getKeywords(new String[]{"carte", "plafond"}), null, false);
            addItemMenu("\uf38a", "Contrôler mes paiements à distance", MenuItemKey.CARD, getKeywords(new String[]{"carte", "paiement", "distance", "voyage"}), null, false);
            addItemMenu("\uf072", "Déclarer un voyage", MenuItemKey.CARD, getKeywords(new String[]{"carte", "déclarer", "voyage", "étranger"}), null, false);
            addItemMenu("\uf00c", "Vérifier le commerçant", MenuItemKey.CARD, getKeywords(new String[]{"carte", "vérifier", "contester", "commerçant", "marchant", "code"}), null, false);
            addItemMenu("\uf059", "Code confidentiel carte oublié ?", MenuItemKey.CARD, getKeywords(new String[]{"carte", "code", "voyage", "visuel", "code", "verrouiller", "perdu", "vol", "opposition", "contester", "opposer"}), null, false);
            addItemMenu("\uf023", "Verrouiller temporairement ma carte", MenuItemKey.CARD, getKeywords(new String[]{"carte", "code", "voyage", "visuel", "code", "verrouiller", "perdu", "vol", "opposition", "contester", "opposer"}), null, false);
            addItemMenu("\uf05e", "Faire opposition à ma carte", MenuItemKey.CARD, getKeywords(new String[]{"carte", "code", "voyage", "visuel", "code", "verrouiller", "perdu", "vol", "opposition", "contester", "opposer"}), null, false);
        }

        // Consulter mes tutoriels
        addItemMenu("\uf19d", "Consulter mes tutoriels", MenuItemKey.TUTORIAL, getKeywords(new String[]{"aide", "tutoriel", "visite", "guide"}), null);

        // The submenu title starts from the cheque label and gains one suffix per extra function;
        // the order of the checks below fixes the order of the suffixes.
        String subMenuFonctionTitle = "Gérer mes chéquiers";
        subMenuItems = new ArrayList<>();
        // A lone cheque key gives a direct entry. Any combination that includes cash or currency
        // orders, with or without cheques, is grouped under one parent. For example, cheques plus
        // currencies give the title "Gérer mes chéquiers - Devises" with children [Chéquiers,
        // Devises]. Cash plus currencies without cheques give "Gérer mes chéquiers - Espèces -
        // Devises", with the two cash entries and then Devises. With none of the three keys,
        // nothing is added.
        if (isMenuContains(menuKeys, "commande_chequier") && !isMenuContains(menuKeys, "commande_devise") && !isMenuContains(menuKeys, "commande_de_fond")) // Chéquier
            addItemMenu("\uf53c", "Chéquiers", MenuItemKey.CHECK, getKeywords(new String[]{"commande", "chèque", "chéquier"}), null);
        else if (isMenuContains(menuKeys, "commande_chequier") || isMenuContains(menuKeys, "commande_devise") || isMenuContains(menuKeys, "commande_de_fond")) // Fonctions réunis dans un sous menu
        {
            if (isMenuContains(menuKeys, "commande_chequier"))
                subMenuItems.add(new BREDMenuItem("\uf53c", "Chéquiers", MenuItemKey.CHECK, getKeywords(new String[]{"commande", "chèque", "chéquier"}), null, true));

            if (isMenuContains(menuKeys, "commande_de_fond")) // Billets / pièces / monnaie - Les espèces
            {
                subMenuFonctionTitle += " - Espèces";
                subMenuItems.add(new BREDMenuItem("\uf51e", "Espèces - Nouvelle commande", MenuItemKey.FUND_ORDER, getKeywords(new String[]{"commande", "espèce", "pièce", "monaie", "billet"}), null, true));
                subMenuItems.add(new BREDMenuItem("\uf1da", "Espèces - Historique des commandes", MenuItemKey.FUND_ORDER_HISTORY, getKeywords(new String[]{"commande", "historique", "liste", "espèce", "pièce", "monaie", "billet"}), null, true));
            }

            if (isMenuContains(menuKeys, "commande_devise")) // Devises
            {
                subMenuFonctionTitle += " - Devises";
                subMenuItems.add(new BREDMenuItem("\uf155", "Devises", MenuItemKey.CURRENCIES, getKeywords(new String[]{"commande", "historique", "liste", "espèce", "pièce", "monaie", "billet", "devise", "euro", "dollar", "livres", "yen", "zen", "suisses", "couronnes"}), null, true));
            }

            // Fonctions réunis dans un sous menu
            addItemMenu("\uf53c", subMenuFonctionTitle, null, null, subMenuItems);
        }

        // Messagerie
        if (!user.mineur)
        {
            // Messaging and the contracts/requests submenu below are left out for minors, whatever
            // the menu keys say.
            addItemMenu("\uf0e0", "Ecrire / Lire mes messages", MenuItemKey.MAIL, getKeywords(new String[]{"message", "messagerie", "sécurisé", "email", "contact", "conseiller", "aide", "mail", "écrire", "lire", "consulter"}), null);
        }

        // Suivre mes contrats / demandes
        if (!user.mineur)
        {
            // This submenu always has exactly two children: contracts and request tracking.
            subMenuItems = new ArrayList<>();
            subMenuItems.add(new BREDMenuItem("\uf5ac", "Mes contrats", MenuItemKey.PENDING_CONTRACT, getKeywords(new String[]{"document", "dossier", "produit", "condition", "demande", "suivi", "suivre", "historique", "liste", "contrat", "signe", "signer", "signé", "souscription"}), null, true));
            subMenuItems.add(new BREDMenuItem("\uf674", "Suivi de mes demandes", MenuItemKey.PENDING_DEMAND, getKeywords(new String[]{"commande", "demande", "suivi", "suivre", "historique", "liste"}), null, true));

            addItemMenu("\uf5ac", "Suivre mes demandes / Contrats", null, null, subMenuItems);
        }

        // Accès à mes documents / contrat
        if(isMenuContains(menuKeys, "contrat_pm") && !user.universKey.equalsIgnoreCase("P") && !user.universKey.equalsIgnoreCase("R"))
        {
            // This entry and the statements entry below need their key and a universKey other than
            // P or R, the opposite of the universe condition used by the product section further
            // down.
            addItemMenu("\uf56c", "Accéder à mes documents bancaires / Contrats", MenuItemKey.CONTRAT_PM, getKeywords(new String[]{"document", "dossier", "produit", "condition", "demande", "suivi", "suivre", "historique", "liste", "contrat", "signe", "signer", "signé", "souscription", "consulter"}), null);
        }

        if (isMenuContains(menuKeys, "e-releves") && !user.universKey.equalsIgnoreCase("P") && !user.universKey.equalsIgnoreCase("R"))
        {// Accéder à mes relevés de compte
            addItemMenu("\uf570", "Accéder à mes relevés de compte", MenuItemKey.SAFE_MANDATAIRE, getKeywords(new String[]{"document", "dossier", "relevé", "bancaire", "compte", "opération"}), null);
        }

        if (isMenuContains(menuKeys, "e_documents")) // Coffre fort
        {// Accéder à mes relevés de compte - Coffre-fort
            addItemMenu("\uf381", "Accéder à mes relevés de compte - Coffre-fort", MenuItemKey.SAFE_BANK, getKeywords(new String[]{"coffre", "facture", "ifu", "personnel", "contrat", "remise", "chèque", "portefeuille", "convention", "amortissements", "prêts", "immobilier", "fournisseur", "document", "dossier", "relevé", "bancaire", "compte", "opération", "imprime"}), null);
        }

        if (isMenuContains(menuKeys, "mes_assurances")) // Assurance
        {// Accéder à mes assurances
            addItemMenu("\uf0e9", "Accéder à mes assurances", MenuItemKey.INSURANCE, getKeywords(new String[]{"assurance", "natixis", "contrat", "attestation", "sinistre"}), null);
        }

        if (isMenuContains(menuKeys, "intradays_pm")) // Intraday
        {// Accéder à mes intraday
            addItemMenu("\uf017", "Accéder à mes Intraday", MenuItemKey.INTRADAY, getKeywords(new String[]{"opération", "venir", "prévision", "professionnel"}), null);
        }

        // The stock-market entry needs both the server key and the user's mobile flag.
        if (isMenuContains(menuKeys, "linebourse") && user.lineBourseMobile) // Bourse
        {// Accéder à la bourse
            addItemMenu("\uf19c", "Accéder à la Bourse", MenuItemKey.BOURSE, getKeywords(new String[]{"bourse", "achat", "acheter", "vente", "vendre", "titre", "action", "cours"}), null);
        }


        // Becomes true only for a non-minor user in universe P or R whose tree holds at least one
        // of the six product keys. It selects among the simulation and subscription variants
        // below.
        boolean menuMesProduits = false;
        if ((user.universKey.equalsIgnoreCase("P") || user.universKey.equalsIgnoreCase("R"))
                && !user.mineur)
        {
            if (isMenuContains(menuKeys, "souscription_epargne_noe")
                    || isMenuContains(menuKeys, "augmentation_capital1")
                    || isMenuContains(menuKeys, "souscription_epargne")
                    || isMenuContains(menuKeys, "souscription_coffrefort")
                    || isMenuContains(menuKeys, "releve_electronique")
                    || isMenuContains(menuKeys, "fonction_connect")
                    )
            {
                menuMesProduits = true;
            }
        }

        // There are four outcomes. Both conditions give a parent with simulators and subscription.
        // The car-insurance key alone gives a direct simulators entry, the product flag alone
        // gives a direct subscription entry, and neither adds nothing.
        if (isMenuContains(menuKeys, "assurance_auto") && menuMesProduits)
        {// Mes produits - Assurance Auto + Mes produits
            subMenuItems = new ArrayList<>();
            subMenuItems.add(new BREDMenuItem("\uf1ec", "Simulateurs / Devis", MenuItemKey.SIMULATORS, getKeywords(new String[]{"simule", "simulateur", "devis", "calcul", "épargne", "retraite", "impôt", "prêt", "immobilier", "frais", "notaire", "PTZ", "Auto", "assurance"}), null, true));
            subMenuItems.add(new BREDMenuItem("\uf5f3", "Souscription", MenuItemKey.OFFERS, getKeywords(new String[]{"souscrire", "ouvrir", "ajouter", "produit", "épargne", "relevé", "coffre", "LDD", "Livret", "CEP", "PEL", "PTZ", "compte", "assurance", "logement", "plan"}), null, true));
            addItemMenu("\uf1ec", "Faire une simulation - Souscrire", null, null, subMenuItems);
        }
        else if (isMenuContains(menuKeys, "assurance_auto"))
        {
            addItemMenu("\uf1ec", "Faire une simulation", MenuItemKey.SIMULATORS, getKeywords(new String[]{"simule", "simulateur", "devis", "calcul", "épargne", "retraite", "impôt", "prêt", "immobilier", "frais", "notaire", "PTZ", "Auto", "assurance"}), null);
        }
        else if (menuMesProduits)
        {
            addItemMenu("\uf5f3", "Souscrire", MenuItemKey.OFFERS, getKeywords(new String[]{"souscrire", "ouvrir", "ajouter", "produit", "épargne", "relevé", "coffre", "LDD", "Livret", "CEP", "PEL", "PTZ", "compte", "assurance", "logement", "plan"}), null);
        }



        // Découvrir les autres services
        subMenuItems = new ArrayList<>();
        // The eCode and website entries are unconditional, so this parent always has at least two
        // children and is always added.
        subMenuItems.add(new BREDMenuItem("\uf084", "Générer un eCode", MenuItemKey.ECODE, getKeywords(new String[]{"code", "sécurité", "paiement", "3DSecure"}), null, true));
        subMenuItems.add(new BREDMenuItem("\uf0ac", "Site Web", MenuItemKey.WEBSITE, null, null, true));

        if (isMenuContains(menuKeys, "alerte_solde"))
        {
            subMenuItems.add(new BREDMenuItem("\uf071", "Alertes sur solde", MenuItemKey.ALERT, getKeywords(new String[]{"alerte", "solde", "sms", "mail"}), null, true));
        }

        if (isMenuContains(menuKeys, "alerte_carte"))
        {
            subMenuItems.add(new BREDMenuItem("\uf06a", "Alertes sur factures cartes", MenuItemKey.ALERT, getKeywords(new String[]{"alerte", "carte", "sms", "mail"}), null, true));
        }

        // Connected savings needs both the User flag and the server key.
        if (user.activationCagnotteConnectee && isMenuContains(menuKeys, "epargnes_connectees"))
        {
            subMenuItems.add(new BREDMenuItem("\uf4d3", "Epargne connectée", MenuItemKey.EPARGNE_CONNECTEE, getKeywords(new String[]{"virement", "versement", "transfer", "épargne", "rapid", "cagnotte", "partage"}), null, true));
        }

        addItemMenu("\uf141", "Découvrir les autres services", null, null, subMenuItems);

        // Retrouver les infos pratiques
        subMenuItems = new ArrayList<>();

        // Advisors, useful numbers, tutorials and legal notices are always present. Meetings
        // depend on a User flag, and agencies and complaints are left out for minors, so a minor
        // without meetings gets four children.
        subMenuItems.add(new BREDMenuItem("\uf508", "Afficher mes conseillers", MenuItemKey.ADVISOR, getKeywords(new String[]{"agent", "contact", "conseiller", "aide", "mail", "écrire", "rendez", "besoin"}), null, true));
        if (user.activationMeeting)
            subMenuItems.add(new BREDMenuItem("\uf073", "Prendre un rendez-vous", MenuItemKey.MEETING, getKeywords(new String[]{"agent", "contact", "conseiller", "aide", "mail", "écrire", "rendez", "besoin"}), null, true));

        subMenuItems.add(new BREDMenuItem("\uf095", "Afficher les numéros utiles", MenuItemKey.USEFULL_NUMBERS, getKeywords(new String[]{"service", "client", "sinistre", "accident", "assistance", "plainte", "réclamation", "opposition", "contact", "conseiller", "aide", "mail", "écrire", "rendez", "besoin"}), null, true));

        if (!user.mineur)
            subMenuItems.add(new BREDMenuItem("\uf1ad", "Retrouver nos agences", MenuItemKey.AGENCIES, getKeywords(new String[]{"agence", "agent", "contact", "conseiller", "aide", "mail", "écrire", "rendez", "besoin"}), null, true));

        if (!user.mineur)
            subMenuItems.add(new BREDMenuItem("\uf556", "Déposer une plainte / réclamation", MenuItemKey.RECLAMATION, getKeywords(new String[]{"plainte", "réclamation", "plaindre"}), null, true));

        // The tutorial entry is also added at the top level earlier in the build, so it is
        // reachable in two places.
        subMenuItems.add(new BREDMenuItem("\uf19d", "Consulter mes tutoriels", MenuItemKey.TUTORIAL, getKeywords(new String[]{"aide", "tutoriel", "visite", "guide"}), null, true));

        subMenuItems.add(new BREDMenuItem("\uf05a", "Mentions légales", MenuItemKey.LEGAL_INFORMATIONS, getKeywords(new String[]{"mention", "légal", "notice"}), null, true));

        addItemMenu("\uf129", "Retrouver les infos pratiques", null, null, subMenuItems);

        // Préférences
        subMenuItems = new ArrayList<>();

        // Préférences généraux et accessibilité : Police,...
        subMenuItems.add(new BREDMenuItem("", "Gérer mes options", MenuItemKey.PREFERENCES_OPTION, getKeywords(new String[]{"profil", "option", "budget", "categorisation", "catégorie", "bourse", "relevé", "coffre", "électronique", "discret", "police", "affichage"}), null, true));

        subMenuItems.add(new BREDMenuItem("\uf505", "Gérer mes accès", MenuItemKey.PREFERENCES_ACCESS, getKeywords(new String[]{"profil", "mail", "mobile", "mise", "jour", "mot", "passe", "password", "identifiant", "accès", "gére", "touchid", "fingerprint", "empreinte", "BREDSecure", "sécurité", "sécuriser", "connect", "SMS", "notification", "widget", "paylib", "option"}), null, true));

        // Infos générales & conseiller
        subMenuItems.add(new BREDMenuItem("\uf2c2", "Mes informations / Mon conseiller", MenuItemKey.PREFERENCES_INFOS, getKeywords(new String[]{"profil", "conseiller", "mail", "email", "SMS", "e-mail", "mobile", "mise", "jour", "accès", "gére"}), null, true));

        // The profile parent is always the last top-level entry of a build for a non-null user,
        // and its submenu has three fixed children.
        addItemMenu("\uf2bd", "Voir mon profil", null, null, subMenuItems);
    }
}
