package unnamed;

import androidx.activity.LifecycleOnBackPressedCancellable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A back callback: enabled tells whether it takes part, cancellables are its lifecycle links, and
 * enabledChangedCallback runs whenever setEnabled is called. handleOnBackCancelled() is told that a
 * back gesture was cancelled, handleOnBackPressed() that back was pressed.
 */
public abstract class BackPressedCallback {
    public boolean enabled;
    public final CopyOnWriteArrayList<LifecycleOnBackPressedCancellable> cancellables = new CopyOnWriteArrayList<>();
    public Runnable enabledChangedCallback;

    public BackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabledChangedCallback != null) {
            enabledChangedCallback.run();
        }
    }

    public void handleOnBackCancelled() {
    }

    public abstract void handleOnBackPressed();
}
