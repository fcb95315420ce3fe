/*
 * Tests the app's HTTP layer against a local HttpServer on a free loopback port. Each handler
 * records what arrived in the shared map seen, and the test then checks the request's method, body
 * and headers or how the reply is handled. It also checks ParamUtils' sign over a param map, and
 * that image fetchers cut off mid-body leave nothing in the cache. startServer runs before each
 * test and stopServer after it, so no server outlives its test.
 */
package com.lorsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorsanor.net.HttpHelper;
import com.lorsanor.net.PhotoNet;
import com.lorsanor.service.LuckyService;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.MD5;
import com.lorsanor.utils.ParamUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The request the app's HTTP layer sends, as a server receives it, and ParamUtils' sign. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread and read once getHtml has returned; each request
     * overwrites the previous values.
     */
    private final Map<String, String> seen = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            seen.put("method", exchange.getRequestMethod());
            seen.put("body", body.toString(StandardCharsets.UTF_8.name()));
            // getFirst gives null when the header is absent, and HashMap stores that null, which
            // the second call's check relies on.
            seen.put("sign", exchange.getRequestHeaders().getFirst("sign"));
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] reply = "{\"ret_code\":0}".getBytes(StandardCharsets.UTF_8);
            // The reply length is known, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/login";
    }

    @Test
    public void postSendsSortedFormBodyAndSignHeader() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("username", "张三");
        params.put("app_ver", 1);
        params.put("password", null);
        String reply = new HttpHelper().getHtml(url(), params, "abc");

        assertEquals("{\"ret_code\":0}", reply);
        assertEquals("POST", seen.get("method"));
        // Keys arrive sorted although they were inserted as username, app_ver, password; the null
        // password is sent as unknown, and the non-ASCII value is expected as is.
        assertEquals("app_ver=1&password=unknown&username=张三", seen.get("body"));
        assertEquals("abc", seen.get("sign"));
        assertEquals("application/x-www-form-urlencoded", seen.get("type"));

        new HttpHelper().getHtml(url(), params, null);
        assertNull(seen.get("sign"));
    }

    @Test
    public void errorStatusReadsAsNoReply() {
        server.removeContext("/");
        server.createContext("/", exchange -> {
            // A length of -1 sends no body, and getHtml turns the 500 into an empty string.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        assertEquals("", new HttpHelper().getHtml(url(), new HashMap<>(), null));
    }

    @Test
    public void signCoversEveryParamWhateverTheirOrder() {
        Map<String, Object> params = ParamUtils.getParams(RuntimeEnvironment.getApplication());
        params.put("username", "u1");
        params.put("password", "p1");
        Map<String, Object> reordered = new LinkedHashMap<>();
        reordered.put("password", "p1");
        // putAll leaves password in first place, so reordered holds the same entries in a
        // different iteration order.
        reordered.putAll(params);
        String sign = ParamUtils.buildSign(params);

        // 32 lowercase hex digits, the shape of an MD5 hex digest.
        assertTrue(sign.matches("[0-9a-f]{32}"));
        assertEquals(sign, ParamUtils.buildSign(reordered));
        params.put("password", "p2");
        assertNotEquals(sign, ParamUtils.buildSign(params));
        assertEquals("com.lorsanor", params.get("app"));
        assertEquals("lorsanor", params.get("chan"));
    }

    @Test
    public void anImageCutShortIsNotKeptInTheCache() throws Exception {
        server.removeContext("/");
        server.createContext("/", exchange -> {
            // A length of 0 means a chunked body, and throwing after ten bytes drops the
            // connection before the final chunk, so the client's read fails.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.jpg";
        // A second failure shows the partial file was not cached and served as a hit.
        for (int i = 0; i < 2; i++) { // the second try downloads again
            assertThrows(IOException.class, () -> LuckyService.getImage(activity, url));
            assertThrows(IOException.class, () -> PhotoNet.getImage(activity, url));
        }
        // Matching on the prefix also finds temporary files named after the final one.
        String name = MD5.getMD5(url) + ".jpg"; // neither it nor a part of it is left
        assertEquals(0, Global.getInstance(activity).getCache().list((dir, n) -> n.startsWith(name)).length);
    }
}
