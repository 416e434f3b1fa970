/*
 * Persists one Banner per account as Gson JSON in a private SharedPreferences file named BANNER_
 * plus the account number, under the key banner. saveBanner writes through the application
 * instance, getSavedBanner reads back with the caller's context, and deleteBanner empties that
 * account's file.
 */
package fr.galsavio.fr.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fr.galsavio.fr.data.models.Banner;
import fr.galsavio.fr.utils.App;

import java.lang.reflect.Type;

public class BannerManager {

    public static void deleteBanner(String accountNumber, Context context) {
        if (context != null && accountNumber != null) {
            // Uses the same file naming as the other two methods, e.g. account 123 uses
            // BANNER_123.
            SharedPreferences sharedPreferences = context.getSharedPreferences("BANNER_" + accountNumber, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                String banner = sharedPreferences.getString("banner", null);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Clears the whole file, not just the banner key; commit writes synchronously, so
                // the deletion is on disk when this returns.
                editor.clear();
                editor.commit();
            }
        }
    }

    public static Banner getSavedBanner(String accountNumber, Context context) {
        Banner banner = null;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("BANNER_" + accountNumber, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                try {
                    String savedBannerString = sharedPreferences.getString("banner", null);

                    if (savedBannerString != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<Banner>() {
                        }.getType();
                        // Any parse failure is swallowed by the catch below, so a corrupt stored
                        // value yields null just like a missing one.
                        banner = gson.fromJson(savedBannerString.toString(), type);
                    }
                }
                catch(Exception e){
                }
            }
        }
        // Null when the context is null, when nothing is stored, or when the stored JSON cannot be
        // parsed.
        return banner;
    }

    public static void saveBanner(Banner banner, String accountNumber) {
        Gson gson = new GsonBuilder().create();
        String bannerString = gson.toJson(banner);

        // Uses the application instance rather than a passed context; a null accountNumber
        // produces the file BANNER_null.
        SharedPreferences sharedPreferences = App.getSharedInstance().getSharedPreferences("BANNER_" + accountNumber, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("banner", bannerString);
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so an immediate getSavedBanner in the same process sees the new banner.
        editor.apply();
    }
}
