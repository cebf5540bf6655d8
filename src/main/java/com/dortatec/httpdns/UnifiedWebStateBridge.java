/*
 * Exposes the UnifiedWebState store, cookie jar and route to page JavaScript through
 * @JavascriptInterface methods. Each gated call runs isAllowedPage first and otherwise delegates
 * straight to UnifiedWebState. A refused call does nothing or returns null, 0, "" or "[]",
 * depending on its return type. Reads and writes of the auth session key are logged by operation
 * name only.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.FutureTask;

/**
 * JavaScript bridge exposing UnifiedWebState storage, cookies and routes to
 * pages on allowed domains: both the URL a call names and the page that the
 * WebView shows must be allowed.
 */
public class UnifiedWebStateBridge {
    private static final String TAG = "UnifiedWebStateBridge";
    private static final String AUTH_STORAGE_KEY = "vvs-im:web-auth";

    private final WebView webView;

    public UnifiedWebStateBridge(Context context, WebView webView) {
        // Initializing here means the static state is ready before any script call reaches it.
        UnifiedWebState.init(context);
        this.webView = webView;
    }

    @JavascriptInterface
    public boolean isAllowedUrl(String url) {
        return UnifiedWebState.isAllowedUrl(url);
    }

    @JavascriptInterface
    public String getItem(String url, String key) {
        if (!isAllowedPage(url)) {
            logAuthAccess("get denied", url, key);
            return null;
        }
        String value = UnifiedWebState.getItem(key);
        logAuthAccess(value == null ? "get miss" : "get hit", url, key);
        return value;
    }

    @JavascriptInterface
    public void setItem(String url, String key, String value) {
        if (!isAllowedPage(url)) {
            logAuthAccess("set denied", url, key);
            return;
        }
        UnifiedWebState.setItem(key, value);
        logAuthAccess("set", url, key);
    }

    @JavascriptInterface
    public void removeItem(String url, String key) {
        if (!isAllowedPage(url)) {
            logAuthAccess("remove denied", url, key);
            return;
        }
        UnifiedWebState.removeItem(key);
        logAuthAccess("remove", url, key);
    }

    @JavascriptInterface
    public void clear(String url) {
        if (!isAllowedPage(url)) {
            return;
        }
        UnifiedWebState.clearStorage();
    }

    @JavascriptInterface
    public int length(String url) {
        if (!isAllowedPage(url)) {
            return 0;
        }
        return UnifiedWebState.length();
    }

    @JavascriptInterface
    public String key(String url, int index) {
        if (!isAllowedPage(url)) {
            return null;
        }
        return UnifiedWebState.key(index);
    }

    @JavascriptInterface
    public String getCookies(String url) {
        if (!isAllowedPage(url)) {
            return "";
        }
        // Passes httpOnly as false, so HttpOnly cookies are never returned to page script.
        return UnifiedWebState.getCookieHeader(url, false);
    }

    @JavascriptInterface
    public void setCookie(String url, String cookie) {
        if (!isAllowedPage(url)) {
            return;
        }
        // Stores the cookie and also replays matching cookies into the WebView CookieManager.
        UnifiedWebState.setCookie(url, cookie);
    }

    @JavascriptInterface
    public void recordRoute(String url) {
        if (!isAllowedPage(url)) {
            return;
        }
        UnifiedWebState.recordRoute(url);
    }

    @JavascriptInterface
    public String getLastRoute() {
        return UnifiedWebState.getLastRoute();
    }

    @JavascriptInterface
    public String getAllKeys(String url) {
        if (!isAllowedPage(url)) {
            return "[]";
        }
        return UnifiedWebState.getAllKeys();
    }

    private boolean isAllowedPage(String url) {
        // A null page URL, as returned when the main-thread lookup fails, counts as not allowed.
        return UnifiedWebState.isAllowedUrl(url) && UnifiedWebState.isAllowedUrl(pageUrl());
    }

    // JavaScript calls come in on a background thread; the WebView answers on the main one.
    private String pageUrl() {
        // On the main thread the URL is read directly, because posting a task and then waiting on
        // it from the same thread would never finish.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return webView.getUrl();
        }
        // The FutureTask runs webView.getUrl on the main thread, while get blocks the calling
        // thread until that has run. Interruption or failure gives null.
        FutureTask<String> task = new FutureTask<>(webView::getUrl);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    private void logAuthAccess(String operation, String url, String key) {
        // Only the auth storage key is logged, and neither the URL nor the value is ever written.
        if (AUTH_STORAGE_KEY.equals(key)) {
            Log.d(TAG, operation + " auth session");
        }
    }
}
