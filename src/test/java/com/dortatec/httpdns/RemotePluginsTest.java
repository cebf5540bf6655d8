/*
 * Calls four plugins served by the remote bridge (App, Clipboard, Badge and LocalNotifications)
 * through the same App.call path as the app's own plugins. Where the test can see a result, it
 * checks a round trip.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemotePluginsTest {
    @Test
    public void npmPluginsOfTheRemoteBridgeAnswer() throws Exception {
        MainActivity activity = App.start();

        assertTrue(App.call(activity, "App", "getLaunchUrl", new JSONObject()).getBoolean("success"));

        App.call(activity, "Clipboard", "write", new JSONObject().put("string", "hello"));
        JSONObject read = App.call(activity, "Clipboard", "read", new JSONObject());
        // read gives back the text from the previous write under data.value.
        assertEquals("hello", read.getJSONObject("data").getString("value"));

        App.call(activity, "Badge", "set", new JSONObject().put("count", 3));
        assertEquals(3, App.call(activity, "Badge", "get", new JSONObject()).getJSONObject("data").getInt("count"));

        JSONObject notification = new JSONObject().put("id", 7).put("title", "New message").put("body", "hi");
        JSONObject scheduled = App.call(activity, "LocalNotifications", "schedule",
                new JSONObject().put("notifications", new JSONArray().put(notification)));
        System.out.println("fromNative " + scheduled);
        assertTrue(scheduled.getBoolean("success"));
        // The id given to schedule, 7, is also the id the shadow NotificationManager files the
        // shown notification under, so its title and body can be read from its extras.
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("New message", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hi", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
