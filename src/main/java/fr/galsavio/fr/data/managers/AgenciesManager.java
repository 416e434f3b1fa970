/*
 * Provides bank offices in two ways. The first is a single office fetched by PEO through the
 * Volley client. The second is the full office list: getAgencies(Context, Handler.Callback) stores
 * the context in a static field and starts Task, whose background step runs the static loader and
 * whose result reaches the caller as Message.obj. The loader returns the in-memory list when it is
 * non-empty. Otherwise it reads a disk cache (count, timestamp, serialized objects) and returns
 * that when it is under a day old. Failing both, it downloads JSON over HttpURLConnection, merges
 * it by identifier, rewrites the file and returns the list.
 */
package fr.galsavio.fr.data.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.core.network.BREDError;
import fr.galsavio.fr.core.network.BREDVolleyApiClient;
import fr.galsavio.fr.core.network.Callback;
import fr.galsavio.fr.data.models.BankOffice;
import fr.galsavio.fr.utils.Config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgenciesManager {

    public static String BRED_AGENCY = "/applications/agences/agence/";
    public static String BROADCAST_AGENCIES = "getAgencyByService";

    /**
     * Static and overwritten by each getAgencies call; Task reads it later on its background
     * thread.
     */
    private static Context context;
    public static String FILENAME_AGENCIES = "BREDAgencies";
    /**
     * Server root comes from the system property bank.server.url, falling back to a fixed host,
     * with "/getJSONAgencies" appended. AdvisorManager.getJSONAgencies uses the same address.
     */
    public static String AGENCIES_BASE_URL = System.getProperty("bank.server.url", "https://www.galsavio.fr") + "/getJSONAgencies";
    public static String AGENCIES_UDPATE_PARAM_KEY = "?dateModif=";

    /**
     * Process-wide cache shared by all instances. Once non-empty it is returned without any age
     * check until the process ends.
     */
    private static ArrayList<BankOffice> agencies;
    /**
     * Reset to false on each load. It becomes true only when a cache file was read and is at least
     * a day old. It chooses both the download URL and whether the list is cleared before merging.
     */
    static boolean isUpdate = false;

    public void getAgencies(Context context, Handler.Callback callback) {
        this.context = context;
        new Task(callback).execute();
    }

    public void getAgencyByPeo(String peo, final Callback<BankOffice> callback) {
        String url = Config.getBaseURL() + BRED_AGENCY  + peo;
        BREDVolleyApiClient.getInstance().get(url, BROADCAST_AGENCIES, new Callback<JSONObject>() {

            @Override
            public void success(JSONObject result) {
                BankOffice bankOffice = new BankOffice();
                bankOffice.loadWithJSON(result);
                callback.success(bankOffice);
            }

            @Override
            public void failure(BREDError error) {
                callback.failure(error);
            }
        });
    }

    private static ArrayList<BankOffice> getAgencies(Context context) {

        if (agencies != null && agencies.size() > 0) {
            return agencies;
        }

        // A fresh list replaces an empty cached one, so entries read from disk below go into a new
        // list.
        agencies = new ArrayList();

        long lastUpdate = 0;

        isUpdate = false;

        FileInputStream inputStream;
        try {

            // File layout: an int count, a long save time in milliseconds, then that many
            // serialized BankOffice objects. The writer below must keep the same order.
            inputStream = context.getApplicationContext().openFileInput(FILENAME_AGENCIES);
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            int countAgencies = ois.readInt();
            lastUpdate = ois.readLong();

            for (int i = 0; i < countAgencies; ++i) {
                agencies.add((BankOffice) ois.readObject());
            }

            ois.close();
            inputStream.close();

            long currentTime = System.currentTimeMillis();

            // The limit is 86,400,000 ms, which fits in int arithmetic before the long comparison.
            if (currentTime - lastUpdate < 24 * 60 * 60 * 1000) { // si depuis moins d'un jour (24h)
                return agencies;
            }

            isUpdate = true;

        } catch (IOException e) {
            // no file saved
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            // should never happen
            e.printStackTrace();
        }

        // When the cache is stale, the plain URL is used. When no cache was read, dateModif is
        // built from lastUpdate, which stays 0 if the file was missing, so the date sent is the
        // epoch date in the device's time zone.
        String fullUrlString = AGENCIES_BASE_URL;
        if (isUpdate) {
        } else {
            // On fait un appel en lui indiquant uniquement les agences modifiées depuis la dernière fois
            GregorianCalendar dateDernierUpdate = new GregorianCalendar();
            dateDernierUpdate.setTimeInMillis(lastUpdate);

            String monthNumber = "";
            String dayNumber = "";
            // Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded to two
            // digits, so month 3 and day 5 of year Y give "Y0305".
            if (dateDernierUpdate.get(Calendar.MONTH) + 1 < 10) {
                monthNumber = "0";
            }
            if (dateDernierUpdate.get(Calendar.DAY_OF_MONTH) < 10) {
                dayNumber = "0";
            }

            String dateDernierUpdateStr = dateDernierUpdate.get(Calendar.YEAR) + monthNumber + (dateDernierUpdate.get(Calendar.MONTH) + 1) + dayNumber + dateDernierUpdate.get(Calendar.DAY_OF_MONTH);

            fullUrlString = AGENCIES_BASE_URL + AGENCIES_UDPATE_PARAM_KEY + dateDernierUpdateStr;
        }

        try {

            // Network call on the calling thread. It is reached only from Task's background step.
            String agenciesStringJSON = downloadJSONFile(fullUrlString);
            JSONObject json = new JSONObject(agenciesStringJSON);
            // optJSONArray returns null when the "agencies" key is missing. The toString that
            // follows then throws a NullPointerException, which the generic catch absorbs, so the
            // list is returned as it stood.
            JSONArray agenciesJson = json.optJSONArray("agencies");
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<BankOffice>>() {
            }.getType();
            ArrayList<BankOffice> newAgenciesUpdate = gson.fromJson(agenciesJson.toString(), listType);

            // A full download starts from an empty list, then is cached in memory and saved to disk below.
            if (!isUpdate) {
                // With a stale cache the loaded list is kept, so offices absent from the response
                // survive the merge.
                agencies.clear();
            }

            // A null or empty response skips both merge and save, so the file timestamp is not
            // refreshed.
            if (newAgenciesUpdate != null && newAgenciesUpdate.size() > 0) {

                HashMap<String, BankOffice> agenciesMap = new HashMap<>();

                // Index of current offices by identifier, used to find the entry each update
                // replaces.
                for (BankOffice agency: agencies){
                    agenciesMap.put(agency.identifier, agency);
                }

                // Maintenant on met à jour la liste des agences
                for (BankOffice newAgency : newAgenciesUpdate) {
                    // A replaced office moves to the end of the list. Because its identifier is
                    // then removed from the map, a second update entry with the same identifier is
                    // appended rather than replacing, leaving two offices with that identifier.
                    BankOffice oldAgency = agenciesMap.get(newAgency.identifier);
                    if (oldAgency != null) { // si l'agence est déjà connue, on la remplace simplement
                        agencies.remove(oldAgency);
                        agencies.add(newAgency);
                        agenciesMap.remove(newAgency.identifier);
                    } else {
                        agencies.add(newAgency);
                    }
                }

                // Sauvegarde des données sur le disque
                FileOutputStream outStream;
                // MODE_PRIVATE overwrites the whole file, so it always holds the full merged list,
                // not just the changes.
                outStream = context.getApplicationContext().openFileOutput(FILENAME_AGENCIES, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(outStream);
                oos.writeInt(agencies.size());
                // On va écrire aussi la date de dernier update de liste des agences
                long currentTime = System.currentTimeMillis();
                // The save time written here is what the 24-hour check compares against on the
                // next disk read.
                oos.writeLong(currentTime);

                for (BankOffice agency : agencies) {
                    oos.writeObject(agency);
                }

                oos.close();
                outStream.close();
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        // Returned even after any caught exception, so the caller may get a partial or empty list
        // rather than an error.
        return agencies;
    }

    /**
     * Joins the lines without separators. That is harmless for JSON, but any newlines inside the
     * body are lost.
     */
    private static String downloadJSONFile(String urlString) throws InterruptedException, ExecutionException, IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String line = null;

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }

        return stringBuilder.toString();
    }

    /**
     * Inner, non-static class. It runs the static loader off the main thread and delivers the
     * result through a Handler.Callback.
     */
    private class Task extends AsyncTask<Void, Object, ArrayList<BankOffice>> {
        private Handler.Callback callback;

        public Task(Handler.Callback callback) {
            this.callback = callback;
        }

        @Override
        protected ArrayList<BankOffice> doInBackground(Void... parameter) {
            // Performs the file and network IO on AsyncTask's background thread, using the static
            // context field.
            return getAgencies(context);
        }

        @Override
        protected void onPostExecute(ArrayList<BankOffice> agencies) {
            // Runs on the main thread. The list, possibly empty, travels in Message.obj.
            Message message = Message.obtain();
            message.obj = agencies;
            callback.handleMessage(message);
        }
    }

}
