/*
 * Each public method wraps one GBNetworkManager call in a Request lambda, so sendWithToken can
 * send it a second time with fresh headers. The token is read from JWTokenManager. Renewal goes
 * through GBApiCommerceUserManager: a logged-in user's token is refreshed, and anyone else gets a
 * new anonymous token.
 */
package com.obvizo.v2.core.common.utils.network;

import com.obvizo.v2.core.users.data.GBApiCommerceUserManager;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

// Requests to the commerce API that carry the current JWT; a refused token is renewed once, then the request is sent again
public class AuthJWTRequests {

    private interface Request {
        HttpResult send(Map<String, String> headers);
    }

    public static HttpResultAuth get(String url, Map<String, String> params) {
        return sendWithToken(headers -> GBNetworkManager.instance().get(url, params, headers, -1));
    }

    public static HttpResultAuth post(String url, JSONObject json) {
        return sendWithToken(headers -> GBNetworkManager.instance().postWithJson(url, json, headers, -1));
    }

    public static HttpResultAuth delete(String url, JSONObject json) {
        return sendWithToken(headers -> GBNetworkManager.instance().deleteWithJson(url, json, headers, -1));
    }

    private static HttpResultAuth sendWithToken(Request request) {
        HttpResult result = request.send(tokenHeaders());
        if (result.getHTTPCode() == HttpURLConnection.HTTP_UNAUTHORIZED && renewToken()) {
            // The headers are rebuilt so the renewed token is read; a second 401 is returned as it
            // is, with no further retry.
            result = request.send(tokenHeaders());
        }
        return new HttpResultAuth(result);
    }

    private static boolean renewToken() {
        GBApiCommerceUserManager userManager = GBApiCommerceUserManager.instance();
        // A false result skips the retry and leaves the first 401 answer in place.
        return userManager.isLoggedIn() ? userManager.doRefreshTokenSync() : userManager.doRefreshAnonymJWToken();
    }

    private static Map<String, String> tokenHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = JWTokenManager.instance().getCurrentJwToken();
        // With no stored token the request carries no Authorization header, and a 401 then leads
        // to renewal like any other.
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }
}
