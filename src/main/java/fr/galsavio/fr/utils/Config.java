/*
 * Holds the app's version codes and server endpoints, and builds request URLs from them. Fields
 * that call System.getProperty read "bank.server.url" once, when the class is initialised; the
 * same value then replaces every one of those defaults at once. getOauthClient and
 * getVialinkDocBaseURL read the property on each call instead. Derived fields concatenate at the
 * same moment, so changing a base field later does not update them.
 */
package fr.galsavio.fr.utils;

import fr.galsavio.fr.data.managers.CardManager;

public class Config {

    /**
     * Mutable and read at call time by getBREDBaseURL and getBaseURL, so flipping it switches
     * later requests between the demo and production hosts.
     */
    public static boolean MODE_DEMO = false;

    public static String APP_VERSION = "4.36";
    public static String APP_CODE = "2";
    public static String CODE_CANAL = "2";

    public static String BRED_RECETTE_BASE_URL = "https://services.recette.mybank.example";
    private static String BRED_RECETTE_TRANSAC_BASE_URL = BRED_RECETTE_BASE_URL + "/transactionnel";
    private static String BRED_RECETTE_SERVICES_BASE_URL = BRED_RECETTE_BASE_URL + "/transactionnel/services";

    public static String BRED_DEMO_BASE_URL = System.getProperty("bank.server.url", "https://demo.mybank.example");
    public static String BRED_DEMO_SERVICES_BASE_URL = BRED_DEMO_BASE_URL + "/transactionnel/services";


    public static String BRED_PROD_BASE_URL = System.getProperty("bank.server.url", "https://www.mybank.example");
    public static String BRED_PROD_ECSERVICES_BASE_URL = System.getProperty("bank.server.url", "https://services.mybank.example");
    public static String BRED_PROD_SERVICES_BASE_URL = BRED_PROD_ECSERVICES_BASE_URL + "/transactionnel/services";

    public static String BRED_PROD_TRANSAC_BASE_URL = BRED_PROD_BASE_URL + "/transactionnel";
    public static String BRED_API_BASE_URL_PROD = "https://api.mybank.example";

    public static String getApiBaseUrl(){
        return BRED_API_BASE_URL_PROD;
    }

    public static String getBREDBaseURL () { return MODE_DEMO ? BRED_DEMO_BASE_URL : BRED_PROD_ECSERVICES_BASE_URL; }

    public static String getBaseURL() {
        return MODE_DEMO ? BRED_DEMO_SERVICES_BASE_URL : BRED_PROD_SERVICES_BASE_URL;
    }
    public static String retirementBaseUrl(String value){
        return value.replace("recette.mybank.example", "www.mybank.example");
    }
    public static String getBaseURLDemo() {
        return BRED_DEMO_BASE_URL;
    }

    public static String getSubscriptionThumbURL(String thumbFileName) {
        return BRED_PROD_TRANSAC_BASE_URL + "/" + thumbFileName;
    }

    public static String getSafeBankFileURL(String id) {
        // The id is appended as given, so any characters it holds end up in the path as they are.
        return getBaseURL() + "/applications/bank/file/get/" + id;
    }
    // Vialink Doc Signature

    public static String getOauthClient() {
        return System.getProperty("bank.server.url", "https://oauthclient.mybank.example");
    }

    public static String getVialinkDocBaseURL() {
        return System.getProperty("bank.server.url", "https://www.mybank-docs.example");
    }

    /**
     * Path segments run contract, then key, then token. The sign endpoints below order them as
     * contract, token, document id.
     */
    public static String getDetailDocURL(String cleIpab, String token, String numeroContrat) {
        return getVialinkDocBaseURL() + "/Docs/Mobile/detail-doc/numeroContrat/" + numeroContrat + "/cleIpab/" + cleIpab + "/token/" + token;
    }

    public static String getStringToSignDocURL(String idDoc, String token, String noContrat) {
        return getVialinkDocBaseURL() + "/Docs/Mobile/get-string-to-sign/numeroContrat/" + noContrat + "/token/" + token + "/idDoc/" + idDoc;
    }

    public static String getSendSignDocURL(String idDoc, String token, String noContrat) {
        return getVialinkDocBaseURL() + "/Docs/Mobile/send-signature/numeroContrat/" + noContrat + "/token/" + token + "/idDoc/" + idDoc;
    }

    /**
     * The line number is appended directly after the CardManager path constant, with no separator
     * added here.
     */
    public static String getCardLimit(int line){
        return getBaseURL() + CardManager.BRED_CARD_LIMIT_INFORMATION + line;
    }
}
