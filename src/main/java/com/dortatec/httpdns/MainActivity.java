/*
 * Capacitor activity that registers four plugins and then, on its first start only, prepares the
 * bridge's WebView. It adds a JavaScript interface, installs the web-state script and the remote
 * bridge script to run at document start, and attaches a download handler. Where the WebView lacks
 * document-start script support, both scripts are injected after each page load instead.
 */
package com.dortatec.httpdns;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    // The name that assets/unified-web-state.js looks up.
    static final String WEB_STATE_INTERFACE = "UnifiedWebStateBridge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(HttpDnsPlugin.class);
        registerPlugin(CallKeepAwakePlugin.class);
        registerPlugin(LoginCredentialsPlugin.class);
        registerPlugin(NativeFileSavePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Capacitor makes the bridge in the first onStart, so its WebView is set up there.
        boolean firstStart = bridge == null;
        super.onStart();
        // firstStart is read before super.onStart, while bridge is still null. Later starts skip
        // setup, so the interface, scripts and listener are not added a second time.
        if (firstStart) {
            installWebState();
        }
    }

    private void installWebState() {
        WebView webView = bridge.getWebView();
        webView.addJavascriptInterface(new UnifiedWebStateBridge(this, webView), WEB_STATE_INTERFACE);
        String script = UnifiedWebStateScriptInstaller.loadScript(bridge);
        UnifiedWebStateScriptInstaller.installDocumentStart(webView, script);
        RemoteCapacitorBridge.installDocumentStartScript(bridge);
        WebViewDownloadHandler.install(webView);
        // Without DOCUMENT_START_SCRIPT, the installs above cannot run before page code, so a
        // page-load listener takes their place.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    // Runs on every page load, because without document-start scripts nothing
                    // persists across navigations.
                    UnifiedWebStateScriptInstaller.injectFallback(view, script);
                    RemoteCapacitorBridge.injectNow(view, bridge);
                }
            });
        }
    }
}
