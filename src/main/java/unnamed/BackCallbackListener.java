package unnamed;

import androidx.activity.BackPressedDispatcher;

/**
 * Hands a platform back event to the dispatcher: kind 0 (invoked, API 34) and 2 (invoked, API 33)
 * press back, kind 1 cancels the gesture.
 */
public final class BackCallbackListener implements Runnable {
    private final BackPressedDispatcher dispatcher;
    private final int kind;

    public BackCallbackListener(BackPressedDispatcher dispatcher, int kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            dispatcher.onBackCancelled();
        } else {
            dispatcher.onBackPressed();
        }
    }
}
