/*
 * Starts Flurry analytics once per process. It tags the user with the serial-plus-Android-ID
 * string from Utils.getUUID and disables Flurry logging before init.
 */
package tv.obbevik.mobile;

import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class ObbevikApp extends Application {

	public final static String TAG = "obbevik.ObbevikApp";
	
	@Override
	public void onCreate() {
	    super.onCreate();

	    String uuid = Utils.getUUID(this);
	    Log.d(TAG, "Flurry initialization with uuid  "+uuid);
	    FlurryAgent.setUserId(uuid);
	    FlurryAgent.setLogEnabled(false);
	    // init Flurry
	    FlurryAgent.init(this, Constants.FLURRY_PROJECT_ID);
	}
	
	
}
