/*
 * Texts are loaded from the asset on the first lookup and then kept in a static object. A missing
 * key gives the default, and each getter here passes an empty one.
 */
package com.obvizo.v2.core.data.languages;

import com.obvizo.v2.core.common.utils.Utils;

import org.json.JSONObject;

// The app's texts, shipped in assets/languages.json
public class Languages {

    private static JSONObject sLanguages;

    public static synchronized String getLanguageByKey(String key, String defaultValue) {
        if (sLanguages == null) {
            // When the asset can't be read, the empty object is cached too, so every lookup
            // returns its default until the process restarts.
            sLanguages = Utils.getJsonFromAsset("languages.json");
        }
        return sLanguages.optString(key, defaultValue);
    }

    public static String getPullToRefreshLoading() {
        return getLanguageByKey("pull_to_refresh_loading", "");
    }

    public static String getShopSuccessSendPassword() {
        return getLanguageByKey("shop_success_send_password", "");
    }

    public static String getSomethingWrongHappened() {
        return getLanguageByKey("something_wrong_happened", "");
    }
}
