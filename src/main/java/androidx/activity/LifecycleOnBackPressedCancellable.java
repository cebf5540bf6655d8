/*
 * Ties one BackPressedCallback to one Lifecycle. The constructor registers this object as an
 * observer of the lifecycle. On each lifecycle event, the callback is added to or removed from the
 * dispatcher's list as the target state crosses STARTED, and the dispatcher then recounts its
 * enabled callbacks, which may register or unregister the platform back callback. When the target
 * state is DESTROYED, the object detaches from both the lifecycle and the callback's cancellables
 * list.
 */
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import unnamed.BackPressedCallback;

/**
 * Keeps a callback in its dispatcher only while the lifecycle it follows is started, and lets go
 * of both once that lifecycle is destroyed.
 */
public final class LifecycleOnBackPressedCancellable implements LifecycleEventObserver {
    private final BackPressedDispatcher dispatcher;
    private final Lifecycle lifecycle;
    private final BackPressedCallback callback;
    /**
     * Tracks whether callback is currently in the dispatcher's list. It starts false, matching a
     * callback that has not been added yet.
     */
    private boolean added;

    public LifecycleOnBackPressedCancellable(BackPressedDispatcher dispatcher, Lifecycle lifecycle, BackPressedCallback callback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.callback = callback;
        // A LifecycleRegistry sends a new observer the events up to its current state, so a
        // callback added to an already started owner joins the list during this call.
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Lifecycle.State state = event.getTargetState();
        boolean started = state.isAtLeast(Lifecycle.State.STARTED);
        // Only a crossing of STARTED changes the list, which keeps duplicates out. For example,
        // ON_RESUME after ON_START targets RESUMED, which is still started, so neither add nor
        // recount runs again.
        if (started != added) {
            added = started;
            if (started) {
                dispatcher.onBackPressedCallbacks.add(callback);
            } else {
                dispatcher.onBackPressedCallbacks.remove(callback);
            }
            dispatcher.updateEnabledCallbacks();
        }
        // DESTROYED is below STARTED, so if the callback was added, the branch above has already
        // removed it before the links are dropped here.
        if (state == Lifecycle.State.DESTROYED) {
            lifecycle.removeObserver(this);
            callback.cancellables.remove(this);
        }
    }
}
