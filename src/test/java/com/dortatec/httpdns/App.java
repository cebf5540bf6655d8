/*
 * Test helper that launches MainActivity under Robolectric and calls plugins by posting the JSON
 * message a page would send to the bridge's androidBridge interface. It then idles the main looper
 * and polls the shadow WebView's last evaluated script for a fromNative answer carrying the same
 * callback id.
 */
package com.dortatec.httpdns;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls its plugins the way a page does, through androidBridge. */
final class App {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static, so ids stay distinct across every call in the JVM. Answers are matched to calls only
     * through this id.
     */
    private static int nextCallbackId;

    private App() {}

    static MainActivity start() {
        // A provider named AndroidKeyStore is added only if none is registered, so repeated starts
        // in one JVM add it once.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call and returns the fromNative answer: {success, data} or {success:false, error}. */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, JSONObject options)
            throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String callbackId = String.valueOf(++nextCallbackId);
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString());
        // Matches the id as it appears in compact JSON; for example, callback id 3 gives
        // "callbackId":"3".
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        // Up to 1000 rounds with a 10 ms sleep each, so about ten seconds plus idling time pass
        // before the call fails.
        for (int attempt = 0; attempt < 1000; attempt++) {
            // Runs the tasks posted to the main looper so that answers delivered on the main
            // thread get evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(FROM_NATIVE) && script.contains(marker)) {
                // Removes the "window.Capacitor.fromNative(" prefix and the final ")", leaving
                // only the JSON object argument.
                return new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }
}
