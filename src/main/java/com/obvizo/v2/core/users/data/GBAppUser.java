/*
 * Lazily created singleton that stores the user as one JSON string in a private preferences file
 * and parses it again on each read. save is package-private, so writes come from this package, as
 * GBApiUserManager's do.
 */
package com.obvizo.v2.core.users.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

// The shop customer, as the commerce API last answered it, kept in the preferences
public class GBAppUser {

    private static final String PREFERENCES = "app_user_preferences";
    private static final String KEY_USER    = "user";

    private static GBAppUser instance;

    public static synchronized GBAppUser instance() {
        if (instance == null) {
            instance = new GBAppUser();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + PREFERENCES, Context.MODE_PRIVATE);
    }

    private JSONObject json() {
        try {
            // With no stored user the default "{}" parses to an empty object; a corrupted string
            // is caught below and also reads as empty.
            return new JSONObject(preferences().getString(KEY_USER, "{}"));
        }
        catch (JSONException e) {
            return new JSONObject();
        }
    }

    void save(JSONObject json) {
        preferences().edit().putString(KEY_USER, json.toString()).apply();
    }

    public String getEmail() {
        return json().optString("email", null);
    }

    public boolean isValid() {
        // The user counts as valid once the saved JSON has an "id" key, whatever its value.
        return json().has("id");
    }
}
