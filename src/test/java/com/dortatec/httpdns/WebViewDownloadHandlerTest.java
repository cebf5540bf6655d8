/*
 * Drives the WebView's DownloadListener by hand and checks, through Robolectric's shadow, what
 * reaches Android's DownloadManager. A normal URL becomes one request carrying the page's user
 * agent and cookies, while an empty or blob: URL only shows a toast.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewDownloadHandlerTest {
    @Test
    public void webViewDownloadsGoToDownloadManager() {
        MainActivity activity = App.start();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        ShadowDownloadManager downloads =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        String url = "https://files.example.com/get?id=1";
        // The cookie set for this URL is what the request's Cookie header must carry.
        CookieManager.getInstance().setCookie(url, "sid=42");

        listener.onDownloadStart(url, "TestAgent/1.0", "attachment; filename=\"q3:report.pdf\"",
                "application/pdf; charset=binary", 1234);
        // idle runs the work posted to the main looper before the checks read the toast and the
        // requests.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The name from Content-Disposition has its colon replaced, so q3:report.pdf becomes
        // q3_report.pdf, used both as the title and as the file under Download. The MIME type
        // loses its charset parameter.
        assertEquals("q3_report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getDestination().toString().endsWith("/Download/q3_report.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));

        listener.onDownloadStart("", "TestAgent/1.0", null, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载地址无效", ShadowToast.getTextOfLatestToast());
        listener.onDownloadStart("blob:https://app.example.com/1", "TestAgent/1.0", null, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("此下载需要在浏览器中打开", ShadowToast.getTextOfLatestToast());
        // Neither refused URL added a request, so the count is still 1.
        assertEquals(1, downloads.getRequestCount());
    }
}
