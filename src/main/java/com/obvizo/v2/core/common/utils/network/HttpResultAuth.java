package com.obvizo.v2.core.common.utils.network;

import com.obvizo.v2.core.common.utils.Utils;

import org.json.JSONObject;

// The answer of a request that carries the JWT, its body read as JSON
public class HttpResultAuth extends HttpResult {

    private JSONObject mJsonBody;

    HttpResultAuth(HttpResult result) {
        // Only the code is copied; headers and timestamp stay unset.
        setHTTPCode(result.getHTTPCode());
        try {
            // Reads and closes the body. An empty or non-JSON body leaves mJsonBody null.
            mJsonBody = new JSONObject(Utils.getTextFromStream(result.getDownloadStream()));
        }
        catch (Exception e) {
            mJsonBody = null;
        }
    }

    public JSONObject getJsonBody() {
        return mJsonBody;
    }
}
