/*
 * Saves a file into shared storage, either downloaded from an http(s) URL or decoded from base64,
 * and can open a saved URI in another app through a chooser. On Android 10 (Q) and later, files
 * are written through MediaStore into a subfolder of Pictures or Downloads, picked by whether the
 * MIME type starts with "image/". On older versions the plugin first secures
 * write-external-storage permission, re-entering the plugin method from a permission callback, and
 * then writes a plain File and returns a FileProvider content URI. Downloading and decoding run on
 * a fresh thread, while the toast and resolve are posted back to the UI thread.
 */
package com.dortatec.httpdns;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The alias declared here is the key that getPermissionState and requestPermissionForAlias use
 * below, so both must keep the same string.
 */
@CapacitorPlugin(
        name = "NativeFileSave",
        permissions = {
                @Permission(
                        alias = NativeFileSavePlugin.LEGACY_STORAGE_PERMISSION,
                        strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                )
        }
)
public class NativeFileSavePlugin extends Plugin {
    private static final String TAG = "NativeFileSave";
    static final String LEGACY_STORAGE_PERMISSION = "legacyStorage";
    // Name of the subfolder created under Pictures or Downloads that receives every saved file, on
    // both the MediaStore and the legacy path.
    private static final String SAVE_DIRECTORY_NAME = "VVS IM";
    // Connect timeout is 15 s. The read timeout applies to each blocking read, not the whole
    // download, so a slow but steady large file can take longer than 120 s.
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 120000;

    // Takes url, an optional fileName defaulting to "download", and an optional mimeType. The
    // permission check runs first, so on older Android a pending request suspends the call and
    // saveUrlPermissionCallback later runs this whole method again, validation included.
    @PluginMethod
    public void saveUrl(PluginCall call) {
        if (!ensureLegacyStoragePermission(call, "saveUrlPermissionCallback")) {
            return;
        }

        String url = call.getString("url");
        String fileName = sanitizeFileName(call.getString("fileName", "download"));
        String mimeType = call.getString("mimeType", null);

        // Only blank input is caught here; the scheme is checked later on the background thread,
        // so a bad scheme rejects with SAVE_FAILED instead of this message.
        if (url == null || url.trim().isEmpty()) {
            call.reject("url is required");
            return;
        }

        // Network I/O must stay off the main thread. The call is resolved or rejected from
        // runUrlSave, not here.
        new Thread(() -> runUrlSave(url, mimeType, fileName, call)).start();
    }

    // Unlike saveUrl, a missing mimeType falls straight to application/octet-stream, with no
    // sniffing. data may be raw base64 or a data URL.
    @PluginMethod
    public void saveBase64(PluginCall call) {
        if (!ensureLegacyStoragePermission(call, "saveBase64PermissionCallback")) {
            return;
        }

        String fileName = sanitizeFileName(call.getString("fileName", "download"));
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String data = call.getString("data");

        // Malformed base64 is not detected here; Base64.decode throws on the worker thread and the
        // call rejects with SAVE_FAILED.
        if (data == null || data.isEmpty()) {
            call.reject("data is required");
            return;
        }

        new Thread(() -> runBase64Save(data, fileName, mimeType, call)).start();
    }

    // Needs no storage permission. The call resolves as soon as the chooser is started, not when
    // an app actually opens the file. NEW_TASK lets startActivity work when the plugin context is
    // not an Activity.
    @PluginMethod
    public void openUri(PluginCall call) {
        String uriValue = call.getString("uri");
        String mimeType = call.getString("mimeType", "application/octet-stream");

        if (uriValue == null || uriValue.isEmpty()) {
            call.reject("uri is required");
            return;
        }

        try {
            Uri uri = Uri.parse(uriValue);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // Attaching the URI as ClipData, together with the read-grant flag, lets the chosen
            // app read a content URI that only this app could otherwise access.
            intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "file", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getContext().startActivity(Intent.createChooser(intent, "打开文件"));
            call.resolve();
        } catch (Exception error) {
            Log.e(TAG, "openUri failed", error);
            call.reject("OPEN_FAILED", error);
        }
    }

    // Returns true when the save may proceed right away. Q and later always pass because writes go
    // through MediaStore. A false result means a request has started, and callbackName must name
    // one of the @PermissionCallback methods so the call is re-run.
    private boolean ensureLegacyStoragePermission(PluginCall call, String callbackName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        if (getPermissionState(LEGACY_STORAGE_PERMISSION) == PermissionState.GRANTED) {
            return true;
        }

        requestPermissionForAlias(LEGACY_STORAGE_PERMISSION, call, callbackName);
        return false;
    }

    // Runs after the user answers the prompt. Re-invoking saveUrl passes the permission check now
    // that it is granted, so validation and the thread start happen only once.
    @PermissionCallback
    private void saveUrlPermissionCallback(PluginCall call) {
        if (getPermissionState(LEGACY_STORAGE_PERMISSION) == PermissionState.GRANTED) {
            saveUrl(call);
            return;
        }

        call.reject("WRITE_EXTERNAL_STORAGE permission denied");
    }

    @PermissionCallback
    private void saveBase64PermissionCallback(PluginCall call) {
        if (getPermissionState(LEGACY_STORAGE_PERMISSION) == PermissionState.GRANTED) {
            saveBase64(call);
            return;
        }

        call.reject("WRITE_EXTERNAL_STORAGE permission denied");
    }

    // Runs on the worker thread in a fixed order: check the scheme, connect, require a 2xx status,
    // choose the MIME type, then stream the body into storage. Any failure in any step rejects
    // with SAVE_FAILED, and the connection is always released in finally.
    private void runUrlSave(String url, String mimeType, String fileName, PluginCall call) {
        HttpURLConnection connection = null;

        try {
            URL target = new URL(url);
            String protocol = target.getProtocol();
            // URL accepts some non-web schemes such as file or ftp; those are refused here before
            // any connection is opened.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IllegalArgumentException("Only http and https URLs are supported");
            }

            connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
            connection.connect();

            int status = connection.getResponseCode();
            // For example, a 404 or an unfollowed 3xx throws, so nothing is written to storage.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Download failed with status " + status);
            }

            // The MIME type is chosen before the body is read because it decides both the target
            // folder and the extension added to the file name.
            String resolvedMimeType = resolveMimeType(mimeType, connection.getContentType(), url);
            try (InputStream inputStream = connection.getInputStream()) {
                Uri savedUri = writeStream(fileName, resolvedMimeType, inputStream);

                JSObject result = new JSObject();
                result.put("uri", savedUri.toString());
                // The "uri" handed back to JavaScript is a content URI, suitable for passing to
                // openUri.
                runOnUiThread(() -> showSavedAndResolve(call, result));
            }
        } catch (Exception error) {
            Log.e(TAG, "saveUrl failed", error);
            call.reject("SAVE_FAILED", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void runBase64Save(String data, String fileName, String mimeType, PluginCall call) {
        try {
            // The data-URL header is removed first, so "data:image/png;base64,AAAA" decodes only
            // "AAAA".
            byte[] bytes = Base64.decode(stripDataUrlPrefix(data), Base64.DEFAULT);
            Uri savedUri = writeBytes(fileName, mimeType, bytes);

            JSObject result = new JSObject();
            result.put("uri", savedUri.toString());
            runOnUiThread(() -> showSavedAndResolve(call, result));
        } catch (Exception error) {
            Log.e(TAG, "saveBase64 failed", error);
            call.reject("SAVE_FAILED", error);
        }
    }

    // Reached via runOnUiThread. The toast is shown before resolving, so JavaScript learns of
    // success only after the message appears.
    private void showSavedAndResolve(PluginCall call, JSObject result) {
        Toast.makeText(getContext(), "已保存", Toast.LENGTH_SHORT).show();
        call.resolve(result);
    }

    // Priority is the caller's type, then the response Content-Type, then the URL's extension,
    // then application/octet-stream. Parameters are dropped, so "text/html; charset=utf-8" becomes
    // "text/html". For a URL ending in photo.JPG, the extension is lowercased to jpg and maps to
    // image/jpeg.
    private String resolveMimeType(String requestedMimeType, String responseMimeType, String url) {
        if (requestedMimeType != null && !requestedMimeType.trim().isEmpty()) {
            return requestedMimeType.split(";")[0].trim();
        }

        if (responseMimeType != null && !responseMimeType.trim().isEmpty()) {
            return responseMimeType.split(";")[0].trim();
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && !extension.isEmpty()) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType != null && !mimeType.isEmpty()) {
                return mimeType;
            }
        }

        return "application/octet-stream";
    }

    // Picks the writer by SDK level. The MediaStore writer is used only from Q on, where
    // collection paths with RELATIVE_PATH and IS_PENDING are available.
    private Uri writeStream(String fileName, String mimeType, InputStream inputStream) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return writeStreamWithMediaStore(fileName, mimeType, inputStream);
        }

        return writeLegacyStream(fileName, mimeType, inputStream);
    }

    private Uri writeBytes(String fileName, String mimeType, byte[] bytes) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return writeWithMediaStore(fileName, mimeType, bytes);
        }

        return writeLegacyFile(fileName, mimeType, bytes);
    }

    // An existing file with the same name is truncated and replaced. The returned URI uses the
    // authority package name plus ".fileprovider", which must match a provider whose paths cover
    // this directory; otherwise getUriForFile throws after the file is already on disk.
    private Uri writeLegacyFile(String fileName, String mimeType, byte[] bytes) throws IOException {
        boolean isImage = mimeType != null && mimeType.startsWith("image/");
        File baseDirectory = Environment.getExternalStoragePublicDirectory(
                isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS
        );
        File directory = new File(baseDirectory, SAVE_DIRECTORY_NAME);

        // mkdirs also creates a missing Pictures or Downloads parent; a directory that already
        // exists skips creation.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + directory);
        }

        File file = new File(directory, ensureExtension(fileName, mimeType));
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
        }

        return FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
        );
    }

    // Same steps as writeLegacyFile, but the body is copied from the stream, so the download is
    // never held in memory as a whole.
    private Uri writeLegacyStream(String fileName, String mimeType, InputStream inputStream) throws IOException {
        boolean isImage = mimeType != null && mimeType.startsWith("image/");
        File baseDirectory = Environment.getExternalStoragePublicDirectory(
                isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS
        );
        File directory = new File(baseDirectory, SAVE_DIRECTORY_NAME);

        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + directory);
        }

        File file = new File(directory, ensureExtension(fileName, mimeType));
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            copy(inputStream, outputStream);
        }

        return FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
        );
    }

    // IS_PENDING=1 keeps the new entry hidden from other apps while bytes are written. A failed
    // write deletes the row so no empty entry is left, and success flips IS_PENDING back to 0 to
    // publish it.
    private Uri writeWithMediaStore(String fileName, String mimeType, byte[] bytes) throws IOException {
        boolean isImage = mimeType != null && mimeType.startsWith("image/");
        ContentResolver resolver = getContext().getContentResolver();
        Uri collection = isImage
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        // The extension is added from the MIME type here, because the display name decides the
        // file name MediaStore creates.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, ensureExtension(fileName, mimeType));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (isImage) {
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + SAVE_DIRECTORY_NAME
            );
        } else {
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + SAVE_DIRECTORY_NAME
            );
        }
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IllegalStateException("MediaStore insert returned null");
        }

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IllegalStateException("MediaStore output stream is null");
            }
            outputStream.write(bytes);
        } catch (Exception error) {
            // The row is removed before rethrowing, so the caller's catch sees the original error
            // and rejects.
            resolver.delete(uri, null, null);
            throw error;
        }

        // Clearing first makes the update change only IS_PENDING and leaves the name, type and
        // path alone.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    // Streaming twin of writeWithMediaStore, with the same pending, cleanup and publish steps.
    private Uri writeStreamWithMediaStore(String fileName, String mimeType, InputStream inputStream) throws IOException {
        boolean isImage = mimeType != null && mimeType.startsWith("image/");
        ContentResolver resolver = getContext().getContentResolver();
        Uri collection = isImage
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, ensureExtension(fileName, mimeType));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (isImage) {
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + SAVE_DIRECTORY_NAME
            );
        } else {
            values.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/" + SAVE_DIRECTORY_NAME
            );
        }
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IllegalStateException("MediaStore insert returned null");
        }

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IllegalStateException("MediaStore output stream is null");
            }
            copy(inputStream, outputStream);
        } catch (Exception error) {
            resolver.delete(uri, null, null);
            throw error;
        }

        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    // Copies in 64 KiB chunks until read returns -1. It neither flushes nor closes; the callers'
    // try-with-resources close both streams.
    private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    // Cuts everything up to and including the first comma. Input with no comma is returned
    // unchanged as plain base64.
    private String stripDataUrlPrefix(String data) {
        int commaIndex = data.indexOf(',');
        if (commaIndex >= 0) {
            return data.substring(commaIndex + 1);
        }
        return data;
    }

    // Any dot counts as an extension, so "report.v2" is kept as is, while "photo" with image/png
    // becomes "photo.png". A MIME type the map does not know leaves the name unchanged.
    private String ensureExtension(String fileName, String mimeType) {
        if (fileName.contains(".")) {
            return fileName;
        }

        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null || extension.isEmpty()) {
            return fileName;
        }

        return fileName + "." + extension;
    }

    // Null or blank input becomes "download". Each of \ / : * ? " < > | is replaced with an
    // underscore, for example "a/b:c" becomes "a_b_c".
    private String sanitizeFileName(String input) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) {
            value = "download";
        }
        return value.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    // With an Activity the runnable is queued and runs later on its UI thread; without one it runs
    // at once on the calling worker thread.
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
            return;
        }
        runnable.run();
    }
}
