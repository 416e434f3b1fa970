/*
 * Builds a fixed set of simulator entries, with each static factory returning a new item that
 * holds a title, subtitle, target address, drawable resource, negative id and crmKey. None of the
 * fields carries @Expose, and every value is hard-coded. Every call creates a fresh instance, so a
 * caller can change one item without affecting items built by later calls.
 */
package fr.galsavio.fr.data.models;

import fr.galsavio.fr.R;

public class SimulatorItem {

    public String title;
    public String subtitle;
    /**
     * The factories assign -1 through -9 in declaration order, one value each, so these ids never
     * collide with one another.
     */
    public int id;
    /**
     * Set from an R.drawable constant in each factory.
     */
    public int imgId;
    /**
     * A short key string that differs for each factory and is set alongside the id.
     */
    public String crmKey;
    public String simulatorUrl;

    /**
     * Returns a new item with id -1, the first of the nine factories; its address has no trailing
     * slash.
     */
    public static SimulatorItem generateCapitalSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Calculette Epargne";
        item.subtitle = "Anticipez vos projets et calculez votre épargne.";
        item.simulatorUrl = "https://simulateurs.bank.example/calculette";
        item.imgId = R.drawable.img_simu_epargne;
        item.id = -1;
        item.crmKey = "simu_epargne";

        return item;
    }

    /**
     * Its address is the only one among the factories that ends in a slash, so appending a path
     * segment needs no extra separator.
     */
    public static SimulatorItem generateRetirementSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Diagnostic Retraite";
        item.subtitle = "A tout âge, la retraite ça se prépare ! Simulez vos revenus de retraite.";
        item.simulatorUrl= "https://simulateurs.bank.example/retraite/";
        item.imgId = R.drawable.img_simu_retraite;
        item.id = -2;
        item.crmKey = "simu_retraite";

        return item;
    }

    /**
     * Returns a new item with id -3. Like every factory it takes no arguments, so the entry is the
     * same for every caller.
     */
    public static SimulatorItem generateLoanSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Simulateur Prêt Immobilier";
        item.subtitle = "Vous préparez un achat immobilier ou prévoyez des travaux ? Simulez votre prêt.";
        item.simulatorUrl = "https://simulateurs.bank.example/credit/opp/enter";
        item.imgId = R.drawable.img_simu_pret_immo;
        item.id = -3;
        item.crmKey = "simu_pret_immo";

        return item;
    }

    /**
     * Returns a new item with id -4; its address ends in a fixed page name rather than a bare
     * enter segment.
     */
    public static SimulatorItem generateNotaryFeeSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Estimez vos frais de notaire";
        item.subtitle = "Estimez vos frais de notaire selon le type de bien que vous désirez !";
        item.simulatorUrl = "https://www.bank.example/hvst-calcnotair/enter.do";
        item.imgId = R.drawable.img_simu_notaire;
        item.id = -4;
        item.crmKey = "simu_notaire";

        return item;
    }

    /**
     * Returns a new item with id -5; its key and address follow the same pattern as the
     * property-loan entry.
     */
    public static SimulatorItem generatePretConsoSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Prêt à la consommation";
        item.subtitle = "Un projet personnel, des vacances à financer...? Simulez votre crédit à la consommation.";
        item.simulatorUrl = "https://simulateurs.bank.example/creditconso/opp/enter";
        item.imgId = R.drawable.img_simu_pret_conso;
        item.id = -5;
        item.crmKey = "simu_pret_conso";

        return item;
    }

    /**
     * Returns a new item with id -6, placed between the consumer-loan entry at -5 and the PTZ
     * entry at -7.
     */
    public static SimulatorItem generateImpotRevenuSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Diagnostic Impôt sur le Revenu";
        item.subtitle = "Vous souhaitez calculer simplement votre impôt sur le revenu ? Simulez votre déclaration fiscale.";
        item.simulatorUrl = "https://simulateurs.bank.example/ePremisIR/eprm/enter";
        item.imgId = R.drawable.img_simu_impots;
        item.id = -6;
        item.crmKey = "simu_impots";

        return item;
    }

    /**
     * Returns a new item with id -7.
     */
    public static SimulatorItem generatePTZSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Simulateur PTZ";
        item.subtitle = "Vous préparez un achat immobilier ? Simulez votre prêt à taux zéro.";
        item.simulatorUrl = "https://simulateurs.bank.example/prettauxzero/ptz/enter";
        item.imgId = R.drawable.img_simu_ptz;
        item.id = -7;
        item.crmKey = "simu_ptz";

        return item;
    }

    /**
     * Its crmKey is the only one not starting with simu_, so a prefix check on crmKey would miss
     * this item. Its address ends in '&', so any appended text is read as a further query
     * parameter.
     */
    public static SimulatorItem generateAutoSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Devis Assurance Auto";
        item.subtitle = "Votre contrat d’assurance auto est-il toujours adapté à vos besoins ?";
        item.simulatorUrl = "https://www.simulateur-express-auto.bank.example/prweb/PRServletCustom?codeReseau=BANK&";
        item.imgId = R.drawable.img_simu_auto;
        item.id = -8;
        item.crmKey ="devis_assur_auto";

        return item;
    }

    /**
     * Uses the same address as generateAutoSimulatorItem, so code that tells the two apart must
     * rely on id, crmKey or text rather than simulatorUrl.
     */
    public static SimulatorItem generateProSimulatorItem(){

        SimulatorItem item = new SimulatorItem();
        item.title = "Simulateur Multirisque Pro";
        item.subtitle = "Locaux, matériels, responsabilités civiles ... protégez au mieux votre activité professionnelle.";
        item.simulatorUrl = "https://www.simulateur-express-auto.bank.example/prweb/PRServletCustom?codeReseau=BANK&";
        item.imgId = R.drawable.img_simu_multi_pro;
        item.id = -9;
        item.crmKey = "simu_assurmrpro";

        return item;
    }
}
