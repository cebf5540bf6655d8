/*
 * Static helpers for the call notification channel. getChannel looks the channel up by its fixed
 * id, createChannel builds it at low importance, and configureChannel sets its description and
 * hides its badge. startForegroundService hands an intent to Context.startForegroundService.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * The notification channel of CallKeepAliveService and its foreground start (API 26+).
 */
public final class ForegroundServiceHelper {
    /**
     * CallKeepAwakeTest expects this id both on the foreground notification and in
     * NotificationManager.
     */
    private static final String CHANNEL_ID = "vvs_call_keep_alive";

    private ForegroundServiceHelper() {}

    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }

    public static NotificationChannel createChannel() {
        // IMPORTANCE_LOW shows the notification without making a sound.
        return new NotificationChannel(CHANNEL_ID, "语音通话", NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("通话时保持麦克风连接");
        channel.setShowBadge(false);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // After this call, the started service must call startForeground promptly, or the system
        // stops it.
        context.startForegroundService(intent);
    }
}
