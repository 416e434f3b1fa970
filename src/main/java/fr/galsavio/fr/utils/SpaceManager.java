/*
 * Turns space names and single-letter space keys into display labels and styling for the
 * account-space screens. getTitle and getTitleFromUnivers produce the same set of labels, one
 * keyed by the lowercase French space name and one by the key letter, and each returns its input
 * unchanged when nothing matches. The two getItem overloads change the given Univers or MainMenu
 * in place: they first rewrite its title through getTitle, then set picto and color, plus subtitle
 * for Univers, from universKey. Seven keys share one styling, while "V" and "M" each get their
 * own.
 */
package fr.galsavio.fr.utils;

import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Univers;

public class SpaceManager {

    /**
     * Returns true only for the seven keys R, A, O, I, T, P and E; any other key, "V" and "M"
     * included, falls through to false. A null key throws NullPointerException, because a switch
     * on a String dereferences it.
     */
    public static boolean isNotServiceSpace(String key) {
        switch (key) {
            case "R":
                return true;
            case "A":
                return true;
            case "O":
                return true;
            case "I":
                return true;
            case "T":
                return true;
            case "P":
                return true;
            case "E":
                return true;

        }
        return false;
    }

    /**
     * Matching is exact and case-sensitive, so "Espace particulier" matches nothing and comes back
     * unchanged; both "espace tutelle" and "espace tutel" give the same label.
     */
    public static String getTitle(String title) {
        switch (title) {
            case "espace professionnel":
                return "Mes comptes professionnels";
            case "espace association":
                return "Mes comptes d'association";
            case "espace institutionnel":
                return "Mes comptes institutionnels";
            case "espace opcvm":
                return "Mes comptes opcvm";
            case "espace particulier":
                return "Mes comptes personnels";
            case "espace entreprise":
                return "Mes comptes d'entreprise";
            case "espace tutelle":
            case "espace tutel":
                return "Mes comptes tutelles";
            case "espace retraite":
                return "Mon espace Retraite";
            case "espace immobilier":
                return "Mon espace Immobilier";
        }
        // None of the returned labels is itself a case label, so applying getTitle to its own
        // result gives the same string again.
        return title;
    }

    /**
     * Key-letter counterpart of getTitle: "V" gives "Mon espace Retraite", the same as "espace
     * retraite" does, and an unknown key such as "X" comes back as "X".
     */
    public static String getTitleFromUnivers(String key) {
        switch (key) {
            case "T":
                return "Mes comptes tutelles";
            case "P":
                return "Mes comptes personnels";
            case "R":
                return "Mes comptes professionnels";
            case "E":
                return "Mes comptes d'entreprise";
            case "A":
                return "Mes comptes d'association";
            case "O":
                return "Mes comptes opcvm";
            case "I":
                return "Mes comptes institutionnels";
            case "V":
                return "Mon espace Retraite";
            case "M":
                return "Mon espace Immobilier";

        }
        return key;
    }

    /**
     * A null univers is ignored. The title is rewritten before the key is read, so a null
     * universKey throws after the title has already changed. Keys outside the nine listed leave
     * picto, color and subtitle as they were.
     */
    public static void getItem(Univers univers) {
        if (univers != null) {
            univers.title = getTitle(univers.title);


            // The seven cases R, A, O, I, T, P and E assign identical values; only V and M differ,
            // and only they get a non-empty subtitle.
            switch (univers.universKey) {
                case "R":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "A":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "O":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "I":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "T":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "P":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "E":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    univers.subtitle = "";
                    break;
                case "V":
                    univers.picto = "\uf5ca";
                    univers.color = "#03A9F5";
                    univers.subtitle = "Se projeter, piloter et améliorer mes futurs revenus";
                    break;
                case "M":
                    univers.picto = "\uf015";
                    univers.color = "#20BA8C";
                    univers.subtitle = "Préparer, financer, emménager...";
                    break;
            }
        }
    }


    /**
     * Same key-to-style table as the Univers overload, but MainMenu gets no subtitle; a key added
     * to one table also needs adding to the other.
     */
    public static void getItem(MainMenu univers) {
        if (univers != null) {
            univers.title = getTitle(univers.title);

            switch (univers.universKey) {
                case "R":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "A":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "O":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "I":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "T":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "P":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "E":
                    univers.picto = "\uf555";
                    univers.color = "#274986";
                    break;
                case "V":
                    univers.picto = "\uf5ca";
                    univers.color = "#03A9F5";
                    break;
                case "M":
                    univers.picto = "\uf015";
                    univers.color = "#20BA8C";
                    break;
            }
        }
    }

}
