package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification builder: t is the notification being built (its icon and flags), e the title,
 * f the text, i the priority, o the category and g the content intent. a() builds it through
 * androidx.core's NotificationCompat.Builder.
 */
public final class Y9 {
    // NotificationCompat's cap on a title or text.
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Notification t = new Notification();
    public CharSequence e;
    public CharSequence f;
    public int i;
    public String o;
    public PendingIntent g;

    private final Context context;
    private final String channelId;

    public Y9(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence b(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void c(int flag, boolean on) {
        if (on) {
            t.flags |= flag;
        } else {
            t.flags &= ~flag;
        }
    }

    public Notification a() {
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(t.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setPriority(i)
                .setCategory(o)
                .setContentIntent(g)
                .build();
        notification.flags |= t.flags;
        return notification;
    }
}
