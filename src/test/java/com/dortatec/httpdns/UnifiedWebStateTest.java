/*
 * Tests UnifiedWebStateBridge, the JavaScript interface MainActivity registers on its WebView,
 * after HttpDns's configureUnifiedWebState sets example.com, the related partner.org and the
 * subdomain app. The bridge's methods take the calling page's URL. The tests show that they act
 * only when both that URL and the page the WebView currently shows are within the configured
 * domains. Separate tests cover host matching, the last recorded route, storage shared across
 * allowed hosts, cookie attributes, and the two scripts injected when a page finishes loading.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UnifiedWebStateTest {
    private static final String PAGE = "https://app.example.com/account/login";
    private static final String OTHER = "https://evil.com/";

    private MainActivity activity;
    private UnifiedWebStateBridge bridge;

    @Before
    public void configure() throws Exception {
        activity = App.start();
        // The bridge is fetched from the WebView shadow under the interface name, so tests call it
        // directly, as page script would.
        bridge = (UnifiedWebStateBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface(MainActivity.WEB_STATE_INTERFACE);
        JSONObject answer = App.call(activity, "HttpDns", "configureUnifiedWebState", new JSONObject()
                .put("domains", new JSONArray().put("example.com"))
                .put("relatedDomains", new JSONArray().put("partner.org"))
                .put("subdomain", "app"));
        assertTrue(answer.getJSONObject("data").getBoolean("success"));
        activity.getBridge().getWebView().loadUrl(PAGE);
    }

    @Test
    public void configuredDomainsDecideTheAllowedHosts() {
        assertTrue(bridge.isAllowedUrl("https://example.com/"));
        assertTrue(bridge.isAllowedUrl(PAGE));
        assertTrue(bridge.isAllowedUrl("https://cdn.partner.org/x"));
        assertFalse(bridge.isAllowedUrl(OTHER));
        // Matching is on whole labels: notexample.com ends in example.com but is not a subdomain,
        // so it is refused.
        assertFalse(bridge.isAllowedUrl("https://notexample.com/"));
    }

    @Test
    public void lastRouteBuildsTheUrl() throws Exception {
        bridge.recordRoute("https://app.example.com/chat/7?tab=2#end");
        // A route recorded from a host outside the domains is ignored, so the earlier route stays
        // the last one.
        bridge.recordRoute(OTHER + "ignored");
        assertEquals("/chat/7?tab=2#end", bridge.getLastRoute());

        JSONObject data = App.call(activity, "HttpDns", "getUrlWithLastRoute",
                new JSONObject().put("baseUrl", "https://app.example.com//")).getJSONObject("data");
        assertEquals("https://app.example.com/chat/7?tab=2#end", data.getString("url"));
        assertEquals("/chat/7?tab=2#end", data.getString("route"));
        assertFalse(App.call(activity, "HttpDns", "getUrlWithLastRoute",
                new JSONObject().put("baseUrl", " ")).getBoolean("success"));
    }

    @Test
    public void storageServesAllowedPagesOnly() {
        bridge.setItem(PAGE, "token", "t1");
        bridge.setItem(PAGE, "lang", "zh");
        bridge.setItem(OTHER, "stolen", "x");
        // All allowed hosts share one store, so a value set from app.example.com reads back from
        // example.com. The set from OTHER was dropped, leaving two keys.
        assertEquals("t1", bridge.getItem("https://example.com/", "token"));
        assertEquals(2, bridge.length(PAGE));
        assertTrue(bridge.getAllKeys(PAGE).contains("\"lang\""));
        // Key order is not fixed, so index 0 may be either key.
        assertTrue(bridge.key(PAGE, 0).equals("token") || bridge.key(PAGE, 0).equals("lang"));

        assertNull(bridge.getItem(OTHER, "token"));
        assertEquals(0, bridge.length(OTHER));
        assertNull(bridge.key(OTHER, 0));
        assertEquals("[]", bridge.getAllKeys(OTHER));

        activity.getBridge().getWebView().loadUrl(OTHER);
        // With OTHER shown, a call naming PAGE is still refused for both reading and writing.
        // Reloading PAGE then shows that the earlier value was kept.
        assertNull(bridge.getItem(PAGE, "token"));
        bridge.setItem(PAGE, "token", "stolen");
        activity.getBridge().getWebView().loadUrl(PAGE);
        assertEquals("t1", bridge.getItem(PAGE, "token"));

        bridge.removeItem(PAGE, "token");
        assertNull(bridge.getItem(PAGE, "token"));
        bridge.clear(PAGE);
        assertEquals(0, bridge.length(PAGE));
    }

    @Test
    public void cookiesFollowTheirAttributes() {
        bridge.setCookie(PAGE, "a=1; Path=/; Max-Age=60");
        // Only the name and value come back, without attributes, and the cookie also reaches the
        // WebView's CookieManager.
        assertEquals("a=1", bridge.getCookies("https://app.example.com/"));
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("a=1"));

        bridge.setCookie(PAGE, "parent=2; Domain=example.com; Path=/");
        bridge.setCookie(PAGE, "foreign=3; Domain=evil.com; Path=/");
        assertEquals("parent=2", bridge.getCookies("https://www.example.com/"));
        assertTrue(bridge.getCookies(PAGE).contains("foreign=3"));

        bridge.setCookie(PAGE, "s=4; Path=/; Secure");
        bridge.setCookie(PAGE, "h=5; Path=/; HttpOnly; SameSite=Lax");
        // Secure cookies are left out for http URLs. HttpOnly cookies are kept from page script
        // while still being set in CookieManager.
        assertFalse(bridge.getCookies("http://app.example.com/").contains("s=4"));
        assertTrue(bridge.getCookies(PAGE).contains("s=4"));
        assertFalse(bridge.getCookies(PAGE).contains("h=5"));
        assertTrue(CookieManager.getInstance().getCookie(PAGE).contains("h=5"));

        bridge.setCookie(PAGE, "a=1; Path=/; Max-Age=0");
        bridge.setCookie(PAGE, "s=4; Path=/; Secure; Expires=Wed, 21 Oct 2015 07:28:00 GMT");
        bridge.setCookie(PAGE, "foreign=; expires=Thu, 01 Jan 1970 00:00:00 UTC; path=/");
        bridge.setCookie(PAGE, "u=6; Path=/; Expires=soon");
        // Max-Age=0 and past Expires dates, including a lowercase expires, remove a cookie, while
        // an Expires that does not parse leaves it in place. Sets are compared because the order
        // is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("parent=2", "u=6")),
                new HashSet<>(Arrays.asList(bridge.getCookies(PAGE).split("; "))));

        bridge.setCookie(OTHER, "x=1; Path=/");
        assertEquals("", bridge.getCookies(OTHER));
        activity.getBridge().getWebView().loadUrl(OTHER);
        // With OTHER shown, even PAGE's cookies read back empty.
        assertEquals("", bridge.getCookies(PAGE));
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void pageLoadInjectsBothScripts() {
        WebView webView = activity.getBridge().getWebView();
        // scripts is static, so it is emptied before onPageFinished is called directly, leaving
        // only this page's scripts to count.
        RecordingWebView.scripts.clear();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);

        assertEquals(2, RecordingWebView.scripts.size());
        assertTrue(RecordingWebView.scripts.get(0).contains("window." + MainActivity.WEB_STATE_INTERFACE));
        // The second script registers LoginCredentials only when the interface exists and approves
        // location.href.
        assertTrue(RecordingWebView.scripts.get(1).contains("upsert({name:'LoginCredentials'"));
        assertTrue(RecordingWebView.scripts.get(1).startsWith(
                "if(window." + MainActivity.WEB_STATE_INTERFACE + "&&window." + MainActivity.WEB_STATE_INTERFACE
                        + ".isAllowedUrl(location.href)){"));
    }

    /** Keeps every script the WebView evaluates; a page is loaded in full, as onPageFinished says. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
