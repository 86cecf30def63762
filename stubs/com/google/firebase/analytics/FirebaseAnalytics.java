/*
 * Stand-in for Firebase Analytics, which no registry here serves: a plain stand-in with only the
 * members the app calls. It sends nothing anywhere; it only keeps the last screen name and event.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    public static final class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    public String currentScreen;
    public String lastEvent;

    public static FirebaseAnalytics getInstance(Context context) {
        // Returns a new instance on each call, where the library returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }

    public void logEvent(String name, Bundle params) {
        lastEvent = name;
    }
}
