/*
 * Builds the commerce API's customer endpoints by adding fixed paths to the API URL from settings.
 * It also builds the JSON bodies, parameter maps and headers those requests send. Nothing is
 * cached: each URL reads the settings value again, and each body is a new object.
 */
package com.obvizo.v2.core.users.data;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.data.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

// URLs and parameters of the commerce API's customer requests
public class GBapiUserCommerceRequestUtils {

    private static String url(String path) {
        // The path is added as it is, so a setting that ends with a slash gives a double slash in
        // the URL.
        return Settings.getGbsettingsCommerceApiUrl() + path;
    }

    private static JSONObject json(String... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        // Each key is paired with the next value, and an odd count drops the last key: ("a", "1",
        // "b") gives {"a":"1"}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // JSONObject.put with a null value removes the key, so a null email or password leaves
            // that field out of the body.
            json.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    public static String getLoginUrl() {
        return url("/customers/login");
    }

    public static JSONObject getJsonParamsForLogin(String email, String password) throws JSONException {
        return json("email", email, "password", password);
    }

    public static String getRegisterUrl() {
        return url("/customers");
    }

    /**
     * The same body as login; only the URL differs.
     */
    public static JSONObject getJsonParamsForRegister(String email, String password) throws JSONException {
        return json("email", email, "password", password);
    }

    public static String getGetUserUrl() {
        return url("/customers/me");
    }

    public static String getPasswordChangeUrl() {
        return url("/customers/me/password");
    }

    public static JSONObject getJsonParamsForPasswordChange(String oldPassword, String newPassword) throws JSONException {
        return json("old_password", oldPassword, "new_password", newPassword);
    }

    public static String getSendForgotMailUrl() {
        return url("/customers/password/forgot");
    }

    public static JSONObject getJsonParamsForSendForgotMailUrl(String email) throws JSONException {
        return json("email", email);
    }

    public static String getLogoutUrl() {
        return url("/customers/logout");
    }

    public static JSONObject getJsonParamsForLogout(String email, String token) throws JSONException {
        return json("email", email, "token", token);
    }

    public static String getRefreshTokenUrl() {
        return url("/customers/token");
    }

    public static Map<String, String> getHttpParamsForRefreshToken(String email, String token) {
        // The same two fields that logout sends as JSON, given here as a map of request parameters
        // instead.
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("token", token);
        return params;
    }

    public static String getRefreshTokenAnonymUrl() {
        return url("/token/anonymous");
    }

    // The anonymous token is given to the app
    public static Map<String, String> getRefreshTokenAnonymHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The value sent is the package name, so every install of the app sends the same one.
        headers.put("X-App-Id", GBApplication.getAppContext().getPackageName());
        return headers;
    }

    public static String getUpdatePushTokenUrl() {
        return url("/customers/me/push_tokens");
    }

    public static JSONObject getJsonParamsForUpdatePushToken(String pushToken) throws JSONException {
        // The platform is fixed to "android" for each push token registered from here.
        return json("push_token", pushToken, "platform", "android");
    }
}
