package androidx.activity;

import java.util.function.Consumer;

import unnamed.ja;
import unnamed.m8;
import unnamed.n8;

/**
 * Keeps a callback in its dispatcher only while the lifecycle it follows is started, and lets go
 * of both once that lifecycle is destroyed.
 */
public final class LifecycleOnBackPressedCancellable implements Consumer<m8> {
    private final a dispatcher;
    private final n8 lifecycle;
    private final ja callback;
    private boolean added;

    public LifecycleOnBackPressedCancellable(a dispatcher, n8 lifecycle, ja callback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.callback = callback;
        lifecycle.addObserver(this);
    }

    @Override
    public void accept(m8 state) {
        boolean started = state.compareTo(m8.STARTED) >= 0;
        if (started != added) {
            added = started;
            if (started) {
                dispatcher.b.add(callback);
            } else {
                dispatcher.b.remove(callback);
            }
            dispatcher.e();
        }
        if (state == m8.DESTROYED) {
            lifecycle.removeObserver(this);
            callback.b.remove(this);
        }
    }
}
