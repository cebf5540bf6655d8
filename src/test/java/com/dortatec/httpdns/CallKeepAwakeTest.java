/*
 * Tests the CallKeepAwake plugin and CallKeepAliveService. Robolectric only records the intents of
 * started services, so the first test calls the plugin through App.call and then runs the service
 * itself with a ServiceController. It checks the screen-on flag, the foreground notification's
 * fields, a partial wake lock, and that stop undoes each of these. The second test calls
 * onStartCommand directly for the stop action, for a null intent, and then calls onTaskRemoved.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallKeepAwakeTest {
    /**
     * Checks the FLAG_KEEP_SCREEN_ON bit in the window's current layout flags.
     */
    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startRunsTheCallServiceAndStopEndsIt() throws Exception {
        MainActivity activity = App.start();
        assertTrue(App.call(activity, "CallKeepAwake", "start", new JSONObject()).getBoolean("success"));
        assertTrue(keepsScreenOn(activity));
        // This is the intent the plugin passed to start the service, and it is fed to the
        // controller below.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(CallKeepAliveService.ACTION_START, start.getAction());

        ServiceController<CallKeepAliveService> service =
                Robolectric.buildService(CallKeepAliveService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("vvs_call_keep_alive", notification.getChannelId());
        assertEquals("语音通话中", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("正在保持麦克风连接", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        // Masking to these two bits checks that both are set while ignoring any other notification
        // flags.
        assertEquals(flags, notification.flags & flags);
        assertEquals(Notification.PRIORITY_LOW, notification.priority);
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Returns the most recent wake lock created in the process, which the service is expected
        // to hold.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // WakeLock has no public getter for its level, so the flags field is read by reflection.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));

        // A second start command with id 2; assertSame below shows it reuses the existing wake
        // lock instead of creating a new one.
        service.startCommand(0, 2);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The channel exists after the service has run, since the service creates it.
        assertNotNull(notifications.getNotificationChannel("vvs_call_keep_alive"));

        assertTrue(App.call(activity, "CallKeepAwake", "stop", new JSONObject()).getBoolean("success"));
        assertFalse(keepsScreenOn(activity));
        // The plugin's stop is recorded by the shadow activity as a stopService call aimed at the
        // service class.
        assertEquals(CallKeepAliveService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The wake lock is released only when the service is destroyed.
        assertFalse(lock.isHeld());
    }

    @Test
    public void serviceStopsOnItsStopActionAndTaskRemoval() {
        CallKeepAliveService service = Robolectric.buildService(CallKeepAliveService.class).create().get();
        Intent stop = new Intent(CallKeepAliveService.ACTION_STOP);
        // The stop action returns START_NOT_STICKY and ends the service through stopSelf.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        CallKeepAliveService restarted = Robolectric.buildService(CallKeepAliveService.class).create().get();
        // A null intent, which is what the system sends when restarting a sticky service, still
        // returns START_STICKY and posts the foreground notification.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(restarted).getLastForegroundNotification());
        // Removing the task also makes the service stop itself.
        restarted.onTaskRemoved(new Intent());
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
