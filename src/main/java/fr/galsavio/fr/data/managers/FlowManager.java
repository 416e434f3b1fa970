/*
 * Turns app requests into HTTP calls on paths under Config.getBaseURL() and hands each answer back
 * through the Callback the caller supplies. Every method is static and follows one shape. It
 * builds the URL from fixed segments plus its arguments, optionally fills a HashMap body, and
 * sends it with the shared BREDVolleyApiClient instance through get or post. On success it either
 * maps the JSON with Gson into a model type or passes the raw value through. Each BREDError is
 * forwarded unchanged to the caller's failure method, and there are no fields, so calls share no
 * state and may run in any order.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.CreditAccounts;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiary;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryModifyItem;
import fr.galsavio.fr.data.models.Flow.FlowBeneficiaryUsage;
import fr.galsavio.fr.data.models.Flow.FlowDoc;
import fr.galsavio.fr.data.models.Flow.FlowHistoryPermanent;
import fr.galsavio.fr.data.models.Flow.FlowMenus;
import fr.galsavio.fr.data.models.Flow.FlowRemiseDetail;
import fr.galsavio.fr.data.models.Flow.FlowSignature;
import fr.galsavio.fr.data.models.Flow.FlowSignatureDetail;
import fr.galsavio.fr.data.models.Flow.FlowSubscription;
import fr.galsavio.fr.data.models.Flow.FlowSummary;
import fr.galsavio.fr.data.models.Flow.FlowTransferDetail;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields and no constructor logic, so it only groups the static request helpers below;
 * nothing needs to be created, initialised or released before calling them.
 */
public class FlowManager {



    /**
     * Sends a GET to /applications/menu/getMenu/fluxpasabonnement/{accountNumber} and converts the
     * object reply into a MainMenu. Arguments are joined into the URL by plain concatenation with
     * no encoding, here and in every method below. An account number such as "12/3" would
     * therefore add an extra path segment instead of staying one value.
     */
    public static void getFluxPasAbonnement(String accountNumber, final Callback<MainMenu> callback){


        String url = Config.getBaseURL() + "/applications/menu/getMenu/fluxpasabonnement/" + accountNumber;
        BREDVolleyApiClient.getInstance().get(url, "getFluxPasAbonnement", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // A new Gson is built for each reply. Gson fills only the MainMenu fields whose
                // JSON keys match and leaves the rest at Java defaults, so a renamed server key
                // yields a null or zero field rather than an exception.
                Gson gson = new Gson();
                // MainMenu is not generic, so this TypeToken gives the same Type as
                // MainMenu.class; the anonymous subclass form is kept consistent with the
                // list-typed calls further down.
                Type type = new TypeToken<MainMenu>(){}.getType();
                MainMenu menu = gson.fromJson(response.toString(), type);
                callback.success(menu);
            }

            @Override
            public void failure(BREDError error) {
                // The error object is passed on untouched, so the caller sees exactly what the
                // client produced and decides how to react.
                callback.failure(error);
            }
        });
    }

    /**
     * Same GET-then-map pattern as getFluxPasAbonnement, but on the /flux/ menu path and into
     * FlowMenus. Whatever Gson builds is handed over with no null or content check.
     */
    public static void getMenuFlux(String accountNumber, final Callback<FlowMenus> callback) {
        String url = Config.getBaseURL() + "/applications/menu/getMenu/flux/" + accountNumber;

        BREDVolleyApiClient.getInstance().get(url, "getMenuFlux", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowMenus>(){}.getType();
                FlowMenus menus = gson.fromJson(response.toString(), type);
                callback.success(menus);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * Takes a path instead of an account number: the caller supplies everything after the base
     * URL, which is prefixed with no separator added. The caller's url must therefore carry its
     * own leading slash where one is needed. The method posts an empty body and maps the object
     * reply into FlowSignatureDetail.
     */
    public static void getSignatureDetail(String url, final Callback<FlowSignatureDetail> callback) {


        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + url, "getSignatureDetail", new HashMap<String, Object>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowSignatureDetail>(){}.getType();
                FlowSignatureDetail flow = gson.fromJson(response.toString(), type);
                callback.success(flow);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Accepts either reply shape from the server and reports a list to the caller in both handled
     * cases. The inner callback is typed Object because the reply here may arrive as a JSONObject
     * or as a JSONArray, and the branches below test which one it is.
     */
    public static void getRemiseDetail(String url, final Callback<ArrayList<FlowRemiseDetail>> callback) {


        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + url, "getRemiseDetail", new HashMap<String, Object>(), new Callback<Object>() {
            @Override
            public void success(Object response) {

                // For an object reply, a non-null virements field wins: the caller receives that
                // inner list rather than the outer object. Otherwise the parsed object itself is
                // wrapped in a new one-element list. For example, an object whose virements holds
                // three entries yields those three entries; an object without virements yields a
                // list of size one.
                if (response instanceof JSONObject) { // Result is a single object => FlowRemiseDetail
                    Gson gson = new Gson();
                    Type type = new TypeToken<FlowRemiseDetail>(){}.getType();
                    FlowRemiseDetail flow = gson.fromJson(response.toString(), type);

                    if(flow != null && flow.virements != null) {
                        callback.success(flow.virements);
                    } else {
                        ArrayList<FlowRemiseDetail> details = new ArrayList<>();
                        details.add(flow);
                        callback.success(details);
                    }

                } else if (response instanceof JSONArray) { // Result is Array => ArrayList<FlowRemiseDetail>
                    // For an array reply Gson builds the list directly. The TypeToken keeps the
                    // element type, so the items become FlowRemiseDetail instances instead of
                    // Gson's generic map objects.
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<FlowRemiseDetail>>(){}.getType();
                    ArrayList<FlowRemiseDetail> flows = gson.fromJson(response.toString(), type);
                    callback.success(flows);
                }


            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Lists every subscription with a GET on /flux/abonnements/getAll and expects a JSON array
     * back. The callback lacks final but is never reassigned, which is all the anonymous class
     * needs to capture it.
     */
    public static void getAllFlux(Callback<ArrayList<FlowSubscription>> callback) {
        BREDVolleyApiClient.getInstance().get(Config.getBaseURL() + "/flux/abonnements/getAll", "getAll", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                // ArrayList.class alone would erase the element type; the TypeToken subclass
                // captures ArrayList<FlowSubscription> so Gson knows to build FlowSubscription
                // objects.
                Type type = new TypeToken<ArrayList<FlowSubscription>>(){}.getType();
                ArrayList<FlowSubscription> subscriptions = gson.fromJson(response.toString(), type);
                callback.success(subscriptions);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts to /flux/abonnements/getDroitVirement/{accountNumber}/{typeVirement} and passes the
     * raw JSONObject straight to the caller with no model mapping, which is why the outer callback
     * is Callback<Object>.
     */
    public static void getDroitVirement(String accountNumber, String typeVirement, String typeDemandeVirement, final Callback<Object> callback) {
        HashMap<String, Object> map = new HashMap<>();
        // typeDemandeVirement travels in the body under the key "idVirement". When it is null the
        // key is left out entirely, so the body is an empty map rather than one holding a null
        // value.
        if (typeDemandeVirement != null) { map.put("idVirement", typeDemandeVirement); }
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/abonnements/getDroitVirement/" + accountNumber + "/" + typeVirement, "getDroitVirement", map, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts an empty body to /flux/parapheur/listeFlux/{typeAbonnement} and maps the array reply
     * into FlowSignature items. These are the same objects annulationVirement later reads
     * modeTransmission, typeOperation, id and idPM from.
     */
    public static void getListeFlux(String typeAbonnement, final Callback<ArrayList<FlowSignature>> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/parapheur/listeFlux/" + typeAbonnement, "getListeFlux", new HashMap<String, Object>(), new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<FlowSignature>>(){}.getType();
                ArrayList<FlowSignature> settings = gson.fromJson(response.toString(), type);
                callback.success(settings);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts an empty body to /flux/parapheur/injection/{tagFlow}/{accountNumber} and maps the
     * object reply into a FlowDoc. The name string given to the client is "signerFlux", not this
     * method's name.
     */
    public static void injectionFlux(String tagFlow, String accountNumber, final Callback<FlowDoc> callback) {

        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/parapheur/injection/" + tagFlow + "/" + accountNumber, "signerFlux", new HashMap<String, Object>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowDoc>(){}.getType();
                FlowDoc doc = gson.fromJson(response.toString(), type);
                callback.success(doc);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the caller's JSONArray as the "documents" entry of the body to
     * /flux/parapheur/signerFlux/apercudoc/{accountNumber}. It maps the reply into the same
     * FlowDoc type that injectionFlux returns.
     */
    public static void getApercuDoc(String accountNumber, JSONArray documents, final Callback<FlowDoc> callback) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("documents", documents);
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/parapheur/signerFlux/apercudoc/" + accountNumber, "getApercuDoc", map, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowDoc>(){}.getType();
                FlowDoc apercuDoc = gson.fromJson(response.toString(), type);
                callback.success(apercuDoc);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts to /flux/synthese/synthese/{accountNumber} and maps the reply into FlowSummary. The
     * map stays empty; it exists only because post takes a body argument.
     */
    public static void getFlowSynthese(String accountNumber, final Callback<FlowSummary> callback) {
        HashMap<String, Object> map = new HashMap<>();
        String urlService =  Config.getBaseURL() + "/flux/synthese/synthese/" + accountNumber;
        BREDVolleyApiClient.getInstance().post(urlService, "getFlowSynthese", map, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowSummary>(){}.getType();
                FlowSummary summary = gson.fromJson(response.toString(), type);
                callback.success(summary);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts to /flux/virements/getComptesDebiteurs/{accountNumber} and expects a JSON array. Gson
     * builds an ArrayList<Account>, which is handed over as the List<Account> the callback
     * declares.
     */
    public static void getComptesDebiteurs(String accountNumber, String typeVirement, final Callback<List<Account>> callback) {
        HashMap<String, Object> map = new HashMap<>();
        // typeVirement goes in the body under "typeVirement" only when it is non-null; a null
        // leaves the body empty.
        if (typeVirement != null) { map.put("typeVirement", typeVirement); }
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virements/getComptesDebiteurs/" + accountNumber, "getComptesDebiteurs", map, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<Account>>(){}.getType();
                ArrayList<Account> accounts = gson.fromJson(response.toString(), type);
                callback.success(accounts);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Works like getComptesDebiteurs but posts to getComptesCrediteurs, also sends the debit
     * account, and expects an object reply that Gson maps into CreditAccounts.
     */
    public static void getComptesCrediteurs(String accountNumber, String typeVirement, String accountNumberDebiter, final Callback<CreditAccounts> callback) {
        HashMap<String, Object> map = new HashMap<>();
        if (typeVirement != null) { map.put("typeVirement", typeVirement); }
        // Unlike typeVirement just above, the debit account is put in unconditionally. HashMap
        // accepts null values, so a null accountNumberDebiter becomes a "numeroCompteDebiteur" key
        // mapped to null rather than a missing key.
        map.put("numeroCompteDebiteur", accountNumberDebiter);
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virements/getComptesCrediteurs/" + accountNumber, "getComptesCrediteurs", map, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<CreditAccounts>(){}.getType();
                CreditAccounts accounts = gson.fromJson(response.toString(), type);
                callback.success(accounts);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Reads one request's details with a GET on /flux/virements/getInfosDemandeVirement/{flowId}
     * and maps the object reply into FlowTransferDetail.
     */
    public static void getVirementInfos(String flowId, final Callback<FlowTransferDetail> callback) {
        BREDVolleyApiClient.getInstance().get(Config.getBaseURL() + "/flux/virements/getInfosDemandeVirement/" + flowId, "getVirementInfos", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowTransferDetail>(){}.getType();
                FlowTransferDetail detail = gson.fromJson(response.toString(), type);
                callback.success(detail);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Picks the cancel endpoint from two fields of the given FlowSignature, posts an empty body to
     * it and forwards the Boolean reply. flow and flow.modeTransmission must be non-null, and so
     * must flow.typeOperation, since every path calls equalsIgnoreCase on them directly. Matching
     * ignores case, so "remise" and "REMISE" take the same branch.
     */
    public static void annulationVirement(String accountNumber, FlowSignature flow, final Callback<Object> callback) {

        String service = "";

        // REMISE entries split by operation type. For example, mode "REMISE", type "SALAIRE" and
        // id 42 posts to /flux/payersalaries/annulerRemise/{accountNumber}/42. Any other type with
        // id 42 goes to /flux/nouveauvirements/annulationRemise/{accountNumber}/42.
        if (flow.modeTransmission.equalsIgnoreCase("REMISE")) { // REMISE
            if(flow.typeOperation.equalsIgnoreCase("SALAIRE")) { // Salary remise
                service = Config.getBaseURL() + "/flux/payersalaries/annulerRemise/" + accountNumber + "/" + flow.id;
            } else {
                service = Config.getBaseURL() + "/flux/nouveauvirements/annulationRemise/" + accountNumber + "/" + flow.id;
            }
        }
        else {
            // The first three single-entry types share the annulationVirementUnitaire service and
            // differ only in the final segment. INSTANT_PAYMENT appends "/I", VIREMENT_SEPA
            // appends "/S" and VIREMENT_INTERNE appends "/C".
            if (flow.typeOperation.equalsIgnoreCase("INSTANT_PAYMENT")) { // Virement Instant
                service = Config.getBaseURL() + "/flux/nouveauvirements/annulationVirementUnitaire/" + accountNumber + "/" +flow.id + "/I";
            } else if (flow.typeOperation.equalsIgnoreCase("VIREMENT_SEPA")) { // Virement SEPA
                service = Config.getBaseURL() + "/flux/nouveauvirements/annulationVirementUnitaire/" + accountNumber + "/" +flow.id + "/S";
            } else if (flow.typeOperation.equalsIgnoreCase("VIREMENT_INTERNE")) {
                service = Config.getBaseURL() + "/flux/nouveauvirements/annulationVirementUnitaire/" + accountNumber + "/" +flow.id + "/C";
            } else if (flow.typeOperation.equalsIgnoreCase("VIREMENT_INTERNATIONAL")) {
                // International entries use a separate service whose path ends at the id, with no
                // trailing letter segment.
                service = Config.getBaseURL() + "/flux/virementsinternational/annulationVirementInternational/" + accountNumber + "/" +flow.id ;
            } else if (flow.typeOperation.equalsIgnoreCase("VIREMENT_TRESORERIE")) {
                // This path uses flow.idPM in place of the accountNumber argument, which is not
                // used at all for this type.
                service = Config.getBaseURL() + "/flux/virementstresorerie/annulationVirementTresorerie/" + flow.idPM + "/" +flow.id ;
            }
        }

        Log.e("", "");

        // The reply is expected as a Boolean and widened to Object when handed to the outer
        // callback.
        BREDVolleyApiClient.getInstance().post(service, "annulationVirement", new HashMap<String, Object>(), new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * Posts the caller's parameters straight through to
     * /flux/virements/checkComptePonctuel/{accountNumber}/{typeAbonnement} and forwards the
     * Boolean reply. The keys and values in the map are not checked here, so they must match what
     * the service reads.
     */
    public static void checkComptePonctuel(String accountNumber, String typeAbonnement, HashMap<String, Object> parameters, final Callback<Boolean> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virements/checkComptePonctuel/" + accountNumber + "/" + typeAbonnement, "checkComptePonctuel", parameters, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Mirrors getListeFlux against /flux/historique/listeFlux/{typeAbonnement}, so history entries
     * arrive as the same FlowSignature model as the pending list.
     */
    public static void getHistorique(String typeAbonnement, final Callback<ArrayList<FlowSignature>> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/historique/listeFlux/" + typeAbonnement, "getHistorique", new HashMap<String, Object>(), new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<FlowSignature>>(){}.getType();
                ArrayList<FlowSignature> settings = gson.fromJson(response.toString(), type);
                callback.success(settings);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends a GET to /flux/virementspermanent/getListeVirements/{accountNumber}; the reply is
     * typed Object. Conversion relies on response.toString() producing JSON array text, as a
     * JSONArray's does. The name string given to the client is "getHistorique", the same one
     * getHistorique passes.
     */
    public static void getListeVirements(String accountNumber, final Callback<ArrayList<FlowHistoryPermanent>> callback) {
        BREDVolleyApiClient.getInstance().get(Config.getBaseURL() + "/flux/virementspermanent/getListeVirements/" + accountNumber, "getHistorique", new Callback<Object>() {
            @Override
            public void success(Object response) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<FlowHistoryPermanent>>(){}.getType();
                ArrayList<FlowHistoryPermanent> history = gson.fromJson(response.toString(), type);
                callback.success(history);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts a caller-built map to /applications/virementpermanent/validModifVirement and returns
     * the reply as received, with no parsing or model mapping.
     */
    public static void validModifVirement(HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/applications/virementpermanent/validModifVirement", "validModifVirement", parameters, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same shape as validModifVirement, on confirmModifVirement. Nothing here links or orders the
     * two calls, so any required sequence between them is up to the caller.
     */
    public static void confirmModifVirement(HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/applications/virementpermanent/confirmModifVirement", "confirmModifVirement", parameters, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the parameters to supprimeVirement. The reply is not inspected, so a success callback
     * means only that the client reported success, whatever the body says.
     */
    public static void supprimeVirement(HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/applications/virementpermanent/supprimeVirement", "supprimeVirement", parameters, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * typePersonne becomes the last path segment of creationVirementUnitaire. The whole body comes
     * from the caller, and the reply is forwarded raw.
     */
    public static void creationVirementUnitaire(String typePersonne, HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/nouveauvirements/creationVirementUnitaire/" + typePersonne, "creationVirementUnitaire", parameters, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the parameters to verifierPouvoirVirementInternational/{typePersonne} and forwards the
     * Boolean answer unchanged.
     */
    public static void verifierPouvoirVirementInternational(String typePersonne, HashMap<String, Object> parameters, final Callback<Boolean> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virementsinternational/verifierPouvoirVirementInternational/" + typePersonne, "verifierPouvoirVirementInternational", parameters, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same check as the international one, against the nouveauvirements service for single
     * transfers.
     */
    public static void verifierPouvoirVirementUnitaire(String typePersonne, HashMap<String, Object> parameters, final Callback<Boolean> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/nouveauvirements/verifierPouvoirVirementUnitaire/" + typePersonne, "verifierPouvoirVirementUnitaire", parameters, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts to creationVirementInternational/{typePersonne}. The inner callback is a raw Callback,
     * so its success method takes the reply as a plain Object with no generic check, which matches
     * what the outer callback accepts.
     */
    public static void creationVirementInternational(String typePersonne, HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virementsinternational/creationVirementInternational/" + typePersonne, "creationVirementInternational", parameters, new Callback() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Boolean check for the virementstresorerie service, built the same way as the other
     * verifierPouvoir calls.
     */
    public static void verifierPouvoirVirementTresorerie(String typePersonne, HashMap<String, Object> parameters, final Callback<Boolean> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virementstresorerie/verifierPouvoirVirementTresorerie/" + typePersonne, "verifierPouvoirVirementTresorerie", parameters, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Creation call for virementstresorerie; like the international one it uses a raw inner
     * Callback and passes the reply through.
     */
    public static void creationVirementTresorerie(String typePersonne, HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virementstresorerie/creationVirementTresorerie/" + typePersonne, "creationVirementTresorerie", parameters, new Callback() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts to /flux/virementspermanent/validVirement/{typePersonne} with the caller's map and
     * forwards the untyped reply.
     */
    public static void validVirementPermanent(String typePersonne, HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virementspermanent/validVirement/" + typePersonne, "validVirementPermanent", parameters, new Callback() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Companion call on confirmVirement under the same path prefix; as with
     * validVirementPermanent, the reply is passed on without inspection.
     */
    public static void confirmVirementPermanent(String typePersonne, HashMap<String, Object> parameters, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/virementspermanent/confirmVirement/" + typePersonne, "confirmVirementPermanent", parameters, new Callback() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts an empty body to /flux/beneficiaires/liste/{accountNumber} and maps the object reply
     * into one FlowBeneficiary.
     */
    public static void getBeneficiaryInfos(String accountNumber, final Callback<FlowBeneficiary> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/liste/" + accountNumber, "getBeneficiaryInfos", new HashMap<String, Object>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowBeneficiary>(){}.getType();
                FlowBeneficiary beneficiary = gson.fromJson(response.toString(), type);
                callback.success(beneficiary);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Puts accountType and accountNumber as two path segments under
     * /flux/beneficiaires/beneficiaire/ and maps the reply into a single
     * FlowBeneficiaryModifyItem.
     */
    public static void getBeneficiariesInfos(String accountType, String accountNumber, final Callback<FlowBeneficiaryModifyItem> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/beneficiaire/" + accountType + "/" + accountNumber, "getBeneficiariesInfos", new HashMap<String, Object>(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                Gson gson = new Gson();
                Type type = new TypeToken<FlowBeneficiaryModifyItem>(){}.getType();
                FlowBeneficiaryModifyItem beneficiary = gson.fromJson(response.toString(), type);
                callback.success(beneficiary);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The boolean is concatenated as text. For example, account "123" with true posts to
     * /flux/beneficiaires/getUsages/123/true, and false gives .../123/false. The array reply
     * becomes a list of FlowBeneficiaryUsage.
     */
    public static void getUsage(String accountNumber, boolean nationalBeneficiary, final Callback<ArrayList<FlowBeneficiaryUsage>> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/getUsages/" + accountNumber + "/" + nationalBeneficiary, "getBeneficiaryInfos", new HashMap<String, Object>(), new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<FlowBeneficiaryUsage>>(){}.getType();
                ArrayList<FlowBeneficiaryUsage> usage = gson.fromJson(response.toString(), type);
                callback.success(usage);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the caller's map to creerBeneficiaire/{accountNumber} and forwards the reply unparsed.
     */
    public static void createBeneficiaire(String accountNumber, HashMap<String, Object> map, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/creerBeneficiaire/" + accountNumber, "createBeneficiaire", map, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Empty-body post to deleteBeneficiaire/{accountType}/{accountNumber}; the reply is forwarded
     * as received.
     */
    public static void deleteBeneficiary(String accountType, String accountNumber, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/deleteBeneficiaire/" + accountType + "/" + accountNumber, "deleteBeneficiary", new HashMap<String, Object>(), new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Adds domiciliationID as a third path segment, after the same type and number pair that
     * deleteBeneficiary uses.
     */
    public static void deleteDomiciliation(String accountType, String accountNumber, String domiciliationID, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/deleteDomiciliation/" + accountType + "/" + accountNumber + "/" + domiciliationID, "deleteBeneficiary", new HashMap<String, Object>(), new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the caller's map to updateBeneficiaire/{accountNumber}; the reply is not parsed.
     */
    public static void updateBeneficiaire(String accountNumber, HashMap<String, Object> map, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/updateBeneficiaire/" + accountNumber, "updateBeneficiaire", map, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Post to updateDomiciliation/{accountType}/{accountNumber} with the caller's map; the reply
     * is forwarded as received.
     */
    public static void updateDomiciliation(String accountType, String accountNumber, HashMap<String, Object> map, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/updateDomiciliation/" + accountType + "/" + accountNumber, "updateDomiciliation", map, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same path pair as updateDomiciliation but on creerDomiciliation. The name string given to
     * the client is "updateDomiciliation" here as well.
     */
    public static void createDomiciliation(String accountType, String accountNumber, HashMap<String, Object> map, final Callback<Object> callback) {
        BREDVolleyApiClient.getInstance().post(Config.getBaseURL() + "/flux/beneficiaires/creerDomiciliation/" + accountType + "/" + accountNumber, "updateDomiciliation", map, new Callback<Object>() {
            @Override
            public void success(Object response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the account under "numeroCompte" and the amount, still as the caller's String, under
     * "montant" to calculateTarifAmount/{typePersonne}. It expects the reply as a String and
     * converts it to a Double for the caller.
     */
    public static void calculateTarifAmount(String typePersonne, String numeroCompte, String amount, final Callback<Double> callback) {
        String urlService = Config.getBaseURL() + "/flux/nouveauvirements/calculateTarifAmount/" + typePersonne;

        HashMap<String, Object> map = new HashMap<>();
        map.put("numeroCompte", numeroCompte);
        map.put("montant", amount);

        BREDVolleyApiClient.getInstance().post(urlService, "calculateTarifAmount", map, new Callback<String>() {
            @Override
            public void success(String response) {
                // Falls back to 0.0 when the response is not a number
                double result = 0.0;
                try {
                    // Double.parseDouble trims surrounding whitespace and accepts decimal or
                    // exponent forms. For example, " 2.50 " gives 2.5 and "1e1" gives 10.0.
                    result = Double.parseDouble(response);
                } catch (NumberFormatException e) {}

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * numeroCompte is always sent. montant is added only when amount is non-null, so the same
     * endpoint can be asked without an amount.
     */
    public static void checkIpAmountAuthorized(String typePersonne, String accountNumber, String amount, final Callback<Boolean> callback) {
        String urlService = Config.getBaseURL() + "/flux/nouveauvirements/checkIpAmountAuthorized/" + typePersonne;

        HashMap<String, Object> map = new HashMap<>();
        map.put("numeroCompte", accountNumber);
        if (amount != null) { map.put("montant", amount); }

        BREDVolleyApiClient.getInstance().post(urlService, "checkIpAmountAuthorized", map, new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Both arguments go into the path of checkIpReachability and the body stays empty; the Boolean
     * reply is forwarded unchanged.
     */
    public static void checkIpReachability(String typePersonne, String accountNumber, final Callback<Boolean> callback) {
        String urlService = Config.getBaseURL() + "/flux/nouveauvirements/checkIpReachability/" + typePersonne + "/" + accountNumber;

        BREDVolleyApiClient.getInstance().post(urlService, "checkIpReachability", new HashMap<String, Object>(), new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

}
