/*
 * Mutable holder for one HTTP answer, filled through setters: status code, body stream, response
 * headers and Last-Modified time. is2XX reads the stored code, so a result that was never given a
 * code counts as 0 and as not successful.
 */
package com.obvizo.v2.core.common.utils.network;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HttpResult {

    private int                       mHTTPCode;
    /**
     * Callers read this stream; nothing here reads it or closes it.
     */
    private InputStream               mDownloadStream;
    private Map<String, List<String>> mHeaders;
    private long                      mLastModifiedTimestamp;

    public int getHTTPCode() {
        return mHTTPCode;
    }

    public void setHTTPCode(int httpCode) {
        mHTTPCode = httpCode;
    }

    public InputStream getDownloadStream() {
        return mDownloadStream;
    }

    public void setDownloadStream(InputStream downloadStream) {
        mDownloadStream = downloadStream;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        mHeaders = headers;
    }

    // In seconds
    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }

    public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public boolean is2XX() {
        // 200 and 299 pass; 199 and 300 do not.
        return mHTTPCode >= 200 && mHTTPCode < 300;
    }
}
