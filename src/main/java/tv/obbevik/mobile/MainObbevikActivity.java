/*
 * Cordova activity that starts the app's web content. On creation it asks at runtime for any
 * network permissions not yet granted, on Android M and later. It then locks non-tablet screens to
 * portrait and loads the launch page. When the configuration changes, it sends a resize message to
 * the splash screen before the superclass handles the change.
 */
package tv.obbevik.mobile;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class MainObbevikActivity extends CordovaActivity
{
    public static final String TAG = "obbevik.Obbevik";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	// request the network permissions that are not granted yet
        	List<String> perms = new ArrayList<String>();
        	if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
        		perms.add("android.permission.INTERNET");
        	}
        	if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
        		perms.add("android.permission.ACCESS_NETWORK_STATE");
        	}
       		if (!perms.isEmpty()) {
        		// Only permissions still missing are requested, so the dialog is skipped when both
        		// are already granted.
        		ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 68);
        	}
        }
                
        // Utils.isTablet counts only XLARGE screen layouts as tablets, so LARGE screens are also
        // locked to portrait.
        if (!Utils.isTablet(this))
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // launchUrl comes from the Cordova configuration loaded in super.onCreate, so this call
        // must stay after it.
        loadUrl(launchUrl);
    }
    
    @Override
    public void onConfigurationChanged(Configuration cfg) {
    	Log.i(TAG, "onConfigurationChanged ... " + cfg.orientation);
    	// The message goes to anything listening for the id "splashscreen", so a visible splash
    	// can adapt to the new orientation.
    	appView.postMessage("splashscreen", "resize");
    	super.onConfigurationChanged(cfg);
    }

}
