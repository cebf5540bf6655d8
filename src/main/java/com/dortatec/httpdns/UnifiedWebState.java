/*
 * Keeps a shared key-value store, a cookie jar and the last visited route in three
 * SharedPreferences files, and accepts cookies and routes only for URLs whose host falls under the
 * configured domain list. init binds the files and must receive a non-null context before any
 * storage call, or ensureReady throws. configure fills the domain list that isAllowedHost checks
 * by exact match or dot-suffix. Set-Cookie headers are parsed into JSON objects keyed by name,
 * domain and path, then read back as a Cookie header or replayed into the WebView CookieManager.
 * Every public method synchronizes on the class, so all of this static state is read and written
 * under one lock.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView storage, cookie and route state, kept only for allowed domains.
 */
public final class UnifiedWebState {
    private static final String STORAGE_PREFS = "vvs_unified_storage_v1";
    private static final String COOKIE_PREFS = "vvs_unified_cookies_v1";
    private static final String ROUTE_PREFS = "vvs_unified_route_v1";
    private static final String ROUTE_KEY = "last_route";
    private static final String LAST_ALLOWED_URL_KEY = "last_allowed_url";
    private static final String TAG = "UnifiedWebState";
    /**
     * Holds lowercased bare hosts without scheme, port or path. configure rebuilds it from
     * scratch, and it is empty until then, so every host is refused before configure runs.
     */
    private static final Set<String> allowedDomains = new HashSet<>();

    private static Context appContext;
    private static SharedPreferences storagePrefs;
    private static SharedPreferences cookiePrefs;
    private static SharedPreferences routePrefs;

    private UnifiedWebState() {}

    public static synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        // Keeps the application context rather than the caller's, so the static field outlives an
        // Activity and ensureReady can later reopen the preference files from it.
        appContext = context.getApplicationContext();
        storagePrefs = appContext.getSharedPreferences(STORAGE_PREFS, Context.MODE_PRIVATE);
        cookiePrefs = appContext.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        routePrefs = appContext.getSharedPreferences(ROUTE_PREFS, Context.MODE_PRIVATE);
        // Turns on cookie acceptance in the WebView CookieManager so that cookies replayed by
        // syncCookiesToCookieManager are taken.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static synchronized void configure(JSONArray domains, JSONArray relatedDomains, String prefix) {
        // Clearing first makes configure a full replacement: domains from an earlier call that are
        // absent now stop matching.
        allowedDomains.clear();
        addDomains(domains, prefix);
        // Related domains get no prefixed variant; only the primary list is widened.
        addDomains(relatedDomains, null);
        Log.d(TAG, "Configured " + allowedDomains.size() + " runtime domains");
    }

    private static void addDomains(JSONArray domains, String prefix) {
        if (domains == null) {
            return;
        }
        for (int i = 0; i < domains.length(); i++) {
            String base = normalizeHost(domains.optString(i, ""));
            if (base.isEmpty()) {
                continue;
            }
            allowedDomains.add(base);
            // Adds the prefixed variant unless the base already begins with it. With prefix "m"
            // and "example.com", both "example.com" and "m.example.com" are added, while a base of
            // "m.example.com" adds nothing more.
            if (prefix != null && !prefix.isEmpty() && !base.startsWith(prefix + ".")) {
                allowedDomains.add(prefix + "." + base);
            }
        }
    }

    public static synchronized boolean isAllowedUrl(String url) {
        return isAllowedHost(hostFromUrl(url));
    }

    public static synchronized boolean isAllowedHost(String host) {
        host = normalizeHost(host);
        if (host.isEmpty()) {
            return false;
        }
        for (String allowed : allowedDomains) {
            // The dot before the suffix keeps "badexample.com" from matching "example.com", while
            // "a.b.example.com" does match. A null or empty host and an empty list both yield
            // false.
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Storage calls take no URL and do no domain check; in the bridge, access is gated before
     * these methods are called.
     */
    public static synchronized String getItem(String key) {
        ensureReady();
        return storagePrefs.getString(key, null);
    }

    public static synchronized void setItem(String key, String value) {
        ensureReady();
        // commit writes synchronously, unlike the apply used for cookies and routes, so the value
        // is on disk when setItem returns.
        storagePrefs.edit().putString(key, value).commit();
    }

    public static synchronized void removeItem(String key) {
        ensureReady();
        storagePrefs.edit().remove(key).commit();
    }

    public static synchronized void clearStorage() {
        ensureReady();
        storagePrefs.edit().clear().commit();
    }

    public static synchronized int length() {
        ensureReady();
        return storagePrefs.getAll().size();
    }

    /**
     * getAll gives a Map with no defined key order, so an index only has meaning against the keys
     * as they are now. Negative or too-large indexes return null.
     */
    public static synchronized String key(int index) {
        ensureReady();
        ArrayList<String> keys = new ArrayList<>(storagePrefs.getAll().keySet());
        if (index < 0 || index >= keys.size()) {
            return null;
        }
        return keys.get(index);
    }

    public static synchronized String getAllKeys() {
        ensureReady();
        // Returns a JSON array string such as ["a","b"]; an empty store gives "[]".
        return new JSONArray(new ArrayList<>(storagePrefs.getAll().keySet())).toString();
    }

    /**
     * Builds a Cookie request header value from the stored cookies that fit this URL and prunes
     * expired or unparsable entries along the way. Passing httpOnly as false hides HttpOnly
     * cookies. A disallowed or unparsable URL returns an empty string.
     */
    public static synchronized String getCookieHeader(String url, boolean httpOnly) {
        ensureReady();
        if (!isAllowedUrl(url)) {
            return "";
        }
        long now = System.currentTimeMillis();
        String host = hostFromUrl(url);
        String path = pathFromUrl(url);
        boolean secure = isHttps(url);
        ArrayList<String> pairs = new ArrayList<>();
        // Removals are collected in one editor and applied once after the loop, instead of writing
        // preferences while the key snapshot is iterated.
        SharedPreferences.Editor editor = cookiePrefs.edit();
        boolean changed = false;

        for (String cookieKey : cookiePrefs.getAll().keySet()) {
            String raw = cookiePrefs.getString(cookieKey, null);
            if (raw == null) {
                continue;
            }
            try {
                JSONObject cookie = new JSONObject(raw);
                long expiresAt = cookie.optLong("expiresAt", 0);
                // An expiresAt of 0 marks a session cookie, which is kept. A past positive time,
                // e.g. 1000 with now at 2000, deletes the entry.
                if (expiresAt > 0 && expiresAt <= now) {
                    editor.remove(cookieKey);
                    changed = true;
                    continue;
                }
                if (!httpOnly && cookie.optBoolean("httpOnly", false)) {
                    continue;
                }
                // Secure cookies are only sent when the URL scheme is https.
                if (cookie.optBoolean("secure", false) && !secure) {
                    continue;
                }
                if (!domainMatches(host, cookie.optString("domain"), cookie.optBoolean("hostOnly", true))) {
                    continue;
                }
                if (!pathMatches(path, cookie.optString("path", "/"))) {
                    continue;
                }
                // Pairs are joined as "a=1; b=2". Their order follows the preference map's
                // iteration, not path length or creation time.
                pairs.add(cookie.optString("name") + "=" + cookie.optString("value"));
            } catch (Exception e) {
                // A stored value that is not valid JSON is dropped from the jar, so one corrupt
                // entry does not fail again on every later read.
                editor.remove(cookieKey);
                changed = true;
            }
        }

        if (changed) {
            editor.apply();
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pairs.size(); i++) {
            if (i > 0) {
                result.append("; ");
            }
            result.append(pairs.get(i));
        }
        return result.toString();
    }

    /**
     * Stores the cookie first, so the sync that follows replays it into the WebView together with
     * every other stored cookie that matches the URL.
     */
    public static synchronized void setCookie(String url, String setCookieHeader) {
        persistCookie(url, setCookieHeader);
        syncCookiesToCookieManager(url);
    }

    public static synchronized void persistCookie(String url, String setCookieHeader) {
        ensureReady();
        // Returns silently for disallowed URLs and blank headers. Parse failures are logged and
        // swallowed, so callers get no signal that a cookie was dropped.
        if (!isAllowedUrl(url) || setCookieHeader == null || setCookieHeader.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject cookie = parseCookie(url, setCookieHeader);
            if (cookie == null) {
                return;
            }
            // Because the key is name|domain|path, a later Set-Cookie with the same three parts
            // overwrites the earlier one, while the same name on another path becomes a separate
            // entry.
            String key = cookieKey(cookie.optString("name"), cookie.optString("domain"), cookie.optString("path", "/"));
            long expiresAt = cookie.optLong("expiresAt", 0);
            // A negative expiresAt comes from a Max-Age of zero or less, or from an Expires at or
            // before the epoch. Like an already-past time, it deletes the cookie. Anything else,
            // including 0 for session cookies, is stored.
            if (expiresAt < 0 || (expiresAt > 0 && expiresAt <= System.currentTimeMillis())) {
                cookiePrefs.edit().remove(key).apply();
            } else {
                cookiePrefs.edit().putString(key, cookie.toString()).apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to persist cookie", e);
        }
    }

    /**
     * Pushes each stored cookie that matches the URL's host, path and scheme into the WebView
     * CookieManager, HttpOnly ones included. Entries that fail to parse are skipped but not
     * removed.
     */
    public static synchronized void syncCookiesToCookieManager(String url) {
        ensureReady();
        if (!isAllowedUrl(url)) {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        String host = hostFromUrl(url);
        String path = pathFromUrl(url);
        boolean secure = isHttps(url);

        for (String cookieKey : cookiePrefs.getAll().keySet()) {
            String raw = cookiePrefs.getString(cookieKey, null);
            if (raw == null) {
                continue;
            }
            try {
                JSONObject cookie = new JSONObject(raw);
                if (cookie.optBoolean("secure", false) && !secure) {
                    continue;
                }
                if (!domainMatches(host, cookie.optString("domain"), cookie.optBoolean("hostOnly", true))) {
                    continue;
                }
                if (!pathMatches(path, cookie.optString("path", "/"))) {
                    continue;
                }
                manager.setCookie(url, toSetCookieHeader(cookie));
            } catch (Exception ignored) {
            }
        }
        manager.flush();
    }

    public static synchronized void recordRoute(String url) {
        ensureReady();
        if (!isAllowedUrl(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        String query = uri.getEncodedQuery();
        String fragment = uri.getEncodedFragment();
        String route = path
            + (query == null ? "" : "?" + query)
            + (fragment == null ? "" : "#" + fragment);
        // The route and the full URL are written in one edit so that the two keys are updated
        // together.
        routePrefs.edit()
            .putString(ROUTE_KEY, route)
            .putString(LAST_ALLOWED_URL_KEY, url)
            .apply();
    }

    public static synchronized String getLastRoute() {
        ensureReady();
        // Defaults to "/" when no route has been recorded.
        return routePrefs.getString(ROUTE_KEY, "/");
    }

    public static synchronized String getLastAllowedUrl() {
        ensureReady();
        return routePrefs.getString(LAST_ALLOWED_URL_KEY, "");
    }

    public static synchronized String buildUrlWithLastRoute(String baseUrl) {
        String route = getLastRoute();
        if (route == null || route.isEmpty()) {
            route = "/";
        }
        String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
        if (base.isEmpty()) {
            return route;
        }
        if (!route.startsWith("/")) {
            route = "/" + route;
        }
        return base + route;
    }

    /**
     * Reopens the preference files from the saved application context if any of them is missing.
     * Throws IllegalStateException when init has never received a non-null context.
     */
    private static void ensureReady() {
        if (storagePrefs == null || cookiePrefs == null || routePrefs == null) {
            if (appContext == null) {
                throw new IllegalStateException("UnifiedWebState is not initialized");
            }
            init(appContext);
        }
    }

    private static String cookieKey(String name, String domain, String path) {
        return name + "|" + domain + "|" + path;
    }

    private static boolean domainMatches(String host, String domain, boolean hostOnly) {
        host = normalizeHost(host);
        domain = normalizeHost(domain);
        if (hostOnly) {
            return host.equals(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * With cookie path "/a", the paths "/a" and "/a/b" match but "/ab" does not. With cookie path
     * "/a/", "/a/b" matches because the cookie path ends with a slash.
     */
    private static boolean pathMatches(String path, String cookiePath) {
        return path.startsWith(cookiePath) && (path.length() == cookiePath.length()
                || cookiePath.endsWith("/") || path.charAt(cookiePath.length()) == '/');
    }

    /**
     * Returns an empty host for a malformed or null URL, which makes isAllowedHost reject it.
     */
    private static String hostFromUrl(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String pathFromUrl(String url) {
        try {
            String path = new URL(url).getPath();
            return path == null || path.isEmpty() ? "/" : path;
        } catch (Exception ignored) {
            return "/";
        }
    }

    private static boolean isHttps(String url) {
        // A plain prefix check on the lowercased string; null or any non-https URL counts as
        // insecure.
        return url != null && url.toLowerCase(Locale.US).startsWith("https://");
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return "";
        }
        host = host.trim().toLowerCase(Locale.US);
        host = host.replaceFirst("^https?://", "");
        host = host.replaceAll("/.*$", "");
        host = host.replaceAll("^\\.+", "");
        host = host.replaceAll("\\.+$", "");
        int colon = host.indexOf(":");
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return host;
    }

    /**
     * Turns a Set-Cookie header into the stored JSON form. Defaults come from the request URL: a
     * host-only domain, the directory of the request path and a session lifetime. Attributes then
     * override these defaults. Returns null when the first part lacks name=value or when the final
     * domain is not allowed; a malformed URL throws to the caller.
     */
    private static JSONObject parseCookie(String url, String header) throws MalformedURLException, JSONException {
        URL parsed = new URL(url);
        String requestHost = normalizeHost(parsed.getHost());
        String[] parts = header.split(";");
        if (parts.length == 0) {
            return null;
        }
        String[] nameValue = parts[0].split("=", 2);
        // Only the first '=' splits the pair, so "a=b=c" keeps "b=c" as the value. A part like
        // "=x" or a bare "flag" is rejected.
        if (nameValue.length != 2 || nameValue[0].trim().isEmpty()) {
            return null;
        }

        JSONObject cookie = new JSONObject();
        cookie.put("name", nameValue[0].trim());
        cookie.put("value", nameValue[1].trim());
        cookie.put("domain", requestHost);
        cookie.put("hostOnly", true);
        cookie.put("path", defaultPath(parsed.getPath()));
        cookie.put("secure", false);
        cookie.put("httpOnly", false);
        cookie.put("expiresAt", 0);

        boolean maxAge = false;
        for (int i = 1; i < parts.length; i++) {
            String attribute = parts[i].trim();
            if (attribute.isEmpty()) {
                continue;
            }
            String[] pair = attribute.split("=", 2);
            String name = pair[0].trim().toLowerCase(Locale.US);
            String value = pair.length > 1 ? pair[1].trim() : "";
            if ("domain".equals(name)) {
                String domain = normalizeHost(value);
                // A Domain attribute is kept only if the request host lies at or under it and the
                // domain is itself allowed. Otherwise the cookie stays host-only on the request
                // host.
                if (!domain.isEmpty() && domainMatches(requestHost, domain, false) && isAllowedHost(domain)) {
                    cookie.put("domain", domain);
                    cookie.put("hostOnly", false);
                }
            } else if ("path".equals(name)) {
                // A path that does not start with '/' falls back to "/" rather than to the
                // request's default path.
                cookie.put("path", value.startsWith("/") ? value : "/");
            } else if ("max-age".equals(name) && value.matches("-?\\d+")) {
                // Records that Max-Age was seen, so that a later Expires cannot override it.
                maxAge = true;
                long seconds = Long.parseLong(value);
                // A Max-Age of 0 or below maps to -1, the deletion marker; Max-Age=60 gives now
                // plus 60000 ms.
                cookie.put("expiresAt", seconds <= 0 ? -1L : System.currentTimeMillis() + seconds * 1000L);
            } else if ("expires".equals(name)) {
                long expires = parseHttpDate(value);
                // parseHttpDate returns 0 when no layout parses, and that leaves the cookie a
                // session cookie.
                if (expires != 0 && !maxAge) {
                    cookie.put("expiresAt", expires);
                }
            } else if ("secure".equals(name)) {
                cookie.put("secure", true);
            } else if ("httponly".equals(name)) {
                cookie.put("httpOnly", true);
            } else if ("samesite".equals(name)) {
                // SameSite is stored verbatim and is used only when toSetCookieHeader echoes it
                // back.
                cookie.put("sameSite", value);
            }
        }

        // Re-checks the resulting domain. This rejects a cookie from a request host outside the
        // allowed list even when it has no Domain attribute.
        if (!isAllowedHost(cookie.optString("domain"))) {
            return null;
        }
        return cookie;
    }

    /**
     * The default cookie path is the request path up to, but not including, its last slash. So
     * "/a/b/c" gives "/a/b", and "/a" or "/" gives "/".
     */
    private static String defaultPath(String path) {
        if (path == null || path.isEmpty() || !path.startsWith("/")) {
            return "/";
        }
        int slash = path.lastIndexOf("/");
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    /**
     * Tries the RFC 1123, RFC 850 and asctime layouts in order, all in GMT, and the first that
     * parses wins. Returns epoch millis, -1 for a date at or before the epoch, and 0 when no
     * layout parses.
     */
    private static long parseHttpDate(String value) {
        String[] formats = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy",
        };
        for (String format : formats) {
            try {
                // SimpleDateFormat instances are not thread-safe, so each attempt builds its own.
                DateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = parser.parse(value);
                if (date != null) {
                    return date.getTime() > 0 ? date.getTime() : -1L;
                }
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    private static String formatHttpDate(long epochMillis) {
        DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(new Date(epochMillis));
    }

    /**
     * Rebuilds a Set-Cookie header for CookieManager. Domain is written only for cookies that are
     * not host-only, and Expires only for a positive expiresAt, so session cookies stay session
     * cookies in the WebView.
     */
    private static String toSetCookieHeader(JSONObject cookie) {
        StringBuilder header = new StringBuilder();
        header.append(cookie.optString("name"));
        header.append("=");
        header.append(cookie.optString("value"));
        header.append("; Path=").append(cookie.optString("path", "/"));
        if (!cookie.optBoolean("hostOnly", true)) {
            header.append("; Domain=").append(cookie.optString("domain"));
        }
        if (cookie.optBoolean("secure", false)) {
            header.append("; Secure");
        }
        if (cookie.optBoolean("httpOnly", false)) {
            header.append("; HttpOnly");
        }
        long expiresAt = cookie.optLong("expiresAt", 0);
        if (expiresAt > 0) {
            header.append("; Expires=").append(formatHttpDate(expiresAt));
        }
        String sameSite = cookie.optString("sameSite", "");
        if (!sameSite.isEmpty()) {
            header.append("; SameSite=").append(sameSite);
        }
        return header.toString();
    }
}
