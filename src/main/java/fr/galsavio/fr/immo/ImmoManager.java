/*
 * Connects the app's home-move screens to the backend through static methods. Most methods build a
 * URL from Config.getBaseURL(), send it through the shared Volley API client singleton, parse the
 * JSON reply with Gson into an immo model type, and pass the result or the error to the caller's
 * Callback. Static fields act as process-wide caches that every caller shares: the partner list,
 * partner companies, icon bitmaps keyed by URL, the collect documents of a dossier, and the
 * collect contact. getPartners must succeed once before hasService and the getServices helpers
 * return anything but false or empty lists. Agenda writes turn a dd/MM/yyyy UI date into the
 * server's format before posting.
 */
package fr.galsavio.fr.immo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.User;
import fr.galsavio.fr.immo.model.ImmoAgenda;
import fr.galsavio.fr.immo.model.ImmoAgendaEvent;
import fr.galsavio.fr.immo.model.ImmoCollect;
import fr.galsavio.fr.immo.model.ImmoCollectContact;
import fr.galsavio.fr.immo.model.ImmoCollectDoc;
import fr.galsavio.fr.immo.model.ImmoField;
import fr.galsavio.fr.immo.model.ImmoFormInfos;
import fr.galsavio.fr.immo.model.ImmoMortgage;
import fr.galsavio.fr.immo.model.ImmoOffer;
import fr.galsavio.fr.immo.model.ImmoPartner;
import fr.galsavio.fr.immo.model.ImmoPartnerCompany;
import fr.galsavio.fr.immo.model.ImmoPartnerDescription;
import fr.galsavio.fr.immo.model.ImmoPartnerDescriptionItem;
import fr.galsavio.fr.immo.model.ImmoPartnerLegal;
import fr.galsavio.fr.immo.model.ImmoPartnerService;
import fr.galsavio.fr.immo.model.ImmoResponse;
import fr.galsavio.fr.immo.model.ImmoStatus;
import fr.galsavio.fr.immo.model.ImmoSubscriptionIndicator;
import fr.galsavio.fr.immo.model.ImmoThematic;
import fr.galsavio.fr.ui.views.BredAppCompatTextViewV5Regular900;
import fr.galsavio.fr.utils.AlertDialogBuilder;
import fr.galsavio.fr.utils.Config;
import fr.galsavio.fr.utils.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the caches below live as long as the process and are shared by every
 * screen that calls in; nothing here needs an instance.
 */
public class ImmoManager {

    /**
     * Holds the result of the last successful getPartnersCompanies call, whatever the partner code
     * was. Each success replaces it, and nothing in this class reads it back.
     */
    private static ArrayList<ImmoPartnerCompany> immoPartnerCompanies;
    /**
     * Stays null until getPartners succeeds. Once set, getPartners returns it without a request,
     * and hasService and getServices read from it. Nothing in this class resets it.
     */
    private static ArrayList<ImmoPartner> immoPartners;
    /**
     * Maps an image URL to its decoded bitmap. getAllIcons and getIcon fill it, and getImmoIcons
     * exposes the map itself. It is created eagerly and entries are never removed here.
     */
    private static HashMap<String, Bitmap> immoIcons = new HashMap<>();
    /**
     * Holds the documents from the last successful getCollectDocs request. They are reused only
     * when numeroFolder equals the requested dossier id, ignoring case. This class only reads
     * numeroFolder, so the cache can be hit only after outside code sets numeroFolder.
     */
    public static ArrayList<ImmoCollectDoc> ImmoCollectDocsSelected = null;
    public static String numeroFolder = null;
    /**
     * Filled by the first successful getContact and returned by later calls. getCollectList clears
     * it, which forces a fresh request.
     */
    private static ImmoCollectContact collectContact = null;

    public static String BANNIERE_IMMO;

    /**
     * Matches against the cached partners ignoring case, so "ESSENTIE" matches a partner coded
     * "essentie". Returns false when the partners are not loaded yet, when code is null, or when
     * no partner has that code.
     */
    public static boolean hasService(String code) {
        if (immoPartners != null)
            for (ImmoPartner partner : immoPartners) {
                if (partner.code != null && code != null && code.equalsIgnoreCase(partner.code))
                    return true;
            }
        return false;
    }

    /**
     * Returns the services list of the first partner whose code matches ignoring case. It hands
     * back the partner's own list object, so changing the result changes the cached partner.
     * Returns an empty list if partners are not loaded, nothing matches, or the matching partner
     * has no services. Unlike hasService, code is dereferenced, so it must be non-null once any
     * partner with a code is cached.
     */
    public static ArrayList<String> getServices(String code) {
        if (immoPartners != null)
            for (ImmoPartner partner : immoPartners) {
                if (partner.code != null && code.equalsIgnoreCase(partner.code)) {
                    return (partner.services == null ? new ArrayList<>() : partner.services);
                }
            }
        return new ArrayList<>();
    }
    /**
     * This wrapper and the three below look up fixed partner codes as they stand. They depend on
     * immoPartners, so before getPartners succeeds they return empty lists.
     */
    public static ArrayList<String> getServicesEssentie() {
        return ImmoManager.getServices("essentie");
    }
    public static ArrayList<String> getServicesPrepare() {
        return ImmoManager.getServices("preparer");
    }
    public static ArrayList<String> getServicesFinance() {
        return ImmoManager.getServices("finance");
    }
    public static ArrayList<String> getServicesDemenage() {
        return ImmoManager.getServices("demanag");
    }

    /**
     * Answers from the cache when it can. Otherwise it fetches the partner packs, caches them,
     * starts preloading each service's descriptions and icons, and reports success.
     */
    public static void getPartners(User user, Callback<ArrayList<ImmoPartner>> callback) {
        String api = Config.getBaseURL() + "/applications/partners/users/" + user.id + "/packs?universeCode=M";
        // A cache hit calls back synchronously, before this method returns. A miss calls back
        // later, from the request's callback.
        if (immoPartners != null) {
            callback.success(immoPartners);
        } else {
            BREDVolleyApiClient.getInstance().get(api, "getPartners", new Callback<JSONArray>() {
                @Override
                public void success(JSONArray response) {
                    // The cache must be assigned before the getServices helpers below run, because
                    // they read immoPartners. If it were assigned later they would all return
                    // empty lists.
                    immoPartners = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<ImmoPartner>>() {
                    }.getType());
                    ArrayList<String> servicesCodes = new ArrayList<>();
                    servicesCodes.addAll(getServicesEssentie());
                    servicesCodes.addAll(getServicesPrepare());
                    servicesCodes.addAll(getServicesFinance());
                    servicesCodes.addAll(getServicesDemenage());
                    // Round-tripping through a HashSet removes codes shared by several partners,
                    // so each description is fetched once. For example, ["a","b","a"] becomes two
                    // entries. The resulting order is arbitrary.
                    servicesCodes = new ArrayList<>(new HashSet<>(servicesCodes));
                    // Preloads the descriptions (and their icons) of every service
                    for (String servicesCode : servicesCodes)
                        getPartnersDescription(user.id, servicesCode, new Callback<ArrayList<ImmoPartnerDescription>>() {
                            // Both results are ignored. These requests are run only for the icons
                            // that getPartnersDescription stores in immoIcons, and their failures
                            // are silently dropped.
                            @Override
                            public void success(ArrayList<ImmoPartnerDescription> response) {
                            }

                            @Override
                            public void failure(BREDError error) {
                            }
                        });
                    // Called right after the description requests are started, without waiting for
                    // them. Icons may still be downloading when the caller uses the partners.
                    callback.success(immoPartners);
                }

                @Override
                public void failure(BREDError error) {
                    // The cache stays null on failure, so the next getPartners call tries the
                    // request again.
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Not cached, so each call sends a new request. The reply array is parsed as a list of
     * ImmoPartnerLegal.
     */
    public static void getPartnersMentionLegal(String partnerCode, Callback<ArrayList<ImmoPartnerLegal>> callback) {
        String api = Config.getBaseURL() + "/applications/partners/companies/" + partnerCode + "/partners?univers=M";
        BREDVolleyApiClient.getInstance().get(api, "getPartnersMentionLegal", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                ArrayList<ImmoPartnerLegal> codes = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<ImmoPartnerLegal>>() {
                }.getType());
                callback.success(codes);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Each success overwrites the shared immoPartnerCompanies field before passing the same list
     * to the caller.
     */
    public static void getPartnersCompanies(String partnerCode, Callback<ArrayList<ImmoPartnerCompany>> callback) {
        String api = Config.getBaseURL() + "/applications/partners/companies/" + partnerCode + "/services?univers=M";
        BREDVolleyApiClient.getInstance().get(api, "getPartnersCompanies", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray response) {
                immoPartnerCompanies = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<ImmoPartnerCompany>>() {
                }.getType());
                callback.success(immoPartnerCompanies);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The request tag is "getPartnersSubscription", not the method name, which matters if the
     * client uses tags to identify or cancel requests.
     */
    public static void getPartnersIndicators(String idAgregation, String serviceCode, String idSubscription, Callback<ImmoSubscriptionIndicator> callback) {
        String api = Config.getBaseURL() + "/applications/partners/users/" + idAgregation + "/services/" + serviceCode + "/subscriptions/" + idSubscription + "/indicators";
        BREDVolleyApiClient.getInstance().get(api, "getPartnersSubscription", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                ImmoSubscriptionIndicator indicator = new Gson().fromJson(response.toString(), new TypeToken<ImmoSubscriptionIndicator>() {
                }.getType());
                // Stamps the requested service code onto the parsed object. Callers that run this
                // for several services can then match each reply to its service.
                indicator.serviceCode = serviceCode;
                callback.success(indicator);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getServicesFields(String idAgregation, ArrayList<String> servicesCodes, Callback<ImmoPartnerService> callback) {
        // The base URL already ends with "&" so the repeated servicesCodes parameters can follow
        // directly. With a null or empty list the URL keeps that trailing "&".
        String api = Config.getBaseURL() + "/applications/partners/users/" + idAgregation + "/servicesFields?univers=M&";
        if (servicesCodes != null && !servicesCodes.isEmpty())
            if (servicesCodes.size() == 1)
                api += "servicesCodes=" + servicesCodes.get(0);
            else {
                int index = 0;
                for (String servicesCode : servicesCodes) {
                    Log.e("servicesCodes", "servicesCode : >" + servicesCode + "<");
                    // Only the last code gets no trailing "&". For example, ["a","b"] produces
                    // "...univers=M&servicesCodes=a&servicesCodes=b".
                    if (index == servicesCodes.size() - 1)
                        api += "servicesCodes=" + servicesCode;
                    else
                        api += "servicesCodes=" + servicesCode + "&";
                    index++;
                }
            }
        BREDVolleyApiClient.getInstance().get(api, "getServicesFields", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject response) {
                ImmoPartnerService service = new Gson().fromJson(response.toString(), new TypeToken<ImmoPartnerService>() {
                }.getType());
                callback.success(service);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The callback is typed Object and the reply is parsed from its toString(). Every non-null
     * urlImg of every description item is handed to getAllIcons before the caller is told, so the
     * icon downloads start first.
     */
    public static void getPartnersDescription(String userId, String serviceCode, Callback<ArrayList<ImmoPartnerDescription>> callback) {
        String api = Config.getBaseURL() + "/applications/partners/users/" + userId + "/services/" + serviceCode + "/descriptions";
        BREDVolleyApiClient.getInstance().get(api, "getPartnersDescription", new Callback<Object>() {
            @Override
            public void success(Object data) {
                ArrayList<ImmoPartnerDescription> immoPartnerDescriptions = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ImmoPartnerDescription>>() {
                }.getType());
                // Gson can return null here. The caller then receives null as the result, and no
                // icons are fetched.
                if (immoPartnerDescriptions != null) {
                    ArrayList<String> icons = new ArrayList<>();
                    for (ImmoPartnerDescription immoPartnerDescription : immoPartnerDescriptions)
                        if (immoPartnerDescription.descriptions != null)
                            for (ImmoPartnerDescriptionItem description : immoPartnerDescription.descriptions)
                                if (description.urlImg != null)
                                    icons.add(description.urlImg);
                    if (!icons.isEmpty()) {
                        getAllIcons(icons);
                    }
                }
                callback.success(immoPartnerDescriptions);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Returns the live map rather than a copy. Callers see icons added later by downloads still in
     * progress, and any change they make affects the shared cache.
     */
    public static HashMap<String, Bitmap> getImmoIcons() {
        return immoIcons;
    }

    /**
     * Downloads every URL not yet in the cache and stores each non-null bitmap. Failed downloads
     * are ignored, so those URLs are tried again on the next call. A URL listed twice is
     * downloaded twice if it is not cached yet, because the cache check runs before any download
     * finishes.
     */
    public static void getAllIcons(ArrayList<String> urls) {
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        for (String url : urls) {
            // A cache hit only puts the same bitmap back under the same key, which leaves the map
            // as it was.
            if (immoIcons != null && immoIcons.get(url) != null) {
                Bitmap bitmap = immoIcons.get(url);
                immoIcons.put(url, bitmap);
            } else
                apiClient.getImage(url, new Callback<Bitmap>() {
                    @Override
                    public void success(Bitmap bitmap) {
                        if (bitmap != null)
                            immoIcons.put(url, bitmap);
                    }

                    @Override
                    public void failure(BREDError error) {
                    }
                });
        }
    }

    /**
     * A cache hit calls back synchronously. A miss downloads the image, caches it only when it is
     * non-null, and otherwise reports success(null). If the download fails, the callback is never
     * called, so callers must not rely on getting an answer.
     */
    public static void getIcon(String url, Callback<Bitmap> callback) {
        if (immoIcons != null && immoIcons.get(url) != null)
            callback.success(immoIcons.get(url));
        else
            BREDVolleyApiClient.getInstance().getImage(url, new Callback<Bitmap>() {
                @Override
                public void success(Bitmap bitmap) {
                    if (bitmap != null) {
                        immoIcons.put(url, bitmap);
                        callback.success(bitmap);
                    } else
                        callback.success(null);
                }

                @Override
                public void failure(BREDError error) {
                }
            });
    }

    /**
     * Not cached. The offers for the service id are parsed from the reply's toString().
     */
    public static void getPartnersServiceOffer(String serviceId, Callback<ArrayList<ImmoOffer>> callback) {
        String api = Config.getBaseURL() + "/applications/partners/services/" + serviceId + "/offers";
        BREDVolleyApiClient.getInstance().get(api, "getPartnersServiceOffer", new Callback<Object>() {
            @Override
            public void success(Object data) {
                ArrayList<ImmoOffer> immoOffers = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ImmoOffer>>() {
                }.getType());
                callback.success(immoOffers);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * Sends an HTTP DELETE and passes along the Boolean the client delivers. The request tag is
     * "getBaseURL".
     */
    public static void deleteAgenda(String agendaId, Callback<Boolean> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + agendaId;
        BREDVolleyApiClient.getInstance().delete(api, "getBaseURL", new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends the thematic ids as a bare JSON array body, not wrapped in an object.
     */
    public static void addEventThematic(String agendaId, ArrayList<String> thematicIds, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + agendaId + "/thematic/event";
        BREDVolleyApiClient.getInstance().postJSONArray(api, new JSONArray(thematicIds), new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts a new agenda event. The dd/MM/yyyy date is converted with the same timestamp pattern
     * that modifyAgendaMovingDate and creationAgenda use. Null title, description and thematic are
     * left out of the body instead of being sent as null.
     */
    public static void addTask(String agendaId, String title, String description, String date, ImmoThematic thematic, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + agendaId + "/event";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        String d = null;
        // SimpleDateFormat is lenient by default, so out-of-range day or month values roll over
        // into the next month or year instead of failing. Parsing uses the default locale and time
        // zone.
        SimpleDateFormat formatParser_f = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date dt = formatParser_f.parse(date);
            d = DateFormatter.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed, d is still null, and the concatenation sends the four-character
        // string "null" as the date.
        postData.put("date", d + "");
        postData.put("agendaId", agendaId);
        if (thematic != null)
            postData.put("thematic", thematic);
        if (title != null)
            postData.put("name", title);
        if (description != null)
            postData.put("description", description);
        apiClient.post(api, "addTask", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Uses the same conversion as addTask. The body holds only the date, so an unparsable input
     * likewise sends the string "null".
     */
    public static void modifyAgendaMovingDate(String agendaId, String date, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + agendaId + "/date";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        SimpleDateFormat formatParser_f = new SimpleDateFormat("dd/MM/yyyy");
        String d = null;
        try {
            Date dt = formatParser_f.parse(date);
            d = DateFormatter.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        postData.put("date", d + "");
        apiClient.post(api, "modifyAgendaMovingDate", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Creates the agenda with its moving date under the key "movingDate". The id list is copied
     * into a new list and sent as "idThematicList". That key is left out when idThematics is null,
     * and an empty list is sent as an empty array.
     */
    public static void creationAgenda(String date, ArrayList<String> idThematics, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/agenda";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        String d = null;
        SimpleDateFormat formatParser_f = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date dt = formatParser_f.parse(date);
            d = DateFormatter.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        postData.put("movingDate", d + "");
        ArrayList<String> scripts = new ArrayList<>();
        if (idThematics != null) {
            scripts.addAll(idThematics);
            postData.put("idThematicList", scripts);
        }
        apiClient.post(api, "creationAgenda", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Passes on whatever Boolean-typed value the client delivers for this GET, unchanged.
     */
    public static void getAgenda(Callback<Boolean> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo";
        BREDVolleyApiClient.getInstance().get(api, "getAgenda", new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Uses the same URL that creationAgenda posts to, but as a GET. The single reply object is
     * parsed into an ImmoAgenda.
     */
    public static void getAgendaImmo(Callback<ImmoAgenda> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/agenda";
        BREDVolleyApiClient.getInstance().get(api, "getAgendaImmo", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                ImmoAgenda agenda = new Gson().fromJson(data.toString(), new TypeToken<ImmoAgenda>() {}.getType());
                callback.success(agenda);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Unlike the other agenda date writes, this formats the date as yyyy-MM-dd with no time part.
     * The target event is found through its agendaId and eventId.
     */
    public static void modifyDate(String date, ImmoAgendaEvent event, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + event.agendaId + "/event/" + event.eventId + "/date";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        String d = null;
        SimpleDateFormat formatParser_f = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date dt = formatParser_f.parse(date);
            d = DateFormatter.format("yyyy-MM-dd", dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        postData.put("date", d + "");
        apiClient.post(api, "modifyDate", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void modifyDescription(String description, ImmoAgendaEvent event, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + event.agendaId + "/event/" + event.eventId + "/description";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        // Concatenating with "" means a null description is sent as the text "null" instead of
        // being left out.
        postData.put("description", description + "");
        apiClient.post(api, "modifyDescription", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void modifyAlert(boolean alert, ImmoAgendaEvent event, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + event.agendaId + "/event/" + event.eventId + "/alert";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        // The boolean is sent as the string "true" or "false", not as a JSON boolean.
        postData.put("alert", alert + "");
        apiClient.post(api, "modifyAlert", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * A null status is likewise sent as the text "null".
     */
    public static void modifyStatus(String status, ImmoAgendaEvent event, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + event.agendaId + "/event/" + event.eventId + "/status";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        postData.put("status", status + "");
        apiClient.post(api, "modifyStatus", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Sends an HTTP DELETE for a single event. It reuses the "modifyStatus" request tag.
     */
    public static void deleteEvent(ImmoAgendaEvent event, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/" + event.agendaId + "/event/" + event.eventId;
        BREDVolleyApiClient.getInstance().delete(api, "modifyStatus", new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Not cached. The reply array is parsed as a list of ImmoMortgage.
     */
    public static void getMortGage(Callback<ArrayList<ImmoMortgage>> callback) {
        String api = Config.getBaseURL() + "/applications/mortgage/mortgages/onload";
        BREDVolleyApiClient.getInstance().get(api, "getMortGage", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                ArrayList<ImmoMortgage> mortgages = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ImmoMortgage>>() {}.getType());
                callback.success(mortgages);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Passes the client's Boolean-typed reply through unchanged.
     */
    public static void getMortGageOnload(Callback<Boolean> callback) {
        String api = Config.getBaseURL() + "/applications/mortgage/onload";
        BREDVolleyApiClient.getInstance().get(api, "getMortGageOnload", new Callback<Boolean>() {
            @Override
            public void success(Boolean data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getFormInfos(String idAgrege, String serviceId, Callback<ImmoFormInfos> callback) {
        // idAgrege fills both the users and the companies segments of the path.
        String api = Config.getBaseURL() + "/applications/partners/users/" + idAgrege + "/companies/" + idAgrege + "/services/" + serviceId + "/formInfos";
        BREDVolleyApiClient.getInstance().get(api, "getFormInfos", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                ImmoFormInfos formInfos = new Gson().fromJson(data.toString(), new TypeToken<ImmoFormInfos>() {}.getType());
                callback.success(formInfos);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Posts the subscription form. The other body values are fixed: portability is false and
     * universe is "M". The user, company and property maps are left out when they are null or
     * empty. offerCode is left out when null.
     */
    public static void sendForm(String offerCode, ArrayList<ImmoField> fields, HashMap<String, String> user, HashMap<String, String> company, HashMap<String, String> property, Callback<ImmoResponse> callback) {
        // A Gson toJson and fromJson round trip turns each ImmoField into a generic map with the
        // same JSON keys. The body sent to the client then holds only maps and primitives.
        List<HashMap<String, Object>> fieldsHashMap = new Gson().fromJson(new Gson().toJson(fields), new TypeToken<List<HashMap<String, Object>>>() {}.getType());
        String api = Config.getBaseURL() + "/applications/partners/accounts";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        if (offerCode != null)
            postData.put("offerCode", offerCode);
        postData.put("portability", false);
        postData.put("universe", "M");
        postData.put("fields", fieldsHashMap);
        if (property != null && !property.isEmpty())
            postData.put("property", property);
        if (company != null && !company.isEmpty())
            postData.put("company", company);
        if (user != null && !user.isEmpty())
            postData.put("user", user);
        apiClient.post(api, "sendForm", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                // The reply arrives typed as Object and is parsed from its toString() into an
                // ImmoResponse.
                ImmoResponse immoResponse = new Gson().fromJson(data.toString(), new TypeToken<ImmoResponse>() {}.getType());
                callback.success(immoResponse);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Searches a freshly built local list, not server data, comparing ids ignoring case. Returns
     * null when no local entry matches.
     */
    public static ImmoThematic getImmoThematic(String id) {
        ArrayList<ImmoThematic> thematics = getAgendaThematics();
        for(ImmoThematic thematic : thematics)
            if(thematic.idThematic.equalsIgnoreCase(id)) {
                return thematic;
            }
        return null;
    }

    public static void getThematics(Callback<ArrayList<ImmoThematic>> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/thematics";
        BREDVolleyApiClient.getInstance().get(api, "getThematics", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                // The server list is the result. The local thematics only supply the color and
                // picto of entries whose id matches ignoring case. Server entries with no local
                // match keep whatever color and picto they arrived with.
                ArrayList<ImmoThematic> thematics = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ImmoThematic>>() {}.getType());
                ArrayList<ImmoThematic> agendaThematics = getAgendaThematics();
                // Takes color and picto from the local thematics
                if(thematics!=null)
                    for(ImmoThematic thematic : thematics)
                        for(ImmoThematic thematicAgenda : agendaThematics)
                            if(thematic.idThematic.equalsIgnoreCase(thematicAgenda.idThematic)) {
                                    thematic.color = thematicAgenda.color;
                                    thematic.picto = thematicAgenda.picto;
                                // Stops at the first local match, so each server thematic takes
                                // values from at most one local entry.
                                break;
                            }
                callback.success(thematics);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }
    /**
     * Builds a new list on every call, so callers can change their copy without affecting other
     * callers. There are thirteen entries, using the categories ESSENTIAL, OTHER, DEFAULT and
     * CUSTOM.
     */
    public static ArrayList<ImmoThematic> getAgendaThematics() {
        ArrayList<ImmoThematic> thematic = new ArrayList<>();
        thematic.add(new ImmoThematic("01", "Internet", "ESSENTIAL","\uF0AC", "204C85"));
        thematic.add(new ImmoThematic("02", "Energie", "ESSENTIAL","\uF672", "F6B723"));
        thematic.add(new ImmoThematic("03", "Eau", "ESSENTIAL","\uF748", "69C2E4"));
        thematic.add(new ImmoThematic("04","Assurance habitation", "ESSENTIAL","\uF015", "DF4B4B"));
        thematic.add(new ImmoThematic("05","Changement d’adresse", "ESSENTIAL","\uF607", "CBD801"));
        thematic.add(new ImmoThematic("06","Déménagement (par un professionnel)", "OTHER","\uF4DF", "F66423"));
        thematic.add(new ImmoThematic("07","Déménagement (par moi-même)", "ESSENTIAL","\uF49C", "7E553A"));
        thematic.add(new ImmoThematic("08","Sécurisation du logement", "OTHER","\uF30D", "08B224"));
        thematic.add(new ImmoThematic("09","Travaux d’intérieur", "OTHER","\uF7D9", "9260E9"));
        thematic.add(new ImmoThematic("10","Cuisiniste", "OTHER","\uF2E6", "1DC4AD"));
        thematic.add(new ImmoThematic("11","Décoration d’intérieur", "OTHER","\uF5AA", "E448BF"));
        thematic.add(new ImmoThematic("12","Conseils et astuces", "DEFAULT","\uF249", "0091DB"));
        thematic.add(new ImmoThematic("13","Personnalisé", "CUSTOM","\uF249", "0091DB"));
        return thematic;
    }

    /**
     * The reply object is parsed into an ImmoStatus and not cached.
     */
    public static void getAlertInfos(Callback<ImmoStatus> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/alert";
        BREDVolleyApiClient.getInstance().get(api, "getAlertInfos", new Callback<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                ImmoStatus status = new Gson().fromJson(data.toString(), new TypeToken<ImmoStatus>() {}.getType());
                callback.success(status);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Null arguments are left out of the body, so a call with only alertType sends a single "type"
     * key.
     */
    public static void setAlertInfos(String alertType, String email1, String email2, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/agendaImmo/alert/settings/create";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        if (alertType != null)
            postData.put("type", alertType);
        if (email1 != null)
            postData.put("email1", email1);
        if (email2 != null)
            postData.put("email2", email2);
        apiClient.post(api, "setAlertInfos", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The contact cache is cleared before the request starts, so it is cleared even if the list
     * request fails. The next getContact always fetches again.
     */
    public static void getCollectList(Callback<ArrayList<ImmoCollect>> callback) {
        collectContact = null;
        String api = Config.getBaseURL() + "/applications/mortgage/collect/list";
        BREDVolleyApiClient.getInstance().get(api, "getCollectList", new Callback<JSONArray>() {
            @Override
            public void success(JSONArray data) {
                ArrayList<ImmoCollect> immoCollects = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ImmoCollect>>() {}.getType());
                callback.success(immoCollects);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    public static void getCollectDocs(String dossierId, boolean refresh, Callback<ArrayList<ImmoCollectDoc>> callback) {
        // Served from the cache only when refresh is false, documents are cached, and numeroFolder
        // equals dossierId ignoring case. For example, numeroFolder "ab1" with dossierId "AB1" is
        // a hit. A fetch replaces the cache but does not update numeroFolder.
        if (ImmoCollectDocsSelected != null && !refresh && numeroFolder != null && numeroFolder.equalsIgnoreCase(dossierId)) {
            callback.success(ImmoCollectDocsSelected);
        } else {
            String api = Config.getBaseURL() + "/applications/mortgage/collect/documents/" + dossierId;
            BREDVolleyApiClient.getInstance().get(api, "getCollectDocs", new Callback<JSONArray>() {
                @Override
                public void success(JSONArray data) {
                    ImmoCollectDocsSelected = new Gson().fromJson(data.toString(), new TypeToken<ArrayList<ImmoCollectDoc>>() {}.getType());
                    callback.success(ImmoCollectDocsSelected);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * The delete is sent as an HTTP PUT to a path ending in "/document/delete". Each identifying
     * field is left out of the body when null.
     */
    public static void deleteDocument(String numeroPapillon, String clientLibelle, String dateCreation, String libelle, String referenceDocument, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/mortgage/collect/dossier/" + numeroPapillon + "/document/delete";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        if (clientLibelle != null)
            postData.put("clientLibelle", clientLibelle);
        if (dateCreation != null)
            postData.put("dateCreation", dateCreation);
        if (libelle != null)
            postData.put("libelle", libelle);
        if (referenceDocument != null)
            postData.put("referenceDocument", referenceDocument);
        apiClient.put(api, "deleteDocument", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Marks a required piece as optional or mandatory through the "statut" string. Unlike
     * codeFamille, idPieceReference and numeroPapillon are put into the body even when null.
     */
    public static void setFacultatif(String idPieceReference, String idTiers, String numeroPapillon, String codeFamille, boolean facultatif, Callback<Object> callback) {
        String api = Config.getBaseURL() + "/applications/mortgage/collect/document/facultatif";
        BREDVolleyApiClient apiClient = BREDVolleyApiClient.getInstance();
        HashMap<String, Object> postData = new HashMap<>();
        postData.put("idPieceReference", idPieceReference);
        if (codeFamille != null)
            postData.put("codeFamille", codeFamille);
        postData.put("numeroPapillon", numeroPapillon);
        postData.put("statut", (facultatif ? "FACULTATIF" : "OBLIGATOIRE"));
        // infoTiers is a list holding a single object with the third-party id. If building it
        // throws, the key is left out and the request still goes ahead.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("identifiantTiers", idTiers);
            ArrayList<JSONObject> infoTiers = new ArrayList<>();
            infoTiers.add(jsonObject);
            postData.put("infoTiers", infoTiers);
        } catch (Exception e) {
        }
        apiClient.post(api, "setFacultatif", postData, new Callback<Object>() {
            @Override
            public void success(Object data) {
                callback.success(data);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * The first success is cached, and later calls answer synchronously until getCollectList
     * clears the cache. A failure leaves the cache empty, so the next call tries again.
     */
    public static void getContact(Callback<ImmoCollectContact> callback) {
        if (collectContact != null) {
            callback.success(collectContact);
        } else {
            String api = Config.getBaseURL() + "/applications/mortgage/collect/contact";
            BREDVolleyApiClient.getInstance().get(api, "getContact", new Callback<JSONObject>() {
                @Override
                public void success(JSONObject data) {
                    collectContact = new Gson().fromJson(data.toString(), new TypeToken<ImmoCollectContact>() {}.getType());
                    callback.success(collectContact);
                }

                @Override
                public void failure(BREDError error) {
                    callback.failure(error);
                }
            });
        }
    }

    /**
     * Shows the button once the contact loads, and the click then opens the contact dialog. On
     * failure the button is made INVISIBLE, not GONE, so it keeps its space in the layout.
     */
    public static void displayCallContact(BredAppCompatTextViewV5Regular900 callContactButton, Activity context) {
        ImmoManager.getContact(new Callback<ImmoCollectContact>() {
            @Override
            public void success(ImmoCollectContact contact) {
                callContactButton.setVisibility(View.VISIBLE);
                callContactButton.setOnClickListener(view -> {
                    if (contact != null) {
                        // The message is built as team, a space, then timeslot, with " * :" added
                        // only when a timezone is present. Null fields appear as "null". The phone
                        // number is also concatenated with "", so a null number reaches the dialog
                        // as "null".
                        String message = "N'hésitez pas à contacter nos équipes : " + contact.team + " " + contact.timeslot + (contact.timezone != null ? " * :" : "");
                        AlertDialogBuilder.immoCollectContact(context, "" + contact.phonenumber, message, contact.timezone);
                    }
                });
            }

            @Override
            public void failure(BREDError error) {
                callContactButton.setVisibility(View.INVISIBLE);
            }
        });
    }
}
