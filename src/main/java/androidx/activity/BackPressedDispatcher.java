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
 * Runs back events against the callbacks in b. On API 33+ the platform callback d is registered
 * only while some entry in b has its a flag set, so the system handles back itself otherwise.
 */
public final class BackPressedDispatcher {
    public final Runnable a;
    public final CallbackList b;
    public BackPressedCallback c;
    public OnBackInvokedDispatcher e;
    public OnBackInvokedCallback d;
    // Whether any registered callback is currently enabled.
    public boolean g;
    // Whether the OnBackInvokedCallback is registered with the dispatcher.
    public boolean f;

    public BackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.a = fallbackOnBackPressed;
        this.b = new CallbackList();
        if(Build.VERSION.SDK_INT >= 33) {
            // API 34 gets four handlers and API 33 gets one. Below API 33 d stays null, which
            // makes d(boolean) a no-op.
            this.d = Build.VERSION.SDK_INT >= 34 ? Api34Impl.INSTANCE.createOnBackInvokedCallback(new BackCallbackForwarder(this, 0), new BackCallbackForwarder(this, 1), new BackCallbackListener(this, 0), new BackCallbackListener(this, 1)) : Api33Impl.INSTANCE.createOnBackInvokedCallback(new BackCallbackListener(this, 2));
        }
    }

    public final void a(LifecycleOwner owner, BackPressedCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        // Nothing is attached for an owner that is already destroyed.
        if(lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        LifecycleOnBackPressedCancellable cancellable = new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.b.add(cancellable);
        this.e();
        onBackPressedCallback.c = new CancellableCallback(0, this);
    }

    public final void b() {
        BackPressedCallback onBackPressedCallback = this.c;
        if(onBackPressedCallback == null) {
            // Fall back to the most recently added enabled callback.
            CallbackList callbacks = this.b;
            ListIterator iterator = callbacks.listIterator(callbacks.size());
            while(true) {
                if(!iterator.hasPrevious()) {
                    onBackPressedCallback = null;
                    break;
                }
                Object item = iterator.previous();
                if(((BackPressedCallback)item).a) {
                    onBackPressedCallback = (BackPressedCallback)item;
                    break;
                }
            }
        }
        // Cleared before the call, so each stored callback is used once and the next event
        // searches b again.
        this.c = null;
        if(onBackPressedCallback != null) {
            onBackPressedCallback.a();
        }
    }

    public final void c() {
        BackPressedCallback onBackPressedCallback = this.c;
        if(onBackPressedCallback == null) {
            // Fall back to the most recently added enabled callback.
            CallbackList callbacks = this.b;
            ListIterator iterator = callbacks.listIterator(callbacks.size());
            while(true) {
                if(!iterator.hasPrevious()) {
                    onBackPressedCallback = null;
                    break;
                }
                Object item = iterator.previous();
                if(((BackPressedCallback)item).a) {
                    onBackPressedCallback = (BackPressedCallback)item;
                    break;
                }
            }
        }
        this.c = null;
        if(onBackPressedCallback != null) {
            onBackPressedCallback.b();
            return;
        }
        // With no matching callback, the runnable passed to the constructor handles the back
        // press.
        this.a.run();
    }

    public final void d(boolean shouldRegister) {
        OnBackInvokedDispatcher dispatcher = this.e;
        OnBackInvokedCallback callback = this.d;
        // Does nothing until a dispatcher is set in e, or below API 33.
        if(dispatcher != null && callback != null) {
            Api33Impl api33Impl = Api33Impl.INSTANCE;
            // f keeps the calls paired: the callback is never registered twice or unregistered
            // while not registered.
            if(shouldRegister && !this.f) {
                api33Impl.registerOnBackInvokedCallback(dispatcher, 0, callback);
                this.f = true;
                return;
            }
            if(!shouldRegister && this.f) {
                api33Impl.unregisterOnBackInvokedCallback(dispatcher, callback);
                this.f = false;
            }
        }
    }

    public final void e() {
        boolean hadEnabledCallbacks = this.g;
        Iterator iterator = this.b.iterator();
        boolean hasEnabledCallbacks = false;
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }
            if(((BackPressedCallback)iterator.next()).a) {
                hasEnabledCallbacks = true;
                break;
            }
        }
        this.g = hasEnabledCallbacks;
        // Only a change triggers d(boolean). Since g starts false, a list with no flagged entry
        // never registers anything.
        if(hasEnabledCallbacks != hadEnabledCallbacks && Build.VERSION.SDK_INT >= 33) {
            this.d(hasEnabledCallbacks);
        }
    }
}
