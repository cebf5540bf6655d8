/*
 * Builds a platform back callback whose four methods each forward to one of the handlers given.
 * This lets gesture start, progress, finish and cancel reach the caller's consumers and runnables.
 * The result is typed as OnBackInvokedCallback, so it registers through the same calls as the API
 * 33 callback.
 */
package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import java.util.function.Consumer;

/**
 * API 34 platform back callbacks, which also see a gesture's start and progress.
 */
public final class Api34Impl {
    public static final Api34Impl INSTANCE = new Api34Impl();

    private Api34Impl() {}

    public OnBackInvokedCallback createOnBackInvokedCallback(
            Consumer<BackEvent> onBackStarted,
            Consumer<BackEvent> onBackProgressed,
            Runnable onBackInvoked,
            Runnable onBackCancelled) {
        // OnBackAnimationCallback extends OnBackInvokedCallback, so callers can cast the returned
        // value back to reach onBackStarted and onBackProgressed, as BackPressTest does.
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent backEvent) {
                onBackStarted.accept(backEvent);
            }

            @Override
            public void onBackProgressed(BackEvent backEvent) {
                onBackProgressed.accept(backEvent);
            }

            @Override
            public void onBackInvoked() {
                onBackInvoked.run();
            }

            @Override
            public void onBackCancelled() {
                onBackCancelled.run();
            }
        };
    }
}
