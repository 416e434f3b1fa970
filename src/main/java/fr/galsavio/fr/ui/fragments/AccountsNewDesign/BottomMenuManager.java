/*
 * Builds the app's bottom navigation for each section in two layers: the top BottomNavigationView
 * bar, and a secondary tab strip fed as BottomMenuItem lists to a BottomMenuAdapter. All methods
 * share three static fields: the bar, the adapter, and menuSelected, a code that lets repeat calls
 * skip rebuilding a bar that is already showing. setMenu must run before any other method, since
 * most of them dereference the bar without a null check. A typical call decides whether to rebuild
 * the top bar, marks the matching item checked, and then either fills, empties or hides the strip
 * depending on whether the section has sub-tabs.
 */
package fr.galsavio.fr.ui.fragments.AccountsNewDesign;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.galsavio.fr.data.managers.SessionManager;
import fr.galsavio.fr.data.managers.UserManager;
import fr.galsavio.fr.data.models.BottomMenuItem;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.ImmoManager;
import fr.galsavio.fr.ui.adapters.BottomMenuAdapter;
import fr.galsavio.fr.ui.adapters.items.MenuItemKey;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.BREDIcon;
import fr.galsavio.fr.utils.Dim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static-only holder, so every screen that calls it shares the same bar, adapter and cached code.
 */
public class BottomMenuManager {

    /**
     * Top-level bar set by setMenu; it is read with no null check in most methods below.
     */
    private static BottomNavigationView menu;
    /**
     * Secondary tab strip; most methods check it for null before use, so a missing adapter only
     * skips the strip update.
     */
    private static BottomMenuAdapter bottomMenuAdapter;

    /**
     * Holds -1 while no cached bar code applies. Other values are codes chosen by the methods below to skip
     * rebuilding a bar that is already showing.
     */
    public static int menuSelected = -1;

    /**
     * Stores both views for all later calls and leaves menuSelected unchanged, so the next call
     * may still take a cached path.
     */
    public static void setMenu(BottomNavigationView menu, BottomMenuAdapter bottomAdapter) {
        BottomMenuManager.menu = menu;
        BottomMenuManager.bottomMenuAdapter = bottomAdapter;
    }

    /**
     * Adds one item to the given menu with its icon built by BREDIcon.makeSelector in red, sized
     * from App.bottomSizeIcon converted from dp to pixels. If the drawable cannot be built or the
     * menu is null, the item is silently skipped and the bar has one item fewer.
     */
    private static void setMenuItem(Activity activity, Menu menu, String text, String char_icon, int menuItem) {
        Drawable iconDrawable = BREDIcon.makeSelector(activity, char_icon, Color.RED, Dim.dpToPx(App.bottomSizeIcon));
        if (iconDrawable == null || menu == null) {
            return;
        }
        // MenuItem.setContentDescription exists only from API 26, so older devices get the same
        // item without the spoken "Accéder à …" description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Group 0 and order 0 for every item, so the bar keeps insertion order; 1 is
            // MenuItem.SHOW_AS_ACTION_IF_ROOM.
            menu.add(0, menuItem, 0, text)
                    .setIcon(iconDrawable)
                    .setContentDescription("Accéder à " + text)
                    .setShowAsAction(1);
        } else {
            menu.add(0, menuItem, 0, text)
                    .setIcon(iconDrawable)
                    .setShowAsAction(1);
        }
    }

    /**
     * Tells whether the section behind a menu id keeps a secondary tab strip: CARD, TUTORIAL, IBAN
     * and CHECK return false, and every other key resolved by MenuItemKey.valueOf returns true.
     * Callers use a false result to hide the strip.
     */
    public static boolean hasSubMenu(int id) {
        boolean hasMenu;
        switch (MenuItemKey.valueOf(id)) {
            case CARD:
            case TUTORIAL:
            case IBAN:
            case CHECK:
                hasMenu = false;
                break;
            default:
                hasMenu = true;
        }

        return hasMenu;
    }

    /**
     * Shows a bar made of the standard entries plus one section-specific item, and selects that
     * item. If an item with that id is already in the bar, it is only checked, and neither the
     * bar, menuSelected nor the strip is touched.
     */
    public static void setDefaultMenuCustom(Activity activity, String text, String char_icon, int menuItem) {

        User user = UserManager.getUser();

        // The lookup runs before any rebuild, so a section whose item is already present, such as
        // IBAN or TRANSFER from the default bar, keeps the current bar.
        if (menu.getMenu().findItem(menuItem) != null) {
            Log.e("DEBUG_MENU", "setDefaultMenuCustom PAS DE CHANGEMENT DE MENU --> SELECT : " + text);
            menu.getMenu().findItem(menuItem).setChecked(true);
        } else {

            if (menu != null) {
                menu.getMenu().clear();
            }

            // Any bar built here is a custom bar, so menuSelected is reset to -1 and the default
            // bar is rebuilt by the next setDefaultMenu call. Callers that set their own code
            // before calling this method have it overwritten when the bar is rebuilt.
            menuSelected = -1;

            // Three cases set the standard entries. A minor in universe "P" gets Virements only
            // with mineurAutoriseVirement. Other "P" users always get it. Any other universe gets
            // it only when universKey is non-null and not "O". For example, a user with universKey
            // "O" ends with Comptes, RIB/IBAN, the custom item, Menu.
            if (user != null) {
                if (user.universKey != null && user.universKey.equalsIgnoreCase("P") && user.mineur) {
                    setMenuItem(activity, menu.getMenu(), "Comptes", "\uf153", MenuItemKey.ACCOUNTS.getValue());
                    setMenuItem(activity, menu.getMenu(), "RIB/IBAN", "\uf38a", MenuItemKey.IBAN.getValue());
                    if (user.mineurAutoriseVirement) {
                        setMenuItem(activity, menu.getMenu(), "Virements", "\uf0ec", MenuItemKey.TRANSFER.getValue());
                    }
                } else if (user.universKey != null && user.universKey.equalsIgnoreCase("P")) {
                    setMenuItem(activity, menu.getMenu(), "Comptes", "\uf153", MenuItemKey.ACCOUNTS.getValue());
                    setMenuItem(activity, menu.getMenu(), "RIB/IBAN", "\uf38a", MenuItemKey.IBAN.getValue());
                    if (!user.universKey.equalsIgnoreCase("O")) {
                        setMenuItem(activity, menu.getMenu(), "Virements", "\uf0ec", MenuItemKey.TRANSFER.getValue());
                    }
                } else {
                    setMenuItem(activity, menu.getMenu(), "Comptes", "\uf153", MenuItemKey.ACCOUNTS.getValue());
                    setMenuItem(activity, menu.getMenu(), "RIB/IBAN", "\uf38a", MenuItemKey.IBAN.getValue());
                    if (user.universKey != null && !user.universKey.equalsIgnoreCase("O")) {
                        setMenuItem(activity, menu.getMenu(), "Virements", "\uf0ec", MenuItemKey.TRANSFER.getValue());
                    }
                }
            } else {
                Log.e("DEBUG_MENU", "setDefaultMenuCustom 5");
            }


            // The custom item is added after the standard entries and before Menu, so it always
            // sits second to last.
            setMenuItem(activity, menu.getMenu(), text, char_icon, menuItem);
            setMenuItem(activity, menu.getMenu(), "Menu", "\uf0c9", MenuItemKey.MENU.getValue());

            if (menu.getMenu().findItem(menuItem) != null) {
                Log.e("DEBUG_MENU", "setDefaultMenuCustom SELECT : " + text);
                menu.getMenu().findItem(menuItem).setChecked(true);
            }

            Log.e("DEBUG_MENU", "setDefaultMenuCustom : " + text);

            // Only the rebuild path reaches this: sections without sub-tabs (per hasSubMenu) have
            // the strip hidden without clearing its data, while an id of -1 or a section with
            // sub-tabs leaves the strip for the caller to fill.
            if (menuItem == -1 || hasSubMenu(menuItem)) {
                return;
            } else {
                bottomMenuAdapter.hideMenuWithNoclear();
            }
        }
    }

    /**
     * Same behaviour as setDefaultMenu.
     */
    public static void setDefaulAccountMenu(Activity activity, MenuItemKey selectSub) {
        setDefaultMenu(activity, selectSub);
    }

    /**
     * Shows the default accounts bar (code 0) and the accounts strip. The bar is rebuilt only when
     * menuSelected is not 0; otherwise only selectSub is checked, so repeated calls from account
     * screens avoid clearing the bar.
     */
    public static void setDefaultMenu(Activity activity, MenuItemKey selectSub) {

        if (menuSelected != 0) {
            Log.e("DEBUG_MENU", "setDefaultMenu");
            // The code is set before the rebuild, so later calls take the cached branch until
            // another method writes a different code.
            menuSelected = 0;

            if (menu != null) {
                menu.getMenu().clear();
            }

            User user = UserManager.getUser();
            // Unlike the custom bar, the minor and non-"P" cases label the IBAN item "Éditer un
            // RIB", and non-minor users also get Cartes when gestionCarte is set. For example, a
            // "P" adult with gestionCarte gets Comptes, RIB/IBAN, Virements, Cartes, Menu.
            if (user != null) {
                if (user.universKey != null && user.universKey.equalsIgnoreCase("P") && user.mineur) {
                    setMenuItem(activity, menu.getMenu(), "Comptes", "\uf153", MenuItemKey.ACCOUNTS.getValue());
                    setMenuItem(activity, menu.getMenu(), "Éditer un RIB", "\uf38a", MenuItemKey.IBAN.getValue());
                    if (user.mineurAutoriseVirement) {
                        setMenuItem(activity, menu.getMenu(), "Virements", "\uf0ec", MenuItemKey.TRANSFER.getValue());
                    }
                } else if (user.universKey != null && user.universKey.equalsIgnoreCase("P")) {
                    setMenuItem(activity, menu.getMenu(), "Comptes", "\uf153", MenuItemKey.ACCOUNTS.getValue());
                    setMenuItem(activity, menu.getMenu(), "RIB/IBAN", "\uf38a", MenuItemKey.IBAN.getValue());
                    if (!user.universKey.equalsIgnoreCase("O")) {
                        setMenuItem(activity, menu.getMenu(), "Virements", "\uf0ec", MenuItemKey.TRANSFER.getValue());
                    }
                    if (user.gestionCarte) {
                        setMenuItem(activity, menu.getMenu(), "Cartes", "\uf09d", MenuItemKey.CARD.getValue());
                    }
                } else {
                    setMenuItem(activity, menu.getMenu(), "Comptes", "\uf153", MenuItemKey.ACCOUNTS.getValue());
                    setMenuItem(activity, menu.getMenu(), "Éditer un RIB", "\uf38a", MenuItemKey.IBAN.getValue());
                    if (user.universKey != null && !user.universKey.equalsIgnoreCase("O")) {
                        setMenuItem(activity, menu.getMenu(), "Virements", "\uf0ec", MenuItemKey.TRANSFER.getValue());
                    }
                    if (user.gestionCarte) {
                        setMenuItem(activity, menu.getMenu(), "Cartes", "\uf09d", MenuItemKey.CARD.getValue());
                    }
                }
            }

            setMenuItem(activity, menu.getMenu(), "Menu", "\uf0c9", MenuItemKey.MENU.getValue());


            // selectSub is checked only if the rebuilt bar contains it. For example, TRANSFER is
            // absent for a minor without transfer rights and stays unchecked.
            if (selectSub != null && menu.getMenu().findItem(selectSub.getValue()) != null) {
                menu.getMenu().findItem(selectSub.getValue()).setChecked(true);
            }

        } else {
            if (selectSub != null && menu.getMenu().findItem(selectSub.getValue()) != null) {
                menu.getMenu().findItem(selectSub.getValue()).setChecked(true);
            }
        }

        // The strip follows selectSub, not the cache: keys without sub-tabs hide it, and a null
        // key or one with sub-tabs gets the accounts strip. For example, TRANSFER has sub-tabs, so
        // the accounts strip is set here, and setTransferDefaultBottomMenu then replaces it.
        if (selectSub != null && !hasSubMenu(selectSub.getValue())) {
            bottomMenuAdapter.hideMenuWithNoclear();
        } else if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Situation", MenuItemKey.ACCOUNTS, true, "ACCOUNT"));
            User user = UserManager.getUser();
            // Budget is added only for universes "P" and "R", between Situation (selected) and
            // Relevés.
            if (user != null && (user.universKey.equalsIgnoreCase("P") || user.universKey.equalsIgnoreCase("R"))) {
                bottomItems.add(new BottomMenuItem("Budget", MenuItemKey.BUDGET, false, "ACCOUNT"));
            }

            bottomItems.add(getReleve("ACCOUNT"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }


    // IMMO
    public static void setImmoBottomMenu(Activity activity) {
        setImmoBottomMenu(activity, null);
    }

    /**
     * Replaces the bar with the real-estate entries (code 9). Each entry appears only when
     * ImmoManager.hasService accepts its key, so the bar can hold from zero to four items.
     * selectSub is used only on the cached path, and a rebuild checks no item itself.
     */
    public static void setImmoBottomMenu(Activity activity, MenuItemKey selectSub) {
        if (menuSelected != 9) {
            menuSelected = 9;
            menu.getMenu().clear();

            if (ImmoManager.hasService("essentie")) {
                setMenuItem(activity, menu.getMenu(), "L'essentiel", "\uf015", MenuItemKey.IMMO_HOME.getValue());
            }
            if (ImmoManager.hasService("preparer")) {
                setMenuItem(activity, menu.getMenu(), "Préparer", "\uf46d", MenuItemKey.IMMO_PREPARE.getValue());
            }
            if (ImmoManager.hasService("finance")) {
                setMenuItem(activity, menu.getMenu(), "Financer", "\uf53a", MenuItemKey.IMMO_FINANCE.getValue());
            }
            if (ImmoManager.hasService("demanag")) {
                setMenuItem(activity, menu.getMenu(), "Emménager", "\uf49e", MenuItemKey.IMMO_MOVING.getValue());
            }

        } else {
            if (selectSub != null && menu.getMenu().findItem(selectSub.getValue()) != null) {
                menu.getMenu().findItem(selectSub.getValue()).setChecked(true);
            }
        }

        // This section never uses the strip, so it is hidden on both the rebuild and the cached
        // path.
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.hideMenu();
        }
    }


    // RETRAITE
    public static void setRetirementBottomMenu(Activity activity) {
        setRetirementBottomMenu(activity, null);
    }

    /**
     * Retirement bar (code 13) with exactly two items. Like the real-estate bar, selectSub is
     * checked only when the bar is already built, and the strip is always hidden.
     */
    public static void setRetirementBottomMenu(Activity activity, MenuItemKey selectSub) {
        if (menuSelected != 13) {
            menuSelected = 13;
            menu.getMenu().clear();

            setMenuItem(activity, menu.getMenu(), "Accueil", "\uf015", MenuItemKey.RETIREMENT.getValue());
            setMenuItem(activity, menu.getMenu(), "Mes Simulations", "\uf1ec", MenuItemKey.RETIREMENT_SIMULATION.getValue());

        } else {
            if (selectSub != null && menu.getMenu().findItem(selectSub.getValue()) != null) {
                menu.getMenu().findItem(selectSub.getValue()).setChecked(true);
            }
        }

        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.hideMenu();
        }
    }


    // MAIL
    public static void setMailBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setMailBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        // MAIL is not in hasSubMenu's list, so the rebuild path leaves the strip visible for the
        // tabs set below.
        setDefaultMenuCustom(activity, "Messagerie", "\uf674", MenuItemKey.MAIL.getValue());

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();

            bottomItems.add(new BottomMenuItem("Reçus", MenuItemKey.MAIL_RECEIVED, true, "MAIL"));
            bottomItems.add(new BottomMenuItem("Envoyés", MenuItemKey.MAIL_SEND, false, "MAIL"));
            bottomItems.add(new BottomMenuItem("Dossiers", MenuItemKey.MAIL_FOLDER, false, "MAIL"));
            bottomItems.add(new BottomMenuItem("Nouveau", MenuItemKey.MAIL_NEW, false, "MAIL"));
            bottomItems.add(new BottomMenuItem("Corbeille", MenuItemKey.MAIL_TRASH, false, "MAIL"));

            bottomMenuAdapter.setData(bottomItems);
        }

    }

    /**
     * CARD has no sub-tabs, so the strip is hidden here as well as, on a rebuild, inside
     * setDefaultMenuCustom.
     */
    public static void setCardBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setCardBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMenuCustom(activity, "Cartes", "\uf09d", MenuItemKey.CARD.getValue());

        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.hideMenu();
        }
    }

    /**
     * Custom bar with the Souscription item; the strip is always hidden whatever selectSub holds.
     */
    public static void setSubscriptionBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setSubscriptionBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMenuCustom(activity, "Souscription", "\uf5f3", MenuItemKey.SUBSCRIPTION.getValue());

        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.hideMenu();
        }
    }


    // FUND ORDER
    public static void setFundOrderBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setFundOrderBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        // Code 2 marks the cash-order bar as built, so revisiting this screen skips the rebuild.
        // setDefaultMenuCustom then sets menuSelected back to -1 if it rebuilds.
        if (menuSelected != 2) {
            menuSelected = 2;
            setDefaultMenuCustom(activity, "Espèces", "\uf51e", MenuItemKey.FUND_ORDER.getValue());
        }

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            // Each tab's selected flag mirrors selectSub. For example, FUND_ORDER_HISTORY gives
            // Nouvelle false and Historique true, and any other key leaves both false. The adapter
            // also receives selectSub through its two-argument setData.
            if (selectSub != null) {
                bottomItems.add(new BottomMenuItem("Nouvelle", MenuItemKey.FUND_ORDER, selectSub == MenuItemKey.FUND_ORDER ? true : false, "FUND"));
                bottomItems.add(new BottomMenuItem("Historique", MenuItemKey.FUND_ORDER_HISTORY, selectSub == MenuItemKey.FUND_ORDER_HISTORY ? true : false, "FUND"));
                bottomMenuAdapter.setData(bottomItems, selectSub);
            } else {
                bottomItems.add(new BottomMenuItem("Nouvelle", MenuItemKey.FUND_ORDER, true, "FUND"));
                bottomItems.add(new BottomMenuItem("Historique", MenuItemKey.FUND_ORDER_HISTORY, false, "FUND"));
                bottomMenuAdapter.setData(bottomItems);
            }
        }
    }


    // MONEYPITCH
    public static void setMoneyPitchBottomMenu(Activity activity, LinkedHashMap<String, String> cercles) {
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMoneyPitchBottomMenu(activity);

        if (bottomMenuAdapter != null && cercles != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            LinkedHashMap<String, String> subCercles = new LinkedHashMap<>();

            int index = 0;
            // LinkedHashMap iterates in insertion order, so the first three entries inserted
            // become the tabs and the first one is selected.
            for (Map.Entry<String, String> cercle : cercles.entrySet()) {
                String title = cercle.getKey();
                String cercleId = cercle.getValue();

                if (index < 3) {
                    bottomItems.add(new BottomMenuItem(title, cercleId, index == 0, "MONEYPITCH"));
                } else {
                    subCercles.put(title, cercleId);
                }

                index++;
            }

            // The first three entries become tabs and later ones go into subCercles, and a "Plus"
            // tab carrying subCercles is added whenever there are more than three entries. For
            // example, 6 entries give 3 tabs plus "Plus" holding 3, while exactly 4 entries give 3
            // tabs plus "Plus" holding 1.
            if (cercles.size() > 3) {
                bottomItems.add(new BottomMenuItem("Plus", "ROUTE_MONEYPITCH", false, "MONEYPITCH", subCercles));
            }

            bottomMenuAdapter.setData(bottomItems);
        }
    }

    /**
     * Custom bar with the MoneyPitch item; it leaves the strip to the caller.
     */
    public static void setDefaultMoneyPitchBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        // This code is assigned before setDefaultMenuCustom, which resets it to -1 whenever the bar
        // has to be rebuilt.
        menuSelected = 12;

        setDefaultMenuCustom(activity, "MoneyPitch", "\uf0e8", MenuItemKey.MONEYPITCH.getValue());
    }


    // SAFE
    public static void setSafeBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setSafeBottomMenu " + selectSub);
        if (selectSub != null) {

            setDefaultMenuCustom(activity, "Documents", "\uf15c", MenuItemKey.SAFE_BANK.getValue());

            if (bottomMenuAdapter != null) {
                ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
                bottomItems.add(new BottomMenuItem("Bancaires", MenuItemKey.SAFE_BANK, true, "SAFE"));
                bottomItems.add(new BottomMenuItem("Personnels", MenuItemKey.SAFE_PERSONAL, false, "SAFE"));
                User user = UserManager.getUser();
                // E-Factures appears only for users with optionCoffre. Its target is
                // SAFE_E_FACTURE when the user's univers matches SPACE_INDIVIDUAL or SPACE_PRO,
                // and SAFE_MANDATAIRE otherwise.
                if (user != null && user.optionCoffre) {
                    if (UserManager.SPACE_INDIVIDUAL.equalsIgnoreCase(UserManager.getUser().univers) || UserManager.SPACE_PRO.equalsIgnoreCase(UserManager.getUser().univers)) {
                        bottomItems.add(new BottomMenuItem("E-Factures", MenuItemKey.SAFE_E_FACTURE, false, "SAFE"));
                    } else {
                        bottomItems.add(new BottomMenuItem("E-Factures", MenuItemKey.SAFE_MANDATAIRE, false, "SAFE"));
                    }
                }
                bottomMenuAdapter.setData(bottomItems);
            }
        }
    }


    // OPERATION
    public static void setOperationBottomMenu() {
        setOperationBottomMenu(null);
    }

    /**
     * Fills the operation tabs without touching the top bar. Writing code 10 makes the next
     * setDefaultMenu, real-estate, retirement, cash-order or direct-debit call rebuild its bar,
     * since none of them uses 10.
     */
    public static void setOperationBottomMenu(Poste poste) {
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        Log.e("DEBUG_MENU", "setOperationBottomMenu ");
        menuSelected = 10;

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Opérations", MenuItemKey.OPERATION, true, "OPERATION"));
            // Budget is offered only when the given poste has nature code "000"; with a null poste
            // the strip goes straight from Opérations to the third tab.
            if (poste != null && poste.codeNature != null && poste.codeNature.equalsIgnoreCase("000")) {
                bottomItems.add(new BottomMenuItem("Budget", MenuItemKey.BUDGET_ITEM, false, "OPERATION"));
            }
            // The third tab depends on the operation held by SessionManager, not on the poste
            // argument. If that operation's poste has a nature code in the list, Détails is shown;
            // otherwise, or when it has no poste or code, Relevés from getReleve takes the slot.
            if (SessionManager.newInstance().getOperationTemp() != null && SessionManager.newInstance().getOperationTemp().poste != null && SessionManager.newInstance().getOperationTemp().poste.codeNature != null) {
                String nature = SessionManager.newInstance().getOperationTemp().poste.codeNature;
                // Codes "077" and "078" also need the poste argument to be non-null with a
                // non-zero solde.valeur. For example, a session nature "077" with a zero balance
                // falls back to Relevés.
                if (nature != null && (nature.equalsIgnoreCase("001") || nature.equalsIgnoreCase("002") || nature.equalsIgnoreCase("003") || nature.equalsIgnoreCase("004") || nature.equalsIgnoreCase("005") || nature.equalsIgnoreCase("006")
                        || nature.equalsIgnoreCase("020") || nature.equalsIgnoreCase("021") || nature.equalsIgnoreCase("022") || nature.equalsIgnoreCase("023") || nature.equalsIgnoreCase("024") || nature.equalsIgnoreCase("025")
                        || nature.equalsIgnoreCase("026") || nature.equalsIgnoreCase("027") || nature.equalsIgnoreCase("028") || nature.equalsIgnoreCase("029") || nature.equalsIgnoreCase("031") || nature.equalsIgnoreCase("037")
                        || nature.equalsIgnoreCase("070") || (nature.equalsIgnoreCase("077") && poste != null && poste.solde.valeur != 0) || (nature.equalsIgnoreCase("078") && poste != null && poste.solde.valeur != 0) || nature.equalsIgnoreCase("080") || nature.equalsIgnoreCase("730") || nature.equalsIgnoreCase("081"))) {
                    bottomItems.add(new BottomMenuItem("Détails", MenuItemKey.OPERATION_DETAIL, false, "OPERATION"));
                } else {
                    bottomItems.add(getReleve("OPERATION"));
                }
            } else {
                bottomItems.add(getReleve("OPERATION"));
            }

            // Autres always closes the strip, so the list holds three or four tabs.
            bottomItems.add(new BottomMenuItem("Autres", MenuItemKey.OPERATION_OTHER, false, "OPERATION"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }

    /**
     * Returns a new, unselected Relevés tab tagged with the given zone. Users in universe "P" or
     * "R" get SAFE_RELEVE, and everyone else, including when there is no user or universKey, gets
     * SAFE_MANDATAIRE.
     */
    public static BottomMenuItem getReleve(String zone) {
        User user = UserManager.getUser();
        BottomMenuItem bottomMenuItem = null;
        if (user != null && user.universKey != null && ("P".equalsIgnoreCase(user.universKey) || "R".equalsIgnoreCase(user.universKey))) {
            bottomMenuItem = new BottomMenuItem("Relevés", MenuItemKey.SAFE_RELEVE, false, zone);
        } else {
            bottomMenuItem = new BottomMenuItem("Relevés", MenuItemKey.SAFE_MANDATAIRE, false, zone);
        }
        return bottomMenuItem;
    }


    // INTRADAY
    public static void setIntradayBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        Log.e("DEBUG_MENU", "setIntradayBottomMenu ");
        // Code 11 is set before setDefaultMenuCustom, which replaces it with -1 whenever the top
        // bar is rebuilt.
        menuSelected = 11;

        setDefaultMenuCustom(activity, "Intraday", "\uf017", MenuItemKey.INTRADAY.getValue());

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomMenuAdapter.setData(bottomItems);
        }
    }


    // PENDING
    public static void setPendingContratctBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        Log.e("DEBUG_MENU", "setPendingContratctBottomMenu ");

        menuSelected = 4;

        setDefaultMenuCustom(activity, "Contrats", "\uf5ac", MenuItemKey.PENDING_CONTRACT.getValue());

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomMenuAdapter.setData(bottomItems);
        }
    }

    /**
     * Same as the contracts screen but with the Demandes item; both screens write the same code 4.
     */
    public static void setPendingDemandsBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        Log.e("DEBUG_MENU", "setPendingDemandsBottomMenu ");

        menuSelected = 4;

        setDefaultMenuCustom(activity, "Demandes", "\uf141", MenuItemKey.PENDING_DEMAND.getValue());

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomMenuAdapter.setData(bottomItems);
        }
    }


    // TRANSFER
    public static void setTransferBottomMenu(Activity activity) {

        if (MenuItemKey.TRANSFER != null && menu.getMenu().findItem(MenuItemKey.TRANSFER.getValue()) != null) {
            menu.getMenu().findItem(MenuItemKey.TRANSFER.getValue()).setChecked(true);
        }

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Nouveau", MenuItemKey.TRANSFER, true, "TRANSFER"));
            bottomItems.add(new BottomMenuItem("Bénéficiaires", MenuItemKey.BENEFICIARY, false, "TRANSFER"));
            bottomItems.add(new BottomMenuItem("Historique", MenuItemKey.TRANSFER_HISTORY, false, "TRANSFER"));
            bottomItems.add(new BottomMenuItem("À venir / Modifier", MenuItemKey.TRANSFER_INCOMING, false, "TRANSFER"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }

    /**
     * Makes sure the default bar is showing with TRANSFER selected, then sets the transfer tabs.
     * This replaces the accounts strip that setDefaultMenu just set, because TRANSFER has
     * sub-tabs.
     */
    public static void setTransferDefaultBottomMenu(Activity activity) {
        MenuItemKey menuItem = MenuItemKey.TRANSFER;

        setDefaultMenu(activity, menuItem);

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Nouveau", menuItem, true, "TRANSFER"));
            bottomItems.add(new BottomMenuItem("Bénéficiaires", MenuItemKey.BENEFICIARY, false, "TRANSFER"));
            bottomItems.add(new BottomMenuItem("Historique", MenuItemKey.TRANSFER_HISTORY, false, "TRANSFER"));
            bottomItems.add(new BottomMenuItem("À venir / Modifier", MenuItemKey.TRANSFER_INCOMING, false, "TRANSFER"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }

    /**
     * Like setTransferBottomMenu but with Historique selected and zone "TRANSFER_HISTORY", so the
     * same four tabs are tagged for the history screen.
     */
    public static void setTransferHistoryBottomMenu(Activity activity) {

        if (MenuItemKey.TRANSFER != null && menu.getMenu().findItem(MenuItemKey.TRANSFER.getValue()) != null) {
            menu.getMenu().findItem(MenuItemKey.TRANSFER.getValue()).setChecked(true);
        }

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Nouveau", MenuItemKey.TRANSFER, false, "TRANSFER_HISTORY"));
            bottomItems.add(new BottomMenuItem("Bénéficiaires", MenuItemKey.BENEFICIARY, false, "TRANSFER_HISTORY"));
            bottomItems.add(new BottomMenuItem("Historique", MenuItemKey.TRANSFER_HISTORY, true, "TRANSFER_HISTORY"));
            bottomItems.add(new BottomMenuItem("À venir / Modifier", MenuItemKey.TRANSFER_INCOMING, false, "TRANSFER_HISTORY"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }

    // FLOW
    public static void setFlowBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setFlowBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        if (selectSub != null && menu.getMenu().findItem(selectSub.getValue()) != null) {
            menu.getMenu().findItem(selectSub.getValue()).setChecked(true);
        }

        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Nouveau", MenuItemKey.FLOW_TRANSFER, true, "FLOW"));
            bottomItems.add(new BottomMenuItem("Synthèse", MenuItemKey.FLOW_SUMMARY, false, "FLOW"));
            bottomItems.add(new BottomMenuItem("Parapheur", MenuItemKey.FLOW_SIGNATURE, false, "FLOW"));
            bottomItems.add(new BottomMenuItem("Historique", MenuItemKey.FLOW_HISTORY, false, "FLOW"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }


    // IBAN
    public static void setIbanBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "setIbanBottomMenu ");
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMenuCustom(activity, "Éditer un RIB", "\uf38a", MenuItemKey.IBAN.getValue());

        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.hideMenu();
        }
    }


    // PRELEVEMENT
    public static void setPrelevementBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setPrelevementBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        if (menuSelected != 6) {
            menuSelected = 6;
            setDefaultMenuCustom(activity, "Prélèvement", "\uf4c0", MenuItemKey.PRELEVEMENT_OPERATION.getValue());
        } else {
            if (selectSub != null && menu.getMenu().findItem(selectSub.getValue()) != null) {
                menu.getMenu().findItem(selectSub.getValue()).setChecked(true);
            }
        }

        // The three tabs are refilled on every call with Opérations selected, whatever selectSub
        // holds.
        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Opérations", MenuItemKey.PRELEVEMENT_OPERATION, true, "PRELEV"));
            bottomItems.add(new BottomMenuItem("Créanciers", MenuItemKey.PRELEVEMENT_CREANCIER, false, "PRELEV"));
            bottomItems.add(new BottomMenuItem("Opposition", MenuItemKey.PRELEVEMENT_OPPOSITION, false, "PRELEV"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }


    // INSURANCE
    public static void setInsuranceBottomMenu(Activity activity) {
        setInsuranceBottomMenu(activity, null);
    }

    /**
     * Fills the insurance tabs only. The top bar and menuSelected are untouched, and selectSub is
     * only logged.
     */
    public static void setInsuranceBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setInsuranceBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Catégories", MenuItemKey.INSURANCE_CATEGORY, true, "INSURANCE"));
            bottomItems.add(new BottomMenuItem("Contrats", MenuItemKey.INSURANCE_CONTRACT, false, "INSURANCE"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }

    public static void setInsuranceContractsBottomMenu(Activity activity) {
        setInsuranceContractsBottomMenu(activity, null);
    }

    /**
     * Same as the category view but with a contract tab set under zone "INSURANCE_CONTRACT", where
     * Catégories stays the selected tab.
     */
    public static void setInsuranceContractsBottomMenu(Activity activity, MenuItemKey selectSub) {
        Log.e("DEBUG_MENU", "setInsuranceContractsBottomMenu " + selectSub);
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);
        if (bottomMenuAdapter != null) {
            ArrayList<BottomMenuItem> bottomItems = new ArrayList<>();
            bottomItems.add(new BottomMenuItem("Catégories", MenuItemKey.INSURANCE_CATEGORY, true, "INSURANCE_CONTRACT"));
            bottomItems.add(new BottomMenuItem("Détails", MenuItemKey.INSURANCE_CONTRACT_DETAIL, false, "INSURANCE_CONTRACT"));
            bottomItems.add(new BottomMenuItem("Compartiments", MenuItemKey.INSURANCE_COMPARTIMENTS, false, "INSURANCE_CONTRACT"));
            bottomMenuAdapter.setData(bottomItems);
        }
    }


    // CHECK
    public static void setCheckBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "setCheckBottomMenu ");
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMenuCustom(activity, "Chéquiers", "\uf53c", MenuItemKey.CHECK.getValue());

        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.setData(new ArrayList<>());
        }
    }


    // DEVISE
    public static void setDeviseBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "setDeviseBottomMenu ");
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMenuCustom(activity, "Devises", "\uf155", MenuItemKey.CURRENCIES.getValue());

        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.setData(new ArrayList<>());
        }
    }


    // SIMULATEUR
    public static void setSimulatorBottomMenu(Activity activity) {
        Log.e("DEBUG_MENU", "setSimulatorBottomMenu ");
        Log.e("DEBUG_MENU", "menuSelected " + menuSelected);

        setDefaultMenuCustom(activity, "Simulateurs", "\uf1ec", MenuItemKey.SIMULATORS.getValue());
        if (bottomMenuAdapter != null) {
            bottomMenuAdapter.setData(new ArrayList<>());
        }
    }

}
