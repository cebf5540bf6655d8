/*
 * Builds a JavaScript snippet, once per process, that combines Capacitor's native bridge JS with
 * hand-written stubs and header entries for seven plugins, then puts it into the bridge's WebView
 * so remotely loaded pages can call native plugins. installDocumentStartScript registers it to run
 * at the start of each document in every frame and origin when the WebView supports that feature.
 * When the feature is missing or registration throws, it falls back to evaluating the script once
 * in the current page through injectNow.
 */
package com.dortatec.httpdns;

import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.Collections;
import java.util.Set;

public final class RemoteCapacitorBridge {
    private static final String TAG = "RemoteCapBridge";
    /**
     * "*" matches every origin; which pages actually take the bridge is decided by the URL check
     * inside the script itself.
     */
    private static final Set<String> DOCUMENT_START_ORIGINS = Collections.singleton(
        "*"
    );
    /**
     * Cache shared by all callers: filled on the first call using that bridge's context, then
     * returned unchanged for later calls, even with another bridge.
     */
    private static String bridgeScript = null;

    private RemoteCapacitorBridge() {}

    private static String getBridgeScript(final Bridge bridge) {
        if (bridgeScript != null) {
            return bridgeScript;
        }

        // Stays empty when reading fails. The script is still built and cached with it, so later
        // calls do not retry the read.
        String nativeBridgeJS = "";
        try {
            nativeBridgeJS = JSExport.getBridgeJS(bridge.getContext());
        } catch (final Exception ex) {
            Log.e(TAG, "Unable to read Capacitor native bridge", ex);
        }

        // Goes into every frame; only a page on an allowed domain takes the bridge.
        bridgeScript =
            "if(window.UnifiedWebStateBridge&&window.UnifiedWebStateBridge.isAllowedUrl(location.href)){\n" +
            "window.WEBVIEW_SERVER_URL=window.WEBVIEW_SERVER_URL||'';\n" +
            "window.Capacitor=window.Capacitor||{Plugins:{}};\n" +
            nativeBridgeJS +
            "\n" +
            "(function(w){\n" +
            "var cap=w.Capacitor=w.Capacitor||{};\n" +
            "var plugins=cap.Plugins=cap.Plugins||{};\n" +
            "plugins.App=plugins.App||{};\n" +
            "plugins.App.getLaunchUrl=function(options){return cap.nativePromise('App','getLaunchUrl',options||{});};\n" +
            "plugins.App.addListener=function(eventName,callback){return cap.addListener('App',eventName,callback);};\n" +
            "plugins.LocalNotifications=plugins.LocalNotifications||{};\n" +
            "plugins.LocalNotifications.checkPermissions=function(options){return cap.nativePromise('LocalNotifications','checkPermissions',options||{});};\n" +
            "plugins.LocalNotifications.requestPermissions=function(options){return cap.nativePromise('LocalNotifications','requestPermissions',options||{});};\n" +
            "plugins.LocalNotifications.schedule=function(options){return cap.nativePromise('LocalNotifications','schedule',options||{});};\n" +
            "plugins.Badge=plugins.Badge||{};\n" +
            "plugins.Badge.get=function(options){return cap.nativePromise('Badge','get',options||{});};\n" +
            "plugins.Badge.set=function(options){return cap.nativePromise('Badge','set',options||{});};\n" +
            "plugins.Badge.increase=function(options){return cap.nativePromise('Badge','increase',options||{});};\n" +
            "plugins.Badge.decrease=function(options){return cap.nativePromise('Badge','decrease',options||{});};\n" +
            "plugins.Badge.clear=function(options){return cap.nativePromise('Badge','clear',options||{});};\n" +
            "plugins.Badge.isSupported=function(options){return cap.nativePromise('Badge','isSupported',options||{});};\n" +
            "plugins.Badge.checkPermissions=function(options){return cap.nativePromise('Badge','checkPermissions',options||{});};\n" +
            "plugins.Badge.requestPermissions=function(options){return cap.nativePromise('Badge','requestPermissions',options||{});};\n" +
            "plugins.NativeFileSave=plugins.NativeFileSave||{};\n" +
            "plugins.NativeFileSave.saveUrl=function(options){return cap.nativePromise('NativeFileSave','saveUrl',options||{});};\n" +
            "plugins.NativeFileSave.saveBase64=function(options){return cap.nativePromise('NativeFileSave','saveBase64',options||{});};\n" +
            "plugins.NativeFileSave.openUri=function(options){return cap.nativePromise('NativeFileSave','openUri',options||{});};\n" +
            "plugins.LoginCredentials=plugins.LoginCredentials||{};\n" +
            "plugins.LoginCredentials.save=function(options){return cap.nativePromise('LoginCredentials','save',options||{});};\n" +
            "plugins.LoginCredentials.load=function(options){return cap.nativePromise('LoginCredentials','load',options||{});};\n" +
            "plugins.LoginCredentials.clear=function(options){return cap.nativePromise('LoginCredentials','clear',options||{});};\n" +
            "plugins.CallKeepAwake=plugins.CallKeepAwake||{};\n" +
            "plugins.CallKeepAwake.start=function(options){return cap.nativePromise('CallKeepAwake','start',options||{});};\n" +
            "plugins.CallKeepAwake.stop=function(options){return cap.nativePromise('CallKeepAwake','stop',options||{});};\n" +
            "plugins.Clipboard=plugins.Clipboard||{};\n" +
            "plugins.Clipboard.write=function(options){return cap.nativePromise('Clipboard','write',options||{});};\n" +
            "plugins.Clipboard.read=function(options){return cap.nativePromise('Clipboard','read',options||{});};\n" +
            "var headers=cap.PluginHeaders=cap.PluginHeaders||[];\n" +
            "var upsert=function(header){var i=headers.findIndex(function(item){return item.name===header.name;});if(i>=0){headers[i]=header;}else{headers.push(header);}};\n" +
            "upsert({name:'App',methods:[{name:'getLaunchUrl',rtype:'promise'},{name:'addListener',rtype:'promise'}]});\n" +
            "upsert({name:'LocalNotifications',methods:[{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'},{name:'schedule',rtype:'promise'}]});\n" +
            "upsert({name:'Badge',methods:[{name:'get',rtype:'promise'},{name:'set',rtype:'promise'},{name:'increase',rtype:'promise'},{name:'decrease',rtype:'promise'},{name:'clear',rtype:'promise'},{name:'isSupported',rtype:'promise'},{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'}]});\n" +
            "upsert({name:'NativeFileSave',methods:[{name:'saveUrl',rtype:'promise'},{name:'saveBase64',rtype:'promise'},{name:'openUri',rtype:'promise'}]});\n" +
            "upsert({name:'LoginCredentials',methods:[{name:'save',rtype:'promise'},{name:'load',rtype:'promise'},{name:'clear',rtype:'promise'}]});\n" +
            "upsert({name:'CallKeepAwake',methods:[{name:'start',rtype:'promise'},{name:'stop',rtype:'promise'}]});\n" +
            "upsert({name:'Clipboard',methods:[{name:'write',rtype:'promise'},{name:'read',rtype:'promise'}]});\n" +
            "})(window);\n" +
            "}\n";
        return bridgeScript;
    }

    /**
     * Runs the script once in the page that is currently loaded, with no result callback, and does
     * nothing when either argument is null. Running it again is harmless because existing objects
     * are kept by the || guards and headers are replaced by name instead of appended.
     */
    public static void injectNow(final WebView webView, final Bridge bridge) {
        if (webView == null || bridge == null) {
            return;
        }
        webView.evaluateJavascript(getBridgeScript(bridge), null);
    }

    /**
     * Does nothing when the bridge or its WebView is null. Either route builds or reuses the same
     * cached script.
     */
    public static void installDocumentStartScript(final Bridge bridge) {
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        final WebView webView = bridge.getWebView();
        final String script = getBridgeScript(bridge);

        if (!WebViewFeature.isFeatureSupported(
            WebViewFeature.DOCUMENT_START_SCRIPT
        )) {
            Log.w(
                TAG,
                "Document-start script is not supported; using lifecycle fallback"
            );
            // Reaches only the document already loaded; a later navigation gets the bridge only if
            // injectNow is called again.
            injectNow(webView, bridge);
            return;
        }

        try {
            // The script will run before page scripts in each new document and frame whose origin
            // matches the set. The returned handler is discarded, so the script stays registered
            // for the WebView's lifetime.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                script,
                DOCUMENT_START_ORIGINS
            );
            Log.d(TAG, "Remote Capacitor bridge document-start script installed");
        } catch (final Exception ex) {
            Log.e(TAG, "Failed to install document-start bridge", ex);
            injectNow(webView, bridge);
        }
    }
}
