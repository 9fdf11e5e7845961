package tv.obbevik.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	
    private static final String TAG = "Obbevik";

    public static boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenLayout = configuration.screenLayout;
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Get device serial + Android_Id joined by a dash.
     */
    public static String getUUID(Context context) {
        ContentResolver cr = context.getContentResolver();
        return Build.SERIAL + "-" + Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }
    
	public static String getDeviceDescription(Context context){
		StringBuilder buf = new StringBuilder(32);
        buf.append(isTablet(context) ? "Tablet":"Phone").append(" Android ");
        buf.append(Build.VERSION.RELEASE).append(' ');
        buf.append(Build.MODEL);
        return buf.toString();
    }

    /**
     * Return the media directory, preferring a mounted removable storage
     * and falling back to the primary external files directory.
     * 
     * @return external removable SD directory | primary external directory |
     *         {@code null}
     */
	public static File getDefaultMediaDir(Context context) {
		File defaultDir;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			defaultDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		} else {
			File[] externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
			// result may contain null elements
			if (externalFilesDirs == null) {
				// nothing else is available -> use primary external dir
				defaultDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			} else {
				defaultDir = null;
				// going thru directories in reverse, because primary storage
				// dir should be first in list
				for (int i = externalFilesDirs.length - 1; i >= 0; i--) {
					File dir = externalFilesDirs[i];
					if (dir != null) {
						if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
							defaultDir = dir;
							// select anything
							break;
						}
						if (!Environment.isExternalStorageEmulated(dir)) {
							String state = Environment.getExternalStorageState(dir);
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								defaultDir = dir;
								break;
							}
						}
					}

				}
				// no removable storage detected
				if (defaultDir == null)
					defaultDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			}
		}
		return defaultDir;
	}
	
	public static File getFile(String fileUrl) {
		File file = null;
		if (fileUrl!=null && !fileUrl.isEmpty()) {
			Uri uri = Uri.parse(fileUrl);
			String scheme = uri.getScheme();
			if(scheme==null || "file".equals(scheme)) {
				file = new File(uri.getPath());
			}
		}
		return file;
	}

	/**
	 * Get a string optional from a JSON object.
	 */
	public static String optString(JSONObject obj, String key, String defaultValue) {
		if(!obj.isNull(key))
			return obj.optString(key, defaultValue);
		else
			return defaultValue;
	}

	/**
	 * Get a string optional from a JSON object.
	 */
	public static String optString(JSONObject obj, String key) {
		if(!obj.isNull(key))
			return obj.optString(key, null);
		else
			return null;
	}
	
	/**
	 * Get a string optional from a JSON array.
	 */
	public static String optString(JSONArray array, int index) {
		if(!array.isNull(index))
			return array.optString(index, null);
		else
			return null;
	}

	/**
	 * Get a long optional from a JSON object.
	 */
	public static Long optLong(JSONObject obj, String key) {
		if(!obj.isNull(key))
			return obj.optLong(key);
		else
			return null;
	}

}
