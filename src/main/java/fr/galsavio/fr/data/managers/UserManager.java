/*
 * Holds the session state in static fields: the current user, the last accounts answer together
 * with the universe it belongs to, and the survey forms. Each server path is wrapped in a call
 * that prefixes Config's base URL, sends the request through BREDVolleyApiClient and adapts the
 * answer for the caller's Callback; most wrappers use parse to map with Gson or done to reduce the
 * answer to true. The login calls and retrieveUser set the current user. getAllInOne fills the
 * accounts cache, changeSpace and changeAccountList empty it, and clearData resets everything.
 * Device storage is split into the saved account list, one notification file and one file per
 * cleTechnique.
 */
package fr.galsavio.fr.data.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Agent;
import fr.galsavio.fr.data.models.AuthentificationUser;
import fr.galsavio.fr.data.models.Balance;
import fr.galsavio.fr.data.models.BredSecure;
import fr.galsavio.fr.data.models.Catego;
import fr.galsavio.fr.data.models.Contract;
import fr.galsavio.fr.data.models.ContractVAD;
import fr.galsavio.fr.data.models.GenerateToken;
import fr.galsavio.fr.data.models.Menu.MainMenu;
import fr.galsavio.fr.data.models.Operation.OperationsResponse;
import fr.galsavio.fr.data.models.OptionMandataire;
import fr.galsavio.fr.data.models.OptionResponse;
import fr.galsavio.fr.data.models.PendingApplication;
import fr.galsavio.fr.data.models.PersonalData;
import fr.galsavio.fr.data.models.PhoneNumbers;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.RegroupementVAD;
import fr.galsavio.fr.data.models.RetrieveIdInfos;
import fr.galsavio.fr.data.models.StatusServer;
import fr.galsavio.fr.data.models.Survey;
import fr.galsavio.fr.data.models.Transfer.Transfer;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccounts;
import fr.galsavio.fr.utils.App;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The logged-in user (static state read by the screens), the login calls, the user's profile,
 * menus and options, and what is kept on the device per saved account (SharedPreferences keyed by
 * cleTechnique). The paths are listed in the README for the stand-in server.
 */
public class UserManager {

    public static final String SPACE_INDIVIDUAL = "1";
    public static final String SPACE_PRO = "2";
    /**
     * These states are stored in user.stateCategorisation; getCatego falls back to
     * CATEGO_DESACTIVED when nobody is logged in.
     */
    public static final int CATEGO_DESACTIVED = 0;
    public static final int CATEGO_SIMPLE = 1;
    public static final int CATEGO_DETAILED = 2;

    /**
     * Paths are relative to Config.getBaseURL(); the caller appends an id, token or name to those
     * ending in '/'.
     */
    public static String BRED_AUTH = "/rest/Authentication/auth";
    public static String BRED_LOGOFF = "/rest/Authentication/logoff";
    public static String BRED_USER = "/rest/User/user";
    /**
     * The only path sent to Config.getBaseURLDemo() instead, and only by retrieveUser in demo
     * mode.
     */
    public static String BRED_USER_DEMO = "/transactionnel/services/rest/demo/User/user";
    public static String BRED_KEEP_ALIVE = "/rest/User/keepAlive";
    public static String BRED_NUMERO_IPAB = "/rest/User/numeroContratIpab";
    public static String BRED_STATUS = "/rest/User/status";
    public static String BRED_SERVER_TIME = "/rest/User/serverTime";
    public static String BRED_RECUP_PASSWORD = "/rest/User/recupMotDePasse";
    public static String BRED_RECUP_ID = "/rest/User/recupIdentifiant";
    public static String BRED_DEPARTEMENTS_PAYS = "/rest/User/departementsPays";
    public static String BRED_TOKEN_LIGHT = "/applications/SSO/generateTokenLight";
    public static String BRED_SMS_SEND = "/applications/authenticationstrong/sms/send";
    public static String BRED_DIRECTE_GENERATE = "/applications/directe/generate";
    public static String BRED_DIRECTE_SOLDE = "/applications/directe/solde/";
    public static String BRED_MENU = "/applications/menu/getMenu/";
    public static String BRED_ALL_IN_ONE = "/applications/allInOne/accounts/";
    public static String BRED_CHANGE_SPACE = "/applications/univers/change";
    public static String BRED_CHANGE_LIST = "/applications/listes/selection";
    public static String BRED_SEARCH = "/applications/operations/getSearch";
    public static String BRED_AGENTS = "/applications/agents";
    public static String BRED_MINOR = "/applications/comptes/mineur/";
    public static String BRED_NOTIFICATION = "/applications/notification/register";
    public static String BRED_PASSWORD = "/applications/gestionMotDePasse/modification";
    public static String BRED_IDENTIFIER = "/applications/gestionIdentifiant/modification";
    public static String BRED_PHONES = "/applications/gestionTelephone/numeros";
    public static String BRED_OPTIONS = "/applications/options";
    public static String BRED_OPTIONS_MANDATAIRE = "/applications/options/mandataire";
    public static String BRED_CATEGO = "/applications/categorisation";
    public static String BRED_SECRET = "/applications/modeSecret";
    public static String BRED_GEOLOC = "/applications/geolocalisation";
    public static String BRED_PREFERENCES = "/applications/preferences/modification";
    public static String BRED_COORDONNEES = "/applications/preferences/coordonnees";
    public static String BRED_RELEVE_ASK = "/applications/releve/resiliation/demande";
    public static String BRED_RELEVE = "/applications/releve/resiliation";
    public static String BRED_SAFEBOX = "/applications/coffre/resiliation";
    public static String BRED_PENDING = "/applications/enAttente/";
    public static String BRED_VAD_CONNECT = "/applications/contratVAD/bredConnect/liste";
    public static String BRED_VAD_VALID = "/applications/contratVAD/bredConnect/valider/";
    public static String BRED_SURVEY_LIST = "/applications/survey/liste";
    public static String BRED_SURVEY_FORM = "/applications/survey/form/";
    public static String BRED_SURVEY_ANSWER = "/applications/survey/answer";

    /**
     * File names: the saved account list, the single saved user that retrieveOldUser moves, and
     * the installation id shared by all accounts.
     */
    private static final String PREFS_ACCOUNTS = "SAVED_ACCOUNTS";
    private static final String PREFS_OLD_USER = "USER";
    private static final String PREFS_NOTIFICATION = "NOTIFICATION";

    /**
     * Null before login and after clearData, and every getter here checks for that.
     */
    private static User user;
    /**
     * The last getAllInOne answer. myAccountsUnivers records the universe it was fetched for, so
     * one universe's accounts are never returned for another.
     */
    private static MyAccounts myAccounts;
    private static String myAccountsUnivers;
    /**
     * Filled by getSurveyList and cleared by clearData; it is also null when the answer held no
     * survey.
     */
    public static List<Survey> surveyForms;

    public static User getUser() {
        return user;
    }

    public static void setUser(User u) {
        user = u;
    }

    public static String getCurrentRealm() {
        // Null when nobody is logged in, which also disables the accounts cache in getAllInOne.
        return user != null ? user.universKey : null;
    }

    public static boolean isMandataire() {
        return user != null && user.mandataire;
    }

    public static int getCatego() {
        return user != null ? user.stateCategorisation : CATEGO_DESACTIVED;
    }

    public static void setCatego(int state) {
        // Ignored without a current user; nothing is sent to the server.
        if (user != null) user.stateCategorisation = state;
    }

    /**
     * Forgets only the in-memory state; the device storage and the server session are left as they
     * are.
     */
    public static void clearData() {
        user = null;
        myAccounts = null;
        myAccountsUnivers = null;
        surveyForms = null;
    }

    /**
     * 6 to 8 digits, at least 3 distinct ones, and not a run such as 12345678 or 876543.
     */
    public static boolean isPasswordValid(String password) {
        // Rejects null, non-digits and lengths outside 6 to 8 first, so the later checks only see
        // digit strings.
        if (password == null || !password.matches("\\d{6,8}")) return false;
        // Counts distinct digits: 111222 has only two and fails.
        if (password.chars().distinct().count() < 3) return false;
        // Both flags start true, and any step other than +1 clears up and any step other than −1
        // clears down. Only a strictly ascending or descending run keeps one set: 876543 keeps
        // down, while 112233 clears both and passes.
        boolean up = true, down = true;
        for (int i = 1; i < password.length(); i++) {
            int d = password.charAt(i) - password.charAt(i - 1);
            up &= d == 1;
            down &= d == -1;
        }
        return !up && !down;
    }

    // ---------------------------------------------------------------- network helpers

    private static String url(String path) {
        // No separator is added, so every path must start with '/'.
        return Config.getBaseURL() + path;
    }

    /** Maps the content onto the given type with Gson. A null callback ignores the answer. */
    private static <T> Callback<Object> parse(final Type type, final Callback<T> callback) {
        return new Callback<Object>() {
            @Override
            public void success(Object result) {
                // The raw result is turned back into text with toString and then mapped by a new
                // Gson instance.
                if (callback != null) callback.success(new Gson().<T>fromJson(result.toString(), type));
            }

            @Override
            public void failure(BREDError error) {
                if (callback != null) callback.failure(error);
            }
        };
    }

    /** Any success becomes true; the content is discarded. */
    private static Callback<Object> done(final Callback<Boolean> callback) {
        return new Callback<Object>() {
            @Override
            public void success(Object result) {
                // Also reports true for an empty or unexpected answer, as long as the request
                // succeeded.
                if (callback != null) callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                if (callback != null) callback.failure(error);
            }
        };
    }

    /**
     * Shared by the login calls: setCurrent decides whether the answer replaces the current user,
     * and a non-null current is kept in place of the parsed answer. The callback must not be null.
     */
    private static Callback<JSONObject> toUser(final Callback<User> callback, final User current, final boolean setCurrent) {
        return new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                User logged = new Gson().fromJson(result.toString(), User.class);
                // The account passed in wins over the parsed one, so its device-only fields are
                // kept, while the caller still receives the parsed answer.
                if (setCurrent) user = current != null ? current : logged;
                callback.success(logged);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        };
    }

    private static void get(String path, Callback callback) {
        // The second argument is always null here, and the callback may be null, as in logoff.
        BREDVolleyApiClient.getInstance().get(url(path), null, callback);
    }

    private static void post(String path, Map<String, Object> params, Callback callback) {
        // A null params map becomes an empty one, so callers can pass null for posts without a
        // body.
        BREDVolleyApiClient.getInstance().post(url(path), null, params != null ? params : new HashMap<String, Object>(), callback);
    }

    /**
     * Arguments alternate key then value, so params("code", "1234") gives {code=1234}. A repeated
     * key keeps its later value, and an odd count throws on the missing last value.
     */
    private static HashMap<String, Object> params(Object... keyValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    // ---------------------------------------------------------------- login and session

    /**
     * Password or certificate login. The user passed in (the saved account, or null on a first
     * login) becomes the current user; the callback gets the server's answer as a User.
     */
    public static void authenticate(User savedUser, String identifier, String password, String certifToken, Activity activity, String univers, boolean authForValidation, Callback<User> callback) {
        // savedUser is both sent to the client and kept as the current user through toUser;
        // activity is not forwarded.
        BREDVolleyApiClient.getInstance().authenticate(savedUser, identifier, password, certifToken, univers, authForValidation, toUser(callback, savedUser, true));
    }

    public static void authenticate(User savedUser, String identifier, String password, String certifToken, Activity activity, boolean authForValidation, Callback<User> callback) {
        // Same call with no universe.
        authenticate(savedUser, identifier, password, certifToken, activity, null, authForValidation, callback);
    }

    /**
     * Login done to validate an action; the current user is left as it is.
     */
    public static void authenticateSimple(User savedUser, String identifier, String password, String certifToken, Activity activity, Callback<User> callback) {
        // authForValidation is forced to true and setCurrent to false, so the current user is not
        // replaced.
        BREDVolleyApiClient.getInstance().authenticate(savedUser, identifier, password, certifToken, null, true, toUser(callback, savedUser, false));
    }

    /**
     * Biometric login with the saved light token. The saved account is updated with the answer
     * and becomes the current user.
     */
    public void AuthenticateLight(final User savedUser, String identifier, String imei, String lightToken, Context context, final Callback<User> callback) {
        // The light login sends only identifiant, lightToken and imei; no password goes with it.
        BREDVolleyApiClient.getInstance().authenticateLight(params("identifiant", identifier, "lightToken", lightToken, "imei", imei), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                AuthentificationUser answer = new Gson().fromJson(result.toString(), AuthentificationUser.class);
                User logged = savedUser;
                // A saved account is updated in place, so its device-only fields survive; without
                // one, a new User is built from the answer.
                if (logged != null) {
                    logged.updateUser(answer);
                } else {
                    logged = new User(answer);
                }
                // Set before the callback, so code run from the callback already sees the new
                // current user.
                user = logged;
                callback.success(logged);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public void authenticateDemo(final Callback<User> callback) {
        // No saved account is passed, so the parsed answer becomes the current user.
        BREDVolleyApiClient.getInstance().authenticateDemo(toUser(callback, null, true));
    }

    /**
     * Password re-entry asked by the server (code 406) to raise the session's rights.
     */
    public static void elevateRights(String identifier, String password, String certifToken, Activity activity, final Callback<Object> callback) {
        // Reuses the current user, with univers null and authForValidation false. The raw answer
        // is handed on and the current user does not change.
        BREDVolleyApiClient.getInstance().authenticate(user, identifier, password, certifToken, null, false, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject result) {
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The logoff request gets no callback; clearData runs as soon as it is queued, without waiting
     * for an answer.
     */
    public static void logoff() {
        get(BRED_LOGOFF, null);
        clearData();
    }

    /**
     * Success only means the server answered, and the callback may be null.
     */
    public static void keepSessionAlive(Callback<Boolean> callback) {
        get(BRED_KEEP_ALIVE, done(callback));
    }

    /**
     * Loads the full profile. The current user is updated in place, keeping what only the device
     * holds (light login, biometric token, fingerprint choice, certificate login data); the
     * callback gets the profile as sent.
     */
    public static void retrieveUser(boolean displayError, final Callback<User> callback) {
        // Demo mode uses its own base URL and path; otherwise the usual base is prefixed.
        String url = Config.MODE_DEMO ? Config.getBaseURLDemo() + BRED_USER_DEMO : url(BRED_USER);
        BREDVolleyApiClient.getInstance().genericRequest(displayError, Method.GET, null, url, null, null, new Callback<Object>() {
            @Override
            public void success(Object result) {
                User fresh = new Gson().fromJson(result.toString(), User.class);
                if (user == null) {
                    user = fresh;
                } else {
                    // These four fields are read before updateUser and written back after it, so
                    // the device's values remain whatever the answer holds.
                    boolean isAuthentLight = user.isAuthentLight;
                    boolean displayFingerPrint = user.displayFingerPrint;
                    String lightToken = user.lightToken;
                    BredSecure bredsecure = user.bredsecure;
                    user.updateUser(fresh);
                    user.isAuthentLight = isAuthentLight;
                    user.displayFingerPrint = displayFingerPrint;
                    user.lightToken = lightToken;
                    user.bredsecure = bredsecure;
                }
                // Callers get the answer as sent, not the merged current user.
                callback.success(fresh);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Maps the answer onto a User but leaves the current user untouched.
     */
    public static void retrieveNumeroContratIpab(Callback<User> callback) {
        get(BRED_NUMERO_IPAB, parse(User.class, callback));
    }

    public static void getStatusServer(Callback<StatusServer> callback) {
        get(BRED_STATUS, parse(StatusServer.class, callback));
    }

    public void getServerTimeMillis(final Callback<Long> callback) {
        get(BRED_SERVER_TIME, new Callback<Object>() {
            @Override
            public void success(Object result) {
                // A numeric answer is taken directly and anything else is parsed as text;
                // non-numeric text throws NumberFormatException.
                callback.success(result instanceof Number ? ((Number) result).longValue() : Long.parseLong(result.toString()));
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The caller's params are posted as given, and the answer's text is passed on whatever its
     * JSON type.
     */
    public static void getTokenAccess(Map<String, Object> params, final Callback<String> callback) {
        post(BRED_TOKEN_LIGHT, params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                callback.success(result.toString());
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * There are three ways to request the code: no body, a whatsApp flag, or a context pair. Each
     * answer goes to the caller unchanged.
     */
    public void askForCodeSMS(Callback<Object> callback) {
        post(BRED_SMS_SEND, null, callback);
    }

    public void askForCodeSMS(boolean whatsApp, Callback<Object> callback) {
        post(BRED_SMS_SEND, params("whatsApp", whatsApp), callback);
    }

    public void askForCodeSMS(String context, String contextAppli, Callback<Object> callback) {
        post(BRED_SMS_SEND, params("context", context, "contextAppli", contextAppli), callback);
    }

    // ---------------------------------------------------------------- quick balance

    public static void directeGenerate(String code, Callback<GenerateToken> callback) {
        post(BRED_DIRECTE_GENERATE, params("code", code), parse(GenerateToken.class, callback));
    }

    /**
     * The token is appended to the path as it is, with no encoding.
     */
    public static void getBalance(String token, Callback<Balance> callback) {
        get(BRED_DIRECTE_SOLDE + token, parse(Balance.class, callback));
    }

    // ---------------------------------------------------------------- menus, spaces, accounts

    public static void getMenuUnivers(Callback<MainMenu> callback) {
        get(BRED_MENU + "univers", parse(MainMenu.class, callback));
    }

    public static void getMenuMain(Callback<MainMenu> callback) {
        get(BRED_MENU + "main", parse(MainMenu.class, callback));
    }

    public static void getMenuPrefs(Callback<MainMenu> callback) {
        get(BRED_MENU + "prefs", parse(MainMenu.class, callback));
    }

    /**
     * The accounts of the current user's universe. Without refresh, the last answer for that
     * universe is reused.
     */
    public void getAllInOne(boolean refresh, Callback<MyAccounts> callback) {
        // Uses the current user's universe; with nobody logged in that is null, which never
        // matches the cache.
        getAllInOne(refresh, getCurrentRealm(), callback);
    }

    public static void getAllInOne(boolean refresh, final String univers, final Callback<MyAccounts> callback) {
        // The cache answers only when no refresh is asked, something is cached and the universe
        // matches, ignoring case. The callback then runs before this method returns.
        if (!refresh && myAccounts != null && univers != null && univers.equalsIgnoreCase(myAccountsUnivers)) {
            callback.success(myAccounts);
            return;
        }
        get(BRED_ALL_IN_ONE + univers, parse(MyAccounts.class, new Callback<MyAccounts>() {
            @Override
            public void success(MyAccounts result) {
                // Stored only on success, together with its universe, so a failed refresh keeps
                // the previous answer.
                myAccounts = result;
                myAccountsUnivers = univers;
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        }));
    }

    public void changeSpace(String universKey, Callback<Boolean> callback) {
        // The cache is dropped before the request is sent, so even a failed change makes the next
        // getAllInOne fetch again.
        myAccounts = null;
        post(BRED_CHANGE_SPACE, params("universKey", universKey), done(callback));
    }

    public static void changeAccountList(String listId, List<String> sources, Callback<Boolean> callback) {
        // As in changeSpace, the cache is emptied before the list changes.
        myAccounts = null;
        post(BRED_CHANGE_LIST, params("id", listId, "sources", sources), done(callback));
    }

    public static void getSearch(Poste poste, String fromDate, String toDate, String text, String categorie, String montantMin, String montantMax, Callback<OperationsResponse> callback) {
        // Paging and some filters are fixed: the first 100 results from 0, sub-poste "00" and
        // intraday false. A null category is sent as an empty string.
        HashMap<String, Object> params = params("account", poste.numeroCompte, "poste", poste.codeNature, "sousPoste", "00",
                "fromDate", fromDate, "toDate", toDate, "search", text, "categorie", categorie != null ? categorie : "",
                "montantMin", montantMin, "montantMax", montantMax, "from", 0, "size", 100, "intraday", false);
        // The currency defaults to EUR when the poste has no currency or no currency code.
        params.put("devise", poste.monnaie != null && poste.monnaie.code != null ? poste.monnaie.code : "EUR");
        post(BRED_SEARCH, params, parse(OperationsResponse.class, callback));
    }

    /**
     * The anonymous TypeToken subclass keeps ArrayList<Agent> at run time, so Gson builds Agent
     * objects rather than plain maps.
     */
    public static void getAgents(Callback<ArrayList<Agent>> callback) {
        get(BRED_AGENTS, parse(new TypeToken<ArrayList<Agent>>() {
        }.getType(), callback));
    }

    public static void isAccountFromMinor(String numero, final Callback<Boolean> callback) {
        get(BRED_MINOR + numero, new Callback<Object>() {
            @Override
            public void success(Object result) {
                // Only a Boolean true answer counts; the text "true" or any other value gives
                // false.
                callback.success(Boolean.TRUE.equals(result));
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    // ---------------------------------------------------------------- profile, options, preferences

    /**
     * Re-registers the device for the current user's pushes after a login, when that user allowed
     * them.
     */
    public static void registerNotification(Context context, Callback<Boolean> callback) {
        // Reports false without sending anything when there is no current user or pushes were not
        // turned on for that account on this device.
        if (user == null || !getNotificationStatus(user.cleTechnique, context)) {
            callback.success(false);
            return;
        }
        registerNotification(context, user, true, callback);
    }

    /**
     * Turns the pushes of a saved account on or off; the choice and the installation id given back
     * by the server are kept on the device.
     */
    public static void registerNotification(final Context context, final User u, final boolean activate, final Callback<Boolean> callback) {
        ArrayList<String> tags = new ArrayList<>();
        // The account's cleTechnique is the only tag.
        tags.add(u.cleTechnique);
        // installationId is the one an earlier registration stored, or null the first time.
        HashMap<String, Object> params = params("pushChannel", App.notificationToken, "platform", "android",
                "installationId", getSavedInstallationID(context), "tags", tags, "activation", activate, "cleTechnique", u.cleTechnique);
        post(BRED_NOTIFICATION, params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                // The on/off choice is saved per account before the answer is read, so it is kept
                // even if the answer carries no id.
                saveNotificationStatus(u.cleTechnique, activate, context);
                // Only a JSONObject answer can supply a new installation id; otherwise the stored
                // one stays.
                String installationId = result instanceof JSONObject ? ((JSONObject) result).optString("installationId", null) : null;
                if (context != null && installationId != null) {
                    // The installation id is kept in one file for the whole device, shared by
                    // every saved account.
                    context.getSharedPreferences(PREFS_NOTIFICATION, Context.MODE_PRIVATE).edit().putString("installationId", installationId).commit();
                }
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static String getSavedInstallationID(Context context) {
        // Null without a context or before any registration has stored one.
        return context == null ? null : context.getSharedPreferences(PREFS_NOTIFICATION, Context.MODE_PRIVATE).getString("installationId", null);
    }

    public static void updatePassword(String oldPassword, String newPassword, Callback<Boolean> callback) {
        // Both passwords go in the body under their server names; isPasswordValid is not applied
        // here.
        post(BRED_PASSWORD, params("ancienMotDePasse", oldPassword, "nouveauMotDePasse", newPassword), done(callback));
    }

    public void changePassword(String oldPassword, String newPassword, Callback<Boolean> callback) {
        // Instance alias of updatePassword.
        updatePassword(oldPassword, newPassword, callback);
    }

    public void changeLoginIdentifier(String identifier, Callback<Boolean> callback) {
        post(BRED_IDENTIFIER, params("identifiant", identifier), done(callback));
    }

    public static void getPhoneNumbers(Callback<PhoneNumbers> callback) {
        get(BRED_PHONES, parse(PhoneNumbers.class, callback));
    }

    public static void getOptions(Callback<OptionResponse> callback) {
        get(BRED_OPTIONS, parse(OptionResponse.class, callback));
    }

    public static void getOptionsMandataire(Callback<OptionMandataire> callback) {
        get(BRED_OPTIONS_MANDATAIRE, parse(OptionMandataire.class, callback));
    }

    public void getCategorisation(Callback<Catego> callback) {
        get(BRED_CATEGO, parse(Catego.class, callback));
    }

    public void setCategorisation(HashMap<String, Object> params, Callback<Object> callback) {
        // The caller builds the body, and the answer is passed back unchanged.
        post(BRED_CATEGO, params, callback);
    }

    public static void setSecret(int state, Callback<Object> callback) {
        // state is sent as an int under "state", and the answer is passed on raw.
        post(BRED_SECRET, params("state", state), callback);
    }

    public static void setGeolocalisation(boolean activated, Callback<Boolean> callback) {
        // Unlike the other preference calls, which use done or pass the answer raw, this one maps
        // the answer to a Boolean.
        post(BRED_GEOLOC, params("activation", activated), parse(Boolean.class, callback));
    }

    public static void modificationPreference(Map<String, Boolean> preferences, Callback<Object> callback) {
        // Copied into a new map because post takes a Map<String, Object>.
        post(BRED_PREFERENCES, new HashMap<String, Object>(preferences), callback);
    }

    public static void getCoordonneesPreferncesContact(Callback<PersonalData> callback) {
        get(BRED_COORDONNEES, parse(PersonalData.class, callback));
    }

    public void askUnsubscribeReleve(Callback<Boolean> callback) {
        post(BRED_RELEVE_ASK, null, done(callback));
    }

    public void unsubscribeReleve(Callback<Boolean> callback) {
        post(BRED_RELEVE, null, done(callback));
    }

    public void unsubscribeRelevePM(String idPM, Callback<Boolean> callback) {
        // The PM id is appended after a '/', since BRED_RELEVE does not end with one.
        post(BRED_RELEVE + "/" + idPM, null, done(callback));
    }

    public void unsubscribeSafeBox(Callback<Boolean> callback) {
        post(BRED_SAFEBOX, null, done(callback));
    }

    // ---------------------------------------------------------------- pending items, contracts

    public void getNewContractCount(final Callback<Integer> callback) {
        get(BRED_PENDING + "compteur", new Callback<Object>() {
            @Override
            public void success(Object result) {
                // Accepts a number or numeric text, as getServerTimeMillis does; anything else
                // throws NumberFormatException.
                callback.success(result instanceof Number ? ((Number) result).intValue() : Integer.parseInt(result.toString()));
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same TypeToken pattern as getAgents; the pending lists differ only by the suffix after
     * BRED_PENDING.
     */
    public void getContractList(Callback<List<Contract>> callback) {
        get(BRED_PENDING + "contrats", parse(new TypeToken<List<Contract>>() {
        }.getType(), callback));
    }

    public void getVadList(Callback<List<RegroupementVAD>> callback) {
        get(BRED_PENDING + "vad", parse(new TypeToken<List<RegroupementVAD>>() {
        }.getType(), callback));
    }

    /**
     * The dossier id is appended after "vad/" as it is.
     */
    public void getVadResume(String dossierId, Callback<List<RegroupementVAD>> callback) {
        get(BRED_PENDING + "vad/" + dossierId, parse(new TypeToken<List<RegroupementVAD>>() {
        }.getType(), callback));
    }

    public void getTransferList(Callback<List<Transfer>> callback) {
        get(BRED_PENDING + "virements", parse(new TypeToken<List<Transfer>>() {
        }.getType(), callback));
    }

    public void getApplicationList(Callback<List<PendingApplication>> callback) {
        get(BRED_PENDING + "demandes", parse(new TypeToken<List<PendingApplication>>() {
        }.getType(), callback));
    }

    public void getListVadBredConnnect(Callback<ContractVAD> callback) {
        get(BRED_VAD_CONNECT, parse(ContractVAD.class, callback));
    }

    public void validerContratVadDoubleClic(final Callback<JSONObject> callback, String idAction) {
        post(BRED_VAD_VALID + idAction, null, new Callback<Object>() {
            @Override
            public void success(Object result) {
                // A non-object answer is replaced by an empty JSONObject, so a success never hands
                // the callback null.
                callback.success(result instanceof JSONObject ? (JSONObject) result : new JSONObject());
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    // ---------------------------------------------------------------- pre-login recovery

    public void recupMotDePasse(HashMap<String, Object> params, Callback<Object> callback) {
        // Unlike post, this passes a null params map to postPublic unchanged.
        BREDVolleyApiClient.getInstance().postPublic(url(BRED_RECUP_PASSWORD), null, params, callback);
    }

    public void recupIdentifiant(HashMap<String, Object> params, final Callback<String> callback) {
        BREDVolleyApiClient.getInstance().postPublic(url(BRED_RECUP_ID), null, params, new Callback<Object>() {
            @Override
            public void success(Object result) {
                callback.success(result.toString());
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public void getDepartementsPays(Callback<RetrieveIdInfos> callback) {
        get(BRED_DEPARTEMENTS_PAYS, parse(RetrieveIdInfos.class, callback));
    }

    // ---------------------------------------------------------------- surveys

    /**
     * Keeps the survey forms whose event BREDVolleyApiClient.checkSurvey looks for in the URLs.
     */
    public static void getSurveyList(final Callback<Survey> callback) {
        get(BRED_SURVEY_LIST, parse(Survey.class, new Callback<Survey>() {
            @Override
            public void success(Survey result) {
                // The forms list is replaced on every answer, and set to null when the answer is
                // null.
                surveyForms = result != null ? result.forms : null;
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        }));
    }

    /**
     * The form is mapped to a Survey, but surveyForms is left as it is.
     */
    public static void loadSurveyForm(String id, Callback<Survey> callback) {
        get(BRED_SURVEY_FORM + id, parse(Survey.class, callback));
    }

    public static void surveyAnswer(Map<String, Object> answer, Callback<Object> callback) {
        // A null answer map becomes an empty body in post.
        post(BRED_SURVEY_ANSWER, answer, callback);
    }

    // ---------------------------------------------------------------- saved accounts (device)

    public static ArrayList<User> getSavedAccounts(Context context) {
        ArrayList<User> users = new ArrayList<>();
        if (context != null) {
            // The list stays empty without a context or when nothing is saved; otherwise the JSON
            // array is read back into User objects.
            String saved = context.getSharedPreferences(PREFS_ACCOUNTS, Context.MODE_PRIVATE).getString("accounts", null);
            if (saved != null) {
                users = new Gson().fromJson(saved, new TypeToken<ArrayList<User>>() {
                }.getType());
            }
        }
        return users;
    }

    public static void setSavedAccounts(ArrayList<User> users, Context context) {
        if (context != null) {
            // Only fields marked @Expose are written, so any field without that annotation is gone
            // on the next read. commit writes synchronously.
            context.getSharedPreferences(PREFS_ACCOUNTS, Context.MODE_PRIVATE).edit().putString("accounts", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(users)).commit();
        }
    }

    /**
     * Saves the current user at the head of the saved accounts (the login screen's default),
     * replacing the entry with the same cleTechnique.
     */
    public static void saveCurrentUser(Context context) {
        // Nothing is saved without a current user or a cleTechnique to key the entry.
        if (user == null || user.cleTechnique == null) return;
        ArrayList<User> users = getSavedAccounts(context);
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        // Matching ignores case and removes every duplicate.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (user.cleTechnique.equalsIgnoreCase(users.get(i).cleTechnique)) users.remove(i);
        }
        users.add(0, user);
        setSavedAccounts(users, context);
    }

    public static void saveCurrentUser(Context context, User u) {
        // The current user is replaced before saving, so u is the one stored at the head.
        user = u;
        saveCurrentUser(context);
    }

    /**
     * Moves an account left by an older version (a single saved user) into the saved accounts,
     * marked oldUser.
     */
    public static void retrieveOldUser(Context context) {
        if (context == null) return;
        SharedPreferences old = context.getSharedPreferences(PREFS_OLD_USER, Context.MODE_PRIVATE);
        String saved = old.getString("user", null);
        if (saved == null) return;
        User oldUser = new Gson().fromJson(saved, User.class);
        ArrayList<User> users = getSavedAccounts(context);
        boolean known = false;
        for (User u : users) {
            // The account counts as already saved if any entry has the same cleTechnique, ignoring
            // case.
            known |= oldUser.cleTechnique != null && oldUser.cleTechnique.equalsIgnoreCase(u.cleTechnique);
        }
        if (!known && oldUser.cleTechnique != null) {
            oldUser.oldUser = true;
            // Added at the end, not the head, so the accounts already in the list stay ahead of
            // it.
            users.add(oldUser);
            setSavedAccounts(users, context);
        }
        // The old entry is cleared whether or not it was added, so the move happens only once; an
        // entry without a cleTechnique is simply dropped.
        old.edit().clear().commit();
    }

    public static void setDisplayFingerPrint(boolean display, Context context) {
        if (user != null) {
            // Changed in memory and then persisted through saveCurrentUser, which also moves this
            // user to the head of the list.
            user.displayFingerPrint = display;
            saveCurrentUser(context);
        }
    }

    // ---------------------------------------------------------------- per-account values (device)

    private static SharedPreferences prefs(String cleTechnique, Context context) {
        // One preferences file per account, named "USER_" plus the cleTechnique.
        return context.getSharedPreferences("USER_" + cleTechnique, Context.MODE_PRIVATE);
    }

    private static String getValue(String cleTechnique, String key, Context context) {
        // Null without a context or when the key is absent.
        return context == null ? null : prefs(cleTechnique, context).getString(key, null);
    }

    private static void setValue(String cleTechnique, String key, String value, Context context) {
        if (context != null) {
            SharedPreferences.Editor editor = prefs(cleTechnique, context).edit();
            // A null value removes the key; the delete methods below rely on this.
            if (value == null) editor.remove(key);
            else editor.putString(key, value);
            editor.commit();
        }
    }

    private static void removeAll(String cleTechnique, String prefix, Context context) {
        if (context != null) {
            SharedPreferences preferences = prefs(cleTechnique, context);
            SharedPreferences.Editor editor = preferences.edit();
            // Removals go through the editor, not through the map being iterated, and all of them
            // take effect at the single commit.
            for (String key : preferences.getAll().keySet()) {
                if (key.startsWith(prefix)) editor.remove(key);
            }
            editor.commit();
        }
    }

    public static boolean getNotificationStatus(String cleTechnique, Context context) {
        // An absent key, or any value other than "true", reads as off.
        return "true".equals(getValue(cleTechnique, "notification", context));
    }

    public static void saveNotificationStatus(String cleTechnique, boolean status, Context context) {
        // Stored as the text "true" or "false".
        setValue(cleTechnique, "notification", String.valueOf(status), context);
    }

    public static void deleteNotificationStatus(String cleTechnique, Context context) {
        setValue(cleTechnique, "notification", null, context);
    }

    /** The account list shown first on the home screen, for the current user. */
    public static String getFavorite(Context context) {
        // Read for the current user only; null when nobody is logged in.
        return user == null ? null : getValue(user.cleTechnique, "favorite", context);
    }

    public static void saveFavorite(String favorite, Context context) {
        // Without a current user, the choice is dropped silently.
        if (user != null) setValue(user.cleTechnique, "favorite", favorite, context);
    }

    public static void deleteFavoriteStatus(String cleTechnique, Context context) {
        // Unlike saveFavorite, this takes an account key, so a saved account that is not logged in
        // can still be cleared.
        setValue(cleTechnique, "favorite", null, context);
    }

    /** The quick-balance token of a universe, made by directeGenerate. */
    public static String getSavedTokenMenu(String cleTechnique, String universKey, Context context) {
        // Keys are "token_" plus the universe key, giving one token per universe in the account's
        // file.
        return getValue(cleTechnique, "token_" + universKey, context);
    }

    public static void saveTokenMenu(String cleTechnique, String universKey, String token, Context context) {
        // A null token removes the key through setValue.
        setValue(cleTechnique, "token_" + universKey, token, context);
    }

    public static void deleteSavedTokenMenu(String cleTechnique, String universKey, Context context) {
        setValue(cleTechnique, "token_" + universKey, null, context);
    }

    public static void deleteAllSavedTokenMenu(String cleTechnique, Context context) {
        // Removes every key starting with "token_", which covers the tokens of all the account's
        // universes.
        removeAll(cleTechnique, "token_", context);
    }

    /** The poste number the quick-balance token of a universe was made for. */
    public static String getPosteSavedTokenMenu(String cleTechnique, String universKey, Context context) {
        return getValue(cleTechnique, "poste_" + universKey, context);
    }

    public static void savePosteTokenMenu(String cleTechnique, String universKey, String poste, Context context) {
        setValue(cleTechnique, "poste_" + universKey, poste, context);
    }

    public static void deletePosteSavedTokenMenu(String cleTechnique, String universKey, Context context) {
        setValue(cleTechnique, "poste_" + universKey, null, context);
    }

    public static void deleteAllPosteSavedTokenMenu(String cleTechnique, Context context) {
        // The same for the "poste_" keys.
        removeAll(cleTechnique, "poste_", context);
    }

    public static boolean getFirstConfigureSoldeQuick(String cleTechnique, Context context) {
        // This value is only ever stored as "true" or removed, so an absent key means not yet
        // configured.
        return "true".equals(getValue(cleTechnique, "firstConfigureSoldeQuick", context));
    }

    public static void setFirstConfigureSoldeQuick(String cleTechnique, Context context) {
        setValue(cleTechnique, "firstConfigureSoldeQuick", "true", context);
    }

    public static void deleteFirstConfigureSoldeQuick(String cleTechnique, Context context) {
        setValue(cleTechnique, "firstConfigureSoldeQuick", null, context);
    }
}
