/*
 * Performs blocking HTTP requests through HttpURLConnection for GET, form-encoded POST, multipart
 * file upload, JSON POST and JSON DELETE. Each call returns an HttpResult holding the status code,
 * the response headers, the Last-Modified time in seconds and the response stream. Every request
 * method sets up its connection with the same timeouts, charset header and GBPlatform version
 * header. Each one registers the connection in a shared map keyed by URL, so
 * disconnectHTTPConnection can abort it from another thread, and removes that entry before
 * returning. Redirects with status 301, 302 or 303 are followed at most three times. Errors are
 * logged rather than thrown, so the caller gets back a result holding only the fields set before
 * the failure.
 */
package com.obvizo.v2.core.common.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.MutableLiveData;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used as one process-wide instance reached through instance(). The only state it keeps across
 * requests is the pending-connection map and the connectivity LiveData, so concurrent callers on
 * different threads share both.
 */
public class GBNetworkManager extends GBAbstractNetworkManager {

    private static final String    TAG     = "GBNetworkManager";
    /**
     * Created lazily on the first call to instance() and never replaced after that.
     */
    private static GBNetworkManager instance;

    /**
     * Maps each in-flight request URL, including any query string, to its open connection. It is
     * wrapped with synchronizedMap because requests register and remove entries on their own
     * threads while disconnectHTTPConnection reads it from another. A second request to the same
     * URL replaces the first one's entry.
     */
    private Map<String, HttpURLConnection> mMapPendingRequests       = Collections.synchronizedMap(new HashMap<String, HttpURLConnection>());
    /**
     * Only the constructor in this class sets it, posting true. isNetworkAvailable works
     * independently of it.
     */
    public MutableLiveData<Boolean>        mHasNetworkConnectionLiveData = new MutableLiveData<>();

    /**
     * The method is synchronized, so two threads calling it at the same moment cannot each create
     * their own instance.
     */
    public synchronized static GBNetworkManager instance() {
        if (instance == null) {
            instance = new GBNetworkManager();
        }
        return instance;
    }

    private GBNetworkManager() {
        // postValue is used instead of setValue because LiveData only accepts setValue on the main
        // thread, and the first instance() call may come from a background thread.
        mHasNetworkConnectionLiveData.postValue(true);
    }

    /**
     * Logs the request before connect() is called. HttpURLConnection.getRequestProperties throws
     * IllegalStateException once the connection is open, so every caller logs first.
     */
    private static void logRequest(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();
        sb.append("[Request URL] ").append(connection.getURL()).append("\n");
        for (String headerKey : connection.getRequestProperties()
                                          .keySet()) {
            sb.append("[Request header] ").append(headerKey)
                    .append(": ").append(connection.getRequestProperty(headerKey)).append("\n");
        }
        sb.append("[Request method] ").append(connection.getRequestMethod()).append("\n");
        GBLog.v(TAG, sb.toString());
    }

    /**
     * HttpURLConnection reports the status line under a null key, so the first logged header
     * usually reads "null: HTTP/1.1 200 OK".
     */
    private static void logResponse(HttpURLConnection connection) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String headerKey : connection.getHeaderFields()
                                          .keySet()) {
            sb.append("[Response header] ").append(headerKey)
                    .append(": ").append(connection.getHeaderField(headerKey)).append("\n");
        }
        sb.append("[Response code] ").append(connection.getResponseCode()).append("\n");
        GBLog.v(TAG, sb.toString());
    }

    /**
     * Logs only the status code, because the error body is left in the stream that is handed to
     * the caller.
     */
    private static void logErrorResponse(HttpURLConnection connection) throws IOException {
        GBLog.e(TAG, "[Response code] " + connection.getResponseCode() + "\n");
    }

    /**
     * Sends no extra headers; the -1 timeout selects the default read timeout of 7000 ms used by
     * the full overload.
     */
    public HttpResult get(String url, Map<String, String> params) {
        return get(url, params, null, -1);
    }

    /**
     * Appends params to the URL as a query string, opens and configures the connection, follows up
     * to three redirects, and then fills the result from the last response. A timeout of -1 means
     * 7000 ms; any other value is passed directly to setReadTimeout in milliseconds.
     */
    public HttpResult get(String url, Map<String, String> params, Map<String, String> headers, int timeout) {
        HttpURLConnection connection;
        // Holds the URL under which the connection is registered, so the removal at the end uses
        // the same key even when a query string is appended.
        String finalUrl = url;
        HttpResult result = new HttpResult();
        GBLog.d(TAG, url);

        try {

            Iterator<Map.Entry<String, String>> iterator;
            if (params != null && !params.isEmpty()) {

                iterator = params.entrySet()
                                 .iterator();
                StringBuilder sb = new StringBuilder(url.contains("?") ? "&" : "?");
                while (iterator.hasNext()) {
                    Map.Entry<String, String> param = iterator.next();
                    String value = param.getValue() != null ? param.getValue() : "";


                    // A value containing both braces is expanded into repeated keys. For example,
                    // ids="{1,2}" produces "ids=1&ids=2". Braces are stripped from anywhere in the
                    // value and spaces are kept, so "{1, 2}" encodes its second item as "+2".
                    if (value.contains("{") && value.contains("}")) {
                        String[] paramsTab = value
                                .replace("{", "")
                                .replace("}", "")
                                .split(",");
                        for (int i = 0; i < paramsTab.length; i++) {
                            sb.append(param.getKey())
                              .append('=')
                              .append(URLEncoder.encode(paramsTab[i], "UTF-8"));
                            // This adds separators only between the repeated pairs of one key; the
                            // separator after the whole entry is added below.
                            if (i + 1 < paramsTab.length) {
                                sb.append('&');
                            }
                        }
                    }
                    else {
                        sb.append(param.getKey())
                          .append('=')
                          .append(URLEncoder.encode(value, "UTF-8"));
                    }
                    // A separator is written only when another entry follows, so the query never
                    // ends in '&'. A null value is sent as an empty "key=".
                    if (iterator.hasNext()) {
                        sb.append('&');
                    }
                }
                // The URL with the query string becomes both the request target and the
                // pending-map key.
                url = url.concat(sb.toString());
                finalUrl = url;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection is registered before it connects, so disconnectHTTPConnection can
            // abort it while it is still connecting or waiting for the response.
            registerPendingHTTPConnection(url, connection);
            // The read timeout defaults to 7000 ms when timeout is -1, and the connect timeout is
            // fixed at 5000 ms.
            connection.setReadTimeout(timeout != -1 ? timeout : 7000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("Accept-Charset", "utf-8");

            try {
                // Sends "Android/" followed by the app's versionCode. If the package lookup fails,
                // only this header is left out and the request goes on.
                connection.setRequestProperty("GBPlatform", "Android/" + GBApplication.getAppContext()
                                                                                      .getPackageManager()
                                                                                      .getPackageInfo(GBApplication.getAppContext()
                                                                                                                   .getPackageName(),
                                                                                                      0).versionCode);
            }
            catch (Exception e) {
                GBLog.e(TAG, "version code impossible to get", e);
            }

            //write headers
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
        	// Set after the caller's headers, so it replaces any Connection value the caller
        	// supplied.
        	connection.setRequestProperty("Connection", "close");

        	// Logging happens here, before connect(), for the reason given on logRequest.
        	logRequest(connection);

            connection.connect();
            int numberOfRedirects = 0;
            // The counter allows three follow-ups. If the server answers 302 four times in a row,
            // the counter reaches 3 after the third new connection, the loop exits without
            // checking again, and the fourth response, still 302, becomes the result.
            while (numberOfRedirects < 3) {
                int httpResponseCode;
                try {
                    // getResponseCode sends the request and reads the status. If it throws
                    // IOException it is called once more, and a second failure goes to the outer
                    // catch blocks.
                    httpResponseCode = connection.getResponseCode();
                }
                catch (IOException e) {
                    httpResponseCode = connection.getResponseCode();
                }

                // A 200 response falls through to the break below, which leaves the loop with the
                // current connection.
                if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                }
                else if (httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || httpResponseCode == HttpURLConnection.HTTP_MOVED_PERM || httpResponseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // The redirect target gets a new connection configured only with the timeouts,
                    // GET and Accept-Charset. The caller's headers, GBPlatform and "Connection:
                    // close" are not copied to it.
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = (HttpURLConnection) new URL(location).openConnection();
                    connection.setReadTimeout(timeout != -1 ? timeout : 7000);
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setRequestProperty("Accept-Charset", "UTF-8");
                    logRequest(connection);
                    connection.connect();

                    numberOfRedirects++;
                    continue;
                }
                // Any status that is neither 200 nor one of the three redirect codes ends the loop
                // at once.
                break;
            }

            // The same retry-once pattern as above is used, now on the connection that ended the
            // redirect loop.
            try {
                result.setHTTPCode(connection.getResponseCode());
            }
            catch (IOException ioe) {
                result.setHTTPCode(connection.getResponseCode());
            }

            // Every status below 400, including unfollowed 3xx codes such as 304, is treated as
            // success and gets the normal input stream.
            if (connection.getResponseCode() < 400) {
                logResponse(connection);
                result.setDownloadStream(connection.getInputStream());
                result.setHeaders(connection.getHeaderFields());
                String lastModified = connection.getHeaderField("Last-Modified");
                if (Utils.isStringValid(lastModified)) {
                    // Utils.parseDate parses the header with the formats listed in
                    // CommonConstants, and the result is converted from milliseconds to seconds.
                    // For example, 1700000000000 ms becomes 1700000000.
                    result.setLastModifiedTimestamp(Utils.parseDate(lastModified, CommonConstants.NETWORK_FORMATERS)
                                                                .getTime() / 1000);
                }
            }
            else {
                logErrorResponse(connection);
                // A status of 400 or higher gives the caller the error stream. That stream has no
                // headers or Last-Modified time attached, and HttpURLConnection returns null for
                // it when the server sent no body.
                result.setDownloadStream(connection.getErrorStream());
            }
        }
        catch (InterruptedIOException ie) {
            // Socket timeouts are subclasses of InterruptedIOException, so they also end up here
            // and are logged as an interruption. The result's HTTP code is then not set.
            GBLog.i(TAG, String.format("Request was interrupted (%s). Abort.", finalUrl));
        }
        catch (Exception e) {
            GBLog.e(TAG, "Error while performing GET", e);
        }


        // Runs on success and after every caught failure, so the map never keeps an entry for a
        // finished GET.
        mMapPendingRequests.remove(finalUrl);

        return result;

    }

    /**
     * Goes through the urlEncode overload with the 7000 ms default read timeout and no custom
     * headers.
     */
    public HttpResult post(String url, Map<String, String> params) {
        return post(url, params, -1);
    }

    /**
     * Sends a form body with the caller's headers by passing through doRequest with method POST
     * and a redirect count of zero.
     */
    public HttpResult post(String url, Map<String, String> params, Map<String, String> headers, int timeout) {
        return post(url, params, headers, timeout, 0);
    }

    /**
     * Carries the redirect count; it is also the path that redirects from doRequest come back
     * through.
     */
    private HttpResult post(String url, Map<String, String> urlParameters, Map<String, String> headers, int timeout, int numberFollowRedirects) {
        return doRequest(DoRequestMethod.POST, url, urlParameters, headers, timeout, numberFollowRedirects);
    }

    /**
     * Writes the parameters as a URL-encoded form body. Then it either follows a redirect by
     * calling again or fills the result from the response.
     */
    private HttpResult doRequest(DoRequestMethod requestMethod, String url, Map<String, String> urlParameters, Map<String, String> headers, int timeout, int numberFollowRedirects) {
        HttpURLConnection connection;
        HttpResult result = new HttpResult();
        GBLog.d(TAG, url);

        try {

            /**
             * Connection preparation
             */
            connection = (HttpURLConnection) new URL(url).openConnection();
            registerPendingHTTPConnection(url, connection);
            connection.setReadTimeout(timeout != -1 ? timeout : 7000);
            connection.setConnectTimeout(5000);
            // Goes through the helper so that a method HttpURLConnection rejects is sent as POST
            // with an override header.
            setRequestMethod(connection, requestMethod.name());
            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called, or that call throws.
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            try {
                connection.setRequestProperty("GBPlatform", "Android/" + GBApplication.getAppContext()
                                                                                      .getPackageManager()
                                                                                      .getPackageInfo(GBApplication.getAppContext()
                                                                                                                   .getPackageName(),
                                                                                                      0)
                                                                                      .versionCode);
            }
            catch (Exception e) {
                GBLog.e(TAG, "version code impossible to get", e);
            }

            /**
             * Writing HTTP headers
             */
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
        	// Placed after the caller's headers, so it overrides any Connection value among them.
        	connection.setRequestProperty("Connection", "close");
        	logRequest(connection);



        	/**
             * Writing parameters
             */
            StringBuilder sb = new StringBuilder();
            // Only values are URL-encoded; keys are written exactly as given. An empty or null map
            // leaves the body empty, and its length of zero is still declared.
            if (urlParameters != null && !urlParameters.isEmpty()) {
                Iterator<Map.Entry<String, String>> iterator = urlParameters.entrySet()
                                                                            .iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> param = iterator.next();
                    String value = param.getValue() != null ? param.getValue() : "";
                    sb.append(param.getKey())
                      .append('=')
                      .append(URLEncoder.encode(value, "UTF-8"));
                    if (iterator.hasNext()) {
                        sb.append('&');
                    }
                }
            }

            GBLog.bigString(TAG, sb);
            // With a fixed length declared, the connection streams the body directly without
            // buffering it. The number of bytes written must match this length.
            connection.setFixedLengthStreamingMode(sb.toString()
                                                     .getBytes().length);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(sb.toString());
            writer.flush();
            // Closing the writer finishes the body. After that, getResponseCode below can send the
            // request and read the status.
            writer.close();
            os.close();

            int httpResponseCode;
            try {
                httpResponseCode = connection.getResponseCode();
            }
            catch (IOException e) {
                httpResponseCode = connection.getResponseCode();
            }

            if (httpResponseCode == HttpURLConnection.HTTP_OK) {

            }
            else if (numberFollowRedirects < 3 && (httpResponseCode == HttpURLConnection.HTTP_MOVED_TEMP || httpResponseCode == HttpURLConnection.HTTP_MOVED_PERM || httpResponseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
            	// The recursive call registers and removes the Location URL on its own. It returns
            	// before the removal at the end of this method, so this entry has to be dropped
            	// here.
            	mMapPendingRequests.remove(url);
                // The follow-up goes through post, so it is sent as DoRequestMethod.POST whatever
                // method the first request used. It also re-sends the same parameters and headers
                // with the count raised by one.
                return post(connection.getHeaderField("Location"), urlParameters, headers, timeout, numberFollowRedirects + 1);
            }

            result.setHTTPCode(httpResponseCode);

            // As in get, any status below 400 gets the input stream, headers and Last-Modified
            // time; anything else gets only the error stream.
            if (httpResponseCode < 400) {
                logResponse(connection);
                result.setDownloadStream(connection.getInputStream());
                result.setHeaders(connection.getHeaderFields());
                String lastModified = connection.getHeaderField("Last-Modified");
                if (Utils.isStringValid(lastModified)) {
                    result.setLastModifiedTimestamp(Utils.parseDate(lastModified, CommonConstants.NETWORK_FORMATERS)
                                                                .getTime() / 1000);
                }
            }
            else {
                logErrorResponse(connection);
                result.setDownloadStream(connection.getErrorStream());
            }
        }
        catch (InterruptedIOException ie) {
            GBLog.i(TAG, String.format("Request was interrupted (%s). Abort.", url));
        }
        catch (Exception e) {
            GBLog.e(TAG, "Error while performing POST", e);
        }

        mMapPendingRequests.remove(url);
        return result;

    }

    /**
     * Sends a form body with URL-encoded values and no custom headers.
     */
    public HttpResult post(String url, Map<String, String> params, int timeOut) {
        return post(url, params, timeOut, true);
    }

    /**
     * When urlEncode is false, the values go into the body exactly as given.
     */
    public HttpResult post(String url, Map<String, String> params, int timeOut, boolean urlEncode) {
        return post(url, params, timeOut, urlEncode, 0);
    }

    /**
     * A separate form POST that takes no header map and reports socket timeouts as status 408.
     * Otherwise it builds and sends the request the same way as doRequest.
     */
    private HttpResult post(String url, Map<String, String> params, int timeOut, boolean urlEncode, int numberRedirect) {
        HttpURLConnection connection;
        HttpResult result = new HttpResult();
        GBLog.d(TAG, url);

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            registerPendingHTTPConnection(url, connection);
            connection.setReadTimeout(timeOut != -1 ? timeOut : 7000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            try {
                connection.setRequestProperty("GBPlatform", "Android/" + GBApplication.getAppContext()
                                                                                      .getPackageManager()
                                                                                      .getPackageInfo(GBApplication.getAppContext()
                                                                                                                   .getPackageName(),
                                                                                                      0).versionCode);
            }
            catch (Exception e) {
                GBLog.e(TAG, "version code impossible to get", e);
            }
            connection.setRequestProperty("Connection", "close");

        	logRequest(connection);

            StringBuilder sb = new StringBuilder();
            if (params != null && !params.isEmpty()) {
                Iterator<Map.Entry<String, String>> iterator = params.entrySet()
                                                                     .iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> param = iterator.next();
                    String value = (param.getValue() != null ? param.getValue() : "");

                    // For example, the value "a b&c" is sent as "a+b%26c" when encoding is on, and
                    // unchanged when it is off. In the second case any '&' or '=' inside the value
                    // splits it into extra fields.
                    if (urlEncode) {
                        value = URLEncoder.encode(value, "UTF-8");
                    }

                    sb.append(param.getKey())
                      .append('=')
                      .append(value);
                    if (iterator.hasNext()) {
                        sb.append('&');
                    }
                }
            }
            GBLog.bigString(TAG, sb);

            // The declared length comes from the body string's bytes and must match what the UTF-8
            // writer then sends.
            connection.setFixedLengthStreamingMode(sb.toString()
                                                     .getBytes().length);
            OutputStream os = connection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(sb.toString());
            writer.flush();
            writer.close();
            os.close();

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            }
            catch (IOException e) {
                responseCode = connection.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {

            }
            else if (numberRedirect < 3 && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                mMapPendingRequests.remove(url);
                // Passes urlEncode on unchanged, so the redirected request builds the same body.
                return post(connection.getHeaderField("Location"), params, timeOut, urlEncode, numberRedirect + 1);
            }

            result.setHTTPCode(responseCode);

            if (responseCode < 400) {
                logResponse(connection);
                result.setDownloadStream(connection.getInputStream());
                result.setHeaders(connection.getHeaderFields());
                String lastModified = connection.getHeaderField("Last-Modified");
                if (Utils.isStringValid(lastModified)) {
                    result.setLastModifiedTimestamp(Utils.parseDate(lastModified, CommonConstants.NETWORK_FORMATERS)
                                                                .getTime() / 1000);
                }
            }
            else {
                logErrorResponse(connection);
                result.setDownloadStream(connection.getErrorStream());
            }
        }
        catch (SocketTimeoutException ste) {
            // This catch must come before the InterruptedIOException catch, because
            // SocketTimeoutException is its subclass. It is the only path in this class that sets
            // a status code (408) without a response.
            GBLog.e(TAG, "Error while performing POST", ste);
            result.setHTTPCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        catch (InterruptedIOException ie) {
            // Other interrupted I/O, such as a connection aborted through
            // disconnectHTTPConnection, is logged at info level and leaves the HTTP code unset.
            GBLog.i(TAG, String.format("Request was interrupted (%s). Abort.", url));
        }
        catch (Exception e) {
            GBLog.e(TAG, "Error while performing POST", e);
        }

        mMapPendingRequests.remove(url);

        return result;
    }

    /**
     * URL-encodes the text field values by default before putting them in the multipart body.
     */
    public HttpResult postWithGBFileToUpload(String url, Map<String, String> params, int timeOut, String name, GBFileToUpload fileToUpload) {
        return postWithGBFileToUpload(url, params, timeOut, name, fileToUpload, true);
    }

    public HttpResult postWithGBFileToUpload(String url, Map<String, String> params, int timeOut, String name, GBFileToUpload fileToUpload, boolean urlEncode) {
        return postWithGBFileToUpload(url, params, timeOut, name, fileToUpload, urlEncode, 0);
    }

    /**
     * Sends each entry of params as a text part and fileToUpload as one binary part named name,
     * using a multipart/form-data body. Redirects are followed by calling again, at most three
     * times.
     */
    private HttpResult postWithGBFileToUpload(String url, Map<String, String> params, int timeOut, String name, GBFileToUpload fileToUpload, boolean urlEncode, int numberRedirectionDone) {
        HttpURLConnection connection;
        HttpResult result = new HttpResult();
        GBLog.d(TAG, url);

        try {
            String boundary = Long.toHexString(System.currentTimeMillis()) + "**********"; // Boundary derived from the current time.
            String CRLF = "\r\n"; // Line separator required by multipart/form-data.
            String charset = "utf-8";

            connection = (HttpURLConnection) new URL(url).openConnection();
            registerPendingHTTPConnection(url, connection);
            connection.setReadTimeout(timeOut != -1 ? timeOut : 7000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            // The boundary in this header must be the same string that separates the parts in the
            // body below.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            try {
                connection.setRequestProperty("GBPlatform", "Android/" + GBApplication.getAppContext()
                                                                                      .getPackageManager()
                                                                                      .getPackageInfo(GBApplication.getAppContext()
                                                                                                                   .getPackageName(),
                                                                                                      0).versionCode);
            }
            catch (Exception e) {
                GBLog.e(TAG, "version code impossible to get", e);
            }
            connection.setRequestProperty("Connection", "close");

        	logRequest(connection);

            // Chunked mode lets the body be streamed without knowing its total size first, which
            // matters because the file is written straight from fileToUpload.
            connection.setChunkedStreamingMode(1024);


            OutputStream output = connection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true); // true = autoFlush, important!

            // Send normal param.

            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each text part is written as a boundary line, a Content-Disposition line
                // carrying the key, a text/plain charset line, a blank line, and then the value.
                writer.append("--" + boundary)
                      .append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"" + param.getKey())
                      .append("\"")
                      .append(CRLF);
                writer.append("Content-Type: text/plain; charset=")
                      .append(charset)
                      .append(CRLF);
                String value = (param.getValue() != null) ? param.getValue() : "";

                // When urlEncode is true, the value inside the part is still URL-encoded, even
                // though multipart bodies carry text as is.
                if (urlEncode) {
                    value = URLEncoder.encode(value, "UTF-8");
                }

                writer.append(CRLF)
                      .append(value)
                      .append(CRLF)
                      .flush();
            }

            // Send file.

            writer.append("--" + boundary)
                  .append(CRLF);
            // The file part uses the name argument as the field name and
            // fileToUpload.getFileName() as the filename the server receives.
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileToUpload.getFileName() + "\"")
                  .append(CRLF);
            // The MIME type is guessed by URLConnection from the file name's extension only.
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileToUpload.getFileName()))
                  .append(CRLF);
            writer.append("Content-Transfer-Encoding: binary")
                  .append(CRLF);
            // The flush here puts the part headers on the stream before the file bytes are written
            // directly to output.
            writer.append(CRLF)
                  .flush();

            // The file bytes go straight to the raw stream, bypassing the character writer, so
            // they are not re-encoded as text.
            fileToUpload.writeDataToOutputStream(output);

            output.flush(); // Important before continuing with writer!

            writer.append(CRLF)
                  .flush();
            // The trailing "--" after the boundary marks the last part of the body.
            writer.append("--" + boundary + "--")
                  .append(CRLF)
                  .flush();
            // Closing the writer also closes output, which ends the chunked body. Only after that
            // is the response code read.
            writer.close();

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            }
            catch (IOException e) {
                responseCode = connection.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {

            }
            else if (numberRedirectionDone < 3 && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
            	mMapPendingRequests.remove(url);
                // The redirected upload writes the file again, so fileToUpload must be able to
                // write its data more than once.
                return postWithGBFileToUpload(connection.getHeaderField("Location"), params, timeOut, name, fileToUpload, urlEncode, numberRedirectionDone + 1);
            }

            result.setHTTPCode(responseCode);

            if (responseCode < 400) {
                logResponse(connection);
                result.setDownloadStream(connection.getInputStream());
                result.setHeaders(connection.getHeaderFields());

                String lastModified = connection.getHeaderField("Last-Modified");
                if (Utils.isStringValid(lastModified)) {
                    result.setLastModifiedTimestamp(Utils.parseDate(lastModified, CommonConstants.NETWORK_FORMATERS)
                                                                .getTime() / 1000);
                }
            }
            else {
                logErrorResponse(connection);
                result.setDownloadStream(connection.getErrorStream());
            }
        }
        catch (InterruptedIOException ie) {
            GBLog.i(TAG, String.format("Request was interrupted (%s). Abort.", url));
        }
        catch (Exception e) {
            GBLog.e(TAG, "Error while performing GET", e);
        }


        mMapPendingRequests.remove(url);

        return result;

    }

    /**
     * Sends the JSON as a POST with no custom headers and the 7000 ms default read timeout.
     */
    public HttpResult postWithJson(String url, JSONObject jsonObject) {
        return postWithJson(url, jsonObject, null, -1, 0, "POST");
    }

    public HttpResult postWithJson(String url, JSONObject jsonObject, Map<String, String> headers, int timeOut) {
        return postWithJson(url, jsonObject, headers, timeOut, 0, "POST");
    }

    /**
     * Sends the JSON text as the request body with Content-Type application/json. It uses the
     * given method and follows redirects by calling itself with the same method.
     */
    private HttpResult postWithJson(String url, JSONObject jsonObject, Map<String, String> headers, int timeOut, int numberFollowRedirects, String method) {
        HttpURLConnection connection;
        HttpResult result = new HttpResult();
        GBLog.d(TAG, url);

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            registerPendingHTTPConnection(url, connection);
            connection.setReadTimeout(timeOut != -1 ? timeOut : 7000);
            connection.setConnectTimeout(5000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The method string goes through the helper, so a method HttpURLConnection rejects
            // falls back to POST with an override header.
            setRequestMethod(connection, method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            try {
                connection.setRequestProperty("GBPlatform", "Android/" + GBApplication.getAppContext()
                                                                                      .getPackageManager()
                                                                                      .getPackageInfo(GBApplication.getAppContext()
                                                                                                                   .getPackageName(),
                                                                                                      0).versionCode);
            }
            catch (Exception e) {
                GBLog.e(TAG, "version code impossible to get", e);
            }

            //write headers
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            connection.setRequestProperty("Connection", "close");

        	logRequest(connection);

            // A null JSONObject is sent as "{}" rather than an empty body.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            GBLog.d(TAG, "[Request params] " + jsonObject.toString());

            // The body string is serialised once for the length and again for the write. Both
            // calls produce the same text because the object is not changed in between.
            connection.setFixedLengthStreamingMode(jsonObject.toString()
                                                             .getBytes().length);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            os.close();


            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            }
            catch (IOException e) {
                responseCode = connection.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {

            }
            else if (numberFollowRedirects < 3 && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
            	mMapPendingRequests.remove(url);
                // Unlike doRequest, the original method is passed on, so the redirected request
                // keeps its verb.
                return postWithJson(connection.getHeaderField("Location"), jsonObject, headers, timeOut, numberFollowRedirects + 1, method);
            }

            result.setHTTPCode(responseCode);



            if (responseCode < 400) {
                logResponse(connection);
                result.setDownloadStream(connection.getInputStream());
                result.setHeaders(connection.getHeaderFields());
                String lastModified = connection.getHeaderField("Last-Modified");
                if (Utils.isStringValid(lastModified)) {
                    result.setLastModifiedTimestamp(Utils.parseDate(lastModified, CommonConstants.NETWORK_FORMATERS)
                                                                .getTime() / 1000);
                }
            }
            else {
                logErrorResponse(connection);
                result.setDownloadStream(connection.getErrorStream());
            }
        }
        catch (InterruptedIOException ie) {
            GBLog.i(TAG, String.format("Request was interrupted (%s). Abort.", url));
        }
        catch (Exception e) {
            GBLog.e(TAG, "Error while performing POST", e);
        }

        mMapPendingRequests.remove(url);
        return result;

    }



    /**
     * Starts the redirect count at zero.
     */
    public HttpResult deleteWithJson(String url, JSONObject jsonObject, Map<String, String> headers, int timeOut) {
        return deleteWithJson(url, jsonObject, headers, timeOut, 0);
    }

    /**
     * Sends a JSON body with the DELETE method and follows redirects the same way as postWithJson.
     */
    private HttpResult deleteWithJson(String url, JSONObject jsonObject, Map<String, String> headers, int timeOut, int numberFollowRedirects) {
        HttpURLConnection connection;
        HttpResult result = new HttpResult();
        GBLog.d(TAG, url);

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            registerPendingHTTPConnection(url, connection);
            connection.setReadTimeout(timeOut != -1 ? timeOut : 7000);
            connection.setConnectTimeout(5000);
            // When Utils.hasLollipop_API21 returns false, a POST is sent with
            // X-HTTP-Method-Override: DELETE. Otherwise a real DELETE with a body is sent.
            if (!Utils.hasLollipop_API21()) {
                connection.setRequestProperty("X-HTTP-Method-Override", "DELETE");
                connection.setRequestMethod("POST");
            }
            else {
                connection.setRequestMethod("DELETE");
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            try {
                connection.setRequestProperty("GBPlatform", "Android/" + GBApplication.getAppContext()
                                                                                      .getPackageManager()
                                                                                      .getPackageInfo(GBApplication.getAppContext()
                                                                                                                   .getPackageName(),
                                                                                                      0).versionCode);
            }
            catch (Exception e) {
                GBLog.e(TAG, "version code impossible to get", e);
            }

            //write headers
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            connection.setRequestProperty("Connection", "close");
        	logRequest(connection);

            // As in postWithJson, a missing object becomes "{}".
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }

            GBLog.d(TAG, jsonObject.toString());

            connection.setFixedLengthStreamingMode(jsonObject.toString()
                                                             .getBytes().length);
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            os.close();

            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            }
            catch (IOException e) {
                responseCode = connection.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {

            }
            else if (numberFollowRedirects < 3 && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
            	mMapPendingRequests.remove(url);
                // The redirected request takes the same API check again, so it also goes out as
                // DELETE or as an overridden POST.
                return deleteWithJson(connection.getHeaderField("Location"), jsonObject, headers, timeOut, numberFollowRedirects + 1);
            }

            result.setHTTPCode(responseCode);

            if (responseCode < 400) {
                logResponse(connection);
                result.setDownloadStream(connection.getInputStream());
                result.setHeaders(connection.getHeaderFields());
                String lastModified = connection.getHeaderField("Last-Modified");
                if (Utils.isStringValid(lastModified)) {
                    result.setLastModifiedTimestamp(Utils.parseDate(lastModified, CommonConstants.NETWORK_FORMATERS)
                                                                .getTime() / 1000);
                }
            }
            else {
                logErrorResponse(connection);
                result.setDownloadStream(connection.getErrorStream());
            }
        }
        catch (InterruptedIOException ie) {
            GBLog.i(TAG, String.format("Request was interrupted (%s). Abort.", url));
        }
        catch (Exception e) {
            GBLog.e(TAG, "Error while performing POST", e);
        }

        mMapPendingRequests.remove(url);
        return result;

    }

    /**
     * Reports whether the system's active network is connected at the time of the call. It returns
     * false when the ConnectivityManager service or the active network is missing, and it neither
     * reads nor updates the LiveData field.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) GBApplication.getAppContext()
                                                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            result = networkInfo != null && networkInfo.isConnected();
        }

        return result;
    }

    /**
     * put replaces any earlier connection stored under the same URL, so only the latest request to
     * that URL can be aborted.
     */
    private void registerPendingHTTPConnection(String url, HttpURLConnection connection) {
        mMapPendingRequests.put(url, connection);
    }

    /**
     * Disconnecting closes the socket under a request still running on another thread, so that
     * request's pending read or write fails and it returns through its catch blocks. Unknown URLs
     * are ignored.
     */
    public void disconnectHTTPConnection(String url) {
        HttpURLConnection connection = mMapPendingRequests.get(url);
        if (connection != null) {
            connection.disconnect();
            mMapPendingRequests.remove(url);
            GBLog.d(TAG, "On Disconnecting HTTP Connection: " + url);
        }
    }

    /**
     * HttpURLConnection.setRequestMethod throws ProtocolException for verbs outside its fixed
     * list. For example, PATCH is sent as POST with X-HTTP-Method-Override: PATCH, while PUT is
     * accepted directly.
     */
    private void setRequestMethod(HttpURLConnection conn, String method) throws IOException {
        try {
            conn.setRequestMethod(method);
        }
        catch (ProtocolException e) {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-HTTP-Method-Override", method);
        }
    }

    /**
     * Verbs that doRequest accepts; each name is passed to setRequestMethod as is.
     */
    public enum DoRequestMethod {
        POST, PUT, PATCH
    }

}
