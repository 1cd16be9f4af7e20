package com.obvizo.v2.core.common.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GBNetworkManagerTest {

    private HttpServer               server;
    private String                   base;
    private final Map<String, String> received = Collections.synchronizedMap(new LinkedHashMap<>()); // what the last request brought
    private final CountDownLatch     slowRequestArrived = new CountDownLatch(1);
    private final GBNetworkManager   manager = GBNetworkManager.instance();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("query", exchange.getRequestURI().getRawQuery());
            received.put("header", exchange.getRequestHeaders().getFirst("X-Test"));
            received.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
            answer(exchange, 200, "hello");
        });
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/echo?from=redirect");
            answer(exchange, 302, "");
        });
        server.createContext("/missing", exchange -> answer(exchange, 404, "{\"error\":\"nope\"}"));
        server.createContext("/slow", exchange -> {
            slowRequestArrived.countDown();
            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String text(HttpResult result) throws Exception {
        return Utils.getTextFromStream(result.getDownloadStream());
    }

    @Test
    public void getSendsEncodedParametersAndHeadersFollowsRedirectsAndReadsTheAnswer() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "rain & sun");
        params.put("ids", "{4,7}");
        HttpResult result = manager.get(base + "/echo", params, Map.of("X-Test", "yes"), 2000);

        assertEquals(200, result.getHTTPCode());
        assertEquals("hello", text(result));
        assertEquals("q=rain+%26+sun&ids=4&ids=7", received.get("query"));
        assertEquals("yes", received.get("header"));
        assertEquals(1445412480L, result.getLastModifiedTimestamp());
        assertEquals("Wed, 21 Oct 2015 07:28:00 GMT", result.getHeaders().get("Last-modified").get(0));

        HttpResult redirected = manager.get(base + "/redirect", null);
        assertEquals(200, redirected.getHTTPCode());
        assertEquals("from=redirect", received.get("query"));

        HttpResult missing = manager.get(base + "/missing", null);
        assertEquals(404, missing.getHTTPCode());
        assertFalse(missing.is2XX());
        assertEquals("{\"error\":\"nope\"}", text(missing));
    }

    @Test
    public void formPostsInTheirThreeFormsAndA408OnReadTimeOut() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("city", "Newark NJ");
        params.put("unit", "°C");

        assertEquals(200, manager.post(base + "/echo", params).getHTTPCode());
        assertEquals("city=Newark+NJ&unit=%C2%B0C", received.get("body"));
        assertEquals("POST", received.get("method"));

        manager.post(base + "/echo", params, Map.of("X-Test", "form"), 2000);
        assertEquals("form", received.get("header"));
        assertEquals("city=Newark+NJ&unit=%C2%B0C", received.get("body"));

        manager.post(base + "/echo", params, 2000, false);
        assertEquals("city=Newark NJ&unit=°C", received.get("body"));

        assertEquals(408, manager.post(base + "/slow", params, 300).getHTTPCode());
    }

    @Test
    public void jsonPostAndJsonDelete() throws Exception {
        HttpResult posted = manager.postWithJson(base + "/echo", new JSONObject().put("city", "Trenton"));
        assertTrue(posted.is2XX());
        assertEquals("POST", received.get("method"));
        assertEquals("application/json", received.get("type"));
        assertEquals("{\"city\":\"Trenton\"}", received.get("body"));

        HttpResult deleted = manager.deleteWithJson(base + "/echo", new JSONObject().put("id", 3), Map.of("X-Test", "del"), -1);
        assertTrue(deleted.is2XX());
        assertEquals("DELETE", received.get("method"));
        assertEquals("del", received.get("header"));
        assertEquals("{\"id\":3}", received.get("body"));
    }

    @Test
    public void multipartUploadSendsTheFieldsAndTheFile() throws Exception {
        File file = File.createTempFile("radar", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 'X'});

        HttpResult result = manager.postWithGBFileToUpload(base + "/echo", Map.of("station", "KEWR 1"), 2000, "picture", new GBFileToUpload(file));

        assertEquals(200, result.getHTTPCode());
        String body = received.get("body");
        assertTrue(received.get("type").startsWith("multipart/form-data;boundary="));
        assertTrue(body.contains("name=\"station\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nKEWR+1\r\n"));
        assertTrue(body.contains("name=\"picture\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/png"));
        assertTrue(body.contains("\r\n\r\n\u0001\u0002\u0003X\r\n--"));
    }

    @Test
    public void networkStateAndDisconnectionOfAPendingRequest() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.mHasNetworkConnectionLiveData.getValue());
        assertTrue(GBNetworkManager.isNetworkAvailable());

        String url = base + "/slow";
        HttpResult[] result = new HttpResult[1];
        Thread request = new Thread(() -> result[0] = manager.get(url, null, null, 10000));
        request.start();
        assertTrue(slowRequestArrived.await(5, TimeUnit.SECONDS));
        manager.disconnectHTTPConnection(url);
        request.join(2000);
        assertFalse(request.isAlive());
        assertNotEquals(200, result[0].getHTTPCode());

        ConnectivityManager cm = (ConnectivityManager) GBApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(GBNetworkManager.isNetworkAvailable());
    }
}
