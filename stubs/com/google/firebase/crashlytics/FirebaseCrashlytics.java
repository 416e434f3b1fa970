package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for firebase-crashlytics' FirebaseCrashlytics (not served, and its servers can't be
 * reached here): the custom keys and the collection switch are just kept.
 */
public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;
    private final Map<String, String> keys = new HashMap<>();
    private boolean collectionEnabled;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Only in memory, unlike the library, which persists it.
        collectionEnabled = enabled;
    }
}
