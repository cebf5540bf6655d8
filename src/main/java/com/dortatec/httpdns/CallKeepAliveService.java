/*
 * Foreground service that keeps the process and CPU running during a voice call. Each start
 * command posts an ongoing call notification and takes a partial wake lock. A stop action, or
 * removal of the app's task, ends the service through stopSelf, and onDestroy then releases the
 * lock.
 */
package com.dortatec.httpdns;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import unnamed.ForegroundServiceHelper;

public class CallKeepAliveService extends Service {
    public static final String ACTION_START = "com.dortatec.httpdns.call_keep_alive.START";
    public static final String ACTION_STOP = "com.dortatec.httpdns.call_keep_alive.STOP";

    private static final int NOTIFICATION_ID = 4102;
    private static final String CHANNEL_ID = "vvs_call_keep_alive";
    private static final String TAG = "CallKeepAliveService";

    /**
     * Reused across start commands, and null whenever no lock has been created or after it is
     * released.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts a sticky service, has no action
        // and so is handled as a start.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // startForeground runs first so a service launched with startForegroundService meets the
        // platform deadline; a repeat start reposts the same notification id 4102 and keeps the
        // lock already held.
        startForeground(NOTIFICATION_ID, buildNotification());
        acquireWakeLock();
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recents ends the keep-alive together with the app's task.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    private Notification buildNotification() {
        ensureNotificationChannel();

        // Tapping the notification opens the app's launcher activity; if the package has none, the
        // notification gets no content intent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);
        }

        // An application icon id of 0 means no icon is set, and a notification cannot be built
        // without a small icon, so a platform icon is used instead.
        int smallIcon = getApplicationInfo().icon;
        if (smallIcon == 0) {
            smallIcon = android.R.drawable.ic_dialog_info;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle("语音通话中");
        builder.setContentText("正在保持麦克风连接");
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(Notification.CATEGORY_CALL);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        return builder.build();
    }

    private void ensureNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // An existing channel is left unchanged, so it is created only once and later starts reuse
        // it.
        if (ForegroundServiceHelper.getChannel(manager) != null) {
            return;
        }

        NotificationChannel channel = ForegroundServiceHelper.createChannel();
        ForegroundServiceHelper.configureChannel(channel);
        manager.createNotificationChannel(channel);
    }

    private void acquireWakeLock() {
        // Returning early while a lock is held keeps repeated start commands from creating extra
        // locks.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SampleApp:CallKeepAlive");
        // The lock is not reference counted, so the single release in releaseWakeLock frees it
        // however many times acquire ran.
        wakeLock.setReferenceCounted(false);
        try {
            wakeLock.acquire();
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to acquire call wake lock", error);
        }
    }

    private void releaseWakeLock() {
        // The field is cleared even when no lock is held, so a lock that was never acquired is not
        // kept.
        if (wakeLock == null || !wakeLock.isHeld()) {
            wakeLock = null;
            return;
        }

        try {
            wakeLock.release();
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to release call wake lock", error);
        } finally {
            // finally clears the field even if release throws, so the next start creates a new
            // lock.
            wakeLock = null;
        }
    }
}
