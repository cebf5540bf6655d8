/*
 * Robolectric tests of the HttpDns plugin and HttpDnsResolver. Before each test, the resolver's
 * static cache is cleared and a fresh MainActivity is started. Plugin methods are then called
 * through App.call, and each test reads either the answer's data or its error message. The tests
 * cover single and batch cache injection, TTL expiry, failover after markFailed, clearing the
 * cache, the failure cool-down, and nativeFetch against a local HTTP server.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        // clearCache is static, so without this call, entries injected in one test would still be
        // there in the next.
        HttpDnsResolver.clearCache();
        activity = App.start();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return App.call(activity, "HttpDns", method, options);
    }

    private JSONObject resolve(String hostname) throws Exception {
        return call("resolve", new JSONObject().put("hostname", hostname)).getJSONObject("data");
    }

    /**
     * Asserts that the call failed before returning error.message, so a success here fails the
     * test.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void injectCacheThenResolve() throws Exception {
        JSONObject injected = call("injectCache",
                new JSONObject().put("hostname", "a.example.com").put("ip", "10.0.0.1").put("ttl", 60));
        assertTrue(injected.getJSONObject("data").getBoolean("success"));

        JSONObject resolved = resolve("a.example.com");
        assertEquals("10.0.0.1", resolved.getString("ip"));
        // A single injected ip is also returned as a one-element ips array.
        assertEquals("[\"10.0.0.1\"]", resolved.getJSONArray("ips").toString());
        assertTrue(resolved.getBoolean("success"));
        // Leaving out ip makes injectCache answer with an error instead of data.
        assertEquals("hostname and ip are required",
                error(call("injectCache", new JSONObject().put("hostname", "a.example.com"))));
    }

    @Test
    public void injectCacheBatchGroupsByHostname() throws Exception {
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("hostname", "b.example.com").put("ip", "10.0.0.1").put("ttl", 1))
                .put(new JSONObject().put("hostname", "b.example.com")
                        .put("ips", new JSONArray().put("10.0.0.2").put("10.0.0.3")).put("ttl", 60))
                .put(new JSONObject().put("hostname", "c.example.com").put("ip", "10.0.1.1").put("ttl", 1));
        JSONObject data = call("injectCacheBatch", new JSONObject().put("entries", entries)).getJSONObject("data");
        // count is 2 because the three entries cover two hostnames: b twice and c once.
        assertEquals(2, data.getInt("count"));

        // Waits 1.1 s, just past the one-second TTL used for c and for b's first entry.
        Thread.sleep(1100);
        // c's one-second entry has expired; b kept the longest TTL of its entries.
        assertFalse(resolve("c.example.com").getBoolean("success"));
        JSONArray ips = resolve("b.example.com").getJSONArray("ips");
        assertEquals(3, ips.length());
        assertEquals("entries array is required", error(call("injectCacheBatch", new JSONObject())));
    }

    @Test
    public void resolveFailsOverAndClearCacheEmptiesIt() throws Exception {
        // An IP literal comes back as its own ip without any cache entry.
        assertEquals("192.168.1.9", resolve("192.168.1.9").getString("ip"));
        HttpDnsResolver.injectCacheMulti("d.example.com", Arrays.asList("10.0.0.1", "10.0.0.2"), 60);
        // The test does not assume which of the two addresses is returned first; it only remembers
        // it.
        String first = resolve("d.example.com").getString("ip");

        HttpDnsResolver.markFailed("d.example.com", first, "timeout");
        JSONObject afterFailure = resolve("d.example.com");
        assertFalse(first.equals(afterFailure.getString("ip")));
        // After the failure, the other address is returned, and ips lists only that remaining
        // address.
        assertEquals(1, afterFailure.getJSONArray("ips").length());

        assertTrue(call("clearCache", new JSONObject()).getJSONObject("data").getBoolean("success"));
        // After clearCache, the hostname has no entry, so resolve reports success false.
        assertFalse(resolve("d.example.com").getBoolean("success"));
    }

    @Test
    public void failedIpReturnsAfterItsCoolDown() {
        long now = System.currentTimeMillis();
        HttpDnsResolver.DnsCacheEntry entry =
                new HttpDnsResolver.DnsCacheEntry(Arrays.asList("10.0.0.1", "10.0.0.2"), now + 60000);
        entry.markFailed("10.0.0.1");
        entry.markFailed("10.0.0.2");
        entry.failedIps.put("10.0.0.2", now - 5 * 60 * 1000 - 1);

        assertEquals("10.0.0.2", entry.getNextAvailableIp());
        // The predicate returns false for a failure time one second before now.
        assertFalse(new CacheEntryPredicate(now).test(Map.entry("10.0.0.1", now - 1000)));
    }

    @Test
    public void nativeFetchAnswersFromTheServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /missing answers 404 with "gone"; every other path answers 200 with "hello".
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "gone" : "hello").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The content length is the exact byte count of the body.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            JSONObject ok = call("nativeFetch", new JSONObject().put("url", base + "/").put("method", "GET")
                    .put("timeoutMs", 5000)).getJSONObject("data");
            assertTrue(ok.getBoolean("ok"));
            assertEquals(200, ok.getInt("status"));
            assertEquals("text/plain", ok.getString("contentType"));
            assertEquals("hello", ok.getString("body"));

            JSONObject missing = call("nativeFetch", new JSONObject().put("url", base + "/missing"))
                    .getJSONObject("data");
            // A 404 still comes back as data, with ok false and the server's body.
            assertFalse(missing.getBoolean("ok"));
            assertEquals("gone", missing.getString("body"));
        } finally {
            // The server is stopped even when an assertion above fails.
            server.stop(0);
        }

        int closedPort;
        // Binding port 0 and then closing the socket gives a port that most likely has no
        // listener, so the connection fails and nativeFetch reports "request failed".
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONObject unreachable = call("nativeFetch",
                new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/")).getJSONObject("data");
        assertFalse(unreachable.getBoolean("ok"));
        assertEquals("request failed", unreachable.getString("error"));
        // Leaving out url is rejected with an error before any request is made.
        assertEquals("url is required", error(call("nativeFetch", new JSONObject())));
    }
}
