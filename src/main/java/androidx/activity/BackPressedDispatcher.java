package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.Iterator;
import java.util.ListIterator;

import unnamed.Api33Impl;
import unnamed.Api34Impl;
import unnamed.BackCallbackForwarder;
import unnamed.BackCallbackListener;
import unnamed.BackPressedCallback;
import unnamed.CallbackList;
import unnamed.CancellableCallback;

/**
 * Runs back events against the callbacks in onBackPressedCallbacks. On API 33+ the platform
 * callback onBackInvokedCallback is registered only while some callback there is enabled, so the
 * system handles back itself otherwise.
 */
public final class BackPressedDispatcher {
    public final Runnable fallbackOnBackPressed;
    public final CallbackList onBackPressedCallbacks;
    public BackPressedCallback inProgressCallback;
    public OnBackInvokedDispatcher invokedDispatcher;
    public OnBackInvokedCallback onBackInvokedCallback;
    // Whether any registered callback is currently enabled.
    public boolean hasEnabledCallbacks;
    // Whether the OnBackInvokedCallback is registered with the dispatcher.
    public boolean backInvokedCallbackRegistered;

    public BackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
        this.onBackPressedCallbacks = new CallbackList();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 34 gets four handlers and API 33 gets one. Below API 33 onBackInvokedCallback
            // stays null, which makes updateBackInvokedCallbackState a no-op.
            this.onBackInvokedCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? Api34Impl.INSTANCE.createOnBackInvokedCallback(new BackCallbackForwarder(this, 0), new BackCallbackForwarder(this, 1), new BackCallbackListener(this, 0), new BackCallbackListener(this, 1)) : Api33Impl.INSTANCE.createOnBackInvokedCallback(new BackCallbackListener(this, 2));
        }
    }

    public final void addCallback(LifecycleOwner owner, BackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // Nothing is attached for an owner that is already destroyed.
        if(lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        LifecycleOnBackPressedCancellable cancellable = new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.cancellables.add(cancellable);
        this.updateEnabledCallbacks();
        onBackPressedCallback.enabledChangedCallback = new CancellableCallback(0, this);
    }

    public final void onBackCancelled() {
        BackPressedCallback onBackPressedCallback = this.inProgressCallback;
        if(onBackPressedCallback == null) {
            // Fall back to the most recently added enabled callback.
            CallbackList callbacks = this.onBackPressedCallbacks;
            ListIterator<BackPressedCallback> iterator = callbacks.listIterator(callbacks.size());
            while(true) {
                if(!iterator.hasPrevious()) {
                    onBackPressedCallback = null;
                    break;
                }
                BackPressedCallback item = iterator.previous();
                if(item.enabled) {
                    onBackPressedCallback = item;
                    break;
                }
            }
        }
        // Cleared before the call, so each stored callback is used once and the next event
        // searches onBackPressedCallbacks again.
        this.inProgressCallback = null;
        if(onBackPressedCallback != null) {
            onBackPressedCallback.handleOnBackCancelled();
        }
    }

    public final void onBackPressed() {
        BackPressedCallback onBackPressedCallback = this.inProgressCallback;
        if(onBackPressedCallback == null) {
            // Fall back to the most recently added enabled callback.
            CallbackList callbacks = this.onBackPressedCallbacks;
            ListIterator<BackPressedCallback> iterator = callbacks.listIterator(callbacks.size());
            while(true) {
                if(!iterator.hasPrevious()) {
                    onBackPressedCallback = null;
                    break;
                }
                BackPressedCallback item = iterator.previous();
                if(item.enabled) {
                    onBackPressedCallback = item;
                    break;
                }
            }
        }
        this.inProgressCallback = null;
        if(onBackPressedCallback != null) {
            onBackPressedCallback.handleOnBackPressed();
            return;
        }
        // With no matching callback, the runnable passed to the constructor handles the back
        // press.
        this.fallbackOnBackPressed.run();
    }

    public final void updateBackInvokedCallbackState(boolean shouldRegister) {
        OnBackInvokedDispatcher dispatcher = this.invokedDispatcher;
        OnBackInvokedCallback callback = this.onBackInvokedCallback;
        // Does nothing until a dispatcher is set in invokedDispatcher, or below API 33.
        if(dispatcher != null && callback != null) {
            // backInvokedCallbackRegistered keeps the calls paired: the callback is never
            // registered twice or unregistered while not registered.
            if(shouldRegister && !this.backInvokedCallbackRegistered) {
                Api33Impl.INSTANCE.registerOnBackInvokedCallback(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
                this.backInvokedCallbackRegistered = true;
                return;
            }
            if(!shouldRegister && this.backInvokedCallbackRegistered) {
                Api33Impl.INSTANCE.unregisterOnBackInvokedCallback(dispatcher, callback);
                this.backInvokedCallbackRegistered = false;
            }
        }
    }

    public final void updateEnabledCallbacks() {
        boolean hadEnabledCallbacks = this.hasEnabledCallbacks;
        Iterator<BackPressedCallback> iterator = this.onBackPressedCallbacks.iterator();
        boolean hasEnabledCallbacks = false;
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }
            if(iterator.next().enabled) {
                hasEnabledCallbacks = true;
                break;
            }
        }
        this.hasEnabledCallbacks = hasEnabledCallbacks;
        // Only a change triggers updateBackInvokedCallbackState. Since hasEnabledCallbacks starts
        // false, a list with no enabled callback never registers anything.
        if(hasEnabledCallbacks != hadEnabledCallbacks && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.updateBackInvokedCallbackState(hasEnabledCallbacks);
        }
    }
}
