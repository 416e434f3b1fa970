/*
 * Wraps the app's REST endpoints for accounts, operations and categories, cash and cheque orders,
 * savings details and life insurance. Each request method builds a URL from Config.getBaseURL()
 * plus a path and sends a GET or POST through the shared singleton API client, tagged with a
 * broadcast name. Most replies are mapped to model objects with Gson, and the result or error is
 * handed to the caller's Callback. Accounts, operation categories and life insurances are cached
 * in static fields between calls, and clearData() drops those caches. The life-insurance payment
 * calls read amounts, fund origin, compartments and bank details from the LifeInsuranceSession
 * singleton, so that session must be filled before they run, and the control call writes its recap
 * and result back into it.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Card.DeviseTaux;
import fr.galsavio.fr.data.models.CashCommandResponse;
import fr.galsavio.fr.data.models.CheckBook;
import fr.galsavio.fr.data.models.ContractPm;
import fr.galsavio.fr.data.models.Currency;
import fr.galsavio.fr.data.models.Decouvert;
import fr.galsavio.fr.data.models.IBAN;
import fr.galsavio.fr.data.models.LifeInsurance.EPA.LifeInsuranceEPA;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsurance;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceActe;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceCompartiment;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetail;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceDetailOperations;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceGaranty;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceInfo;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceReleve;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceFrais;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersement;
import fr.galsavio.fr.data.models.LifeInsurance.LifeInsuranceVersement.LifeInsuranceVersementControle;
import fr.galsavio.fr.data.models.Loan;
import fr.galsavio.fr.data.models.Operation.Operation;
import fr.galsavio.fr.data.models.Operation.OperationCategories;
import fr.galsavio.fr.data.models.Operation.OperationCategory;
import fr.galsavio.fr.data.models.Operation.OperationsResponse;
import fr.galsavio.fr.data.models.Poste;
import fr.galsavio.fr.data.models.SavingsPosteDetails;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.ui.fragments.AccountsNewDesign.Model.MyAccountStat;
import fr.galsavio.fr.ui.fragments.LifeInsurance.LifeInsuranceSession;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields: every cache and listener it touches is static. Instance methods
 * therefore behave the same on whichever AccountManager object they are called, and they share
 * state with the static methods.
 */
public class AccountManager extends Observable {

    // Accounts Broadcasts
    public static String BROADCAST_RETRIEVE_ACCOUNT = "retreiveAccounts";
    /**
     * Tags passed as the second argument to the client's get or post with each request. Several
     * calls below pass literal strings instead of these constants, and some tags are shared by
     * more than one call.
     */
    public static String BROADCAST_ACCOUNT_IBAN = "getAccountIBAN";
    public static String BROADCAST_ACCOUNT_OPERATION_CAT = "getAccountOperationCategory";
    public static String BROADCAST_CHECKBOOK = "getCheckBook";
    public static String BROADCAST_CURRENCY_LIST = "getCurrencyList";
    public static String BROADCAST_COMMAND_CASH = "commandCash";
    public static String BROADCAST_COMMAND_CHECK = "commandCheck";
    public static String BROADCAST_COMMENT_OPERATION = "commentOperation";
    public static String BROADCAST_CHECK_OPERATIONS = "checkOperations";
    public static String BROADCAST_CATEGORIZE_OPERATIONS = "categorizeOperations";
    public static String BROADCAST_CONFIRM_COMMAND_CASH = "confirmationCommandCash";
    public static String BROADCAST_LIFE_INSURANCE = "getLifeInsurance";
    public static String BROADCAST_SAVING_POSTE_DETAILS = "getSavingsPosteDetails";
    public static String BROADCAST_POPIN = "getPopin";

    // Accounts URIS
    public static String BRED_ACCOUNTS = "/rest/Account/accounts";
    /**
     * Relative paths, each appended to Config.getBaseURL() when a request is made. The two ending
     * in a slash expect further path segments to be concatenated directly after them.
     */
    public static String BRED_ACCOUNT_IBAN = "/rest/Account/account";
    public static String BRED_GET_CHECKBOOK_LIST = "/applications/commande/chequier/typesChequiersEligibles/";
    public static String BRED_CURRENCY_LIST = "/applications/commande/devise/liste";
    public static String BRED_CURRENCY_COMMAND = "/applications/commande/devise/demande";
    public static String BRED_CURRENCY_COMMAND_CONFIRMATION = "/applications/commande/devise/confirmation";
    public static String BRED_CHECK_COMMAND = "/applications/commande/chequier/demande";
    public static String BRED_OPERATION_CATEGORIES = "/applications/operations/categories";
    public static String BRED_OPERATION_COMMENT = "/applications/operations/saveCommentaire";
    public static String BRED_OPERATION_CATEGORIZE = "/applications/operations/category";
    public static String BRED_OPERATION_CHECK = "/applications/operations/checked";
    public static String BRED_OPERATION_CREATE_CATEGORY = "/applications/operations/category/create";
    public static String BRED_SAVINGS_ACCOUNT_DETAILS = "/applications/epargnes/epargne/";
    public static String BRED_OPERATION_CATEGORY_DATE_STAT = "/applications/operations/categodatehisto";
    public static String BRED_PREPAR = "/applications/avoirsPrepar/getAvoirs";
    public static String BRED_POPIN_PFM = "/applications/popin/getCode";
    public static String BRED_POPIN_SEEN_PFM = "/applications/popin/vu";

    /**
     * Cache of the last category tree fetched by getAccountOperationCategory, with every
     * sub-category already linked to its parent. getAccountOperationNewCategoryForName reads it
     * and clearData resets it. Being public, it can be read directly while it is still null before
     * the first fetch.
     */
    public static OperationCategories accountOperationCategories;

    /**
     * Last account list parsed by retreiveAccounts, after empty 999 postes were removed. It is
     * returned as is when a caller asks for no refresh.
     */
    private static ArrayList<Account> accounts;
    /**
     * Life insurance list cached by getLifeInsurance. Once set, it is served on every later call
     * until clearData sets it back to null.
     */
    private static List<LifeInsurance> lifeInsurances;
    /**
     * Starts as an empty list and is not reassigned anywhere in this class; getColorCatego still
     * checks it for null.
     */
    private static ArrayList<OperationCategory> colorCatego = new ArrayList<OperationCategory>();
    private static List<Loan> loans = null;

    /**
     * Returns the shared list itself, not a copy, so a change made by one caller is seen by every
     * later caller. A fresh empty list is returned only if the field were null.
     */
    public static ArrayList<OperationCategory> getColorCatego() {
        if (colorCatego != null)
            return colorCatego;
        else
            return new ArrayList<OperationCategory>();
    }

    // Modification observable
    public static Observable modificationObservable = new Observable() {
        // java.util.Observable only delivers notifications after setChanged(), which is protected,
        // so this anonymous subclass raises the flag on every call. Without it, the
        // notifyObservers() call in categorizeOperations would reach no observer.
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

    };

    /**
     * Drops the account, category, life-insurance and loan caches so the next fetch goes to the
     * network. colorCatego and mDecouvertSaved are left as they are.
     */
    public static void clearData() {

        accounts = null;
        accountOperationCategories = null;
        lifeInsurances = null;
        loans = null;

    }

    /**
     * Always passes refresh true, so this overload never returns the cached list and always sends
     * a request.
     */
    public static void retreiveAccounts(final Callback<ArrayList<Account>> callback) {

        retreiveAccounts(true, callback);

    }

    /**
     * With a callback, the cached list is returned immediately when one exists and refresh is
     * false; otherwise the accounts are fetched, cleaned, cached and then returned. With a null
     * callback the request is still sent, but with no handler, so nothing is parsed or cached by
     * that path.
     */
    public static void retreiveAccounts(boolean refresh,
                                        final Callback<ArrayList<Account>> callback) {

        String uriAccounts = Config.getBaseURL() + BRED_ACCOUNTS;

        if (callback != null) {
            if (accounts != null && !refresh) {
                callback.success(accounts);
            } else {
                BREDVolleyApiClient.getInstance().get(uriAccounts,
                        BROADCAST_RETRIEVE_ACCOUNT,
                        new Callback<JSONArray>() {

                            @Override
                            public void success(JSONArray response) {
                                // A null response leaves the cache unchanged and calls neither
                                // success nor failure on the caller's callback.
                                if (response != null) {

                                    // The cache is replaced before the clean-up below runs, so the
                                    // stored list and the list handed to the caller are the same
                                    // cleaned objects.
                                    accounts = new Gson().fromJson(response.toString(), new TypeToken<List<Account>>() {
                                    }.getType());

                                    // Removes at most one poste per account: the last poste whose
                                    // codeNature is "999", in any case, with montantTitres.valeur
                                    // exactly 0.0. For example, postes [999 at 0.0, 001, 999 at
                                    // 0.0] lose only the third, and a 999 poste without
                                    // montantTitres is kept. The removal happens after the inner
                                    // loop, so the list is never changed while it is being
                                    // iterated.
                                    for (Account account : accounts) {
                                        //Supprime le poste 999 s'il est à 0.
                                        Poste poste999IfEmpty = null;
                                        if (account.postes != null) {
                                            for (Poste p : account.postes) {
                                                if ("999".equalsIgnoreCase(p.codeNature) && p.montantTitres != null && p.montantTitres.valeur == 0.0) {
                                                    poste999IfEmpty = p;
                                                }
                                            }
                                        }
                                        if (poste999IfEmpty != null) {
                                            account.postes.remove(poste999IfEmpty);
                                        }
                                    }

                                    if (loans != null && accounts != null) {
                                        for (Loan loan : loans) {
                                            for (Account account : accounts) {
                                                if (account.loans == null)
                                                    account.loans = new ArrayList<>();

                                                if (loan.comptePrets.equalsIgnoreCase(account.numeroSur11)) {
                                                    account.loans.add(loan);
                                                    break;
                                                }
                                            }
                                        }
                                    }


                                    callback.success(accounts);
                                }
                            }

                            @Override
                            public void failure(BREDError error) {
                                callback.failure(error);
                            }
                        });
            }
        } else {
            BREDVolleyApiClient.getInstance().get(uriAccounts,
                    BROADCAST_RETRIEVE_ACCOUNT,
                    null);
        }
    }

    /**
     * Builds the path as codeSuivi/numero/suffixe after the savings prefix and parses the object
     * reply into SavingsPosteDetails. Nothing is cached, so each call is a request.
     */
    public void getSavingsPosteDetails(String codeSuivi, String numero, String suffixe, final Callback<SavingsPosteDetails> callback) {

        String savingsAccountDetails = Config.getBaseURL()
                + BRED_SAVINGS_ACCOUNT_DETAILS + codeSuivi + "/" + numero + "/" + suffixe;

        BREDVolleyApiClient.getInstance().get(savingsAccountDetails,
                BROADCAST_SAVING_POSTE_DETAILS,
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {

                        Gson gson = new Gson();
                        Type type = new TypeToken<SavingsPosteDetails>() {
                        }.getType();
                        SavingsPosteDetails savingsPosteDetails = gson.fromJson(response.toString(), type);

                        callback.success(savingsPosteDetails);
                    }

                    @Override
                    public void failure(BREDError error) {

                        callback.failure(error);
                    }
                });

    }

    /**
     * Returned by getAutorisationDecouvert, without any request, whenever it is non-null. Nothing
     * in this class assigns it, and clearData does not reset it.
     */
    public static Decouvert mDecouvertSaved = null;

    /**
     * Sends one of two request bodies. With isPoste, the search endpoint gets a single account
     * string, the poste's codeNature, sousPoste "00", the poste currency and an empty search.
     * Otherwise the plain endpoint gets the account inside a one-element list, the given
     * currencyCode and depenses true. In both cases offset and limit become from and size.
     */
    public void getOperationsPOST(boolean isPoste, String numeroCompteOperation, Poste poste, String startDate, String endDate,
                                  int offset, int limit, String categoryPassed, String currencyCode, boolean intraday,
                                  final Callback<ArrayList<Operation>> callback) {
        String operationURIPost;

        HashMap<String, Object> hmParams = new HashMap<String, Object>();

        if (isPoste) {
            operationURIPost = Config.getBaseURL() + "/applications/operations/getSearch";
            hmParams.put("account", numeroCompteOperation);
            hmParams.put("fromDate", startDate);
            hmParams.put("toDate", endDate);
            // A null category is sent as an empty string rather than left out of the body.
            hmParams.put("categorie", categoryPassed != null ? categoryPassed : "");
            // poste is dereferenced here, so it must not be null when isPoste is true.
            hmParams.put("poste", poste.codeNature);
            hmParams.put("sousPoste", "00");
            // Falls back to "EUR" when the poste, its monnaie or the monnaie code is missing.
            if (poste != null && poste.monnaie != null && poste.monnaie.code != null)
                hmParams.put("devise", poste.monnaie.code);
            else
                hmParams.put("devise", "EUR");
            hmParams.put("from", offset);
            hmParams.put("size", limit);
            hmParams.put("search", "");
            hmParams.put("intraday", intraday);
        } else {
            operationURIPost = Config.getBaseURL() + "/applications/operations/get";
            List<String> account = new ArrayList<>();
            account.add(numeroCompteOperation);
            hmParams.put("accounts", account);
            hmParams.put("fromDate", startDate);
            hmParams.put("toDate", endDate);
            hmParams.put("categorie", categoryPassed != null ? categoryPassed : "");
            hmParams.put("devise", currencyCode);
            hmParams.put("from", offset);
            hmParams.put("size", limit);
            hmParams.put("intraday", intraday);
            hmParams.put("depenses", true);
        }


        // The tag is the literal "getOperations". The reply is taken as Object so that both shapes
        // handled below can be told apart.
        BREDVolleyApiClient.getInstance().post(operationURIPost, "getOperations", hmParams, new Callback<Object>() {
            @Override
            public void success(Object object) {

                // The reply is either a bare array of operations or an object whose operations
                // field holds them; both end up as the same list for the caller. Any reply that is
                // not a JSONArray goes through the second branch and is parsed from its string
                // form.
                if (object instanceof JSONArray) {
                    ArrayList<Operation> operations = new Gson().fromJson(object.toString(), new TypeToken<ArrayList<Operation>>() {
                    }.getType());
                    callback.success(operations);
                } else {
                    OperationsResponse operationsResponse = new Gson().fromJson(object.toString(), new TypeToken<OperationsResponse>() {
                    }.getType());
                    callback.success(operationsResponse.operations);
                }
            }

            @Override
            public void failure(BREDError breError) {
                callback.failure(breError);
            }
        });
    }

    // Check operation, unCheck operation
    public void checkOperations(Poste poste, List<Operation> operations, final Callback<Boolean> callback) {
        // Account, poste and currency are sent only when a poste is given, with the currency
        // falling back to "EUR" as in getOperationsPOST.
        String checkURI = Config.getBaseURL() + BRED_OPERATION_CHECK;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        if (poste != null) {
            hmParams.put("compte", poste.numero);
            hmParams.put("poste", poste.codeNature);
            if (poste != null && poste.monnaie != null && poste.monnaie.code != null)
                hmParams.put("devise", poste.monnaie.code);
            else
                hmParams.put("devise", "EUR");
        }
        // Added outside the poste check, so sousPoste "00" is in the body even when poste is null.
        hmParams.put("sousPoste", "00");

        JSONArray jarray = new JSONArray();
        // Each operation contributes its id and the checked value currently held on the object, so
        // the server gets an explicit state for every listed operation. A null list sends an empty
        // operations array.
        if (operations != null) {
            for (Operation o : operations) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("id", o.id);
                    object.put("checked", o.checked);
                    jarray.put(object);
                } catch (JSONException exception) {
                }
            }
        }
        hmParams.put("operations", jarray);

        breVolleyApiClient.post(checkURI, BROADCAST_CHECK_OPERATIONS, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // The reply body is ignored; any success is reported as true.
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    // Comment operation
    public void commentOperation(String idOperation, String comment, final Callback<Boolean> callback) {

        // Posts the operation id with its comment text under "commentaire". The reply is ignored
        // and success reports true.
        String uri = Config.getBaseURL() + BRED_OPERATION_COMMENT;
        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        hmParams.put("id", idOperation);
        hmParams.put("commentaire", comment);

        breVolleyApiClient.post(uri, BROADCAST_COMMENT_OPERATION, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /*
     * Get Account IBAN from nSur11
     */
    public void getAccountIBAN(final Account account, final Callback<Account> callback) {

        // Getting static URIS
        String ibanURI = Config.getBaseURL() + BRED_ACCOUNT_IBAN + "/"
                + account.numeroSur11 + "/iban";

        // account must not be null, since its numeroSur11 was read above to build the path between
        // the account prefix and "/iban". The object reply is parsed into the IBAN model.
        BREDVolleyApiClient.getInstance().get(ibanURI, BROADCAST_ACCOUNT_IBAN,
                new Callback<JSONObject>() {

                    @Override
                    public void success(JSONObject response) {

                        Gson gson = new Gson();
                        Type type = new TypeToken<IBAN>() {
                        }.getType();
                        IBAN iban = gson.fromJson(response.toString(), type);
                        // The caller's Account itself gets its iban set, not a copy.
                        account.iban = iban;
                        callback.success(account);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /*
     * Get Currencies
     */
    public void getCurrencyList(final Callback<List<Currency>> callback) {

        // Fetches the currency array and maps it to Currency models. The list is not cached, so
        // every call is a request.
        String ibanURI = Config.getBaseURL() + BRED_CURRENCY_LIST;

        BREDVolleyApiClient.getInstance().get(ibanURI, BROADCAST_CURRENCY_LIST,
                new Callback<JSONArray>() {

                    @Override
                    public void success(JSONArray response) {

                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Currency>>() {
                        }.getType();
                        List<Currency> currencies = gson.fromJson(response.toString(), type);
                        callback.success(currencies);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /*
     * Make a currency command
     */
    public void commandCash(String numberAccount, String currencyCode, String isPurchase, double value, final Callback<CashCommandResponse> callback) {

        // Getting static URIS
        String URI = Config.getBaseURL() + BRED_CURRENCY_COMMAND;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();

        // The body carries compte, codeDevise, sens and montant. sens takes the isPurchase string
        // as given, and montant takes the raw double with no rounding or formatting here.
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        hmParams.put("compte", numberAccount);
        hmParams.put("codeDevise", currencyCode);
        hmParams.put("sens", isPurchase);
        hmParams.put("montant", value);

        breVolleyApiClient.post(URI, BROADCAST_COMMAND_CASH, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {

                Gson gson = new Gson();
                Type type = new TypeToken<CashCommandResponse>() {
                }.getType();
                // The object reply is mapped to CashCommandResponse and handed over unchanged.
                CashCommandResponse cashCommand = gson.fromJson(response.toString(), type);
                callback.success(cashCommand);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /*
     * Confirm a currency command
     */
    public void confirmationCommandCash(final Callback<CashCommandResponse> callback) {

        // Getting static URIS
        String URI = Config.getBaseURL() + BRED_CURRENCY_COMMAND_CONFIRMATION;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();

        // The body is an empty map: no account, currency or amount goes with this request.
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        breVolleyApiClient.post(URI, BROADCAST_CONFIRM_COMMAND_CASH, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {

                Gson gson = new Gson();
                Type type = new TypeToken<CashCommandResponse>() {
                }.getType();
                // Mapped to the same CashCommandResponse model as the order call, so callers can
                // read both steps the same way.
                CashCommandResponse cashCommand = gson.fromJson(response.toString(), type);

                callback.success(cashCommand);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /*
     * Make a check commande
     */
    public void commandCheck(String numberAccount, String checkType, String direction, final Callback<Boolean> callback) {

        // Getting static URIS
        String URI = Config.getBaseURL() + BRED_CHECK_COMMAND;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();

        // nombre is filled from the direction argument and type from checkType. The reply is
        // ignored and success reports true.
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        hmParams.put("compte", numberAccount);
        hmParams.put("type", checkType);
        hmParams.put("nombre", direction);

        breVolleyApiClient.post(URI, BROADCAST_COMMAND_CHECK, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends a POST with an empty body, with typeChequier appended to the path. An object reply is
     * parsed straight into CheckBook, an array reply is wrapped first, and any other reply type
     * reports success with null.
     */
    public void getCheckBook(final Callback<CheckBook> callback, String typeChequier) {
        String checkBookURI = Config.getBaseURL() + BRED_GET_CHECKBOOK_LIST + typeChequier;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();

        breVolleyApiClient.post(checkBookURI, BROADCAST_CHECKBOOK, hmParams, new Callback<Object>() {
            @Override
            public void success(Object response) {
                if (response instanceof JSONObject) {
                    CheckBook checkBook = new Gson().fromJson(response.toString(), new TypeToken<CheckBook>() {
                    }.getType());
                    callback.success(checkBook);
                } else if (response instanceof JSONArray) {

                    // An array reply is wrapped as {"content": array} so it goes through the same
                    // CheckBook mapping as the object form, under the content key.
                    JSONObject responseObject = new JSONObject();

                    try {
                        responseObject.put("content", response);
                    } catch (JSONException ex) {
                        Log.d("AccAggregManager", "Erreur de convertion JSON : " + ex);
                    }

                    CheckBook checkBook = new Gson().fromJson(responseObject.toString(), new TypeToken<CheckBook>() {
                    }.getType());
                    callback.success(checkBook);
                } else {
                    callback.success(null);
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Serves the cached tree when one exists and refresh is false. Otherwise it fetches the tree,
     * stores it, may flag the current user and links sub-categories to their parents before
     * answering. callback must not be null, because it is used on both paths without a check.
     */
    public static void getAccountOperationCategory(boolean refresh,
                                                   final Callback<OperationCategories> callback) {

        String accountOperationCategory = Config.getBaseURL()
                + BRED_OPERATION_CATEGORIES;

        if (accountOperationCategories != null && refresh == false) {
            callback.success(accountOperationCategories);
        } else {
            BREDVolleyApiClient.getInstance().get(accountOperationCategory,
                    BROADCAST_ACCOUNT_OPERATION_CAT,
                    new Callback<JSONObject>() {

                        @Override
                        public void success(JSONObject response) {

                            Gson gson = new Gson();
                            Type type = new TypeToken<OperationCategories>() {
                            }.getType();
                            OperationCategories operationCategories = gson.fromJson(
                                    response.toString(), type);
                            // Stored before the post-processing below, which then works on the
                            // cached object itself, so the parent links end up in the cache too.
                            accountOperationCategories = operationCategories;

                            // The first expense category whose picto is exactly one character sets
                            // isNewCatego on the current user, when there is one, and stops the
                            // scan. Only expenses are checked, and the flag is never set back to
                            // false here.
                            if (operationCategories.getDepenses() != null) {
                                for (OperationCategory cat : operationCategories.getDepenses()) {
                                    if (cat.picto != null && cat.picto.length() == 1) {
                                        User user = UserManager.getUser();
                                        if (user != null)
                                            user.isNewCatego = true;
                                        break;
                                    }
                                }
                            }

                            // Gives each sub-category a categoryParent reference to the category
                            // that contains it, first for expenses and then for receipts. This
                            // lets a sub-category found on its own reach its parent.
                            if (AccountManager.accountOperationCategories.getDepenses() != null) {
                                for (OperationCategory depenses : AccountManager.accountOperationCategories.getDepenses()) {
                                    if (depenses.sousCategories != null)
                                        for (OperationCategory subCat : depenses.sousCategories) {
                                            subCat.categoryParent = depenses;
                                        }
                                }
                            }

                            if (AccountManager.accountOperationCategories.getRecettes() != null) {
                                for (OperationCategory recettes : AccountManager.accountOperationCategories.getRecettes()) {
                                    if (recettes.sousCategories != null)
                                        for (OperationCategory subCat : recettes.sousCategories) {
                                            subCat.categoryParent = recettes;
                                        }
                                }
                            }

                            callback.success(accountOperationCategories);
                        }

                        @Override
                        public void failure(BREDError error) {
                            callback.failure(error);
                        }
                    });
        }
    }

    /**
     * Looks up name, ignoring case, in the cached expenses or the cached receipts depending on
     * isDepense. Returns null when the cache or the name is null.
     */
    public static OperationCategory getAccountOperationNewCategoryForName(String name, boolean isDepense) {
        if (accountOperationCategories != null && name != null) {
            OperationCategory mCategory = null;


            if (isDepense) {
                // Check Expenses
                List<OperationCategory> categories = accountOperationCategories.getDepenses();
                if (categories != null) {
                    // A top-level match returns at once, but a sub-category match is only
                    // remembered and the scan goes on, with later sub-category matches overwriting
                    // earlier ones. For example, with [A containing B, C], when the name matches
                    // both B and C, C is returned. If B and a later sub-category D both match and
                    // no top-level category does, D is returned.
                    for (OperationCategory category : categories) {
                        if (category.categorie != null && category.categorie.equalsIgnoreCase(name)) {
                            return category;
                        }

                        if (category.sousCategories != null)
                            for (OperationCategory subCategory : category.sousCategories) {
                                if (subCategory.categorie != null && subCategory.categorie.equalsIgnoreCase(name))
                                    mCategory = subCategory;
                            }
                    }
                }
            } else {
                // Check Receipts
                List<OperationCategory> categories = accountOperationCategories.getRecettes();
                if (categories != null) {
                    for (OperationCategory category : categories) {
                        if (category.categorie != null && category.categorie.equalsIgnoreCase(name)) {
                            return category;
                        }

                        if (category.sousCategories != null)
                            for (OperationCategory subCategory : category.sousCategories) {
                                if (subCategory.categorie != null && subCategory.categorie.equalsIgnoreCase(name))
                                    mCategory = subCategory;
                            }
                    }
                }
            }

            // When nothing matched, only "A categoriser" and "A catégoriser" produce a result.
            // That result is a new category built on the spot with a fixed picto and colour, not
            // taken from the cache; any other name gives null.
            if (mCategory != null) {
                return mCategory;
            } else if (name.equalsIgnoreCase("A categoriser") || name.equalsIgnoreCase("A catégoriser")) {
                mCategory = new OperationCategory();
                mCategory.categorie = "A catégoriser";
                mCategory.picto = "y";
                mCategory.color = "#cccccc";

                return mCategory;
            } else {
                return null;
            }
        }

        return null;
    }

    // Categorize operations
    public void categorizeOperations(String categorie, String sousCategorie, List<String> ids, boolean addToCategory, final Callback<Boolean> callback) {
        // categorie and sousCategorie are left out of the body when null. ids and keep, taken from
        // addToCategory, are always sent.
        String categorizeURI = Config.getBaseURL() + BRED_OPERATION_CATEGORIZE;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        if (categorie != null) {
            hmParams.put("categorie", categorie);
        }

        if (sousCategorie != null) {
            hmParams.put("sousCategorie", sousCategorie);
        }

        hmParams.put("ids", ids);
        hmParams.put("keep", addToCategory);

        breVolleyApiClient.post(categorizeURI, BROADCAST_CATEGORIZE_OPERATIONS, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // Observers of modificationObservable are notified only on success, and before the
                // caller's callback runs.
                modificationObservable.notifyObservers();
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Creates either an expense or a receipt category, so depense and recette are always opposite.
     * The tag passed to the client is the create path constant itself.
     */
    public void createCategory(boolean isDepense, String categorie, String sousCategorie, final Callback<Boolean> callback) {
        String createCategoryURI = Config.getBaseURL() + BRED_OPERATION_CREATE_CATEGORY;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        if (categorie != null) {
            hmParams.put("categorie", categorie);
        }

        if (sousCategorie != null) {
            hmParams.put("sousCategorie", sousCategorie);
        }

        hmParams.put("depense", isDepense);
        hmParams.put("recette", !isDepense);

        breVolleyApiClient.post(createCategoryURI, BRED_OPERATION_CREATE_CATEGORY, hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                // After creation the category cache is reloaded with refresh true. The caller is
                // told true whether that reload succeeds or fails, and the reply of the create
                // call is not read.
                AccountManager.getAccountOperationCategory(true, new Callback<OperationCategories>() {
                    @Override
                    public void success(OperationCategories response) {
                        callback.success(true);

                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.success(true);
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getPopin(final Callback<Object> callback) {

        String getPopinURI = Config.getBaseURL() + BRED_POPIN_PFM;

        // The reply is passed through unparsed, whatever its JSON type.
        BREDVolleyApiClient.getInstance().get(getPopinURI, BROADCAST_POPIN,
                new Callback<Object>() {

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

    public static void popinSeen(String identifiant, final Callback<JSONObject> callback) {
        // identifiant is sent both as the last path segment and in the body. callback may be null,
        // and the tag is an empty string.
        String getPopinSeenURI = Config.getBaseURL() + BRED_POPIN_SEEN_PFM + "/" + identifiant;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        hmParams.put("identifiant", identifiant);

        breVolleyApiClient.post(getPopinSeenURI, "", hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                if (callback != null) {
                    callback.success(response);
                }
            }

            @Override
            public void failure(BREDError error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }
        });
    }

    public static void getCategodatehisto(String numeroCompte, boolean isPoste, String fromDate, String toDate, final Callback<ArrayList<MyAccountStat>> callback) {
        String uri = Config.getBaseURL()
                + BRED_OPERATION_CATEGORY_DATE_STAT;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        // depense takes its value from isPoste. The date range, interval "1M" and the single
        // account inside a numeros list complete the body, and the array reply is mapped to
        // MyAccountStat.
        hmParams.put("depense", isPoste);
        hmParams.put("fromDate", fromDate);
        hmParams.put("toDate", toDate);
        List<String> account = new ArrayList<>();
        account.add(numeroCompte);
        hmParams.put("interval", "1M");
        hmParams.put("numeros", account);


        breVolleyApiClient.post(uri, "categodatehisto", hmParams, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray array) {

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<MyAccountStat>>() {
                }.getType();
                ArrayList<MyAccountStat> stats = gson.fromJson(array.toString(), type);

                callback.success(stats);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the same body as getCategodatehisto to the categohisto path, plus unite when
     * currencyCode is non-null. It also reuses the categodatehisto tag.
     */
    public static void getCategohisto(String numeroCompte, boolean isPoste, String fromDate, String toDate, String currencyCode, final Callback<ArrayList<MyAccountStat>> callback) {
        String uri = Config.getBaseURL() + "/applications/operations/categohisto";

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        hmParams.put("depense", isPoste);
        hmParams.put("fromDate", fromDate);
        hmParams.put("toDate", toDate);
        List<String> account = new ArrayList<>();
        account.add(numeroCompte);
        hmParams.put("interval", "1M");
        hmParams.put("numeros", account);
        if (currencyCode != null)
            hmParams.put("unite", currencyCode);


        breVolleyApiClient.post(uri, "categodatehisto", hmParams, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray array) {

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<MyAccountStat>>() {
                }.getType();
                ArrayList<MyAccountStat> stats = gson.fromJson(array.toString(), type);

                callback.success(stats);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Rest call to Get all Life Insurances
     * In case of succes, it will store result in local
     */
    public static void getLifeInsurance(final Callback<List<LifeInsurance>> callback) {

        // There is no refresh flag: a cached list is always returned until clearData empties it,
        // and an empty list counts as cached.
        if (lifeInsurances != null) {
            callback.success(lifeInsurances);
        } else {

            String lifeInsuranceURI = Config.getBaseURL() + BRED_PREPAR;

            BREDVolleyApiClient.getInstance().get(lifeInsuranceURI, BROADCAST_LIFE_INSURANCE,
                    new Callback<JSONArray>() {

                        @Override
                        public void success(JSONArray response) {

                            Gson gson = new Gson();
                            Type type = new TypeToken<List<LifeInsurance>>() {
                            }.getType();
                            // Stored before the callback runs, so a second call made from inside
                            // the callback already hits the cache.
                            lifeInsurances = gson.fromJson(response.toString(), type);
                            callback.success(lifeInsurances);
                        }

                        @Override
                        public void failure(BREDError error) {
                            callback.failure(error);
                        }
                    });
        }
    }

    /**
     * iav is placed in the contract path. The reply is accepted as any JSON type and parsed from
     * its string form into LifeInsuranceDetail.
     */
    public static void getLifeInsuranceDetail(String iav, final Callback<LifeInsuranceDetail> callback) {
        String iaUriDetail = Config.getBaseURL() + "/prepar/api/contrats/" + iav + "/details";

        BREDVolleyApiClient.getInstance().get(iaUriDetail, "getLifeInsuranceDetail",
                new Callback<Object>() {
                    @Override
                    public void success(Object response) {
                        LifeInsuranceDetail detail = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceDetail>() {
                                }.getType());
                        callback.success(detail);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Follows the detail call on the infos sub-path, but expects an object reply and maps it to
     * LifeInsuranceInfo.
     */
    public static void getLifeInsuranceInfos(String iav, final Callback<LifeInsuranceInfo> callback) {
        String lifeInsuranceInfoUri = Config.getBaseURL() + "/prepar/api/contrats/" + iav + "/infos";

        BREDVolleyApiClient.getInstance().get(lifeInsuranceInfoUri, "getLifeInsuranceInfos",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceInfo info = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceInfo>() {
                                }.getType());
                        callback.success(info);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Follows the infos call on the releves sub-path, mapping the object reply to
     * LifeInsuranceReleve.
     */
    public static void getLifeInsuranceReleves(String iav, final Callback<LifeInsuranceReleve> callback) {
        String lifeInsuranceReleveUri = Config.getBaseURL() + "/prepar/api/contrats/" + iav + "/releves";

        BREDVolleyApiClient.getInstance().get(lifeInsuranceReleveUri, "getLifeInsuranceReleves",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceReleve info = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceReleve>() {
                                }.getType());
                        callback.success(info);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    public static void getLifeInsuranceOperations(String iav, String dateStart, String dateEnd, final Callback<LifeInsuranceDetailOperations> callback) {
        // dateStart and dateEnd are concatenated into the query exactly as given, so their format
        // is whatever the caller passes; a slash comes before the query.
        String lifeInsuranceReleveUri = Config.getBaseURL() + "/prepar/api/contrats/" + iav + "/operations/?dateDebut=" + dateStart + "&dateFin=" + dateEnd;

        BREDVolleyApiClient.getInstance().get(lifeInsuranceReleveUri, "getLifeInsuranceOperations",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceDetailOperations ops = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceDetailOperations>() {
                                }.getType());
                        callback.success(ops);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Keyed by idProgramme rather than iav, with the same date query as the operations call. The
     * reply is passed through unparsed.
     */
    public static void getLifeInsuranceHistory(String idProgramme, String dateStart, String dateEnd, final Callback<Object> callback) {
        String lifeInsuranceReleveUri = Config.getBaseURL() + "/prepar/api/versements/programmes/" + idProgramme + "/historique?dateDebut=" + dateStart + "&dateFin=" + dateEnd;

        BREDVolleyApiClient.getInstance().get(lifeInsuranceReleveUri, "getLifeInsuranceHistory",
                new Callback<Object>() {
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
     * Maps the programme infos into LifeInsuranceVersement, the same model
     * getLifeInsuranceInfosVersement fills from the libres path.
     */
    public static void getLifeInsuranceVersementsProgramme(String idProgramme, final Callback<LifeInsuranceVersement> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/programmes/" + idProgramme + "/infos";

        BREDVolleyApiClient.getInstance().get(lifeInsuranceUri, "getLifeInsuranceVersementsProgramme",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceVersement info = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceVersement>() {
                                }.getType());
                        callback.success(info);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * iav selects the contract, and the actes object reply is mapped to LifeInsuranceActe.
     */
    public static void getLifeInsuranceActes(String iav, final Callback<LifeInsuranceActe> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/contrats/" + iav + "/actes";

        BREDVolleyApiClient.getInstance().get(lifeInsuranceUri, "getLifeInsuranceActes",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceActe info = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceActe>() {
                                }.getType());
                        callback.success(info);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    public static void getLifeInsuranceInfosVersement(String idVersement, final Callback<LifeInsuranceVersement> callback) {
        // idVersement selects a free payment under the libres path, and its infos are mapped to
        // LifeInsuranceVersement.
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/libres/" + idVersement + "/infos";

        BREDVolleyApiClient.getInstance().get(lifeInsuranceUri, "getLifeInsuranceInfosVersement",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceVersement info = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceVersement>() {
                                }.getType());
                        callback.success(info);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    public static void getEPA(final Callback<Boolean> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/rest/User/epa";

        // The client is asked for a Boolean reply, which is handed over unchanged.
        BREDVolleyApiClient.getInstance().get(lifeInsuranceUri, "getEPA",
                new Callback<Boolean>() {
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
     * Uses the tag "getEPA", shared with getEPA, and maps the form object into LifeInsuranceEPA.
     */
    public static void getMIFForm(final Callback<LifeInsuranceEPA> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/applications/mif/getFormulaire";

        BREDVolleyApiClient.getInstance().get(lifeInsuranceUri, "getEPA",
                new Callback<JSONObject>() {
                    @Override
                    public void success(JSONObject response) {
                        LifeInsuranceEPA info = new Gson().fromJson(response.toString(),
                                new TypeToken<LifeInsuranceEPA>() {
                                }.getType());
                        callback.success(info);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    public static void envoiMIFFForm(HashMap<String, Object> params, final Callback<String> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/applications/mif/envoiFormulaire";

        // Posts the caller's params map as the body without adding to it, and passes the reply
        // back as a String.
        BREDVolleyApiClient.getInstance().post(lifeInsuranceUri, "envoiMIFFForm", params,
                new Callback<String>() {
                    @Override
                    public void success(String response) {
                        callback.success(response);
                    }

                    @Override
                    public void failure(BREDError error) {
                        callback.failure(error);
                    }
                });
    }

    /**
     * Each amount and the type go into the montant object only when non-null, and they stay
     * strings. The server therefore receives only the net, gross or fee values the caller
     * supplies. The reply is mapped to LifeInsuranceFrais.
     */
    public static void getVersementFrais(String iav, String montantNet, String montantBrut, String montantFrais, String type, final Callback<LifeInsuranceFrais> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/libres/" + iav + "/frais";

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        JSONObject montant = new JSONObject();

        try {
            if (montantNet != null)
                montant.put("montantNet", montantNet);
            if (montantBrut != null)
                montant.put("montantBrut", montantBrut);
            if (montantFrais != null)
                montant.put("montantFrais", montantFrais);
            if (type != null)
                montant.put("typeMontant", type);
        } catch (JSONException e) {
        }
        hmParams.put("montant", montant);

        breVolleyApiClient.post(lifeInsuranceUri, "getVersementFrais", hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                LifeInsuranceFrais frais = new Gson().fromJson(response.toString(),
                        new TypeToken<LifeInsuranceFrais>() {
                        }.getType());
                callback.success(frais);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Builds a payment control request from LifeInsuranceSession, the compartiments list and
     * isTotal, which goes into the query. It stores the parsed result in the session's
     * versementControle. saveRecap and saveSupportsDocs are written to the session while the body
     * is built, before the request is sent, so they change even when the request then fails.
     */
    public static void getLifeinsuranceControl(boolean isTotal, ArrayList<Object> compartiments, String iav, final Callback<LifeInsuranceVersementControle> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/libres/" + iav + "/controle?total=" + isTotal;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        JSONObject montant = new JSONObject();
        JSONObject origine = new JSONObject();
        JSONObject repartition = new JSONObject();
        JSONObject reglement = new JSONObject();
        try {
            // Amounts come from the session as stored. typeMontant is always "NET", and
            // deductibiliteFiscale is added only when set.
            montant.put("montantNet", LifeInsuranceSession.getInstance().montantNet);
            montant.put("montantBrut", LifeInsuranceSession.getInstance().montantBrut);
            montant.put("montantFrais", LifeInsuranceSession.getInstance().montantFrais);
            if (LifeInsuranceSession.getInstance().deductibiliteFiscale != null)
                montant.put("deductibiliteFiscale", LifeInsuranceSession.getInstance().deductibiliteFiscale);
            montant.put("typeMontant", "NET");

            // The origin code and the complementary info are each added only when present, so an
            // empty origine object can be sent.
            if (LifeInsuranceSession.getInstance().origineFonds != null && LifeInsuranceSession.getInstance().origineFonds.code != null)
                origine.put("codeOrigine", LifeInsuranceSession.getInstance().origineFonds.code);
            if (LifeInsuranceSession.getInstance().infoComplementary != null)
                origine.put("infoComplementaires", LifeInsuranceSession.getInstance().infoComplementary);

            JSONArray compArray = new JSONArray();

            List<LifeInsuranceGaranty> supportSelected = new ArrayList<>();
            ArrayList<Object> objetRecap = new ArrayList<>();
            // Only LifeInsuranceCompartiment entries with tauxSelected above 0 are sent; other
            // objects in the list are ignored. For example, given C1 at 60 with supports S1 at 40,
            // S2 at 0 and S3 at 20, C2 at 0, and C3 at 40 with only S4, the body lists C1 with S1
            // and S3, and C3 with S4 at 100.
            for (Object object : compartiments) {
                if (object instanceof LifeInsuranceCompartiment) {
                    LifeInsuranceCompartiment compartiment = (LifeInsuranceCompartiment) object;
                    if (compartiment.tauxSelected > 0) {
                        objetRecap.add(compartiment);
                        JSONObject compJson = new JSONObject();
                        compJson.put("codeCompartiment", compartiment.codeCompartiment);
                        compJson.put("taux", compartiment.tauxSelected);
                        compJson.put("typeCompartiment", compartiment.typeCompartiment);
                        // With several supports, only those with a nonzero tauxSelected are sent,
                        // each with its own rate. A single support is always sent at rate 100
                        // whatever its tauxSelected. A compartment with no supports is sent
                        // without garantiesDetenues.
                        if (compartiment.listeSupports != null && !compartiment.listeSupports.isEmpty()) {
                            JSONArray supports = new JSONArray();
                            if (compartiment.listeSupports.size() != 1) {
                                for (LifeInsuranceGaranty garanty : compartiment.listeSupports) {
                                    if (garanty.tauxSelected != 0) {
                                        supportSelected.add(garanty);

                                        objetRecap.add(garanty);
                                        JSONObject garantyJson = new JSONObject();
                                        garantyJson.put("codeGarantie", garanty.codeGarantie);
                                        garantyJson.put("codeSupport", garanty.codeSupport);
                                        garantyJson.put("taux", garanty.tauxSelected);
                                        supports.put(garantyJson);
                                    }
                                }
                            } else {
                                supportSelected.add(compartiment.listeSupports.get(0));
                                objetRecap.add(compartiment.listeSupports.get(0));

                                JSONObject garantyJson = new JSONObject();
                                garantyJson.put("codeGarantie", compartiment.listeSupports.get(0).codeGarantie);
                                garantyJson.put("codeSupport", compartiment.listeSupports.get(0).codeSupport);
                                garantyJson.put("taux", 100);
                                supports.put(garantyJson);
                            }
                            compJson.put("garantiesDetenues", supports);
                        }
                        compArray.put(compJson);
                    }
                }
            }

            // saveRecap keeps the visiting order, each compartment followed by its sent supports;
            // in the example above it becomes [C1, S1, S3, C3, S4].
            LifeInsuranceSession.getInstance().saveRecap = objetRecap;

            // saveSupportsDocs holds the sent supports that have a codeIsin. It is null when no
            // support was sent, but an empty list when supports were sent and none has a codeIsin.
            if (!supportSelected.isEmpty()) {
                ArrayList<LifeInsuranceGaranty> garantySupportDoc = new ArrayList<>();
                for (LifeInsuranceGaranty garanty : supportSelected) {
                    if (garanty.codeIsin != null)
                        garantySupportDoc.add(garanty);
                }

                LifeInsuranceSession.getInstance().saveSupportsDocs = garantySupportDoc;
            } else {
                LifeInsuranceSession.getInstance().saveSupportsDocs = null;
            }

            // Risk acceptance is fixed to "NO" here, whereas preparVersementLibre takes it from
            // its argument.
            repartition.put("acceptationRisque", "NO");
            repartition.put("compartiments", compArray);

            // Only the first RIB is used. infos and infos.ribs must not be null.
            if (LifeInsuranceSession.getInstance().infos.ribs.ribs != null && LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib != null && !LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.isEmpty()) {
                JSONObject rib = new JSONObject();
                rib.put("bic", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).bic);
                rib.put("iban", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).iban);
                rib.put("nomBanque", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).nomBanque);
                rib.put("titulaire", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).titulaire);
                reglement.put("compte", rib);
                // The payment block is sent with modeReglement "0005". Without a RIB the reglement
                // key is left out of the body entirely.
                reglement.put("modeReglement", "0005");
                hmParams.put("reglement", reglement);
            }
        } catch (JSONException e) {
        }
        // Added after the try block, so montant, origineFonds and repartition keys are always
        // present in the body.
        hmParams.put("montant", montant);
        hmParams.put("origineFonds", origine);
        hmParams.put("repartition", repartition);

        breVolleyApiClient.post(lifeInsuranceUri, "getLifeinsuranceControl", hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                LifeInsuranceVersementControle controle = new Gson().fromJson(response.toString(),
                        new TypeToken<LifeInsuranceVersementControle>() {
                        }.getType());
                // Only this control call stores its result in the session; the other two
                // control-style calls just return theirs.
                LifeInsuranceSession.getInstance().versementControle = controle;

                callback.success(controle);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * A single GET for the payment identified by id under contract iav. The result is returned
     * without touching the session, and the tag repeats getLifeinsuranceControl.
     */
    public static void preparVersementLibrePolling(String iav, String id, final Callback<LifeInsuranceVersementControle> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/libres/" + iav + "/versement/" + id;

        BREDVolleyApiClient.getInstance().get(lifeInsuranceUri, "getLifeinsuranceControl", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                LifeInsuranceVersementControle controle = new Gson().fromJson(response.toString(),
                        new TypeToken<LifeInsuranceVersementControle>() {
                        }.getType());
                callback.success(controle);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void preparVersementLibre(boolean acceptedRisk, final Callback<LifeInsuranceVersementControle> callback) {
        // The path ends with the session contract's numero, read through contract.getContract(),
        // so the session contract must be set before this call.
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/libres/" + LifeInsuranceSession.getInstance().contract.getContract().numero;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        JSONObject montant = new JSONObject();
        JSONObject origine = new JSONObject();
        JSONObject repartition = new JSONObject();
        JSONObject reglement = new JSONObject();
        try {
            montant.put("montantNet", LifeInsuranceSession.getInstance().montantNet);
            montant.put("montantBrut", LifeInsuranceSession.getInstance().montantBrut);
            montant.put("montantFrais", LifeInsuranceSession.getInstance().montantFrais);
            if (LifeInsuranceSession.getInstance().deductibiliteFiscale != null)
                montant.put("deductibiliteFiscale", LifeInsuranceSession.getInstance().deductibiliteFiscale);
            montant.put("typeMontant", "NET");

            if (LifeInsuranceSession.getInstance().origineFonds != null && LifeInsuranceSession.getInstance().origineFonds.code != null)
                origine.put("codeOrigine", LifeInsuranceSession.getInstance().origineFonds.code);
            if (LifeInsuranceSession.getInstance().infoComplementary != null)
                origine.put("infoComplementaires", LifeInsuranceSession.getInstance().infoComplementary);

            JSONArray compArray = new JSONArray();


            // Compartments come from the session's listCompartiments and are all sent, including
            // ones at rate 0. Supports follow the same several-versus-single rule as in
            // getLifeinsuranceControl, and no recap is written.
            for (Object object : LifeInsuranceSession.getInstance().listCompartiments) {
                if (object instanceof LifeInsuranceCompartiment) {
                    LifeInsuranceCompartiment compartiment = (LifeInsuranceCompartiment) object;
                    JSONObject compJson = new JSONObject();
                    compJson.put("codeCompartiment", compartiment.codeCompartiment);
                    compJson.put("taux", compartiment.tauxSelected);
                    compJson.put("typeCompartiment", compartiment.typeCompartiment);
                    if (compartiment.listeSupports != null && !compartiment.listeSupports.isEmpty()) {
                        JSONArray supports = new JSONArray();
                        if (compartiment.listeSupports.size() != 1) {
                            for (LifeInsuranceGaranty garanty : compartiment.listeSupports) {
                                if (garanty.tauxSelected != 0) {
                                    JSONObject garantyJson = new JSONObject();
                                    garantyJson.put("codeGarantie", garanty.codeGarantie);
                                    garantyJson.put("codeSupport", garanty.codeSupport);
                                    garantyJson.put("taux", garanty.tauxSelected);
                                    supports.put(garantyJson);
                                }
                            }
                        } else {
                            JSONObject garantyJson = new JSONObject();
                            garantyJson.put("codeGarantie", compartiment.listeSupports.get(0).codeGarantie);
                            garantyJson.put("codeSupport", compartiment.listeSupports.get(0).codeSupport);
                            garantyJson.put("taux", 100);
                            supports.put(garantyJson);
                        }
                        compJson.put("garantiesDetenues", supports);
                    }
                    compArray.put(compJson);
                }
            }

            // acceptationRisque follows acceptedRisk, and modifRepartitions is always "YES", which
            // the control call does not send.
            repartition.put("acceptationRisque", acceptedRisk ? "YES" : "NO");
            repartition.put("compartiments", compArray);
            repartition.put("modifRepartitions", "YES");

            // Uses the same first-RIB payment block as the control call, so the session's infos
            // and infos.ribs must not be null.
            if (LifeInsuranceSession.getInstance().infos.ribs.ribs != null && LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib != null && !LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.isEmpty()) {
                JSONObject rib = new JSONObject();
                rib.put("bic", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).bic);
                rib.put("iban", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).iban);
                rib.put("nomBanque", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).nomBanque);
                rib.put("titulaire", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).titulaire);
                reglement.put("compte", rib);
                reglement.put("modeReglement", "0005");
                hmParams.put("reglement", reglement);
            }
        } catch (JSONException e) {
        }

        hmParams.put("montant", montant);
        hmParams.put("origineFonds", origine);
        hmParams.put("repartition", repartition);

        // The tag reuses getLifeinsuranceControl. The parsed reply is returned but not stored in
        // the session.
        breVolleyApiClient.post(lifeInsuranceUri, "getLifeinsuranceControl", hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                LifeInsuranceVersementControle controle = new Gson().fromJson(response.toString(),
                        new TypeToken<LifeInsuranceVersementControle>() {
                        }.getType());
                callback.success(controle);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the same amounts, origin and payment details as getLifeinsuranceControl, but no
     * repartition and no compartments. It writes nothing to the session.
     */
    public static void getLifeinsurancePREControl(boolean isTotal, String iav, final Callback<LifeInsuranceVersementControle> callback) {
        String lifeInsuranceUri = Config.getBaseURL() + "/prepar/api/versements/libres/" + iav + "/controle?total=" + isTotal;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> hmParams = new HashMap<String, Object>();
        JSONObject montant = new JSONObject();
        JSONObject origine = new JSONObject();
        JSONObject reglement = new JSONObject();
        try {
            montant.put("montantNet", LifeInsuranceSession.getInstance().montantNet);
            montant.put("montantBrut", LifeInsuranceSession.getInstance().montantBrut);
            montant.put("montantFrais", LifeInsuranceSession.getInstance().montantFrais);
            montant.put("typeMontant", "NET");

            if (LifeInsuranceSession.getInstance().deductibiliteFiscale != null)
                montant.put("deductibiliteFiscale", LifeInsuranceSession.getInstance().deductibiliteFiscale);

            if (LifeInsuranceSession.getInstance().origineFonds != null && LifeInsuranceSession.getInstance().origineFonds.code != null)
                origine.put("codeOrigine", LifeInsuranceSession.getInstance().origineFonds.code);
            if (LifeInsuranceSession.getInstance().infoComplementary != null)
                origine.put("infoComplementaires", LifeInsuranceSession.getInstance().infoComplementary);

            if (LifeInsuranceSession.getInstance().infos.ribs.ribs != null && LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib != null && !LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.isEmpty()) {
                JSONObject rib = new JSONObject();
                rib.put("bic", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).bic);
                rib.put("iban", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).iban);
                rib.put("nomBanque", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).nomBanque);
                rib.put("titulaire", LifeInsuranceSession.getInstance().infos.ribs.ribs.listeChoixRib.get(0).titulaire);
                reglement.put("compte", rib);
                reglement.put("modeReglement", "0005");
                hmParams.put("reglement", reglement);
            }
        } catch (JSONException e) {
        }
        hmParams.put("montant", montant);
        hmParams.put("origineFonds", origine);

        breVolleyApiClient.post(lifeInsuranceUri, "getLifeinsuranceControl", hmParams, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                LifeInsuranceVersementControle controle = new Gson().fromJson(response.toString(),
                        new TypeToken<LifeInsuranceVersementControle>() {
                        }.getType());
                callback.success(controle);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    // GET CONTRATS PM POUR RECHERCHER LA LISTE DES PLACEMENTS PM
    public static void getListContratsPm(String identifier, String num, String suff, final Callback<ArrayList<ContractPm>> callback) {

        // identifier, num and suff become three path segments, and the array reply is mapped to
        // ContractPm models under the tag "showDICI".
        String url = Config.getBaseURL() + "/applications/contrats/getListeContratsPm/" + identifier + "/" + num + "/" + suff;

        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();

        breVolleyApiClient.get(url, "showDICI", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {

                ArrayList<ContractPm> listeContratsPm = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<ContractPm>>() {
                }.getType());
                callback.success(listeContratsPm);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    // GET COURS DEVISE
    public static void coursDevise(final Callback<DeviseTaux> callback) {

        String uri = Config.getBaseURL() + "/applications/tauxDeChange/CoursDevises";
        BREDVolleyApiClient breVolleyApiClient = BREDVolleyApiClient.getInstance();

        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        // Posts a rates query with codeTri "SWIFT" for the moment of the call.
        params.put("codeTri", "SWIFT");
        // The date is the device clock at call time, formatted with the French locale as year to
        // milliseconds followed by a literal Z character.
        String format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.FRANCE).format(new Date());
        params.put("dateRecherche", format + "");
        breVolleyApiClient.post(uri, "coursDevise", params, new Callback<Object>() {
            @Override
            public void success(Object response) {
                // The reply is accepted as any JSON type and parsed from its string form into
                // DeviseTaux.
                DeviseTaux deviseTaux = new Gson().fromJson(response.toString(), new TypeToken<DeviseTaux>() {
                }.getType());
                callback.success(deviseTaux);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /*
     * get Decouvert
     */
    public static void getAutorisationDecouvert(String numAccount, final Callback<Decouvert> callback) {

        // The URI is built even when the saved value is used. When mDecouvertSaved is set, it is
        // returned for any numAccount with no request; a fetched result goes to the caller but is
        // not stored in that field.
        String decouvertURI = Config.getBaseURL() + "/rest/Account/autorisationDecouvert/" + numAccount;

        if (mDecouvertSaved != null) {
            callback.success(mDecouvertSaved);
        } else {
            BREDVolleyApiClient.getInstance().get(decouvertURI, "getAutorisationDecouvert", new Callback<JSONObject>() {
                @Override
                public void success(JSONObject object) {
                    Decouvert decouvert = new Gson().fromJson(object.toString(), new TypeToken<Decouvert>() {
                    }.getType());
                    callback.success(decouvert);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }
}
