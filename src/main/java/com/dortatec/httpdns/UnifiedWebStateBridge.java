package com.dortatec.httpdns;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge exposing UnifiedWebState storage, cookies and routes to
 * pages on allowed domains.
 */
public class UnifiedWebStateBridge {
    private static final String TAG = "UnifiedWebStateBridge";
    private static final String AUTH_STORAGE_KEY = "vvs-im:web-auth";

    public UnifiedWebStateBridge(Context context) {
        UnifiedWebState.init(context);
    }

    @JavascriptInterface
    public boolean isAllowedUrl(String url) {
        return UnifiedWebState.isAllowedUrl(url);
    }

    @JavascriptInterface
    public String getItem(String url, String key) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            logAuthAccess("get denied", url, key);
            return null;
        }
        String value = UnifiedWebState.getItem(key);
        logAuthAccess(value == null ? "get miss" : "get hit", url, key);
        return value;
    }

    @JavascriptInterface
    public void setItem(String url, String key, String value) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            logAuthAccess("set denied", url, key);
            return;
        }
        UnifiedWebState.setItem(key, value);
        logAuthAccess("set", url, key);
    }

    @JavascriptInterface
    public void removeItem(String url, String key) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            logAuthAccess("remove denied", url, key);
            return;
        }
        UnifiedWebState.removeItem(key);
        logAuthAccess("remove", url, key);
    }

    @JavascriptInterface
    public void clear(String url) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            return;
        }
        UnifiedWebState.clearStorage();
    }

    @JavascriptInterface
    public int length(String url) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            return 0;
        }
        return UnifiedWebState.length();
    }

    @JavascriptInterface
    public String key(String url, int index) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            return null;
        }
        return UnifiedWebState.key(index);
    }

    @JavascriptInterface
    public String getCookies(String url) {
        return UnifiedWebState.getCookieHeader(url, false);
    }

    @JavascriptInterface
    public void setCookie(String url, String cookie) {
        UnifiedWebState.setCookie(url, cookie);
    }

    @JavascriptInterface
    public void recordRoute(String url) {
        UnifiedWebState.recordRoute(url);
    }

    @JavascriptInterface
    public String getLastRoute() {
        return UnifiedWebState.getLastRoute();
    }

    @JavascriptInterface
    public String getAllKeys(String url) {
        if (!UnifiedWebState.isAllowedUrl(url)) {
            return "[]";
        }
        return UnifiedWebState.getAllKeys();
    }

    private void logAuthAccess(String operation, String url, String key) {
        if (AUTH_STORAGE_KEY.equals(key)) {
            Log.d(TAG, operation + " auth session");
        }
    }
}
