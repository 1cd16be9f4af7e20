/*
 * Reads the settings asset once, on first use, into a static object and answers typed lookups from
 * it. A missing key gives null, an empty string or false, depending on the getter. An unreadable
 * asset is cached as an empty object, so the single-key getters then return those defaults. Both
 * section lookups need gbsettings_sections to be present, because they read inside it without a
 * null check.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.core.common.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

// The app's settings, shipped in assets/settings.json
public class Settings {

    private static JSONObject sSettings;

    private static synchronized JSONObject settings() {
        // Synchronized, so concurrent first calls load the asset only once and all see the same
        // object.
        if (sSettings == null) {
            sSettings = Utils.getJsonFromAsset("settings.json");
        }
        return sSettings;
    }

    public static String getGbsettingsFlurry() {
        return settings().optString("gbsettings_flurry", null);
    }

    public static String getGbsettingsGoogleconversionid() {
        return settings().optString("gbsettings_googleconversionid", null);
    }

    public static String getGbsettingsGoogleconversionpagesviewsandroid() {
        return settings().optString("gbsettings_googleconversionpagesviewsandroid", null);
    }

    public static String getGbsettingsSectionsTitle(String sectionId) {
        // An unknown sectionId gives an empty string, and so does a section that has no title.
        JSONObject section = settings().optJSONObject("gbsettings_sections").optJSONObject(sectionId);
        return section != null ? section.optString("title") : "";
    }

    // The commerce section that holds the collection
    public static String getCommerceSectionId(String collectionId) {
        JSONObject sections = settings().optJSONObject("gbsettings_sections");
        // The first section found that lists the collection wins; when a collection is in two
        // sections, the result depends on the order of the keys.
        for (Iterator<String> ids = sections.keys(); ids.hasNext(); ) {
            String sectionId = ids.next();
            // A section without a collections array is skipped by the null check in the loop.
            JSONArray collections = sections.optJSONObject(sectionId).optJSONArray("collections");
            for (int i = 0; collections != null && i < collections.length(); i++) {
                // Entries are compared as strings, so a numeric entry 42 matches the id "42".
                if (collections.optString(i).equals(collectionId)) {
                    return sectionId;
                }
            }
        }
        return null;
    }

    public static String getGbsettingsUsersApi() {
        return settings().optString("gbsettings_users_api");
    }

    public static boolean getGbsettingsCommerceActivated() {
        // A missing value reads as false; optBoolean also accepts the string "true".
        return settings().optBoolean("gbsettings_commerce_activated");
    }

    public static String getGbsettingsCommerceCurrency() {
        return settings().optString("gbsettings_commerce_currency", null);
    }

    public static String getGbsettingsCommerceApiUrl() {
        return settings().optString("gbsettings_commerce_api_url");
    }

    public static boolean getGbsettingsExternalstatsActivated() {
        return settings().optBoolean("gbsettings_externalstats_activated");
    }
}
