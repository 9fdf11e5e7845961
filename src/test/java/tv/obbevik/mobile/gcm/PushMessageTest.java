/*
 * Checks that a GCM push broadcast becomes a user-visible notification. A RECEIVE broadcast
 * carrying a "message" extra is sent to the application, and its redirection to GCMIntentService
 * is checked. The test then runs that service by hand and reads back the single notification it
 * posts. Title, text and the activity its tap opens are all asserted.
 */
package tv.obbevik.mobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.obbevik.mobile.MainObbevikActivity;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void receivedMessageIsShownAsNotificationOpeningMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("tv.obbevik.mobile")
                .putExtra("message", "Новый выпуск доступен");
        app.sendBroadcast(push);
        // Broadcasts are delivered on the main looper, so it must be idled before the receiver has
        // run and queued the service start.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handedOn.getComponent().getClassName());
        // Robolectric does not run started services by itself; flags 0 and start id 1 give one
        // ordinary start with the forwarded intent.
        Robolectric.buildService(GCMIntentService.class, handedOn).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Polls up to 500 × 10 ms, about 5 s, so a notification posted after startCommand returns
        // is still seen; if none arrives, get(0) below throws.
        for (int i = 0; i < 500 && shown.isEmpty(); i++) {
            Thread.sleep(10);
            shown = shadowOf(manager).getAllNotifications();
        }
        Notification notification = shown.get(0);
        assertEquals("Obbevik", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новый выпуск доступен", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one wrapped in the PendingIntent, so this checks what tapping
        // the notification opens.
        assertEquals(MainObbevikActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
