package unnamed;

import androidx.activity.LifecycleOnBackPressedCancellable;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A back callback: a tells whether it is enabled, b holds its cancellables, and c runs whenever
 * setEnabled changes a. a() is told that a back gesture was cancelled, b() that back was pressed.
 */
public abstract class BackPressedCallback {
    public boolean a;
    public final CopyOnWriteArrayList<LifecycleOnBackPressedCancellable> b = new CopyOnWriteArrayList<>();
    public Runnable c;

    public BackPressedCallback(boolean enabled) {
        this.a = enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.a = enabled;
        if (c != null) {
            c.run();
        }
    }

    public void a() {
    }

    public abstract void b();
}
