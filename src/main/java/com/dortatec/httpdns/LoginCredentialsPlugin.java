/*
 * Stores one login id and password, encrypted with an AES-GCM key kept in the Android Keystore
 * under a fixed alias, inside a private SharedPreferences file named after that same alias. save,
 * load and clear each first move to the UI thread, check that the WebView's current URL passes
 * UnifiedWebState.isAllowedUrl, and reject the call otherwise. The key is created on first use and
 * reused afterwards. The stored value is the IV and the ciphertext, each Base64 encoded and joined
 * by a colon.
 */
package com.dortatec.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "LoginCredentials")
public class LoginCredentialsPlugin extends Plugin {
    private static final String ALIAS = "bss_login_credentials_v1";
    private static final String VALUE = "credential";

    /**
     * The first call generates the key inside the Keystore; later calls load it by alias, so the
     * same key is used to encrypt and decrypt.
     */
    private SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with a null parameter before it can be queried.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }

    private SharedPreferences preferences() {
        // MODE_PRIVATE restricts the file to this app.
        return getContext().getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    }

    private void runIfAllowedPage(PluginCall call, Runnable action) {
        // WebView.getUrl has to be called on the UI thread, which is why withAllowedPage posts
        // this check there.
        String url = getBridge().getWebView().getUrl();
        if (!UnifiedWebState.isAllowedUrl(url)) {
            call.reject("当前页面不能访问登录凭据");
            return;
        }
        action.run();
    }

    // 在主线程检查当前页面后再执行操作
    private void withAllowedPage(PluginCall call, Runnable action) {
        // The action also runs on the UI thread, so encryption and the synchronous commit block
        // that thread.
        getActivity().runOnUiThread(() -> runIfAllowedPage(call, action));
    }

    @PluginMethod
    public void save(PluginCall call) {
        withAllowedPage(call, () -> saveCredentials(call));
    }

    @PluginMethod
    public void load(PluginCall call) {
        withAllowedPage(call, () -> loadCredentials(call));
    }

    @PluginMethod
    public void clear(PluginCall call) {
        withAllowedPage(call, () -> clearCredentials(call));
    }

    private void saveCredentials(PluginCall call) {
        String id = call.getString("id");
        String password = call.getString("password");
        // Both id and password must be non-empty before anything is written.
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            call.reject("登录凭据不完整");
            return;
        }
        try {
            JSObject credential = new JSObject();
            credential.put("id", id);
            credential.put("password", password);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The plaintext is the JSON text of {id, password}, so load can rebuild a JSObject
            // directly from it.
            byte[] encrypted = cipher.doFinal(credential.toString().getBytes(StandardCharsets.UTF_8));
            // The IV is chosen by the cipher and stored with the ciphertext, because decryption
            // needs the same IV.
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously and returns false on failure; the exception sends this
            // case to the same rejection as any other error.
            if (!preferences().edit().putString(VALUE, payload).commit()) {
                throw new IllegalStateException();
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("保存登录凭据失败");
        }
    }

    private void loadCredentials(PluginCall call) {
        try {
            String stored = preferences().getString(VALUE, null);
            if (stored == null) {
                // When nothing has been saved, the call resolves with an empty object rather than
                // rejecting.
                call.resolve(new JSObject());
                return;
            }
            // With a limit of 2, only the first colon splits. A value with no colon makes parts[1]
            // throw, and the call is rejected below.
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
            );
            String text = new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8
            );
            call.resolve(new JSObject(text));
        } catch (Exception error) {
            call.reject("读取登录凭据失败，请重新输入密码");
        }
    }

    private void clearCredentials(PluginCall call) {
        // Removes only the stored value; the Keystore key remains for later saves.
        if (preferences().edit().remove(VALUE).commit()) {
            call.resolve();
        } else {
            call.reject("清除登录凭据失败");
        }
    }
}
