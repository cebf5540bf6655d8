/*
 * Registers a WebView download listener that hands http and https downloads to the system
 * DownloadManager, saving them in the public Downloads folder with the page's User-Agent and the
 * WebView cookies for that URL. Blank URLs, other schemes, a missing download service and enqueue
 * failures only show a short toast. Toasts are posted to the WebView's thread.
 */
package com.dortatec.httpdns;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Hands WebView downloads of http(s) URLs to the system DownloadManager.
 */
public final class WebViewDownloadHandler {
    private static final String TAG = "WebViewDownloadHandler";

    private WebViewDownloadHandler() {}

    public static void install(WebView webView) {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null || url.trim().isEmpty()) {
                showToast(webView, "下载地址无效");
                return;
            }
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // DownloadManager.Request only accepts http and https, so data:, blob: and similar
            // URLs are turned away here with a toast.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                Log.w(TAG, "Unsupported WebView download URL");
                showToast(webView, "此下载需要在浏览器中打开");
                return;
            }

            try {
                DownloadManager manager = (DownloadManager) webView.getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager == null) {
                    showToast(webView, "系统下载服务不可用");
                    return;
                }

                // guessFileName picks a name from Content-Disposition, the URL and the MIME type.
                // The result is then cleaned so that it works as a file name in Downloads.
                String fileName = sanitizeFileName(URLUtil.guessFileName(
                    url,
                    contentDisposition,
                    mimeType
                ));
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(fileName);
                request.setDescription("正在下载");
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                );
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                );
                if (mimeType != null && !mimeType.trim().isEmpty()) {
                    // Only the bare type is kept, so "text/plain; charset=utf-8" becomes
                    // "text/plain".
                    request.setMimeType(mimeType.split(";")[0].trim());
                }
                if (userAgent != null && !userAgent.trim().isEmpty()) {
                    request.addRequestHeader("User-Agent", userAgent);
                }

                // The download runs outside the WebView, so the WebView's cookies for the URL are
                // copied over for downloads that need a session.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.trim().isEmpty()) {
                    request.addRequestHeader("Cookie", cookie);
                }

                manager.enqueue(request);
                showToast(webView, "已开始下载");
            } catch (Exception e) {
                Log.e(TAG, "Unable to enqueue WebView download", e);
                showToast(webView, "下载失败，请用浏览器打开");
            }
        });
    }

    private static void showToast(WebView webView, String message) {
        // Posting to the WebView puts the toast on its UI thread, whatever thread the listener
        // runs on.
        webView.post(() -> makeToast(webView, message));
    }

    private static void makeToast(WebView webView, String message) {
        Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces characters that are not allowed in file names with underscores, so "a:b?.pdf"
     * becomes "a_b_.pdf". A null or blank name becomes "download".
     */
    private static String sanitizeFileName(String value) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty()) {
            return "download";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
