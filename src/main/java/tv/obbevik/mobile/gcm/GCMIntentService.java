/*
 * Handles GCM receive intents on the IntentService worker thread by posting a notification. Its
 * text is the "message" extra, and tapping it opens MainObbevikActivity. Intents with any other
 * action are ignored.
 */
package tv.obbevik.mobile.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import tv.obbevik.mobile.MainObbevikActivity;
import tv.obbevik.mobile.R;

/**
 * Takes the GCM intents that CordovaGCMBroadcastReceiver hands on and shows a received message as
 * a notification that opens the main screen.
 */
public class GCMIntentService extends IntentService {

    /**
     * With a fixed id, each new message replaces the previous notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only message receipts lead to a notification; every other GCM action returns here.
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return;
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent for the main screen.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainObbevikActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is tapped.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
