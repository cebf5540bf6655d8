/*
 * Routes platform back-callback creation and registration through the single shared INSTANCE.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * API 33 platform back callbacks: made from a Runnable, registered and unregistered.
 */
public final class Api33Impl {
    public static final Api33Impl INSTANCE = new Api33Impl();

    private Api33Impl() {}

    public OnBackInvokedCallback createOnBackInvokedCallback(Runnable onBackInvoked) {
        // The method reference makes the Runnable the callback's onBackInvoked, so this callback
        // only hears finished back presses and sees no gesture start, progress or cancel.
        return onBackInvoked::run;
    }

    /**
     * The priority is passed through unchanged. The dispatcher in this document always passes
     * PRIORITY_DEFAULT.
     */
    public void registerOnBackInvokedCallback(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    public void unregisterOnBackInvokedCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
