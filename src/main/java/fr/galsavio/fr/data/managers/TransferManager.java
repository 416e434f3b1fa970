/*
 * Wraps the server endpoints for one-off and permanent transfers, beneficiaries, PEL transfers,
 * instant payments, PSD2 and QR-code operations as asynchronous calls. Each method builds its URL
 * at call time from Config.getBaseURL() plus a path constant or literal, fills a HashMap of
 * request fields when the endpoint takes a body, and sends it through the BREDVolleyApiClient or
 * App2appApiClient singleton. Responses arrive in an anonymous Callback that maps the JSON to a
 * model with a fresh Gson and a TypeToken, reduces it to Boolean.TRUE, or forwards it raw, while
 * errors go to the caller's callback unchanged. The only shared state is three static lists: the
 * two debit-account caches, reset by clearData, and the sorted periodicity cache.
 */
package fr.galsavio.fr.data.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.App2appApiClient;
import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.AccountAggregator.AccountAggregatorTransfer;
import fr.galsavio.fr.data.models.BeneficiariesResponse;
import fr.galsavio.fr.data.models.CreditAccounts;
import fr.galsavio.fr.data.models.CurrentTransfer;
import fr.galsavio.fr.data.models.Epargnes;
import fr.galsavio.fr.data.models.ExternalAccount;
import fr.galsavio.fr.data.models.InstantPayment;
import fr.galsavio.fr.data.models.PEL;
import fr.galsavio.fr.data.models.Subscription.SubscriptionPeriodicity;
import fr.galsavio.fr.data.models.Transfer.TransferConfirmation;
import fr.galsavio.fr.data.models.Transfer.TransferIBANPSD2;
import fr.galsavio.fr.data.models.Transfer.TransferPSD2;
import fr.galsavio.fr.data.models.Transfer.TransferQRCode;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferManager {
//region Transfer
    public static String BROADCAST_TRANSFER_DEBUT_ACCOUNTS = "getDebitAccounts";
    /**
     * Each BROADCAST constant is handed to BREDVolleyApiClient as the second argument of a
     * request, next to the URL; several methods below pass literal strings in that position
     * instead, and getTarif and getQRCodeDetail reuse the names getInstantPaymentReachable and
     * createQRCode.
     */
    public static String BROADCAST_TRANSFER_CREDIT_ACCOUNTS = "getCreditAccounts";
    public static String BROADCAST_TRANSFER_BENEFICIARIES = "getBeneficiaries";
    public static String BROADCAST_TRANSFER_PEL_CONFIRM = "getPELConfirm";
    public static String BROADCAST_TRANSFER_PEL_VALID = "getPELVALID";
    public static String BROADCAST_TRANSFER_PEL_DETAIL = "getPELDetail";
    public static String BROADCAST_TRANSFER_PEL_DETAIL_CONTRAT_AUTO = "getPELDetailContratAuto";
    public static String BROADCAST_TRANSFER_CONFIRM_ACCOUNT_TRANSFER = "confirmAccountTransfer";
    public static String BROADCAST_TRANSFER_CONFIRM_PERMA_ACCOUNT_TRANSFER = "confirmPermanentAccountTransfer";
    public static String BROADCAST_TRANSFER_PERIODICITES = "getPeriodicities";
    public static String BROADCAST_TRANSFER_CONFIRM_EXT_TRANSFER = "confirmExternalTransfer";
    public static String BROADCAST_TRANSFER_CONFIRM_PERMA_EXT_TRANSFER = "confirmPermanentExternalTransfer";
    public static String BROADCAST_TRANSFER_VALID_TRANSFER = "validTransfer";
    public static String BROADCAST_TRANSFER_VALID_PERMA_TRANSFER = "validPermanentTransfer";
    public static String BROADCAST_TRANSFER_DELETE = "deleteTransfer";
    public static String BROADCAST_TRANSFER_DELETE_PERMANENT_TRANSFER = "deletePermanentTransfer";
    public static String BROADCAST_TRANSFER_UPDATE_BENEFICIARY = "updateBeneficiary";
    public static String BROADCAST_TRANSFER_UPDATE_PERMA_TRANSFERT = "updatePermanentTransfer";
    public static String BROADCAST_TRANSFER_VALID_MODIFY_PERMA_TRANSFER = "validModifyPermanentTransfer";
//endregion

    //region Url
    public static String BRED_TRANSFER_PEL_DETAIL = "/applications/virementPEL/detailPEL/";
    /**
     * Path constants are appended to Config.getBaseURL() inside each method, so the full URL is
     * rebuilt on every call; because these fields are public and not final, reassigning one
     * changes every later request that uses it. The two PEL detail paths end in a slash so an id
     * can be concatenated directly.
     */
    public static String BRED_TRANSFER_PEL_DETAIL_CONTRAT_AUTO = "/applications/virementPEL/detailContratAutoPEL/";
    public static String BRED_TRANSFER_DEDITACCOUNT = "/applications/virement/getComptesDebiteurs";
    public static String BRED_TRANSFER_CREDITACCOUNT = "/applications/virement/getComptesCrediteurs";
    public static String BRED_TRANSFER_PERIODICITIES = "/applications/virementpermanent/periodicites";
    public static String BRED_TRANSFER_CONFIRMTRANSFER = "/applications/virement/confirmVirement";
    public static String BRED_PERMANENT_TRANSFER_CONFIRMTRANSFER = "/applications/virementpermanent/confirmVirement";
    public static String BRED_TRANSFER_VALIDTRANSFER = "/applications/virement/validVirement";
    public static String BRED_TRANSFER_DELETETRANSFER = "/applications/virement/supprimeVirement";
    public static String BRED_PERMANENT_TRANSFER_DELETETRANSFER = "/applications/virementpermanent/supprimeVirement";
    public static String BRED_PERMANENT_TRANSFER_VALIDTRANSFER = "/applications/virementpermanent/validVirement";
    public static String BRED_BENEFICIARY_LIST = "/applications/beneficiaires/liste/";
    public static String BRED_BENEFICIARY_UPDATE = "/applications/beneficiaires/updateBeneficiaire";
    public static String BRED_PERMANENT_TRANSFER_VALIDMODIFTRANSFER = "/applications/virementpermanent/validModifVirement";
    public static String BRED_PERMANENT_TRANSFER_CONFIRMMODIFTRANSFER = "/applications/virementpermanent/confirmModifVirement";

    //PEL
    public static String BRED_TRANSFER_PEL_LIST = "/applications/virementPEL/listeComptesPEL";
    /**
     * The PEL list and confirm paths are used as they are, while this valid path keeps its
     * trailing slash and getPELVALID appends nothing to it.
     */
    public static String BRED_TRANSFER_PEL_VALID = "/applications/virementPEL/validPEL/";
    public static String BRED_TRANSFER_PEL_CONFIRM = "/applications/virementPEL/confirmPEL";
    //endregion

    public static void clearData() {
        // Drops both cached debit-account lists so the next getDebitAccounts result replaces them;
        // the periodicities cache is left in place and keeps serving getPeriodicities.
        directDebitAccounts = null;
        permanentDebitAccounts = null;
    }

    /**
     * Last list decoded by getDebitAccounts with isPermanent false; overwritten on each successful
     * call and set to null by clearData.
     */
    private static List<Account> directDebitAccounts;
    /**
     * Same as directDebitAccounts for the permanent branch; the two are kept apart because the
     * request differs only in its typeVirement value.
     */
    private static List<Account> permanentDebitAccounts;

    /**
     * Asks the credit-account endpoint which accounts can receive funds from the given debit
     * account, using typeVirement D and no idPM, unlike getCreditAccounts, which sends P or C and
     * may add a PM id. The JSON object is decoded into CreditAccounts; failures reach the caller
     * unchanged.
     */
    public void getCreditAccountsDonation(String directDebiteAccount, final Callback<CreditAccounts> callback){
        String getCreditAccountUrl = Config.getBaseURL() + BRED_TRANSFER_CREDITACCOUNT;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("numeroCompteDebiteur", directDebiteAccount);
        params.put("typeVirement", "D");
        api.post(getCreditAccountUrl, BROADCAST_TRANSFER_CREDIT_ACCOUNTS, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // A fresh Gson is built per response; the anonymous TypeToken subclass captures
                // the target type, which matters for the generic list types decoded further down.
                Gson gson = new Gson();
                Type type = new TypeToken<CreditAccounts>() {
                }.getType();
                // A response that Gson cannot map throws from inside success; nothing here catches
                // it, so callback.failure is not called for that case.
                CreditAccounts result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Fetches the recipients of an aggregated account with a GET whose path embeds accountId, for
     * example id 17 gives .../agregator/budget/accounts/17/recipients; a null id is concatenated
     * as the text null. The name string is a literal rather than a constant.
     */
    public void getAgregatorCreditor(String accountId, final Callback<AccountAggregatorTransfer> callback){
        String getAgregatorCreditorUrl = Config.getBaseURL() + "/applications/agregator/budget/accounts/" + accountId + "/recipients";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getAgregatorCreditorUrl, "getAgregatorCreditor", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<AccountAggregatorTransfer>() {
                }.getType();
                AccountAggregatorTransfer result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Loads the accounts that can be debited, for a permanent transfer (typeVirement P) or a
     * one-off one (C), optionally scoped by pmId as a last path segment: pmId 42 turns
     * .../getComptesDebiteurs into .../getComptesDebiteurs/42. The JSON array is decoded into a
     * list of Account, stored in the static cache matching isPermanent and then handed on, so the
     * caller receives the cached list object itself.
     */
    public static void getDebitAccounts(final boolean isPermanent, String pmId, final Callback<List<Account>> callback) {
        String debitAccountUrl = Config.getBaseURL() + BRED_TRANSFER_DEDITACCOUNT;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        if(isPermanent) {
            params.put("typeVirement", "P");
        } else {
            params.put("typeVirement", "C");
        }
        if(pmId != null) {
            debitAccountUrl += "/" + pmId;
        }
        api.post(debitAccountUrl, BROADCAST_TRANSFER_DEBUT_ACCOUNTS, params, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Account>>() {
                    }.getType();
                    // isPermanent is final so this anonymous callback can read it when the answer
                    // arrives and choose which cache to fill.
                    if(isPermanent) {
                        permanentDebitAccounts = gson.fromJson(data.toString(), type);
                        callback.success(permanentDebitAccounts);
                    } else {
                        directDebitAccounts = gson.fromJson(data.toString(), type);
                        callback.success(directDebitAccounts);
                    }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Loads the accounts that can be credited from directDebiteAccount. Unlike getDebitAccounts, a
     * non-null pmId is sent twice, appended to the URL and as the idPM body field: with
     * isPermanent true and pmId 7 the body holds numeroCompteDebiteur, typeVirement P and idPM 7,
     * posted to .../getComptesCrediteurs/7.
     */
    public void getCreditAccounts(String directDebiteAccount, final boolean isPermanent, String pmId, final Callback<CreditAccounts> callback){
        String getCreditAccountUrl = Config.getBaseURL() + BRED_TRANSFER_CREDITACCOUNT;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("numeroCompteDebiteur", directDebiteAccount);
        if(isPermanent) {
            params.put("typeVirement", "P");
        } else {
            params.put("typeVirement", "C");
        }
        if(pmId != null) {
            getCreditAccountUrl += "/" + pmId;
            params.put("idPM", pmId);
        }
        api.post(getCreditAccountUrl, BROADCAST_TRANSFER_CREDIT_ACCOUNTS, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<CreditAccounts>() {
                }.getType();
                CreditAccounts result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Static cache shared by every TransferManager instance; stays null until the first successful
     * getPeriodicities call and is not reset by clearData.
     */
    private static List<SubscriptionPeriodicity> periodicities;
    /**
     * Serves periodicities from the cache when it holds at least one entry, otherwise fetches them
     * with a GET. An empty server answer leaves an empty list cached, so the next call fetches
     * again instead of reusing it.
     */
    public void getPeriodicities(final Callback<List<SubscriptionPeriodicity>> callback) {
        if (periodicities != null && periodicities.size() > 0) {
            callback.success(periodicities);
        } else {
            String getPeriodicitiesUrl = Config.getBaseURL() + BRED_TRANSFER_PERIODICITIES;
            BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
            api.get(getPeriodicitiesUrl, BROADCAST_TRANSFER_PERIODICITES, new Callback<JSONArray>() {
                @Override
                public void success(JSONArray data) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<SubscriptionPeriodicity>>() {
                    }.getType();
                    periodicities = gson.fromJson(data.toString(), type);
                    // Sorted ascending by code before caching, so cached and fresh answers come
                    // back in the same order; codes 3, 1, 2 end up as 1, 2, 3.
                    Collections.sort(periodicities, (first, second) -> first.code - second.code);
                    callback.success(periodicities);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Posts the whole CurrentTransfer, flattened by toHashMap, to the permanent-transfer confirm
     * endpoint and decodes the answer into a TransferConfirmation. It shares its URL with
     * confirmPermanentAccountTransfer and differs only in the name string passed to the client.
     */
    public void confirmPermanentExternalTransfer( CurrentTransfer currentTransfer, final Callback<TransferConfirmation> callback) {
        String confirmPermanentExternalTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_CONFIRMTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(confirmPermanentExternalTransferUrl, BROADCAST_TRANSFER_CONFIRM_PERMA_EXT_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<TransferConfirmation>() {
                }.getType();
                TransferConfirmation result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Static counterpart posting to the one-off confirm endpoint; it shares the URL of
     * confirmAccountTransfer and differs in the name string and in calling the callback without a
     * null check.
     */
    public static void confirmExternalTransfer( CurrentTransfer currentTransfer, final Callback<TransferConfirmation> callback) {
        String confirmExternalTransferUrl = Config.getBaseURL() + BRED_TRANSFER_CONFIRMTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(confirmExternalTransferUrl, BROADCAST_TRANSFER_CONFIRM_EXT_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<TransferConfirmation>() {
                }.getType();
                TransferConfirmation result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Uses the same permanent confirm URL as confirmPermanentExternalTransfer, sent with the
     * permanent-account name string, and decodes the same TransferConfirmation model.
     */
    public void confirmPermanentAccountTransfer( CurrentTransfer currentTransfer, final Callback<TransferConfirmation> callback) {
        String confirmAccountTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_CONFIRMTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(confirmAccountTransferUrl, BROADCAST_TRANSFER_CONFIRM_PERMA_ACCOUNT_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<TransferConfirmation>() {
                }.getType();
                TransferConfirmation result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * Confirms a one-off transfer. A null callback is accepted: the request is still sent, but
     * with a null client callback, so the answer is never decoded into a TransferConfirmation.
     */
    public void confirmAccountTransfer( CurrentTransfer currentTransfer, final Callback<TransferConfirmation> callback) {
        String confirmAccountTransferUrl = Config.getBaseURL() + BRED_TRANSFER_CONFIRMTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        if (callback != null) {
            api.post(confirmAccountTransferUrl, BROADCAST_TRANSFER_CONFIRM_ACCOUNT_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<TransferConfirmation>() {
                    }.getType();
                    TransferConfirmation result = gson.fromJson(data.toString(), type);
                    callback.success(result);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });

        } else {
            api.post(confirmAccountTransferUrl, BROADCAST_TRANSFER_CONFIRM_ACCOUNT_TRANSFER, currentTransfer.toHashMap(), null);
        }
    }

    /**
     * Validates a one-off transfer; the response body is discarded and success is reported as
     * Boolean.TRUE. With a null callback the request is sent without one, so nothing is reported
     * back.
     */
    public void validTransfer(CurrentTransfer currentTransfer, final Callback<Boolean> callback) {
        String validTransferUrl = Config.getBaseURL() + BRED_TRANSFER_VALIDTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        if (callback != null) {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    if(callback != null) {
                        callback.success(Boolean.TRUE);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if(callback != null) {
                        callback.failure(error);
                    }
                }
            });
        } else {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_TRANSFER, currentTransfer.toHashMap(), null);
        }
    }

    /**
     * Posts to the same validation URL with the same name string as validTransfer, but decodes the
     * answer into an InstantPayment instead of discarding it.
     */
    public void validTransferIP(CurrentTransfer currentTransfer, final Callback<InstantPayment> callback) {
        String validTransferUrl = Config.getBaseURL() + BRED_TRANSFER_VALIDTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        if (callback != null) {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<InstantPayment>() {
                    }.getType();
                    InstantPayment result = gson.fromJson(data.toString(), type);
                    if(callback != null) {
                        callback.success(result);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    if(callback != null) {
                        callback.failure(error);
                    }
                }
            });
        } else {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_TRANSFER, currentTransfer.toHashMap(), null);
        }
    }

    /**
     * Permanent counterpart of validTransfer: posts to the permanent validation URL and reports
     * only Boolean.TRUE on success, or nothing when the callback is null.
     */
    public void validPermanentTransfer(CurrentTransfer currentTransfer, final Callback<Boolean> callback) {
        String validTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_VALIDTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        if (callback != null) {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_PERMA_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    callback.success(Boolean.TRUE);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        } else {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_PERMA_TRANSFER, currentTransfer.toHashMap(), null);
        }
    }

    /**
     * Permanent counterpart of validTransferIP: same URL and name string as
     * validPermanentTransfer, with the answer decoded into an InstantPayment.
     */
    public void validPermanentTransferIP(CurrentTransfer currentTransfer, final Callback<InstantPayment> callback) {
        String validTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_VALIDTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        if (callback != null) {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_PERMA_TRANSFER, currentTransfer.toHashMap(), new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<InstantPayment>() {
                    }.getType();
                    InstantPayment result = gson.fromJson(data.toString(), type);
                    if(callback != null) {
                        callback.success(result);
                    }
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        } else {
            api.post(validTransferUrl, BROADCAST_TRANSFER_VALID_PERMA_TRANSFER, currentTransfer.toHashMap(), null);
        }
    }

    /**
     * Deletes a one-off transfer identified only by its index, sent as the Long value under key
     * index; the answer is reduced to Boolean.TRUE.
     */
    public void deleteTransfer(Long index, final Callback<Boolean> callback) {
        String deleteTransferUrl = Config.getBaseURL() + BRED_TRANSFER_DELETETRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("index", index);
        api.post(deleteTransferUrl, BROADCAST_TRANSFER_DELETE, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Deleting a permanent transfer needs the debited account number as well as the index, sent
     * under compteDebite; both outcomes call the callback directly, so it must not be null.
     */
    public void deletePermanentTransfer(Long index, String accountNumber, final Callback<Boolean> callback) {
        String deleteTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_DELETETRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("index", index);
        params.put("compteDebite", accountNumber);
        api.post(deleteTransferUrl, BROADCAST_TRANSFER_DELETE_PERMANENT_TRANSFER, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Fetches one page of beneficiaries; the page value is appended to the list path, so null
     * becomes page 0 and "2" requests .../beneficiaires/liste/2.
     */
    public void getBeneficiaries(String beneficiarisPaging, final Callback<BeneficiariesResponse> callback){
        if (beneficiarisPaging == null) {
            beneficiarisPaging = "0";
        }
        String getBeneficiariesUrl = Config.getBaseURL() + BRED_BENEFICIARY_LIST + beneficiarisPaging;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getBeneficiariesUrl, BROADCAST_TRANSFER_BENEFICIARIES, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<BeneficiariesResponse>() {
                }.getType();
                BeneficiariesResponse result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Shortcut that adds a beneficiary with no amount and an empty link id, which the static
     * overload turns into the default plafond 300.
     */
    public void addBeneficiary(String iban, String nickname, final Callback<Boolean> callback) {
        addBeneficiary(iban, nickname, null, "", callback);
    }

    /**
     * Adds a beneficiary through the shared update endpoint with typeDemande A and an empty bic. A
     * null amount becomes 300 and a null subscriptionLinkId becomes an empty string before they
     * are sent as plafond and numCompte; the raw JSON answer is dropped and Boolean.TRUE is
     * reported.
     */
    public static void addBeneficiary(String iban, String nickname, String amount, String subscriptionLinkId, final Callback<Boolean> callback) {
        if (amount == null) {
            amount = "300";
        }
        if (subscriptionLinkId == null) {
            subscriptionLinkId = "";
        }
        updateBeneficiary(iban, "", nickname, amount, "A", subscriptionLinkId, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Modifies an existing beneficiary with typeDemande M, taking iban, bic and name from the
     * ExternalAccount. Only subscriptionLinkId gets a default here; amount is sent as given,
     * including null.
     */
    public static void updateBeneficiary(ExternalAccount beneficiary, String amount, String subscriptionLinkId, final Callback<Boolean> callback) {
        if (subscriptionLinkId == null) {
            subscriptionLinkId = "";
        }
        updateBeneficiary(beneficiary.iban, beneficiary.bic, beneficiary.libelle, amount, "M", subscriptionLinkId, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Removes a beneficiary with typeDemande S, always sending plafond 300 and an empty numCompte
     * along with the account's iban, bic and name.
     */
    public void removeBeneficiary(ExternalAccount beneficiary, final Callback<Boolean> callback){
        updateBeneficiary(beneficiary.iban, beneficiary.bic, beneficiary.libelle, "300", "S", "", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Single request builder behind add, modify and remove: the three public callers differ only
     * in the values they pass, mainly typeDemande A, M or S. The caller's JSONObject callback goes
     * to the client directly, so each wrapper converts the answer to Boolean itself.
     */
    private static void updateBeneficiary(String iban, String bic, String nickname, String amount, String typeBenef, String subscriptionLinkId, final Callback<JSONObject> callback) {
        String updateBenenficiaryUrl = Config.getBaseURL() + BRED_BENEFICIARY_UPDATE;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("iban", iban);
        params.put("bic", bic);
        params.put("nom", nickname);
        params.put("plafond", amount);
        params.put("typeDemande", typeBenef);
        params.put("numCompte", subscriptionLinkId);
        api.post(updateBenenficiaryUrl, BROADCAST_TRANSFER_UPDATE_BENEFICIARY, params, callback);
    }

    /**
     * Sends caller-built fields for a one-off transfer change to the virement validModifVirement
     * path; the keys are not checked here and the answer is reduced to Boolean.TRUE.
     */
    public void updatePonctuelTransfer(HashMap<String, Object> params, final Callback<Boolean> callback) {
        String updateTransferUrl = Config.getBaseURL() + "/applications/virement/validModifVirement";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(updateTransferUrl, "updatePonctuelTransfer", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts caller-built fields to the permanent validModifVirement path, the permanent match of
     * updatePonctuelTransfer.
     */
    public void updatePermanentTransfer(HashMap<String, Object> params, final Callback<Boolean> callback) {
        String updateTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_VALIDMODIFTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(updateTransferUrl, BROADCAST_TRANSFER_UPDATE_PERMA_TRANSFERT, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method posts to the permanent confirmModifVirement path, while updatePermanentTransfer
     * posts to validModifVirement; both report only Boolean.TRUE.
     */
    public void validModifyPermanentTransfer(HashMap<String, Object> params, final Callback<Boolean> callback) {
        String updateTransferUrl = Config.getBaseURL() + BRED_PERMANENT_TRANSFER_CONFIRMMODIFTRANSFER;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(updateTransferUrl, BROADCAST_TRANSFER_VALID_MODIFY_PERMA_TRANSFER, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * One-off counterpart posting to virement/confirmModifVirement, with its name string given as
     * a literal rather than a constant.
     */
    public void validModifyPonctuelTransfer(HashMap<String, Object> params, final Callback<Boolean> callback) {
        String updateTransferUrl = Config.getBaseURL() + "/applications/virement/confirmModifVirement";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(updateTransferUrl, "validModifyPonctuelTransfer", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(Boolean.TRUE);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }



    /**
     * Lists PEL accounts with a GET and decodes the JSON object into Epargnes; the name string is
     * a literal.
     */
    public void getPELList(final Callback<Epargnes> callback){
        String getPELListUrl = Config.getBaseURL() + BRED_TRANSFER_PEL_LIST;

        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getPELListUrl, "getPELList", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<Epargnes>() {
                }.getType();
                Epargnes result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Fetches one PEL by id, appended straight after the trailing slash of the detail path, so id
     * 5 gives .../detailPEL/5.
     */
    public void getPELDetail(String id, final Callback<PEL> callback){
        String getPELDetailUrl = Config.getBaseURL() + BRED_TRANSFER_PEL_DETAIL + id;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getPELDetailUrl, BROADCAST_TRANSFER_PEL_DETAIL, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<PEL>() {
                }.getType();
                PEL result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same shape as getPELDetail on the detailContratAutoPEL path, also decoding into PEL.
     */
    public void getPELDetailContratAuto(String id, final Callback<PEL> callback){
        String getPELDetailUrl = Config.getBaseURL() + BRED_TRANSFER_PEL_DETAIL_CONTRAT_AUTO + id;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getPELDetailUrl, BROADCAST_TRANSFER_PEL_DETAIL_CONTRAT_AUTO, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // Logs the number of top-level keys in the response, as given by
                // JSONObject.length(), at error level under the tag DEBUG.
                Log.e("DEBUG", "getPELDetailContratAuto : " + data.length());
                Gson gson = new Gson();
                Type type = new TypeToken<PEL>() {
                }.getType();
                PEL result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts caller-built PEL fields to the confirm path and returns the JSON object undecoded, so
     * the caller reads its fields itself.
     */
    public void getPELConfirm(HashMap<String, Object> params, final Callback<JSONObject> callback){
        String getPELConfirmUrl = Config.getBaseURL() + BRED_TRANSFER_PEL_CONFIRM;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(getPELConfirmUrl, BROADCAST_TRANSFER_PEL_CONFIRM, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Runs a GET on the PEL valid path exactly as stored, with nothing after its trailing slash
     * and no body, and forwards the raw JSON object.
     */
    public void getPELVALID(final Callback<JSONObject> callback){
        String getPELValidUrl = Config.getBaseURL() + BRED_TRANSFER_PEL_VALID;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getPELValidUrl, BROADCAST_TRANSFER_PEL_VALID, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(data);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Reads the status of an instant payment by id; the client is asked for a plain string, which
     * is forwarded without parsing.
     */
    public static void getInstantPaymentStatus(String id, final Callback<String> callback){
        String getInstantPaymentStatus = "/applications/virement/instantPayment/status/" + id;
        String getInstantPaymentStatusUrl = Config.getBaseURL() + getInstantPaymentStatus;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getInstantPaymentStatusUrl, "getInstantPaymentStatus", new Callback<String>() {
            @Override
            public void success(String data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Checks whether an instant payment can be made, using caller-built fields, and decodes the
     * answer into InstantPayment.
     */
    public static void instantPaymentReachable(HashMap<String, Object> params, final Callback<InstantPayment> callback){
        String getInstantPaymentReachableUrl = Config.getBaseURL() + "/applications/virement/instantPayment/reachable";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.post(getInstantPaymentReachableUrl, "getInstantPaymentReachable", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<InstantPayment>() {}.getType();
                InstantPayment result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Asks for the instant-payment fee for an account and an amount, both sent as strings under
     * numeroCompte and montant; the answer reuses the InstantPayment model and the
     * getInstantPaymentReachable name string.
     */
    public static void getTarif(String accountNumber, String montantUnitaire, final Callback<InstantPayment> callback){
        String getTarifUrl = Config.getBaseURL() + "/applications/virement/instantPayment/tarif";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("numeroCompte", accountNumber);
        params.put("montant", montantUnitaire);
        api.post(getTarifUrl, "getInstantPaymentReachable", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<InstantPayment>() {}.getType();
                InstantPayment result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }
            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * PSD2 calls go through App2appApiClient, whose get and post take no name string. This one
     * GETs .../psd2/{id}/{accountNumber} and decodes the JSON object into TransferPSD2.
     */
    public static void getVirementPSD2(String id, String accountNumber, final Callback<TransferPSD2> callback) {
        String getVirementPSD2Url = Config.getBaseURL() + "/applications/virement/psd2/" + id + "/" + accountNumber;
        App2appApiClient api = App2appApiClient.getInstance();
        api.get(getVirementPSD2Url, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<TransferPSD2>() {}.getType();
                TransferPSD2 result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same path as getVirementPSD2 with /ibans appended; the answer is a JSON array decoded into
     * an ArrayList of TransferIBANPSD2.
     */
    public static void getVirementPSD2Ibans(String id, String accountNumber, final Callback<ArrayList<TransferIBANPSD2>> callback) {
        String getVirementPSD2Url = Config.getBaseURL() + "/applications/virement/psd2/" + id + "/" + accountNumber + "/ibans";
        App2appApiClient api = App2appApiClient.getInstance();
        api.get(getVirementPSD2Url, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<TransferIBANPSD2>>() {}.getType();
                ArrayList<TransferIBANPSD2>result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Confirms PSD2 transfer id towards accountTo, sent under key account. The callback is a raw
     * Callback, so the JSON object is forwarded undecoded and the compiler does not check the type
     * the caller expects.
     */
    public static void confirmVirementPSD2(String id, String accountTo, final Callback callback) {
        String confirmVirementPSD2Url = Config.getBaseURL() + "/applications/virement/psd2/"+ id + "/confirm";
        App2appApiClient api = App2appApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", accountTo);
        api.post(confirmVirementPSD2Url, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Creates a payment QR code for an account and amount; a null reason is sent as an empty motif
     * and nom is always empty. The answer becomes a TransferQRCode.
     */
    public static void createQRCode(String account, String amount, String reason, final Callback<TransferQRCode> callback) {
        String confirmVirementPSD2Url = Config.getBaseURL() + "/applications/virement/qrcode/create";
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("compte", account);
        params.put("montant", amount);
        params.put("motif", reason == null ? "" : reason);
        params.put("nom", "");
        api.post(confirmVirementPSD2Url, "createQRCode", params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<TransferQRCode>() {}.getType();
                TransferQRCode result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Reads a QR-code payment back by id with a GET, decoding into the same TransferQRCode model
     * that createQRCode returns and reusing its name string.
     */
    public static void getQRCodeDetail(String payementId, final Callback<TransferQRCode> callback) {
        String getQRCodeDetailUrl = Config.getBaseURL() + "/applications/virement/qrcode/details/" + payementId;
        BREDVolleyApiClient api = BREDVolleyApiClient.getInstance();
        api.get(getQRCodeDetailUrl, "createQRCode", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<TransferQRCode>() {}.getType();
                TransferQRCode result = gson.fromJson(data.toString(), type);
                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
}
