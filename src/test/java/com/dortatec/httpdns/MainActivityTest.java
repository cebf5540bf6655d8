/*
 * Starts MainActivity once, sends one call to each of four native plugins through App.call, prints
 * every answer and checks its shape.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndEachPluginAnswers() throws Exception {
        MainActivity activity = App.start();

        JSONObject injected = App.call(activity, "HttpDns", "injectCache",
                new JSONObject().put("hostname", "api.example.com").put("ip", "10.0.0.1"));
        JSONObject keepAwake = App.call(activity, "CallKeepAwake", "start", new JSONObject());
        JSONObject credentials = App.call(activity, "LoginCredentials", "load", new JSONObject());
        JSONObject save = App.call(activity, "NativeFileSave", "saveUrl", new JSONObject());
        for (JSONObject answer : new JSONObject[] {injected, keepAwake, credentials, save}) {
            System.out.println("fromNative " + answer);
        }

        // injectCache reports success inside data, while CallKeepAwake's start reports it at the
        // top level of the answer.
        assertTrue(injected.getJSONObject("data").getBoolean("success"));
        assertTrue(keepAwake.getBoolean("success"));
        // No page from configured domains is shown here, so LoginCredentials refuses with its
        // page-access message.
        assertFalse(credentials.getBoolean("success"));
        assertEquals("当前页面不能访问登录凭据", credentials.getJSONObject("error").getString("message"));
        // saveUrl with no url fails before any download is tried.
        assertEquals("url is required", save.getJSONObject("error").getString("message"));
    }
}
