package unnamed;

import android.window.BackEvent;

import androidx.activity.BackPressedDispatcher;

import java.util.function.Consumer;

/**
 * Hands an API 34 back gesture's events to the dispatcher: kind 0 (started) picks the latest
 * enabled callback as the one that the gesture's end or cancel reaches; kind 1 (progressed)
 * changes nothing, as BackPressedCallback has no progress hook.
 */
public final class BackCallbackForwarder implements Consumer<BackEvent> {
    private final BackPressedDispatcher dispatcher;
    private final int kind;

    public BackCallbackForwarder(BackPressedDispatcher dispatcher, int kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void accept(BackEvent backEvent) {
        if (kind != 0) {
            return;
        }
        dispatcher.inProgressCallback = null;
        for (int index = dispatcher.onBackPressedCallbacks.size() - 1; index >= 0; index--) {
            BackPressedCallback callback = dispatcher.onBackPressedCallbacks.get(index);
            if (callback.enabled) {
                dispatcher.inProgressCallback = callback;
                return;
            }
        }
    }
}
