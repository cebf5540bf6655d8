/*
 * Robolectric tests of BackPressedDispatcher, driven by a hand-made LifecycleOwner whose
 * LifecycleRegistry each test moves between states. Each test callback appends its name, or its
 * name plus " cancelled", to events, and the fallback appends "fallback". An assertion on events
 * therefore checks which handler received each back event, in order. The tests cover choosing the
 * latest enabled callback, lifecycle gating, paired register and unregister calls, and a gesture
 * keeping the callback it started with.
 */
package androidx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BackPressedCallback;

@RunWith(RobolectricTestRunner.class)
public class BackPressTest {
    private final List<String> events = new ArrayList<>();
    /**
     * The lambda reads registry only when getLifecycle is called, which happens after all fields
     * are set, so referring to the later field is fine.
     */
    private final LifecycleOwner owner = () -> this.registry;
    private final LifecycleRegistry registry = new LifecycleRegistry(owner);
    /**
     * Every back press that reaches no callback shows up in events as "fallback".
     */
    private final BackPressedDispatcher dispatcher = new BackPressedDispatcher(() -> events.add("fallback"));

    private BackPressedCallback callback(String name, boolean enabled) {
        return new BackPressedCallback(enabled) {
            @Override
            public void handleOnBackCancelled() {
                events.add(name + " cancelled");
            }

            @Override
            public void handleOnBackPressed() {
                events.add(name);
            }
        };
    }

    @Test
    public void backReachesTheLatestEnabledCallbackWhileItsOwnerIsStarted() {
        // This test gives the dispatcher the activity's real OnBackInvokedDispatcher, so
        // updateBackInvokedCallbackState registers with the platform.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dispatcher.invokedDispatcher = activity.getOnBackInvokedDispatcher();
        BackPressedCallback first = callback("first", true);
        dispatcher.addCallback(owner, first);
        // The registry is still INITIALIZED, so first has not joined the list yet and the fallback
        // runs.
        dispatcher.onBackPressed();
        // Reaching STARTED adds first through its observer, so the next press goes to "first".
        registry.setCurrentState(Lifecycle.State.STARTED);
        dispatcher.onBackPressed();
        BackPressedCallback second = callback("second", true);
        dispatcher.addCallback(owner, second);
        // second is added while the owner is started and is now the last enabled callback, so it
        // wins.
        dispatcher.onBackPressed();
        second.setEnabled(false);
        // With second disabled, the backward search falls through to first.
        dispatcher.onBackPressed();
        first.setEnabled(false);
        // With both callbacks disabled, no callback matches and the fallback runs.
        dispatcher.onBackPressed();
        first.setEnabled(true);
        // Dropping to CREATED removes both callbacks from the list, so the fallback runs even
        // though first is enabled again.
        registry.setCurrentState(Lifecycle.State.CREATED);
        dispatcher.onBackPressed();
        assertEquals(List.of("fallback", "first", "second", "first", "fallback", "fallback"), events);

        // On DESTROYED, each observer removes itself from its callback's cancellables. addCallback
        // then ignores late because the owner is already destroyed.
        registry.setCurrentState(Lifecycle.State.DESTROYED);
        BackPressedCallback late = callback("late", true);
        dispatcher.addCallback(owner, late);
        assertTrue(late.cancellables.isEmpty() && dispatcher.onBackPressedCallbacks.isEmpty() && first.cancellables.isEmpty());
    }

    @Test
    public void platformCallbackIsRegisteredOnlyWhileACallbackIsEnabled() {
        List<String> calls = new ArrayList<>();
        dispatcher.invokedDispatcher = new OnBackInvokedDispatcher() {
            @Override
            public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
                calls.add("register");
            }

            @Override
            public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
                calls.add("unregister");
            }
        };
        // RESUMED is at least STARTED, so only joins the list as soon as it is added.
        registry.setCurrentState(Lifecycle.State.RESUMED);
        BackPressedCallback only = callback("only", false);
        // only starts disabled, so the recount finds nothing enabled and nothing is registered
        // yet.
        dispatcher.addCallback(owner, only);
        only.setEnabled(true);
        // The repeated enable leaves hasEnabledCallbacks unchanged, so no second register call is
        // made.
        only.setEnabled(true);
        only.setEnabled(false);
        assertEquals(List.of("register", "unregister"), calls);
    }

    @Test
    public void gestureEndsAtTheCallbackItStartedWith() {
        // This cast works only on API 34+, where the constructor builds the callback from
        // Api34Impl.
        OnBackAnimationCallback platform = (OnBackAnimationCallback) dispatcher.onBackInvokedCallback;
        BackEvent event = new BackEvent(0f, 0f, 0f, BackEvent.EDGE_LEFT);
        registry.setCurrentState(Lifecycle.State.STARTED);
        dispatcher.addCallback(owner, callback("old", true));
        BackPressedCallback newer = callback("new", false);
        dispatcher.addCallback(owner, newer);

        // Gesture start fixes old as the target, because newer is still disabled.
        platform.onBackStarted(event);
        newer.setEnabled(true);
        // Progress events change nothing, so the target stays old.
        platform.onBackProgressed(event);
        // The finished gesture reaches old even though newer is now enabled, because the target
        // was fixed at start.
        platform.onBackInvoked();
        // A new gesture searches again and now picks newer, the last enabled callback.
        platform.onBackStarted(event);
        // Cancel reaches the stored target, so newer logs "new cancelled".
        platform.onBackCancelled();
        assertEquals(List.of("old", "new cancelled"), events);
    }
}
