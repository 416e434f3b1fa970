/*
 * Wraps the safe-box and statement REST endpoints: each request method builds a URL from
 * Config.getBaseURL() plus a path constant, sends a GET, POST or multipart request through the
 * shared API client, parses the JSON reply with Gson and hands the result to the caller's
 * Callback. State is static, so every instance shares it. login fills the three main folders and
 * their count, and getRootFolder and the getters read them back. retrieveRetrievers and
 * retrieveProviders fill list caches that later calls return without a request, and clearData
 * resets all of it. Failures from the client are passed to callback.failure unchanged, while
 * several success handlers report success whatever the reply body holds.
 */
package fr.galsavio.fr.data.managers;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.core.network.ProgressCallback;
import fr.galsavio.fr.data.models.Account.Account;
import fr.galsavio.fr.data.models.Corporation;
import fr.galsavio.fr.data.models.ReleveCorporationResponse;
import fr.galsavio.fr.data.models.Safe.SafeBox;
import fr.galsavio.fr.data.models.Safe.SafeBoxFile;
import fr.galsavio.fr.data.models.Safe.SafeBoxFileFolderResponse;
import fr.galsavio.fr.data.models.Safe.SafeBoxFileParent;
import fr.galsavio.fr.data.models.Safe.SafeBoxFolder;
import fr.galsavio.fr.data.models.Safe.SafeBoxLoginResponse;
import fr.galsavio.fr.data.models.Safe.SafeBoxProvider;
import fr.galsavio.fr.data.models.Safe.SafeBoxProviderResponse;
import fr.galsavio.fr.data.models.Safe.SafeBoxRetriever;
import fr.galsavio.fr.data.models.Safe.SafeBoxRetrieverResponse;
import fr.galsavio.fr.ui.fragments.EpargneConnectee.DataPart;
import fr.galsavio.fr.utils.Config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method that talks to the server is asynchronous: results arrive through the Callback
 * passed in, never as a return value. Instances hold no fields of their own, so any number of
 * instances see the same folders and caches.
 */
public class SafeBoxManager {

    /*
    *   REST API paths
     */
    public static String BRED_SAFEBOX_PROVIDERS = "/applications/srv/usr/provider/list";
    /**
     * Each path is appended to Config.getBaseURL() to form the request URL; retrieveFolderFiles
     * also adds the folder id as a last path segment.
     */
    public static String BRED_SAFEBOX_RETRIEVERS = "/applications/srv/usr/retriever/list";
    public static String BRED_SAFEBOX_RETRIEVER_CREATE = "/applications/srv/usr/retriever/create";
    public static String BRED_SAFEBOX_RETRIEVER_UPDATE = "/applications/srv/usr/retriever/update";
    public static String BRED_SAFEBOX_RETRIEVER_DELETE = "/applications/srv/usr/retriever/delete";
    public static String BRED_SAFEBOX_LOGIN = "/applications/pub/account/login";
    public static String BRED_SAFEBOX_FOLDER_FILES = "/applications/usr/folder/get-files";
    public static String BRED_SAFEBOX_FOLDER_CREATE = "/applications/cli/folder/create";
    /**
     * Shared by deleteFolder and deleteFile; the body's fileIds and folderIds lists decide what is
     * removed.
     */
    public static String BRED_SAFEBOX_FOLDER_DELETE = "/applications/srv/usr/delete";
    public static String BRED_SAFEBOX_FILE_MOVE = "/applications/srv/usr/move";
    public static String BRED_SAFEBOX_FILE_CREATE = "/applications/srv/usr/file/create";
    public static String BRED_SAFEBOX_EFLASH_SUBSCRIPTION_ACCOUNTS = "/applications/souscriptionReleve/comptes";
    public static String BRED_SAFEBOX_MANDATAIRE_ACCOUNTS = "/applications/releves/comptes/mandates";
    public static String BRED_SAFEBOX_MANDATAIRE_ACCOUNT_FILES = "/applications/releves/liste";
    public static String BRED_SAFEBOX_MANDATAIRE_ACCOUNT_FILE = "/applications/releves/releve/";
    public static String BRED_SAFEBOX_MANDATAIRE_SUBSCRIPTION_ELIGIBLE_PM = "/applications/souscriptionReleve/comptes/mandatesEligibles";
    public static String BRED_SAFEBOX_MANDATAIRE_SUBSCRIPTION_PM = "/applications/souscriptionReleve/souscrire/pm";


    /*
    *   REST API broadcasts
     */
    public static String BROADCAST_SAFEBOX_PROVIDERS = "retrieveProviders";
    /**
     * Each of these names is passed to the API client together with the matching request;
     * uploadFile goes through postMultiPart and passes none.
     */
    public static String BROADCAST_SAFEBOX_RETRIEVERS = "retrieveRetrievers";
    public static String BROADCAST_SAFEBOX_LOGIN = "login";
    public static String BROADCAST_SAFEBOX_FOLDER_FILES = "retrieveFolderFiles";
    public static String BROADCAST_SAFEBOX_CREATE_FOLDER = "createFolder";
    public static String BROADCAST_SAFEBOX_CREATE_RETRIEVER = "createRetriever";
    public static String BROADCAST_SAFEBOX_UPDATE_RETRIEVER = "updateRetriever";
    public static String BROADCAST_SAFEBOX_DELETE_RETRIEVER = "deleteRetriever";
    public static String BROADCAST_SAFEBOX_DELETE_FOLDER = "deleteFolder";
    public static String BROADCAST_SAFEBOX_MOVE_FILE = "moveFile";
    public static String BROADCAST_SAFEBOX_DELETE_FILE = "deleteFile";
    public static String BROADCAST_SAFEBOX_EFLASH_SUB_ACCOUNTS = "retrieveEFlashSubscriptionAccounts";
    public static String BROADCAST_SAFEBOX_EFLASH_SUB_PMS = "retrieveEFlashSubscriptionPMs";
    public static String BROADCAST_SAFEBOX_FILES_ACCOUNT = "getFilesForAccount";
    public static String BROADCAST_SAFEBOX_SUB_RELEVE_PMS = "subscribeRelevePMs";
    public static String BROADCAST_SAFEBOX_ACCOUNTS_BY_PM = "getAccountsByPM";

    /**
     * Filled by login from the top-level folders of the first box and read back through the
     * getters and getRootFolder; they stay set until the next login or clearData.
     */
    private static SafeBoxFolder bankDocumentFolder;
    private static SafeBoxFolder personalDocumentFolder;
    private static SafeBoxFolder collectedDocumentFolder;
    /**
     * Counts the top-level folders that login matched to one of the three roles; each negative-id
     * folder counts once, so several bank folders push the count above three.
     */
    private static int numberOfMainFolder;

    /**
     * Caches for retrieveRetrievers and retrieveProviders; null means not yet loaded, and
     * clearData sets them back to null so the next call fetches again.
     */
    private static List<SafeBoxRetriever> retrievers;
    private static List<SafeBoxProvider> providers;

    /**
     * Clear all retrieved data
     */
    public static void clearData() {
        // After this, getRootFolder returns null for every folder and the getters return null
        // until the next login.
        bankDocumentFolder = null;
        personalDocumentFolder = null;
        collectedDocumentFolder = null;
        numberOfMainFolder = 0;
        retrievers = null;
        providers = null;
    }

    public static SafeBoxFolder getBankDocumentFolder() {
        return bankDocumentFolder;
    }

    public static SafeBoxFolder getPersonalDocumentFolder() {
        return personalDocumentFolder;
    }

    public static SafeBoxFolder getCollectedDocumentFolder() {
        return collectedDocumentFolder;
    }

    /**
     * Retrieve the base folder of a sub folder
     * @param folder
     * @return
     */
    public SafeBoxFolder getRootFolder(SafeBoxFolder folder) {
        // Checks the personal tree first, then the collected tree; the bank folder is never
        // returned, so a folder under bank documents, or one found in neither tree, gives null. A
        // folder matches a root by being the same object, or by having the same id as one of that
        // root's descendants.
        if (personalDocumentFolder != null) {
            if ((folder == personalDocumentFolder) || isFolderInDescendant(personalDocumentFolder, folder)) {
                return personalDocumentFolder;
            }
        }

        if (collectedDocumentFolder != null) {
            if ((folder == collectedDocumentFolder) || isFolderInDescendant(collectedDocumentFolder, folder)) {
                return collectedDocumentFolder;
            }
        }

        return null;
    }

    /**
     * Depth-first search by id: the direct children are checked first, then each child is searched
     * in turn. Every folders list on the way must be non-null, since each one is iterated
     * directly. Example: a root with children 5 and 7, where 7 holds 9; asking for 9 misses both
     * children, gets false from under 5, then finds 9 among 7's children.
     */
    private boolean isFolderInDescendant(SafeBoxFolder parentFolder, SafeBoxFolder folder) {
        for (SafeBoxFolder childFolder : parentFolder.folders) {
            if (childFolder.id.equals(folder.id)) {
                return true;
            }
        }

        for (SafeBoxFolder childFolder : parentFolder.folders) {
            if (isFolderInDescendant(childFolder, folder)) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method allows to connect to the safe box.
     * @param callback
     */
    public void login(final Callback<Void> callback) {
        // The request body carries only a "corbeille" key.
        String url = Config.getBaseURL() + BRED_SAFEBOX_LOGIN;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("corbeille", "");

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_LOGIN, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // A null body, or one that fails to parse, still ends in callback.success(null)
                // below, and the stored folders stay unchanged.
                if (data != null) {

                    SafeBoxLoginResponse loginResponse = null;
                    try {
                        // Any parse error is logged and leaves loginResponse null, which skips the
                        // folder update below.
                        loginResponse = new Gson().fromJson(data.toString(),
                                new TypeToken<SafeBoxLoginResponse>() {
                                }.getType());
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the first box in the login response is read; any further boxes are
                    // ignored. An empty boxes list is skipped like a missing one, so the stored
                    // folders are left untouched.
                    if (loginResponse != null && loginResponse.account != null && loginResponse.account.boxes != null
                            && !loginResponse.account.boxes.isEmpty()) {
                        SafeBox safeBox = loginResponse.account.boxes.get(0);

                        // When the box has no folder list, the stored folders and the count keep
                        // their earlier values.
                        if (safeBox.folders != null && safeBox.folders.folders != null) {
                            // 3 options:
                            // > If id is negative: Bank Documents
                            // > If partnerRef matches "collector": Collected Documents
                            // > If partnerRef matches "personnal": Personal Documents
                            numberOfMainFolder = 0;
                            // The bank folder object is kept across logins and refreshed in place
                            // with update, so references handed out earlier by
                            // getBankDocumentFolder see the new data; the other two roots are
                            // replaced by the objects from the response.
                            if (bankDocumentFolder == null)
                                bankDocumentFolder = new SafeBoxFolder();
                            // Reset so that a root missing from this response reads as null
                            // instead of keeping a folder from an earlier login.
                            collectedDocumentFolder = null;
                            personalDocumentFolder = null;

                            // The negative-id test runs first, so a negative-id folder is treated
                            // as bank even when its partnerRef matches; partnerRef matching
                            // ignores case. Example: ids -1, 12 with "collector" and 15 with
                            // "Personnal" give bank, collected and personal folders and a count of
                            // 3, while a folder with id 20 and another partnerRef is ignored. A
                            // later folder with the same partnerRef replaces the earlier one.
                            for (SafeBoxFolder folder : safeBox.folders.folders) {
                                if (folder.id < 0) {
                                    bankDocumentFolder.update(folder);
                                    numberOfMainFolder++;
                                } else if ("collector".equalsIgnoreCase(folder.partnerRef)) {
                                    collectedDocumentFolder = folder;
                                    numberOfMainFolder++;
                                } else if ("personnal".equalsIgnoreCase(folder.partnerRef)) {
                                    personalDocumentFolder = folder;
                                    numberOfMainFolder++;
                                }
                            }
                        }
                    }
                }

                // Reached after every successful request, whatever was parsed; callers read the
                // getters afterwards to see the result.
                callback.success(null);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method retrieve all files listed under the given folder.
     * @param folderId
     * @param callback
     */
    public void retrieveFolderFiles(final int folderId, final Callback<List<SafeBoxFile>> callback) {
        // The folder id becomes a path segment: folderId 42 requests the base URL plus
        // /applications/usr/folder/get-files/42.
        String url = Config.getBaseURL() + BRED_SAFEBOX_FOLDER_FILES + '/' + Integer.toString(folderId);

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_SAFEBOX_FOLDER_FILES, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                SafeBoxFileFolderResponse response = new Gson().fromJson(data.toString(),
                        new TypeToken<SafeBoxFileFolderResponse>() {}.getType());

                // The file list is whatever response.getFiles() returns, passed on without
                // filtering or copying here.
                List<SafeBoxFile> result = response.getFiles();

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method retrieve all accounts eligible for e-flash documents.
     * @param callback
     */
    public void retrieveEFlashSubscriptionAccounts(final Callback<List<Account>> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_EFLASH_SUBSCRIPTION_ACCOUNTS;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_SAFEBOX_EFLASH_SUB_ACCOUNTS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                // The reply is a top-level JSON array, parsed straight into a list of Account.
                List<Account> result = new Gson().fromJson(data.toString(),
                        new TypeToken<List<Account>>() {
                        }.getType());

                callback.success(result);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Create a new folder under the given id.
     * @param folderName
     * @param parentFolderId
     * @param callback
     */
    public void createFolder(String folderName, int parentFolderId, final Callback<SafeBoxFolder> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_FOLDER_CREATE;

        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> folder = new HashMap<String, Object>();
        // The body nests the new folder's fields under a "folder" key: {"folder": {"folderId":
        // parent, "name": name, "s": "1"}}.
        folder.put("folderId", parentFolderId);
        folder.put("name", folderName);
        folder.put("s", "1");

        params.put("folder", folder);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_CREATE_FOLDER, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {

                SafeBoxFolder createdFolder;
                try {
                    // A reply without a "folder" object throws JSONException and is reported as
                    // success(null), not as failure, so callers have to check for null.
                    JSONObject jsonObject = data.getJSONObject("folder");
                    createdFolder = new Gson().fromJson(jsonObject.toString(),
                            new TypeToken<SafeBoxFolder>() {}.getType());

                    callback.success(createdFolder);
                } catch (JSONException e) {
                    callback.success(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method allows to delete a folder according to its id.
     * @param folderId
     * @param callback
     */
    public void deleteFolder(int folderId, final Callback<Boolean> callback) {
        // Body sent: {"fileIds": [], "folderIds": [folderId]}; deleteFile uses the same endpoint
        // with the roles of the two lists swapped.
        List<Integer> folderIds = Arrays.asList(folderId);

        String url = Config.getBaseURL() + BRED_SAFEBOX_FOLDER_DELETE;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("fileIds", Collections.emptyList());
        if (folderIds != null) {
            params.put("folderIds", folderIds);
        } else {
            params.put("folderIds", Collections.emptyList());
        }

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_DELETE_FOLDER, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // True is reported without looking at the reply body.
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method allows to upload a file into a given folder.
     * @param bitmap
     * @param fileName
     * @param folderId
     * @param callback
     */
    public void uploadFile(final File bitmap, String fileName, int folderId, final ProgressCallback<Boolean> callback) {
        // The parameter named bitmap can be any file; its whole content is sent as the streamFile
        // part.
        String url = Config.getBaseURL() + BRED_SAFEBOX_FILE_CREATE;

        // LinkedHashMap keeps the parts in insertion order: file (the target folder id as text),
        // fileName, then streamFile.
        HashMap<String, Object> fileParams = new LinkedHashMap<>();
        fileParams.put("file", String.valueOf(folderId));
        fileParams.put("fileName", fileName);

        // The buffer is sized from the file length cast to int and filled with a single read call;
        // if opening or reading throws, the exception is logged and the upload still goes ahead.
        int size = (int) bitmap.length();
        byte[] bytes = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(bitmap));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The MIME type comes from the path's extension: /x/scan.pdf gives pdf, which MimeTypeMap
        // maps to application/pdf. With no extension or an unknown one, the part is labeled
        // image/jpeg.
        String fileType = MimeTypeMap.getFileExtensionFromUrl(bitmap.getAbsolutePath());
        String mimeType = null;
        if (fileType != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
        }

        if (mimeType != null) {
            fileParams.put("streamFile", new DataPart("streamFile", bytes, bitmap, mimeType));
        } else {
            fileParams.put("streamFile", new DataPart("streamFile", bytes, bitmap, "image/jpeg"));
        }

        // Upload percentages are forwarded to the caller as they arrive, and any reply body counts
        // as success.
        BREDVolleyApiClient.getInstance().postMultiPart(url, fileParams, null, new ProgressCallback<JSONObject>() {
            @Override
            public void progress(int percent) {
                callback.progress(percent);
            }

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
     * This method moves a given file to a specified folder.
     * @param fileId
     * @param folderId
     * @param callback
     */
    public void moveFile(int fileId, int folderId, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_FILE_MOVE;

        HashMap<String, Object> params = new HashMap<>();
        // fileIds holds just the one file, folderIds stays empty, and folderId names the
        // destination folder.
        params.put("fileIds", Collections.singleton(fileId));
        params.put("folderIds", Collections.emptyList());
        params.put("folderId", folderId);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_MOVE_FILE, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // As with the other write calls, the reply body is not inspected.
                callback.success(true);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method allows to delete a given file from the corresponding folder.
     * @param fileId
     * @param callback
     */
    public void deleteFile(int fileId, final Callback<Boolean> callback) {
        // Body sent: {"folderIds": [], "fileIds": [fileId]}, to the same endpoint as deleteFolder.
        List<Integer> fileIds = Arrays.asList(fileId);

        String url = Config.getBaseURL() + BRED_SAFEBOX_FOLDER_DELETE;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("folderIds", Collections.emptyList());
        if (fileIds != null) {
            params.put("fileIds", fileIds);
        } else {
            params.put("fileIds", Collections.emptyList());
        }

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_DELETE_FILE, params, new Callback<JSONObject>() {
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
     * This method retrieves all depositors known by safe  box.
     * @param callback
     */
    public void retrieveRetrievers(final Callback<List<SafeBoxRetriever>> callback) {
        // A cached list is handed to the callback synchronously, before this method returns, with
        // no request; only clearData forces a new fetch.
        if (retrievers != null) {
            callback.success(retrievers);
        } else {
            String url = Config.getBaseURL() + BRED_SAFEBOX_RETRIEVERS;

            BREDVolleyApiClient.getInstance().get(url, BROADCAST_SAFEBOX_RETRIEVERS, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    SafeBoxRetrieverResponse response = new Gson().fromJson(data.toString(),
                            new TypeToken<SafeBoxRetrieverResponse>() {}.getType());
                    // The fetched list is cached, so later calls, createRetriever and
                    // deleteRetriever all work on this same list object.
                    retrievers = response.values;
                    callback.success(retrievers);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * This method creates a new depositor.
     * @param retriever
     * @param callback
     */
    public void createRetriever(SafeBoxRetriever retriever, final Callback<SafeBoxRetriever> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_RETRIEVER_CREATE;

        // The request body is whatever retriever.toMap() produces.
        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_CREATE_RETRIEVER, retriever.toMap(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                JSONObject jsonObject;
                try {
                    jsonObject = data.getJSONObject("retriever");

                    // This local retriever, parsed from the reply's "retriever" object, shadows
                    // the parameter and is the one cached and returned.
                    SafeBoxRetriever retriever = new Gson().fromJson(jsonObject.toString(),
                            new TypeToken<SafeBoxRetriever>() {}.getType());

                    // Appended only when the list is already cached; otherwise the cache stays
                    // unloaded and the next retrieveRetrievers fetches it from the server.
                    if (retrievers != null) {
                        retrievers.add(retriever);
                    }

                    callback.success(retriever);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a "retriever" object is reported as failure with a null
                    // error, so failure handlers must accept null here.
                    callback.failure(null);
                }
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method updates a given depositor.
     * @param retriever
     * @param callback
     */
    public void updateRetriever(SafeBoxRetriever retriever, final Callback<List<SafeBoxRetriever>> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_RETRIEVER_UPDATE;

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_UPDATE_RETRIEVER, retriever.toMap(), new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // Success carries null rather than a list, and the cached retrievers list is left
                // as it was.
                callback.success(null);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method deletes a given safe box retriever.
     * @param retriever
     * @param callback
     */
    public void deleteRetriever(final SafeBoxRetriever retriever, final Callback<SafeBoxRetriever> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_RETRIEVER_DELETE;

        HashMap<String, Object> params = new HashMap<>();
        // Only the retriever's id goes in the body.
        params.put("id", retriever.id);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_DELETE_RETRIEVER, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // The cache changes only after the server accepts the delete; this step expects
                // retrievers to have been loaded, since the list is used without a null check.
                retrievers.remove(retriever);
                callback.success(retriever);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method retrieves all providers.
     * @param callback
     */
    public void retrieveProviders(final Callback<List<SafeBoxProvider>> callback) {
        // Same cache pattern as retrieveRetrievers: once providers are loaded, they are returned
        // without a request until clearData.
        if (providers != null) {
            callback.success(providers);
        } else {
            String url = Config.getBaseURL() + BRED_SAFEBOX_PROVIDERS;

            BREDVolleyApiClient.getInstance().get(url, BROADCAST_SAFEBOX_PROVIDERS, new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    SafeBoxProviderResponse response = new Gson().fromJson(data.toString(),
                            new TypeToken<SafeBoxProviderResponse>() {
                            }.getType());
                    providers = response.getValues();
                    callback.success(providers);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * This method retrieves the mandated accounts by legal entity.
     * @param callback
     */
    public void getAccountsByPM(final Callback<ReleveCorporationResponse> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_MANDATAIRE_ACCOUNTS;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_SAFEBOX_ACCOUNTS_BY_PM, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                // The whole reply object is parsed into ReleveCorporationResponse and passed on as
                // is.
                ReleveCorporationResponse response = new Gson().fromJson(data.toString(),
                        new TypeToken<ReleveCorporationResponse>() {}.getType());

                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method retrieves e-flash files for a given secretary's account.
     * @param idPM
     * @param numeroCompte
     * @param callback
     */
    public void getFilesForAccount(final String idPM, final String numeroCompte, final Callback<SafeBoxFileParent> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_MANDATAIRE_ACCOUNT_FILES;

        HashMap<String, Object> params = new HashMap<>();
        // Both idPM and numeroCompte go in the POST body, and the parsed SafeBoxFileParent reply
        // is passed on whole.
        params.put("idPM", idPM);
        params.put("numeroCompte", numeroCompte);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_FILES_ACCOUNT, params, new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                SafeBoxFileParent response = new Gson().fromJson(data.toString(),
                        new TypeToken<SafeBoxFileParent>() {}.getType());

                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method retrieves the legal entities under which a given secretary can create a subscription
     * for the e-flash documents.
     * @param callback
     */
    public static void retrieveEFlashSubscriptionPMs(final Callback<List<Corporation>> callback) {
        // Unlike the other request methods, this one is static and can be called without an
        // instance; the reply is a top-level JSON array parsed into Corporation objects.
        String url = Config.getBaseURL() + BRED_SAFEBOX_MANDATAIRE_SUBSCRIPTION_ELIGIBLE_PM;

        BREDVolleyApiClient.getInstance().get(url, BROADCAST_SAFEBOX_EFLASH_SUB_PMS, new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                List<Corporation> response = new Gson().fromJson(data.toString(),
                        new TypeToken<List<Corporation>>() {}.getType());

                callback.success(response);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * This method allows to make a subscription for legal entities.
     * @param idsPM
     * @param callback
     */
    public void subscribeRelevePMs(List<String> idsPM, final Callback<Boolean> callback) {
        String url = Config.getBaseURL() + BRED_SAFEBOX_MANDATAIRE_SUBSCRIPTION_PM;

        HashMap<String, Object> params = new HashMap<>();
        // The list goes in the body unchanged under "idsPM", and success is true whatever the
        // reply holds.
        params.put("idsPM", idsPM);

        BREDVolleyApiClient.getInstance().post(url, BROADCAST_SAFEBOX_SUB_RELEVE_PMS, params, new Callback<JSONObject>() {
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
}
