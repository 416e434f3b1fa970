package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for play-services-analytics' GoogleAnalytics (its served versions need
 * play-services-analytics-impl, which is not served; the collection servers can't be reached
 * here): hands out the trackers, which keep their hits.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
