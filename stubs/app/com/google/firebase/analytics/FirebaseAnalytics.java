// Stand-in for Firebase Analytics (not served by the registries here): writes each event it is given to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only writes the name and the Bundle's string form to the log, whereas Firebase Analytics
     * itself records the event and sends it to Firebase.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }

    public static class Param {
        public static final String CONTENT_TYPE  = "content_type";
        public static final String CURRENCY      = "currency";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID       = "item_id";
        public static final String ITEM_NAME     = "item_name";
        public static final String ITEM_VARIANT  = "item_variant";
        public static final String METHOD        = "method";
        public static final String PRICE         = "price";
        public static final String QUANTITY      = "quantity";
        public static final String SEARCH_TERM   = "search_term";
        public static final String VALUE         = "value";
    }

    public static class Event {
        public static final String ADD_TO_CART      = "add_to_cart";
        public static final String LOGIN            = "login";
        public static final String REMOVE_FROM_CART = "remove_from_cart";
        public static final String SEARCH           = "search";
        public static final String SHARE            = "share";
        public static final String SIGN_UP          = "sign_up";
    }
}
