// Stand-in for Firebase Analytics (an analytics service; its server can't be reached here): keeps the collection
// switch; nothing is logged or sent.
package com.google.firebase.analytics;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
