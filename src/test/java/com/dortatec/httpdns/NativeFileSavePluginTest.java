/*
 * Covers the NativeFileSave plugin: saveBase64 and saveUrl write bytes through MediaStore inserts
 * on the content resolver, and openUri hands a saved uri to a chooser. The helpers read back the
 * file at the uri an answer returns, fetch the values of an insert that Robolectric's shadow
 * resolver recorded, and pull an error message. saveUrl is fed by a local HTTP server, so both a
 * good response and a 404 response can be tried.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeFileSavePluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = App.start();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return App.call(activity, "NativeFileSave", method, options);
    }

    private byte[] read(JSONObject answer) throws Exception {
        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    /**
     * index follows the order of inserts within the test, so 1 is the second save.
     */
    private ContentValues inserted(int index) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        return resolver.getInsertStatements().get(index).getContentValues();
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void saveBase64WritesThroughMediaStore() throws Exception {
        byte[] text = "hello file".getBytes(StandardCharsets.UTF_8);
        JSONObject plain = call("saveBase64", new JSONObject().put("data", Base64.getEncoder().encodeToString(text))
                .put("fileName", "notes").put("mimeType", "text/plain"));
        assertArrayEquals(text, read(plain));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // A fileName without an extension gets one from the MIME type, so notes with text/plain
        // becomes notes.txt. A non-image file goes to the app's folder under Download.
        assertEquals("notes.txt", inserted(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/VVS IM", inserted(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        List<ShadowContentResolver.UpdateStatement> updates =
                shadowOf(activity.getContentResolver()).getUpdateStatements();
        // After the bytes are written, the first update sets IS_PENDING to 0, publishing the
        // entry.
        assertEquals(0, (int) updates.get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        JSONObject image = call("saveBase64", new JSONObject().put("fileName", "pic.png").put("mimeType", "image/png")
                .put("data", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)));
        assertArrayEquals(png, read(image));
        assertEquals("Pictures/VVS IM", inserted(1).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        assertEquals("data is required", error(call("saveBase64", new JSONObject())));
    }

    @Test
    public void saveUrlStoresTheDownloadedBytes() throws Exception {
        byte[] served = "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from getAddress for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            exchange.getResponseHeaders().add("Content-Type", "application/pdf; charset=binary");
            // A length of -1 sends the 404 with no body, while the 200 answer declares the exact
            // byte count.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : served.length);
            if (!missing) {
                exchange.getResponseBody().write(served);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            JSONObject saved = call("saveUrl", new JSONObject().put("url", base + "/r").put("fileName", "report"));
            assertArrayEquals(served, read(saved));
            // The server's charset parameter is dropped, leaving application/pdf as the stored
            // MIME type.
            assertEquals("application/pdf", inserted(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));

            // A 404 and, after the server has stopped, an ftp URL both fail with the same
            // SAVE_FAILED code rather than a detailed message.
            assertEquals("SAVE_FAILED", error(call("saveUrl", new JSONObject().put("url", base + "/missing"))));
        } finally {
            server.stop(0);
        }
        assertEquals("SAVE_FAILED", error(call("saveUrl", new JSONObject().put("url", "ftp://127.0.0.1/a.pdf"))));
        assertEquals("url is required", error(call("saveUrl", new JSONObject())));
    }

    @Test
    public void openUriStartsAChooser() throws Exception {
        // No mimeType is given, only a .pdf file name; the saved entry's uri is then passed back
        // to openUri.
        JSONObject saved = call("saveBase64", new JSONObject().put("data", "JVBERi0=").put("fileName", "a.pdf"));
        Uri uri = Uri.parse(saved.getJSONObject("data").getString("uri"));
        assertTrue(call("openUri", new JSONObject().put("uri", uri.toString()).put("mimeType", "application/pdf"))
                .getBoolean("success"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("application/pdf", view.getType());
        // The view intent carries the read-grant flag so the app that is chosen can open the
        // content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("uri is required", error(call("openUri", new JSONObject())));
    }
}
