/*
 * Exercises the LoginCredentials plugin through App.call against an activity whose WebView shows
 * an allowed page. Setup first registers example.com with HttpDns's configureUnifiedWebState and
 * then loads a subdomain page, because the plugin checks the current page before a save or load.
 * One test saves, inspects the shared preferences, loads and clears. The other checks the error
 * messages for a missing password and for a page outside the configured domains.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginCredentialsPluginTest {
    private MainActivity activity;

    @Before
    public void openAllowedPage() throws Exception {
        activity = App.start();
        App.call(activity, "HttpDns", "configureUnifiedWebState",
                new JSONObject().put("domains", new JSONArray().put("example.com")));
        activity.getBridge().getWebView().loadUrl("https://app.example.com/login");
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return App.call(activity, "LoginCredentials", method, options);
    }

    @Test
    public void savedCredentialsLoadBackUntilCleared() throws Exception {
        assertTrue(call("save", new JSONObject().put("id", "alice").put("password", "s3cret!")).getBoolean("success"));
        String stored = activity.getSharedPreferences("bss_login_credentials_v1", Context.MODE_PRIVATE)
                .getString("credential", "");
        // The stored value holds a colon and neither of the plain values, so the credential is
        // kept in another form than typed, yet load still gives both back.
        assertTrue(stored.contains(":"));
        assertFalse(stored.contains("s3cret!") || stored.contains("alice"));

        JSONObject loaded = call("load", new JSONObject()).getJSONObject("data");
        assertEquals("alice", loaded.getString("id"));
        assertEquals("s3cret!", loaded.getString("password"));

        assertTrue(call("clear", new JSONObject()).getBoolean("success"));
        // After clear, load still answers with a data object, but it has no keys.
        assertEquals(0, call("load", new JSONObject()).getJSONObject("data").length());
    }

    @Test
    public void incompleteCredentialsAndOtherPagesAreRejected() throws Exception {
        JSONObject incomplete = call("save", new JSONObject().put("id", "alice"));
        assertEquals("登录凭据不完整", incomplete.getJSONObject("error").getString("message"));

        // Navigating the WebView elsewhere is enough for load to be refused, so the check follows
        // the page currently shown.
        activity.getBridge().getWebView().loadUrl("https://evil.com/");
        JSONObject denied = call("load", new JSONObject());
        assertEquals("当前页面不能访问登录凭据", denied.getJSONObject("error").getString("message"));
    }
}
