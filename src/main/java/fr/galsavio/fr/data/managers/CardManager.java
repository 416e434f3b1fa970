/*
 * Wraps the bank's card-related REST endpoints in callback-style static and instance methods. Each
 * one builds a URL from Config.getBaseURL() plus a path, issues a GET or POST through the shared
 * BREDVolleyApiClient singleton, and hands the reply to the caller. JSON replies are mapped onto
 * model objects with Gson, and every failure is forwarded unchanged to the caller's failure method
 * as a BREDError. Write calls send a HashMap of parameters, and several of them report a plain
 * true once the server accepts the request. The only state kept between calls is the static list
 * filled by retrieveLimitCards and emptied by resetRetrievedCard.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Card.Card;
import fr.galsavio.fr.data.models.Card.CardConfidential;
import fr.galsavio.fr.data.models.Card.CardCountry;
import fr.galsavio.fr.data.models.Card.CardCurrentLimit;
import fr.galsavio.fr.data.models.Card.CardDevise;
import fr.galsavio.fr.data.models.Card.CardGeoOptions;
import fr.galsavio.fr.data.models.Card.CardLimit;
import fr.galsavio.fr.data.models.Card.CardLimitAuthorized;
import fr.galsavio.fr.data.models.Card.CardOpposition;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransaction;
import fr.galsavio.fr.data.models.Card.CardP3FPendingTransactions;
import fr.galsavio.fr.data.models.Card.CardPersonneMorale;
import fr.galsavio.fr.data.models.Card.CardRegion;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardManager {
    /**
     * Labels passed as the second argument of the client's get or post, one per request kind; the
     * methods further down pass inline labels such as "getplafond" instead. Every field here is
     * public, static and not final, so reassigning one changes the label or path of all later
     * requests.
     */
    public static String BROADCAST_CARD_CARDS = "retrieveCards";
    public static String BROADCAST_CARD_LIMIT_CARDS = "retrieveLimitCards";
    public static String BROADCAST_CARD_OPERATION_INFO_CARDS = "retrieveOperationInformationCards";
    public static String BROADCAST_CARD_CARD_ZONE_GEO = "getCardZoneGeographiques";
    public static String BROADCAST_CARD_CARDS_GEOBLOCKING = "getListeCardGeoBlocking";
    public static String BROADCAST_CARD_OPTIONS_CARD_GEOBLOCKING = "optionsCardGeoBlocking";
    public static String BROADCAST_CARD_MODIFY_OPTIONS_CARD_GEOBLOCKING = "modifyOptionsCardGeoBlocking";
    public static String BROADCAST_CARD_CARD_LIMIT_INFO = "retrieveCardLimitInformation";
    public static String BROADCAST_CARD_INIT_CARD_LIMIT_INFO = "initializeCardLimitInformation";
    public static String BROADCAST_CARD_CHANGE_CARD_LIMIT = "changeCardLimit";
    public static String BROADCAST_CARD_INIT_OPERATION_INFO = "initializeOperationInformation";
    public static String BROADCAST_CARD_ASK_FOR_OPERATION_INFO = "askForOperationInformation";
    public static String BROADCAST_CARD_CONFIRM_ASK_FOR_OPERATION_INFO = "confirmAskForOperationInformation";

    /**
     * Paths appended to Config.getBaseURL(). Those ending in a slash are completed with a card id,
     * so BRED_CARD_OPTIONS_GEO with card 42 gives base +
     * "/applications/paiementsCarte/options/42".
     */
    public static String BRED_CARD_LIMIT_INIT = "/applications/cartes/plafondCarte/initialisation";
    public static String BRED_CARD_LIMIT = "/applications/cartes/liste/MODIFPLDCB";
    public static String BRED_CARD_LIMIT_INFORMATION = "/applications/cartes/plafondCarte/dispo/";
    public static String BRED_CARD_LIST = "/applications/bredetmoi/cartes";
    public static String BRED_CARD_ZONEGEO = "/applications/paiementsCarte/zonesGeographiques";
    public static String BRED_CARD_OPTIONS_GEO = "/applications/paiementsCarte/options/";
    public static String BRED_CARD_MODIFY_OPTIONS_GEO = "/applications/paiementsCarte/modification/";
    public static String BRED_CARD_OPERATION_INFORMATION = "/applications/cartes/liste/RENSEIGNCB";
    public static String BRED_CARD_OPERATION_INFORMATION_INIT = "/applications/cartes/operationCarte/initialisation";
    public static String BRED_CARD_OPERATION_INFORMATION_DEMAND = "/applications/cartes/operationCarte/demande";
    public static String BRED_CARD_OPERATION_INFORMATION_CONFIRMATION = "/applications/cartes/operationCarte/confirmation";
    public static String BRED_CARD_CHANGE_LIMIT = "/applications/cartes/plafondCarte/confirmation";
    public static String BRED_CARD_LIST_GEO = "/applications/paiementsCarte/liste";
    public static String BRED_CARD_TRAVEL_COUNTRIES = "/applications/paiementsCarte/voyage/pays";
    public static String BRED_CARD_TRAVEL_DECLARE = "/applications/paiementsCarte/voyage/";


    /**
     * Fetches the card list with a GET and parses the JSON array into Card objects. Nothing is
     * cached, so each call costs a network round trip, unlike retrieveLimitCards.
     */
    public static void retrieveCards(final Callback<List<Card>> callback) {
        String url = Config.getBaseURL() + BRED_CARD_LIST;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_CARDS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds Card instances instead of generic maps. Every parsing step below
                // relies on the same mechanism.
                Type type = new TypeToken<List<Card>>() {
                }.getType();
                // item.toString() reserialises the parsed JSONArray into text because Gson reads
                // JSON strings, not org.json objects.
                List<Card> card = new Gson().fromJson(item.toString(), type);
                callback.success(card);
            }

            @Override
            public void failure(BREDError error) {
                // The error is forwarded untouched and no retry is attempted; every failure branch
                // in this class does the same.
                callback.failure(error);
            }
        });
    }

    /**
     * Cache shared by every caller of retrieveLimitCards; null means nothing is cached, so the
     * next call goes to the network. Callers receive this very list instance, so changing it
     * changes what later cache hits return.
     */
    public static ArrayList<Card> retrieveLimitCardList = null;

    /**
     * Drops the cached list so the next retrieveLimitCards call issues a fresh GET. Nothing else
     * in this class clears it, including the limit-change methods.
     */
    public static void resetRetrievedCard() {
        retrieveLimitCardList = null;
    }

    /**
     * Returns the cached list when there is one; otherwise it fetches BRED_CARD_LIMIT and caches
     * the parsed list. On a cache hit the callback runs before this method returns, whereas a miss
     * depends on the client's reply.
     */
    public static void retrieveLimitCards(final Callback<ArrayList<Card>> callback) {
        if (retrieveLimitCardList != null) {
            Log.e("DEBUG", "");
            callback.success(retrieveLimitCardList);
        } else {
            String url = Config.getBaseURL() + BRED_CARD_LIMIT;
            BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_LIMIT_CARDS, new Callback<JSONArray>() {
                @Override
                public void success(JSONArray item) {
                    ArrayList<Card> card;
                    Type type = new TypeToken<ArrayList<Card>>() {
                    }.getType();
                    card = new Gson().fromJson(item.toString(), type);
                    // A null parse result is still reported to the caller but is not stored. The
                    // cache therefore stays empty and the next call retries the request.
                    if (card != null) {
                        retrieveLimitCardList = card;
                    }
                    callback.success(card);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Same GET-and-parse flow as retrieveCards, against BRED_CARD_OPERATION_INFORMATION. It is an
     * instance method even though it reads no instance state, because the class has no instance
     * fields.
     */
    public void retrieveOperationInformationCards(final Callback<List<Card>> callback) {
        String url = Config.getBaseURL() + BRED_CARD_OPERATION_INFORMATION;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_OPERATION_INFO_CARDS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                Type type = new TypeToken<List<Card>>() {
                }.getType();
                List<Card> card = new Gson().fromJson(item.toString(), type);
                callback.success(card);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts an empty parameter map to the limit initialisation path. It reports true on any
     * success and discards the response body.
     */
    public static void initializeCardLimitInformation(final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + BRED_CARD_LIMIT_INIT;
        HashMap<String, Object> params = new HashMap<>();
        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_INIT_CARD_LIMIT_INFO, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {

                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Reads the limit details of one card and maps the JSON object onto a single CardLimit. Unlike
     * its neighbours, the whole URL comes from Config.getCardLimit(cardId) rather than from the
     * base plus a constant.
     */
    public void retrieveCardLimitInformation(final int cardId, final Callback<CardLimit> callback) {
        String url = Config.getCardLimit(cardId);
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_CARD_LIMIT_INFO, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                Gson gson = new Gson();
                Type type = new TypeToken<CardLimit>() {
                }.getType();
                CardLimit cardLimit = gson.fromJson(item.toString(), type);
                callback.success(cardLimit);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts a limit and a duration to the same confirmation path as changeCardLimit. All three
     * keys are always put, so a null limitPlafond still goes into the map as a null value.
     */
    public void changeCardLimitPro(final int cardId, final Double limitPlafond, final int duree, final Callback<Boolean> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_CHANGE_LIMIT;

        HashMap<String, Object> params = new HashMap<>();
        params.put("laCarte", cardId);
        params.put("laDuree", duree);
        params.put("lePlafond", limitPlafond);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_CHANGE_CARD_LIMIT, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Posts the two limits for one card and leaves out each one that is null. For example,
     * limitAchat 1500.0 with limitRetrait null sends only laCarte and lePlafond=1500.0, and with
     * both null only laCarte is sent. Success is reported as true whatever the body holds.
     */
    public void changeCardLimit(final int cardId, final Double limitAchat, final Double limitRetrait, final Callback<Boolean> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_CHANGE_LIMIT;

        HashMap<String, Object> params = new HashMap<>();
        params.put("laCarte", cardId);
        if (limitAchat != null)
            params.put("lePlafond", limitAchat);
        if (limitRetrait != null)
            params.put("lePlafondRetrait", limitRetrait);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_CHANGE_CARD_LIMIT, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts an empty map to the operation-information initialisation path and reports true once
     * the server answers successfully.
     */
    public void initializeOperationInformation(final Callback<Boolean> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_OPERATION_INFORMATION_INIT;

        HashMap<String, Object> params = new HashMap<>();

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_INIT_OPERATION_INFO, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the card, amount, merchant name and date. The amount and date travel as the caller's
     * strings without any parsing or checking here. The reply body is dropped and true is
     * reported.
     */
    public void askForOperationInformation(int cardId, String amount, String commercantName, String operationDate, final Callback<Boolean> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_OPERATION_INFORMATION_DEMAND;

        HashMap<String, Object> params = new HashMap<>();
        params.put("laCarte", cardId);
        params.put("leMontant", amount);
        params.put("nomCommercant", commercantName);
        params.put("laDate", operationDate);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_ASK_FOR_OPERATION_INFO, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the same four keys as askForOperationInformation, but to the confirmation path. Unlike
     * it, this method passes the server's reply string through to the caller.
     */
    public void confirmAskForOperationInformation(int cardId, String amount, String commercantName, String operationDate, final Callback<String> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_OPERATION_INFORMATION_CONFIRMATION;

        HashMap<String, Object> params = new HashMap<>();
        params.put("laCarte", cardId);
        params.put("leMontant", amount);
        params.put("nomCommercant", commercantName);
        params.put("laDate", operationDate);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_CONFIRM_ASK_FOR_OPERATION_INFO, params, new Callback<String>() {
            @Override
            public void success(String item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GET of the geographic zones; the array is parsed into CardRegion objects with the same
     * TypeToken approach as retrieveCards.
     */
    public void getCardZoneGeographiques(final Callback<List<CardRegion>> callback) {
        String url = Config.getBaseURL() + BRED_CARD_ZONEGEO;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_CARD_ZONE_GEO, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                Type type = new TypeToken<List<CardRegion>>() {
                }.getType();
                List<CardRegion> regions = new Gson().fromJson(item.toString(), type);
                callback.success(regions);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GET of BRED_CARD_LIST_GEO, parsed into Card objects exactly like retrieveCards, again
     * without caching.
     */
    public static void getListeCardGeoBlocking(final Callback<List<Card>> callback) {
        String url = Config.getBaseURL() + BRED_CARD_LIST_GEO;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_CARDS_GEOBLOCKING, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                Type type = new TypeToken<List<Card>>() {
                }.getType();
                List<Card> card = new Gson().fromJson(item.toString(), type);
                callback.success(card);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Appends the card id directly to BRED_CARD_OPTIONS_GEO and maps the reply object onto a
     * CardGeoOptions.
     */
    public void optionsCardGeoBlocking(int idCard, final Callback<CardGeoOptions> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_OPTIONS_GEO + idCard;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_CARD_OPTIONS_CARD_GEOBLOCKING, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                Gson gson = new Gson();
                Type type = new TypeToken<CardGeoOptions>() {
                }.getType();
                CardGeoOptions cardCardGeo = gson.fromJson(item.toString(), type);
                callback.success(cardCardGeo);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the caller-built params unchanged to BRED_CARD_MODIFY_OPTIONS_GEO plus the card id, so
     * card 42 goes to base + "/applications/paiementsCarte/modification/42". The caller chooses
     * every key, and the Boolean the client delivers is passed through as is.
     */
    public void modifyOptionsCardGeoBlocking(HashMap<String, Object> params, int cardId, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + BRED_CARD_MODIFY_OPTIONS_GEO + cardId;
        BREDVolleyApiClient.getInstance().post(url, BROADCAST_CARD_MODIFY_OPTIONS_CARD_GEOBLOCKING, params, new Callback<Boolean>() {
            @Override
            public void success(Boolean item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The card id sits in the middle of the path, so card 7 gives base +
     * "/applications/cartes/7/consulterListeEncoursPlafondRetraitPaiement". The reply object
     * becomes a CardCurrentLimit.
     */
    public static void getplafond(int cardId, final Callback<CardCurrentLimit> callback) {
        final String url = Config.getBaseURL() + "/applications/cartes/" + cardId + "/consulterListeEncoursPlafondRetraitPaiement";
        BREDVolleyApiClient.getInstance().get(url, "getplafond", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                Gson gson = new Gson();
                Type type = new TypeToken<CardCurrentLimit>() {
                }.getType();
                CardCurrentLimit data = gson.fromJson(item.toString(), type);
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Both the card id and valeur are joined into the path as given, so card 7 with valeur "2000"
     * requests base + "/applications/cartes/plafondCarte/demande/7/2000". The client callback is
     * typed Object, so Gson parses the reply's toString() text into CardLimit.CardlimitCheck.
     */
    public void getDemande(int cardId, String valeur, final Callback<CardLimit.CardlimitCheck> callback) {
        final String url = Config.getBaseURL() + "/applications/cartes/plafondCarte/demande/" + cardId+"/"+valeur;
        BREDVolleyApiClient.getInstance().get(url, "getDemande", new Callback<Object>() {
            @Override
            public void success(Object item) {
                Type type = new TypeToken<CardLimit.CardlimitCheck>() {
                }.getType();
                CardLimit.CardlimitCheck data = new Gson().fromJson(item.toString(), type);
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts to the card's authorised-limits path with a fixed plafondRecherche entry and maps the
     * reply object onto CardLimitAuthorized.
     */
    public void consulterListePlafondsAutorises(int cardId, final Callback<CardLimitAuthorized> callback) {
        final String url = Config.getBaseURL() + "/applications/cartes/" + cardId+"/consulterListePlafondsAutorises";
        HashMap<String, Object> params = new HashMap<>();
        params.put("plafondRecherche", "");
        BREDVolleyApiClient.getInstance().post(url, "consulterListePlafondsAutorises", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                Type type = new TypeToken<CardLimitAuthorized>() {
                }.getType();
                CardLimitAuthorized data = new Gson().fromJson(item.toString(), type);
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GET of the travel country list; the Object reply's toString() text is parsed into
     * CardCountry objects.
     */
    public void getCountries(final Callback<ArrayList<CardCountry>> callback) {
        String url = Config.getBaseURL() + BRED_CARD_TRAVEL_COUNTRIES;
        BREDVolleyApiClient.getInstance().get(url, "getCountries", new Callback<Object>() {
            @Override
            public void success(Object item) {
                Type type = new TypeToken<ArrayList<CardCountry>>() {
                }.getType();
                ArrayList<CardCountry> data = new Gson().fromJson(item.toString(), type);
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts a fixed one-entry map to BRED_CARD_TRAVEL_DECLARE + cardId + "/declare/eligibility".
     * The raw reply object is passed through without parsing.
     */
    public static void travelDeclareEligibility(int cardId, final Callback<Object> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_TRAVEL_DECLARE + cardId + "/declare/eligibility";
        HashMap<String, Object> params = new HashMap<>();
        params.put("object", "object");
        BREDVolleyApiClient.getInstance().post(url, "travelDeclareEligibility", params, new Callback<Object>() {
            @Override
            public void success(Object item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts a travel declaration for one card. The zone list is left out when null, while both
     * dates are always put, even when null. The raw reply is passed through unparsed.
     */
    public void travelCountriesDeclare(int cardId, ArrayList<String> zones, String dateDebut, String dateFin, final Callback<Object> callback) {
        final String url = Config.getBaseURL() + BRED_CARD_TRAVEL_DECLARE + cardId + "/declare";
        HashMap<String, Object> params = new HashMap<>();
        if (zones != null)
            params.put("list", zones);
        params.put("dateDebut", dateDebut);
        params.put("dateFin", dateFin);
        BREDVolleyApiClient.getInstance().post(url, "travelCountriesDeclare", params, new Callback<Object>() {
            @Override
            public void success(Object item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The card id is sent under index as a string, so 5 becomes "5", whereas the opposition and
     * lock calls below send index as an int. The reply is passed through raw.
     */
    public static void demandeCodeConfidentiel(int cardId, final Callback<Object> callback) {
        final String url = Config.getBaseURL() + "/applications/cartes/demandeCodeConfidentiel/confirmation";
        HashMap<String, Object> params = new HashMap<>();
        params.put("index", cardId+"");
        BREDVolleyApiClient.getInstance().post(url, "demandeCodeConfidentiel", params, new Callback<Object>() {
            @Override
            public void success(Object item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the account number with demandeAdressesSur38Caracteres set to false and maps the reply
     * object onto CardConfidential.
     */
    public static void getAdresse(String ribAccount, final Callback<CardConfidential> callback) {
        final String url = Config.getBaseURL() + "/applications/gestionAdressesCompte/consulterAdresseCourrierDUnCompte";
        HashMap<String, Object> params = new HashMap<>();
        params.put("numeroDeCompte", ribAccount);
        params.put("demandeAdressesSur38Caracteres", false);
        BREDVolleyApiClient.getInstance().post(url, "getAdresse", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                Gson gson = new Gson();
                Type type = new TypeToken<CardConfidential>() {
                }.getType();
                CardConfidential data = gson.fromJson(item.toString(), type);
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GET of the card list from the listeExcludeWizz path, parsed into Card objects the same way
     * as retrieveCards.
     */
    public static void getListeCardWithoutWizz(final Callback<ArrayList<Card>> callback) {
        String url = Config.getBaseURL() + "/applications/paiementsCarte/listeExcludeWizz";
        BREDVolleyApiClient.getInstance().get(url, "getListeCardWithoutWizz", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                Type type = new TypeToken<ArrayList<Card>>() {
                }.getType();
                ArrayList<Card> cards = new Gson().fromJson(item.toString(), type);
                callback.success(cards);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the card index and passes the server's string reply through. Together with
     * consulterMotifOpposition and oppositionConfirmation, it identifies the card under the same
     * index key.
     */
    public static void verifyEligibilityOpposition(int index, final Callback<String> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/demandeOppositionCarte/verifierEligibiliteOpposition";
        HashMap<String, Object> params = new HashMap<>();
        params.put("index", index);
        BREDVolleyApiClient.getInstance().post(url, "verifyEligibilityOpposition", params, new Callback<String>() {
            @Override
            public void success(String item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the card index and parses the reply's toString() text into a list of CardOpposition
     * objects.
     */
    public static void consulterMotifOpposition(int index, final Callback<ArrayList<CardOpposition>> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/demandeOppositionCarte/consulterMotifOpposition";
        HashMap<String, Object> params = new HashMap<>();
        params.put("index", index);
        BREDVolleyApiClient.getInstance().post(url, "consulterMotifOpposition", params, new Callback<Object>() {
            @Override
            public void success(Object item) {
                Type type = new TypeToken<ArrayList<CardOpposition>>() {
                }.getType();
                ArrayList<CardOpposition> data = new Gson().fromJson(item.toString(), type);
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts both the chosen reason index and the card index to the opposition confirmation path,
     * then passes the string reply through.
     */
    public static void oppositionConfirmation(int indexMotif, int index, final Callback<String> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/demandeOppositionCarte/confirmation";
        HashMap<String, Object> params = new HashMap<>();
        params.put("indexMotif", indexMotif);
        params.put("index", index);
        BREDVolleyApiClient.getInstance().post(url, "oppositionConfirmation", params, new Callback<String>() {
            @Override
            public void success(String item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the card index with a carteVerrouillee flag derived from locked, sent as the string
     * "Y" or "N" rather than as a boolean. The raw reply is passed through.
     */
    public static void temporaryLockCard(boolean locked, int cardId, final Callback<Object> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/demandeVerrouillageCarte/confirmation";
        HashMap<String, Object> params = new HashMap<>();
        params.put("carteVerrouillee", (!locked ? "Y" : "N"));
        params.put("index", cardId);
        BREDVolleyApiClient.getInstance().post(url, "temporaryLockCard", params, new Callback<Object>() {
            @Override
            public void success(Object item) {
                callback.success(item);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the card's currency list and parses the server's JSON array reply back into CardDevise
     * objects. A null list sends an empty array.
     */
    public static void setDevises(ArrayList<CardDevise> devises, int cardId, final Callback<ArrayList<CardDevise>> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/" + cardId + "/devises/statut";
        HashMap<String, Object> params = new HashMap<>();

        // Built with org.json rather than Gson, so each entry carries only the three keys put
        // below, whatever other fields CardDevise has.
        JSONArray listCurrencies = new JSONArray();
        if (devises != null) {
            for (CardDevise device : devises) {
                try {
                    JSONObject currency = new JSONObject();
                    currency.put("active", device.active);
                    currency.put("libelle", device.libelle);
                    currency.put("code", device.code);
                    listCurrencies.put(currency);
                } catch (JSONException e) {
                }
            }
        }

        // The JSONArray goes into the map as an object; how it is encoded in the request body is
        // left to the client.
        params.put("devises", listCurrencies);
        BREDVolleyApiClient.getInstance().post(url, "setDevises", params, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {
                // Gson creates an ArrayList for a List type token, which is why the result held in
                // an ArrayList variable works at run time.
                Type type = new TypeToken<List<CardDevise>>() {
                }.getType();
                ArrayList<CardDevise> listDevises = new Gson().fromJson(item.toString(), type);
                callback.success(listDevises);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GET of the card's currency list, parsed into CardDevise objects the same way as the
     * setDevises reply.
     */
    public static void getDevises(int cardId, final Callback<ArrayList<CardDevise>> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/" + cardId + "/devises";
        BREDVolleyApiClient.getInstance().get(url, "getDevises", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                Type type = new TypeToken<List<CardDevise>>() {
                }.getType();
                ArrayList<CardDevise> listDevises = new Gson().fromJson(item.toString(), type);
                callback.success(listDevises);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * GET of the accounts list under the /rest/Account path rather than /applications, parsed into
     * CardPersonneMorale objects.
     */
    public static void getcomptesPersonneMorale(final Callback<ArrayList<CardPersonneMorale>> callback) {
        String url = Config.getBaseURL() + "/rest/Account/accounts/comptesPersonneMorale";
        BREDVolleyApiClient.getInstance().get(url, "getcomptesPersonneMorale", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray item) {

                Type type = new TypeToken<ArrayList<CardPersonneMorale>>() {
                }.getType();
                ArrayList<CardPersonneMorale> account = new Gson().fromJson(item.toString(), type);
                callback.success(account);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * messageId is appended to the p3f file path as given, and the reply object becomes a
     * CardP3FPendingTransaction.
     */
    public static void getP3fFile(String messageId,final Callback<CardP3FPendingTransaction> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/p3f/file/" + messageId;
        BREDVolleyApiClient.getInstance().get(url, "getP3fFile", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {

                Type type = new TypeToken<CardP3FPendingTransaction>() {
                }.getType();
                CardP3FPendingTransaction card = new Gson().fromJson(item.toString(), type);
                callback.success(card);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * GET without parameters; the Object reply's toString() text is parsed into
     * CardP3FPendingTransactions.
     */
    public static void getP3fPendingTransactionsByTiers(final Callback<CardP3FPendingTransactions> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/p3f/pendingTransactionsByTiers";
        BREDVolleyApiClient.getInstance().get(url, "getP3fPendingTransactionsByTiers", new Callback<Object>() {
            @Override
            public void success(Object item) {

                Type type = new TypeToken<CardP3FPendingTransactions>() {
                }.getType();
                CardP3FPendingTransactions data = new Gson().fromJson(item.toString(), type);
                callback.success(data);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Same target type as getP3fPendingTransactionsByTiers, but the path ends with idAmount and
     * the client callback is typed JSONObject.
     */
    public static void getP3fPendingTransactions(int idAmount,final Callback<CardP3FPendingTransactions> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/p3f/pendingTransactions/"+idAmount;
        BREDVolleyApiClient.getInstance().get(url, "getP3ftransactions", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject item) {
                Gson gson = new Gson();
                Type type = new TypeToken<CardP3FPendingTransactions>() {
                }.getType();
                CardP3FPendingTransactions data = gson.fromJson(item.toString(), type);
                callback.success(data);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Both the dossier number and the decision go into the path, with true becoming "O" and false
     * "B". So dossier "123" with true calls base +
     * "/applications/cartes/p3f/manageCustomerResponse/123/O", and the Boolean from the client is
     * passed through.
     */
    public static void getP3fManageCustomerResponse(String numeroDossier, boolean decision,final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + "/applications/cartes/p3f/manageCustomerResponse/"+numeroDossier+"/" + (decision?"O":"B");
        BREDVolleyApiClient.getInstance().get(url, "getP3fManageCustomerResponse", new Callback<Boolean>() {
            @Override
            public void success(Boolean item) {
                callback.success(item);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
