package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for firebase-dynamic-links' PendingDynamicLinkData: the deep link a dynamic link
 * carries.
 */
public class PendingDynamicLinkData {
    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
