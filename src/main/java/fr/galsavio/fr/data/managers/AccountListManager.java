/*
 * Keeps the client-side state for saved account lists: a cache of corporations with their
 * accounts, a cache of the user's saved lists, and the one list being edited. Each remote
 * operation builds a URL from the base URL, the list path and a realm key, then sends it through
 * the shared API client. The JSON reply is parsed with Gson and the result is reported through a
 * Callback. Two observables announce changes: one for the saved-list cache, and one that carries
 * the current list. A saved list can only become the current list once corporations are loaded;
 * before that it is held as pending and applied when getCorporations succeeds.
 */
package fr.galsavio.fr.data.managers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.data.models.MyAccountList;
import fr.galsavio.fr.data.models.SavedAccountList;
import fr.galsavio.fr.data.models.SavedListAccount;
import fr.galsavio.fr.utils.Config;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountListManager {
    /**
     * Request tags passed with each call to the API client, one per remote operation of this
     * class.
     */
    public static String BROADCAST_ACCOUNT_CORPORATIONS = "getCorporations";
    public static String BROADCAST_ACCOUNT_ACCOUNTS = "getMyAccountLists";
    public static String BROADCAST_ACCOUNT_ADD_LIST = "addCurrentList";
    public static String BROADCAST_ACCOUNT_UPDATE_LIST = "updateCurrentList";
    public static String BROADCAST_ACCOUNT_REMOVE_LIST = "removeList";
    public static String BROADCAST_ACCOUNT_LIST_DETAILS = "getListDetails";
    public static String BROADCAST_ACCOUNT_DEFAULT_LIST = "setDefaultList";

    /**
     * Path fragments joined after the base URL; for example removeList with key K and id 7 builds
     * base + "/applications/listes/" + "K" + "/" + "7" + "/delete".
     */
    public static String BRED_LIST_CREATE = "/create";
    public static String BRED_LIST_DELETE = "/delete";
    public static String BRED_LIST_GET = "/applications/listes/";
    public static String BRED_LIST_GET_ACCOUNTS = "/pm";
    public static String BRED_LIST_SET = "/set";
    /**
     * Cache of corporations with their accounts, filled by getCorporations; while it is empty,
     * setCurrentAccountList only records a pending list.
     */
    private List<Corporation> corporations = new ArrayList<>();
    private static AccountListManager sharedInstance;
    /**
     * Cache of saved lists; getMyAccountLists goes to the network only while it is empty, and add,
     * update and remove keep it in step after each server success.
     */
    private ArrayList<MyAccountList> myAccountLists = new ArrayList<>();

    /**
     * List being edited; setCurrentAccountList fills its corporations with the cached Account
     * objects themselves, so selection flags set there show on the cached corporations too.
     */
    private MyAccountList currentAccountList = new MyAccountList();
    /**
     * Copy of a list requested before corporations were loaded; it is applied and cleared at the
     * end of a successful getCorporations.
     */
    private MyAccountList pendingAccountList;


    /**
     * java.util.Observable only notifies when its changed flag is set, so each override sets it
     * first and every notifyObservers call reaches all observers. This one carries no argument and
     * signals that the saved-list cache changed.
     */
    private Observable listObservable = new Observable() {
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };
    /**
     * Same override as listObservable; its notifications carry the current MyAccountList as
     * argument.
     */
    private Observable currentListObservable = new Observable() {
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    /**
     * Created lazily on first call; later calls return the same instance, so all callers share the
     * caches and observers.
     */
    public static AccountListManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AccountListManager();
        }
        return sharedInstance;
    }

    public void getCorporations(final Callback<List<Corporation>> callback)
    {
        if (this.corporations != null && this.corporations.size() > 0)
        {
            callback.success(this.corporations);
        }
        String universKey = UserManager.getCurrentRealm();
        // For realm R this yields base + "/applications/listes/R/pm".
        String url = Config.getBaseURL() + BRED_LIST_GET + universKey + BRED_LIST_GET_ACCOUNTS;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ACCOUNT_CORPORATIONS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<Corporation>>(){}.getType();
                List<Corporation> corporations = gson.fromJson(data.toString(), type);
                if (corporations != null)
                {
                    // New results replace the existing cache.
                    AccountListManager.this.corporations.clear();
                    // Refilling the same list object, instead of replacing it, keeps references
                    // already handed to callers in step with the new content.
                    AccountListManager.this.corporations.addAll(corporations);
                }

                // The caller hears of success before any pending list is applied, so inside this
                // callback the current list may still be the old one.
                callback.success(AccountListManager.this.corporations);

                if (AccountListManager.this.pendingAccountList != null)
                {
                    // A list set before the corporations were loaded is applied now.
                    AccountListManager.this.setCurrentAccountList(AccountListManager.this.pendingAccountList);
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Resets every cache and the current list and tells both observer sets. It then drops any
     * pending list, so a later getCorporations will not reapply it.
     */
    public void clearData()
    {
        corporations.clear();
        myAccountLists.clear();
        currentAccountList = new MyAccountList();
        listObservable.notifyObservers();
        currentListObservable.notifyObservers(currentAccountList);
        pendingAccountList = null;
    }

    /**
     * Clears the selection flags of the current list's corporations and accounts, and the flag of
     * every cached corporation. It then starts a new empty current list and notifies observers
     * with it.
     */
    public void clearCurrentList(){
        for (Corporation corporation : currentAccountList.corporations){
            corporation.setSelected(false);
            for (Account a : corporation.getComptes()){
                a.selected = false;
            }
        }
        for (Corporation corporationToSelect : corporations)
        {
            corporationToSelect.setSelected(false);
        }

        currentAccountList = new MyAccountList();
        currentListObservable.notifyObservers(currentAccountList);
    }

    public void addCurrentListObserver(Observer observer)
    {
        currentListObservable.addObserver(observer);
    }
    public void deleteCurrentListObserver(Observer observer)
    {
        currentListObservable.deleteObserver(observer);
    }

    public void addListObserver(Observer observer)
    {
        listObservable.addObserver(observer);
    }
    public void deleteListObserver(Observer observer)
    {
        listObservable.deleteObserver(observer);
    }

    /**
     * Serves the cache without a request whenever it has entries; a fetch happens only once the
     * cache is emptied, as clearData does.
     */
    public void getMyAccountLists(final Callback<List<MyAccountList>> callback)
    {
        if(myAccountLists != null && myAccountLists.size() != 0){
            callback.success(myAccountLists);
        }else{
            // The realm is only tested for null; the key itself comes from the user object, and
            // the literal "A" is used when no realm is set.
            String universKey = (UserManager.getCurrentRealm() != null) ? UserManager.getUser().universKey : "A";
            String url = Config.getBaseURL() + BRED_LIST_GET + universKey;

            BREDVolleyApiClient.getInstance().get(url, BROADCAST_ACCOUNT_ACCOUNTS, new Callback<JSONArray>() {
                @Override
                public void success(JSONArray data) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<MyAccountList>>(){}.getType();
                    List<MyAccountList> myAccountList = gson.fromJson(data.toString(), type);
                    if (myAccountList != null) {
                        // A Gson result of null leaves the previous cache in place; otherwise a
                        // new list replaces it.
                        myAccountLists = new ArrayList<MyAccountList>(myAccountList);
                    }
                    callback.success(myAccountLists);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Fetches one saved list and merges its accounts into the given object, which is mutated and
     * passed back to the callback. A reply without a body or without accounts yields
     * success(null).
     */
    public void getListDetails(final MyAccountList myAccountList, final Callback<MyAccountList> callback)
    {
        String universKey = UserManager.getCurrentRealm();
        String url = Config.getBaseURL() + BRED_LIST_GET + universKey + "/" + myAccountList.id;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_ACCOUNT_LIST_DETAILS, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<SavedAccountList>(){}.getType();
                SavedAccountList savedAccountList = gson.fromJson(data.toString(), type);
                if (savedAccountList != null && savedAccountList.comptes != null)
                {
                    for (SavedListAccount savedListAccount : savedAccountList.comptes)
                    {
                        // Both lookups use idPM, case-insensitively: one searches the list being
                        // filled, the other the corporation cache.
                        Corporation corporation = getCorporationForId(myAccountList.corporations, savedListAccount.idPM);
                        Corporation existingCorporation = getCorporationForId(AccountListManager.this.corporations, savedListAccount.idPM);
                        // Corporation unknown to the cache: a bare entry holding only its idPM is
                        // made once, and each saved account becomes a new Account built from the
                        // saved record.
                        if (existingCorporation == null)
                        {
                            if (corporation == null)
                            {
                                corporation = new Corporation();
                                corporation.setIdPM(savedListAccount.idPM);
                                myAccountList.corporations.add(corporation);
                            }
                            Account newAccount = new Account(savedListAccount);
                            corporation.addAccount(newAccount);
                        }
                        else {
                            // For a known corporation, the list's entry is created for the first
                            // saved account with that idPM; every saved account is added to it.
                            if (corporation == null)
                            {
                                corporation = new Corporation(existingCorporation, false);
                                myAccountList.corporations.add(corporation);
                            }

                            // Uses the cached Account object itself, matched by number ignoring
                            // case, so the list shares it with the cache.
                            Account existingAccount = getAccountInCorporation(existingCorporation, savedListAccount.numeroCompte);
                            corporation.addAccount(existingAccount);
                        }
                    }
                    callback.success(myAccountList);
                }
                else
                {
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
     * Posts defaultFor to .../{listId}/set and reports true on success; the defaultList flags in
     * the saved-list cache are left unchanged.
     */
    public void setDefaultList(String listId, final boolean defaultFor, final Callback<Boolean> callback)
    {
        String universKey = UserManager.getCurrentRealm();
        String url = Config.getBaseURL() + BRED_LIST_GET + universKey + "/" + listId + BRED_LIST_SET;
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("defaultFor", defaultFor);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_ACCOUNT_DEFAULT_LIST, parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Returns the first corporation whose idPM matches ignoring case, or null when there is none
     * or either argument is null.
     */
    public static Corporation getCorporationForId(List<Corporation> corporations, String idPM)
    {
        if (idPM == null || corporations == null)
        {
            return null;
        }
        Corporation savedCorporation = null;
        for (Corporation corporation : corporations)
        {
            if (idPM.equalsIgnoreCase(corporation.getIdPM()))
            {
                savedCorporation = corporation;
                break;
            }
        }

        return savedCorporation;
    }

    /**
     * Returns the first corporation holding an account whose numero equals the given one ignoring
     * case, or null if none does.
     */
    public static Corporation getCorporationForAccount(List<Corporation> corporations, Account account)
    {
        Corporation savedCorporation = null;
        for (Corporation corporation : corporations)
        {
            boolean exit = false;
            for (Account corporationAccount : corporation.getComptes())
            {
                if (corporationAccount.numero.equalsIgnoreCase(account.numero))
                {
                    exit = true;
                    break;
                }
            }
            if (exit == true)
            {
                savedCorporation = corporation;
                break;
            }

        }

        return savedCorporation;
    }

    /**
     * Returns the first account in the corporation whose numero matches ignoring case, or null
     * when there is none or either argument is null.
     */
    public static Account getAccountInCorporation(Corporation corporation, String numeroCompte)
    {
        if (numeroCompte == null || corporation == null)
        {
            return null;
        }
        Account savedAccount = null;
        for (Account account : corporation.getComptes())
        {
            if (numeroCompte.equalsIgnoreCase(account.numero))
            {
                savedAccount = account;
                break;
            }
        }

        return savedAccount;
    }

    public MyAccountList getCurrentAccountList()
    {
        return this.currentAccountList;
    }

    /**
     * Rebuilds the current list from a saved one by matching it against the corporation cache; a
     * null argument clears the current list instead.
     */
    public void setCurrentAccountList(MyAccountList folder){
        if (folder != null)
        {
            // Without cached corporations there is nothing to match against, so a copy is kept as
            // pending and no observer is told; the current list stays as it was.
            if (corporations.size() == 0)
            {
                this.pendingAccountList = new MyAccountList(folder);
            }
            else
            {
                currentAccountList = new MyAccountList();
                currentAccountList.id = folder.id;
                currentAccountList.libelle = folder.libelle;
                currentAccountList.defaultList = folder.defaultList;

                // Only cached corporations that appear in the saved list end up here, each as a
                // copy filled with the matching cached accounts.
                List<Corporation> savedCorporations = new ArrayList<>();
                for (Corporation corporationToSelect : corporations)
                {
                    corporationToSelect.setSelected(false);
                    for (Corporation savedCorporation : folder.corporations)
                    {
                        if (corporationToSelect.getIdPM().equalsIgnoreCase(savedCorporation.getIdPM()))
                        {
                            Corporation selectedCorporation = new Corporation(corporationToSelect, false);
                            savedCorporations.add(selectedCorporation);
                            // Marked selected up front, then unmarked below as soon as one of its
                            // accounts is missing from the saved entry. Example: with cached
                            // accounts A and B and only A saved, A is selected, B is not, and the
                            // corporation ends unselected.
                            corporationToSelect.setSelected(true);

                            for (Account account : corporationToSelect.getComptes())
                            {
                                account.selected = false;
                                for (Account savedAcccount : savedCorporation.getComptes())
                                {
                                    if (account.numero.equalsIgnoreCase(savedAcccount.numero))
                                    {
                                        account.selected = true;
                                        selectedCorporation.getComptes().add(account);
                                        break;
                                    }
                                }
                                if (account.selected == false)
                                {
                                    corporationToSelect.setSelected(false);
                                }
                            }
                            break;
                        }
                    }

                    // Cached corporations absent from the saved list get all their accounts
                    // unselected, so no flag from an earlier list survives.
                    boolean corporationFound = false;
                    for (Corporation corporationFromSaved : savedCorporations)
                    {
                        if (corporationToSelect.getIdPM().equalsIgnoreCase(corporationFromSaved.getIdPM()))
                        {
                            corporationFound = true;
                            break;
                        }
                    }

                    if (corporationFound == false)
                    {
                        for (Account account : corporationToSelect.getComptes())
                        {
                            account.selected = false;
                        }
                    }
                }

                currentAccountList.setCorporations(savedCorporations);
                currentListObservable.notifyObservers(currentAccountList);
                // Identity check: getCorporations passes the pending object itself, so only that
                // path clears it. A direct call with another list leaves a pending one in place.
                if (this.pendingAccountList == folder)
                {
                    this.pendingAccountList = null;
                }
            }
        }
        else
        {
            clearCurrentList();
        }
    }

    /**
     * Sends the current list's account numbers, label and default flag to the create path. On
     * success the new id is stored, the cache gets a copy and the current list is cleared.
     */
    public void addCurrentList(final Callback<String> callback){
        List<String> accounts = new ArrayList<>();
        for (Corporation corporation : currentAccountList.corporations){
            for (Account account : corporation.getComptes()){
                accounts.add(account.numero);
            }
        }
        String universKey = (UserManager.getCurrentRealm() != null) ? UserManager.getUser().universKey : "A";
        String url = Config.getBaseURL() + BRED_LIST_GET + universKey + BRED_LIST_CREATE;
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("comptes", accounts);
        parameters.put("libelle", currentAccountList.libelle);
        parameters.put("defaultFor", currentAccountList.defaultList);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_ACCOUNT_ADD_LIST, parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                Gson gson = new Gson();
                Type type = new TypeToken<SavedAccountList>(){}.getType();
                SavedAccountList savedList = gson.fromJson(data.toString(), type);
                currentAccountList.id = savedList.id;

                // Only the first list flagged default is cleared, which keeps a single default in
                // the cache when there was at most one before.
                if (currentAccountList.defaultList)
                {
                    for (MyAccountList currentList : myAccountLists)
                    {
                        if (currentList.defaultList == true)
                        {
                            currentList.defaultList = false;
                            break;
                        }
                    }
                }
                // The cache gets a copy taken before clearCurrentList starts a new current list;
                // the callback receives the id read from the reply.
                myAccountLists.add(new MyAccountList(currentAccountList));
                listObservable.notifyObservers();
                clearCurrentList();
                callback.success(savedList.id);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Unlike saveCurrentList for new lists, this applies the label and default flag to the current
     * list only after the server accepts the replace request.
     */
    public void updateCurrentList(final String libelle, final boolean favorite, final Callback<String> callback){
        List<String> accounts = new ArrayList<>();
        for (Corporation corporation : currentAccountList.corporations){
            for (Account account : corporation.getComptes()){
                accounts.add(account.numero);
            }
        }
        String universKey = (UserManager.getCurrentRealm() != null) ? UserManager.getUser().universKey : "A";
        String url = Config.getBaseURL() + BRED_LIST_GET + universKey + "/" + currentAccountList.id + "/replace";
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("comptes", accounts);
        parameters.put("libelle", libelle);
        parameters.put("defaultFor", favorite);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_ACCOUNT_UPDATE_LIST, parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                if (favorite)
                {
                    for (MyAccountList currentList : myAccountLists)
                    {
                        if (currentList.defaultList == true)
                        {
                            currentList.defaultList = false;
                            break;
                        }
                    }
                }
                currentAccountList.libelle = libelle;
                currentAccountList.defaultList = favorite;
                // Captured before clearCurrentList swaps in a new list, so the callback still gets
                // this list's id.
                String currentId = currentAccountList.id;

                int foundIndex = -1;
                for (int i = 0 ; i < myAccountLists.size() ; i++)
                {
                    if (myAccountLists.get(i).id.equalsIgnoreCase(currentAccountList.id))
                    {
                        foundIndex = i;
                        break;
                    }
                }
                // Replacing in place keeps the list's position in the cache; an id missing from
                // the cache is appended instead.
                if (foundIndex != -1)
                {
                    myAccountLists.remove(foundIndex);
                    myAccountLists.add(foundIndex, new MyAccountList(currentAccountList));
                }
                else
                {
                    myAccountLists.add(new MyAccountList(currentAccountList));
                }
                listObservable.notifyObservers();
                clearCurrentList();
                callback.success(currentId);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts an empty body to the delete path. On success it drops the first cached entry with the
     * same id ignoring case and notifies list observers even when none was found. The current list
     * is not touched.
     */
    public void removeList(final MyAccountList myAccountList, final Callback<Boolean> callback){
        String universKey = (UserManager.getCurrentRealm() != null) ? UserManager.getUser().universKey : "A";
        String url = Config.getBaseURL() + BRED_LIST_GET + universKey + "/" + myAccountList.id + BRED_LIST_DELETE;
        HashMap<String, Object> parameters = new HashMap<>();

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_ACCOUNT_REMOVE_LIST, parameters, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                int foundIndex = -1;
                for (int i = 0 ; i < myAccountLists.size() ; i++)
                {
                    if (myAccountLists.get(i).id.equalsIgnoreCase(myAccountList.id))
                    {
                        foundIndex = i;
                        break;
                    }
                }

                if (foundIndex != -1)
                {
                    myAccountLists.remove(foundIndex);
                }

                listObservable.notifyObservers();
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });

    }

    /**
     * A current list without an id is new and is created; one with an id is replaced on the
     * server.
     */
    public void saveCurrentList(String libelle, final boolean defaultFor, final Callback<String> callback){
        if (currentAccountList.id == null){
            currentAccountList.libelle = libelle;
            currentAccountList.defaultList = defaultFor;
            addCurrentList(callback);
        }else {
            updateCurrentList(libelle, defaultFor, callback);
        }
    }

    /**
     * First entry of the current list whose idPM matches ignoring case; null for a null idPM or no
     * match.
     */
    public Corporation getCorporationFromCurrentList(String idPM){
        if (idPM == null){
            return null;
        }
        for (Corporation corporation : currentAccountList.corporations){
            if (idPM.equalsIgnoreCase(corporation.getIdPM())){
                return corporation;
            }
        }
        return null;
    }

    public void addCorporationToCurrentList(Corporation corporation){
        // Any entry with the same idPM is removed first, so adding a corporation twice leaves one
        // entry holding all its accounts.
        Corporation stockedCorporation = getCorporationFromCurrentList(corporation.getIdPM());
        if (stockedCorporation != null){
            currentAccountList.corporations.remove(stockedCorporation);
        }
        Corporation corpToAdd = new Corporation(corporation, false);
        // setComptes copies the corporation's accounts into the new entry's own list.
        corpToAdd.setComptes(corporation.getComptes());

        currentAccountList.corporations.add(corpToAdd);
        currentListObservable.notifyObservers(currentAccountList);
    }

    /**
     * Observers are told only when an entry was actually removed.
     */
    public void removeCorporationToCurrentList(Corporation corporation){
        Corporation stockedCorporation = getCorporationFromCurrentList(corporation.getIdPM());
        if (stockedCorporation != null){
            currentAccountList.corporations.remove(stockedCorporation);
            currentListObservable.notifyObservers(currentAccountList);
        }
    }

    /**
     * Creates the corporation's entry on first use, then adds the account to it; observers are
     * notified each time.
     */
    public void addAccountToCurrentList(Corporation corporation, Account account){
        Corporation stockedCorporation = getCorporationFromCurrentList(corporation.getIdPM());
        if (stockedCorporation == null){
            stockedCorporation = new Corporation(corporation, false);
            currentAccountList.corporations.add(stockedCorporation);
        }
        stockedCorporation.addAccount(account);
        currentListObservable.notifyObservers(currentAccountList);
    }

    /**
     * Does nothing, and notifies no one, if the corporation has no entry.
     */
    public void removeAccountToCurrentList(Corporation corporation, Account account){
        Corporation stockedCorporation = getCorporationFromCurrentList(corporation.getIdPM());
        if (stockedCorporation == null){
            return;
        }
        stockedCorporation.removeAccount(account);

        // An entry left without accounts is removed through removeCorporationToCurrentList, which
        // notifies; otherwise the notification happens here, so each removal notifies exactly
        // once.
        if (stockedCorporation.getComptes().size() == 0){
            removeCorporationToCurrentList(stockedCorporation);
        }else {
            currentListObservable.notifyObservers(currentAccountList);
        }
    }
}
