/*
 * Replacement for the GCM client library's broadcast receiver, which no registry here serves.
 * It hands every GCM intent it receives on to the intent service named by
 * getGCMIntentServiceClassName(context).
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unlike the GCM library, no wake lock is taken.
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    /**
     * The service that handles the intents; by default the app's package + ".GCMIntentService".
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
