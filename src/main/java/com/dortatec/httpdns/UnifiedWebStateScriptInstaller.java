/*
 * Loads the bridge script from the app's assets and installs it into a WebView, preferably as a
 * document-start script, which runs before page scripts in every origin. When the WebView lacks
 * that feature, installDocumentStart only logs a warning, and injectFallback can evaluate the same
 * script in the current page instead.
 */
package com.dortatec.httpdns;

import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Set;

/**
 * Installs the shared browser-state bridge through WebView document-start scripts.
 */
public final class UnifiedWebStateScriptInstaller {
    private static final String TAG = "UnifiedStateScript";
    /**
     * The single "*" rule matches every origin, so the script reaches all pages; the domain checks
     * happen in the bridge itself.
     */
    private static final Set<String> DOCUMENT_START_ORIGINS = Collections.singleton("*");

    private UnifiedWebStateScriptInstaller() {}

    /**
     * Returns the whole asset text, or null if it cannot be read, and both install methods do
     * nothing with a null script.
     */
    public static String loadScript(Bridge bridge) {
        try {
            // Reads with the platform default charset, line by line, so every line ending becomes
            // "\n".
            InputStream input = bridge.getActivity().getAssets().open("unified-web-state.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            reader.close();
            String script = builder.toString();
            Log.d(TAG, "Unified web state script loaded: " + script.length() + " bytes");
            return script;
        } catch (Exception e) {
            Log.e(TAG, "Failed to load unified web state script: " + e.getMessage());
            return null;
        }
    }

    public static void installDocumentStart(WebView webView, String script) {
        if (webView == null || script == null) {
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "Document-start script is not supported by this WebView; using lifecycle fallback");
            return;
        }
        try {
            WebViewCompat.addDocumentStartJavaScript(webView, script, DOCUMENT_START_ORIGINS);
            Log.d(TAG, "Unified web state document-start script installed");
        } catch (Exception e) {
            Log.e(TAG, "Failed to install document-start script: " + e.getMessage());
        }
    }

    public static void injectFallback(WebView webView, String script) {
        if (webView != null && script != null) {
            // Runs the script once in whatever page is loaded now. Unlike a document-start script,
            // it does not carry over to the next page.
            webView.evaluateJavascript(script, null);
        }
    }
}
