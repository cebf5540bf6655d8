package unnamed;

import androidx.activity.BackPressedDispatcher;

/**
 * Run when a callback's enabled state changes; kind 0 has the dispatcher recount its enabled
 * callbacks (updateEnabledCallbacks()).
 */
public final class CancellableCallback implements Runnable {
    private final int kind;
    private final BackPressedDispatcher dispatcher;

    public CancellableCallback(int kind, BackPressedDispatcher dispatcher) {
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        if (kind == 0) {
            dispatcher.updateEnabledCallbacks();
        }
    }
}
