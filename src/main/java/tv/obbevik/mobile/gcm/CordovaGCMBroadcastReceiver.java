package tv.obbevik.mobile.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Implementation of GCMBroadcastReceiver that hard-wires the intent service to be
 * tv.obbevik.mobile.gcm.GCMIntentService, instead of your_package_name.GCMIntentService
 */
public class CordovaGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "tv.obbevik.mobile.gcm.GCMIntentService";
    }
}
