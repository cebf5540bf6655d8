/*
 * Exposes a Capacitor plugin named HttpDns that lets the web layer fill, query and clear the
 * in-memory DNS cache held by HttpDnsResolver, set up and read UnifiedWebState, and make plain
 * HTTP requests from native code. The cache methods, except resolve, finish on the calling thread,
 * while resolve does its lookup on a newly started thread. nativeFetch hands its work to a shared
 * thread pool and delivers the result back on the UI thread through resolveOnMainThread. Batch
 * injection groups entries by hostname and then makes one injectCacheMulti call per host, so each
 * host's earlier cached IPs are replaced rather than extended.
 */
package com.dortatec.httpdns;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "HttpDns")
public class HttpDnsPlugin extends Plugin {
    private static final String TAG = "HttpDnsPlugin";
    /**
     * Milliseconds. nativeFetch also uses this value as its default timeoutMs, which it applies to
     * both the connect and the read timeout.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * One pool serves every nativeFetch call on this plugin instance; it creates threads on demand
     * and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @PluginMethod
    public void injectCacheBatch(PluginCall call) {
        try {
            JSONArray entriesArray = call.getArray("entries", null);
            // Without entries the call is rejected and the cache is left untouched.
            if (entriesArray == null) {
                call.reject("entries array is required");
                return;
            }

            // 分组：hostname -> List<IP>
            Map<String, List<String>> multiIpMap = new HashMap<>();
            // hostname -> 最长 TTL
            Map<String, Integer> ttlMap = new HashMap<>();

            for (int i = 0; i < entriesArray.length(); i++) {
                // A non-object element throws and rejects the whole batch; because injection only
                // happens after this loop, nothing from the batch is cached in that case.
                JSONObject entryObj = entriesArray.getJSONObject(i);
                String hostname = entryObj.optString("hostname");
                // A missing or non-numeric ttl falls back to DEFAULT_TTL; a TTL of zero or below
                // is replaced with the default later, inside injectCacheMulti.
                int ttl = entryObj.optInt("ttl", HttpDnsResolver.DEFAULT_TTL);

                // org.json's optString returns an empty string for a missing key, so entries
                // without a hostname are skipped here.
                if (hostname != null && !hostname.isEmpty()) {
                    // 收集所有 IP（支持 ips 数组和单个 ip）
                    List<String> ips = multiIpMap.computeIfAbsent(hostname, k -> new ArrayList<>());

                    // 尝试从 ips 数组获取
                    JSONArray ipsArray = entryObj.optJSONArray("ips");
                    if (ipsArray != null) {
                        for (int j = 0; j < ipsArray.length(); j++) {
                            String ip = ipsArray.optString(j);
                            if (ip != null && !ip.isEmpty()) {
                                ips.add(ip);
                            }
                        }
                    }

                    // 尝试从单个 ip 字段获取
                    String singleIp = entryObj.optString("ip");
                    if (singleIp != null && !singleIp.isEmpty()) {
                        ips.add(singleIp);
                    }

                    // 记录最长 TTL
                    Integer currentTtl = ttlMap.get(hostname);
                    // Keeps the largest TTL seen for the host. If every entry for a host has ttl 0
                    // or less, the result is still replaced with the default later.
                    if (currentTtl == null || ttl > currentTtl) {
                        ttlMap.put(hostname, ttl);
                    }
                }
            }

            // 批量注入缓存 - 每个域名注入所有收集到的 IP
            int successCount = 0;
            for (Map.Entry<String, List<String>> entry : multiIpMap.entrySet()) {
                String hostname = entry.getKey();
                List<String> ips = entry.getValue();
                // Unboxing is safe because the first entry for each hostname always put a value
                // into ttlMap.
                int maxTtl = ttlMap.get(hostname);

                if (!ips.isEmpty()) {
                    HttpDnsResolver.injectCacheMulti(hostname, ips, maxTtl);
                    // Counts hostnames injected, not individual IPs.
                    successCount++;
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("count", successCount);

            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to inject cache: " + e.getMessage());
        }
    }

    @PluginMethod
    public void resolve(PluginCall call) {
        String hostname = call.getString("hostname");
        // Only null is rejected here; an empty hostname reaches the resolver, which returns null,
        // so the call reports success false.
        if (hostname == null) {
            call.reject("hostname is required");
            return;
        }

        // The lookup runs on a fresh thread started from the UI thread. resolve may advance the
        // entry's rotation index or drop an expired entry. An IPv4 literal comes back as ip, but
        // its ips list is empty because nothing is cached for it.
        getActivity().runOnUiThread(() -> new Thread(() -> {
            String ip = HttpDnsResolver.resolve(hostname);
            List<String> ips = HttpDnsResolver.resolveAll(hostname);
            JSObject result = new JSObject();
            result.put("hostname", hostname);
            result.put("ip", ip);
            result.put("ips", new JSArray(ips));
            // success reflects only the single rotated IP, not the ips list.
            result.put("success", ip != null);
            call.resolve(result);
        }).start());
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        // Removes every host's entry, together with its failure marks and rotation position.
        HttpDnsResolver.clearCache();
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    @PluginMethod
    public void injectCache(PluginCall call) {
        String hostname = call.getString("hostname");
        String ip = call.getString("ip");
        // TTL is in seconds; a value of zero or below becomes DEFAULT_TTL inside the resolver.
        Integer ttl = call.getInt("ttl", HttpDnsResolver.DEFAULT_TTL);

        if (hostname == null || ip == null) {
            call.reject("hostname and ip are required");
            return;
        }

        // Replaces any existing entry for the host, which also resets that host's failure marks.
        HttpDnsResolver.injectCache(hostname, ip, ttl);
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    @PluginMethod
    public void configureUnifiedWebState(PluginCall call) {
        try {
            JSArray domains = call.getArray("domains");
            JSArray relatedDomains = call.getArray("relatedDomains");
            // A missing subdomain is forwarded to configure as an empty prefix.
            String prefix = call.getString("subdomain", "");

            // init runs before configure here and again in getUrlWithLastRoute, so each entry
            // point supplies the context itself.
            UnifiedWebState.init(getContext());
            UnifiedWebState.configure(domains, relatedDomains, prefix);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Failed to configure unified web state: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getUrlWithLastRoute(PluginCall call) {
        String baseUrl = call.getString("baseUrl");
        // Whitespace-only values are rejected, but a non-blank value is passed on untrimmed.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            call.reject("baseUrl is required");
            return;
        }

        UnifiedWebState.init(getContext());

        JSObject result = new JSObject();
        result.put("url", UnifiedWebState.buildUrlWithLastRoute(baseUrl));
        // The URL and the route are read in two separate calls.
        result.put("route", UnifiedWebState.getLastRoute());
        call.resolve(result);
    }

    @PluginMethod
    public void nativeFetch(PluginCall call) {
        String urlString = call.getString("url");
        String method = call.getString("method", "GET");
        // timeoutMs is applied to both the connect and the read phase, so a slow request can take
        // up to about twice this value.
        Integer timeoutMs = call.getInt("timeoutMs", CONNECT_TIMEOUT);
        if (urlString == null) {
            call.reject("url is required");
            return;
        }

        // Returns at once; the call is resolved later from a pool thread via performFetch.
        executor.submit(() -> performFetch(method, urlString, timeoutMs, call));
    }

    private void performFetch(String method, String urlString, Integer timeoutMs, PluginCall call) {
        try {
            // Only the method is logged; the URL is not.
            Log.d(TAG, "nativeFetch request: [" + method + "]");
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                // HttpURLConnection follows redirects itself, so the status read below belongs to
                // the final response.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                connection.connect();

                int status = connection.getResponseCode();
                Log.d(TAG, "nativeFetch response: " + status);
                String body = "";
                // For status 400 and above the error stream is read, so the body contains the
                // server's error page. If no error stream is available, the body stays empty.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream != null) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] data = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = stream.read(data)) != -1) {
                        buffer.write(data, 0, bytesRead);
                    }
                    // The body is always decoded as UTF-8, whatever charset the content type
                    // declares.
                    body = buffer.toString("UTF-8");
                    stream.close();
                }
                String contentType = connection.getContentType();
                JSObject result = new JSObject();
                // ok is true for 2xx and 3xx status codes.
                result.put("ok", status >= 200 && status < 400);
                result.put("status", status);
                result.put("contentType", contentType);
                result.put("body", body);
                resolveOnMainThread(call, result);
            } finally {
                // Runs after the result has been posted, and also when reading the response
                // throws.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "nativeFetch failed", e);
            JSObject errorResult = new JSObject();
            errorResult.put("ok", false);
            errorResult.put("error", "request failed");
            resolveOnMainThread(call, errorResult);
        }
    }

    private void resolveOnMainThread(PluginCall call, JSObject result) {
        // getActivity is null when the plugin has no activity; in that case the call is resolved
        // directly from the worker thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.resolve(result));
        } else {
            call.resolve(result);
        }
    }

}
