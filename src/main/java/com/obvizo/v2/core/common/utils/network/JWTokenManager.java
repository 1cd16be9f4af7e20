/*
 * Lazily created singleton that keeps the token in a private preferences file, so the token
 * outlives the process. Each read and write opens the file again through the application context.
 */
package com.obvizo.v2.core.common.utils.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvizo.v2.GBApplication;

// The JSON web token of the commerce API, kept in the preferences
public class JWTokenManager {

    private static final String PREFERENCES = "jwtoken_preferences";
    private static final String KEY_TOKEN   = "jwtoken";

    private static JWTokenManager instance;

    public static synchronized JWTokenManager instance() {
        if (instance == null) {
            instance = new JWTokenManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getCurrentJwToken() {
        // Null when no token has been saved, or after cleanToken.
        return preferences().getString(KEY_TOKEN, null);
    }

    public void saveJWTToken(String token) {
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        preferences().edit().putString(KEY_TOKEN, token).apply();
    }

    public void cleanToken() {
        preferences().edit().remove(KEY_TOKEN).apply();
    }
}
