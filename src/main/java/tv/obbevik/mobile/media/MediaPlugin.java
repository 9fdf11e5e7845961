/*
 * Cordova plugin that bridges JavaScript calls to Android media playback, Flurry analytics, URL
 * viewing and a directory chooser. execute dispatches on the action name. Given valid input,
 * playAudio, playVideo and selectDir start an activity for a result on the UI thread and keep
 * their callback in callbackContext, which onActivityResult later answers by request code.
 * logEvent, playYoutube and openUrl do their work within the call. Audio and video playback log a
 * Flurry event whose name depends on the URL scheme before the player starts.
 */
package tv.obbevik.mobile.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.obbevik.mobile.Utils;
import tv.obbevik.mobile.dirchooser.DirectoryChooserActivity;

/**
 * Cordova plugin that plays audio and video, logs analytics events, opens URLs and lets the user select a directory.
 */
public class MediaPlugin extends CordovaPlugin {
    private static final String TAG = "obbevik.MediaPlugin";

    /**
     * These request codes let onActivityResult tell a finished player from a finished directory
     * chooser.
     */
    private static final int ACTIVITY_CODE_PLAY_MEDIA = 7;
    private static final int ACTIVITY_CODE_SELECT_DIR = 8;

    /**
     * The callback of the latest call that started an activity for a result (playAudio, playVideo,
     * selectDir); onActivityResult answers it.
     */
    private CallbackContext callbackContext;

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     JSONArray of arguments for the plugin.
     * @param callback The callback context used when calling back into JavaScript.
     * @return The result of the action, false if the action is not supported.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        boolean ret = true;
        // Only these actions answer later from onActivityResult, so only they replace the stored
        // callback; the other actions leave it untouched.
        if ("playAudio".equals(action) || "playVideo".equals(action) || "selectDir".equals(action)) {
            this.callbackContext = callback;
        }
        if ("logEvent".equals(action)) {
            ret = logEvent(args, callback);
        }
        else if ("playAudio".equals(action)) {
            ret = playAudio(args, callback);
        } else if ("playVideo".equals(action)) {
            ret = playVideo(args, callback);
        } else if ("playYoutube".equals(action)) {
            ret = playYoutube(args, callback);
        } else if ("openUrl".equals(action)) {
            ret = openUrl(args, callback);
        } else if ("selectDir".equals(action)) {
            ret = selectDir(args, callback);
        } else {
            // Unknown actions get an error and false, which tells Cordova the action was not
            // handled.
            callback.error("MediaPlugin." + action + " is not a supported method.");
            ret = false;
        }
        return ret;
    }

    /**
     * Cordova calls this when an activity that this plugin started through
     * cordova.startActivityForResult finishes; requestCode picks which stored call to answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case ACTIVITY_CODE_PLAY_MEDIA:
            // The player reports success with RESULT_OK; on RESULT_CANCELED an optional message
            // extra replaces the generic Error text.
            if (resultCode == Activity.RESULT_OK) {
                callbackContext.success();
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                String errMsg = "Error";
                if (intent!=null && intent.hasExtra("message")) {
                    errMsg = intent.getStringExtra("message");
                }
                callbackContext.error(errMsg);
            }
            break;
        case ACTIVITY_CODE_SELECT_DIR:
            if( resultCode==Activity.RESULT_OK ) {
                // The chooser returns the chosen path in the selected_dir extra; it is shown in a
                // short toast and passed to the success callback.
                Bundle extras = intent.getExtras();
                String dirName = extras.getString("selected_dir");
                Log.w(TAG,"Selected dir: "+dirName);
                Toast t = Toast.makeText(cordova.getActivity(), dirName, Toast.LENGTH_SHORT);
                t.show();
                callbackContext.success(dirName);
            }
            else {
                // Any other result, such as the user backing out, is an error with no message.
                callbackContext.error((String)null);
            }
            break;
        // Unknown request codes are only logged; no callback is answered.
        default:
            Log.w(TAG, "onActivityResult: unknown request code");
            break;
        }
    }

    private boolean logEvent(JSONArray args, CallbackContext callbackContext) {
        int arglen = args!=null ? args.length() : 0;
        String aEventId = (arglen>0) ? args.optString(0,null) : null;
        JSONObject aEventParams = (arglen>1) ? args.optJSONObject(1) : null;
        boolean ret;
        // Both an event id and a params object are required, e.g. ["open", {}] logs open, while
        // ["open"] is rejected.
        if( (aEventId!=null) && (aEventParams!=null)) {
            logEvent(aEventId,null,aEventParams);
            callbackContext.success();
            ret = true;
        }
        else {
            Log.e(TAG, "logEvent mandatory arguments not specified. Aborted.");
            callbackContext.error("StreamingMedia.logEvent has incorrect arguments");
            ret = false;
        }
        return ret;
    }

    private boolean openUrl(JSONArray args, CallbackContext callbackContext) {
        int arglen = args!=null ? args.length() : 0;
        String aUrl = arglen>0 ? args.optString(0,null) : null;
        if( aUrl!=null ) {
            // ACTION_VIEW lets Android pick the app that handles the URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
            cordova.getActivity().startActivity(intent);
            callbackContext.success();
        }

        return true;
    }

    private boolean selectDir(JSONArray args, CallbackContext callbackContext) {
        String aStartDir = (args!=null) ? args.optString(0,null) : null;

        String startDir;
        // The given start directory is used only if it names an existing directory; otherwise the
        // default media directory is offered.
        if( (aStartDir!=null) && !aStartDir.isEmpty() && new File(aStartDir).isDirectory()) {
            startDir = aStartDir;
        }
        else {
            startDir = Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath();
        }

        // The chooser is started on the UI thread, and its result arrives in onActivityResult
        // under ACTIVITY_CODE_SELECT_DIR.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), DirectoryChooserActivity.class);
                intent.putExtra("initial_directory",startDir);
                cordova.startActivityForResult(MediaPlugin.this,intent,ACTIVITY_CODE_SELECT_DIR);
            }
        });
        // Returning true marks the action handled; the callback is answered later.
        return true;
    }

    private boolean playYoutube(JSONArray args, CallbackContext callbackContext) {
        int arglen = args!=null ? args.length() : 0;
        String aYoutubeUrl = (arglen>0) ? args.optString(0,null) : null;
        JSONObject aVideoParams = (arglen>1) ? args.optJSONObject(1) : null;
        JSONObject aEventParams = (arglen>2) ? args.optJSONObject(2) : null;

        boolean ret;
        if( (aYoutubeUrl!=null) && !aYoutubeUrl.isEmpty() ) {
            logEvent("play-youtube", aYoutubeUrl, aEventParams);
            Intent intent = new Intent(null, Uri.parse("ytv://" + aYoutubeUrl), cordova.getActivity(), OpenYouTubePlayerActivity.class);
            cordova.getActivity().startActivity(intent);
            callbackContext.success();
            ret = true;
        }
        else {
            Log.e(TAG, "An youtube video URL not specified. Activity can't be started.");
            callbackContext.error("StreamingMedia.playYoutube has incorrect arguments");
            ret = false;
        }

        return ret;
    }

    private boolean playAudio(JSONArray args, CallbackContext callbackContext) {
        boolean ret = false;

        int arglen = args!=null ? args.length() : 0;
        String aUrl = (arglen>0) ? args.optString(0,null) : null;
        JSONObject aAudioParams = (arglen>1) ? args.optJSONObject(1) : null;
        JSONObject aEventParams = (arglen>2) ? args.optJSONObject(2) : null;
        if( (aUrl!=null) && !aUrl.isEmpty() ) {
            String scheme = resolveScheme(aUrl);
            logEvent((scheme==null) || "file".equals(scheme) ? "play-audio-file" : "play-audio-stream", aUrl, aEventParams);
            // The callback is answered later from onActivityResult once the player closes.
            ret = play(AudioStreamActivity.class,aUrl,aAudioParams);
        }
        else {
            Log.e(TAG, "An audio URL not specified. Activity can't be started.");
            callbackContext.error("StreamingMedia.playAudio has incorrect arguments");
        }

        return ret;
    }

    private boolean playVideo(JSONArray args, CallbackContext callbackContext) {
        boolean ret = false;

        int arglen = args!=null ? args.length() : 0;
        String aUrl = (arglen>0) ? args.optString(0,null) : null;
        JSONObject aVideoParams = (arglen>1) ? args.optJSONObject(1) : null;
        JSONObject aEventParams = (arglen>2) ? args.optJSONObject(2) : null;
        if( (aUrl!=null) && !aUrl.isEmpty() ) {
            String scheme = resolveScheme(aUrl);
            // The same scheme rule as playAudio applies: no scheme or file logs play-video-file,
            // anything else logs play-video-stream.
            logEvent((scheme==null) || "file".equals(scheme) ? "play-video-file" : "play-video-stream", aUrl, aEventParams);
            ret = play(VideoStreamActivity.class,aUrl,aVideoParams);
        }
        else {
            Log.e(TAG, "An video URL not specified. Activity can't be started.");
            callbackContext.error("StreamingMedia.playVideo has incorrect arguments");
        }
        return ret;
    }

    /**
     * Builds the intent for the given player activity from the URL and options, and starts it for
     * a result on the UI thread.
     */
    private boolean play(final Class activityClass, final String url, final JSONObject options) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Intent mediaIntent = new Intent(cordova.getActivity().getApplicationContext(), activityClass);

                Bundle extras = new Bundle();
                // mediaUrl is put first, so a string option also named mediaUrl overrides it.
                extras.putString("mediaUrl", url);
                if( options!=null ) {
                    Iterator<String> keys = options.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        Object val = options.opt(key);
                        // Only strings, booleans, integers and longs are copied into extras;
                        // doubles, nested objects, arrays and JSON null are logged and skipped,
                        // e.g. 1.5 is dropped.
                        if( val instanceof String ) {
                            extras.putString(key,(String)val);
                        }
                        else if( val instanceof Boolean ) {
                            extras.putBoolean(key,(Boolean)val);
                        }
                        else if( val instanceof Integer ) {
                            extras.putInt(key,(Integer)val);
                        }
                        else if( val instanceof Long) {
                            extras.putLong(key, (Long) val);
                        }
                        else {
                            Log.w(TAG,"Media property "+key+" has unsupported value type and was skipped");
                        }
                    }
                }
                mediaIntent.putExtras(extras);

                // Registering this plugin as the result receiver routes the player's result to
                // onActivityResult with ACTIVITY_CODE_PLAY_MEDIA.
                cordova.startActivityForResult(MediaPlugin.this,mediaIntent,ACTIVITY_CODE_PLAY_MEDIA);
            }
        });
        // Always true, since the activity starts asynchronously on the UI thread.
        return true;
    }

    private void logEvent(String aEventId, String aUrl, JSONObject aEventParams) {
        // The url entry goes in first, so an event parameter named url replaces it.
        HashMap<String,String> params = new HashMap<String,String>();
        if( aUrl!=null ) {
            params.put("url", aUrl);
        }
        if( aEventParams!=null ) {
            for(Iterator<String> it=aEventParams.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString turns every value into a string, because the parameter map holds
                // strings.
                String val = aEventParams.optString(key);
                params.put(key,val);
            }
        }
        FlurryAgent.logEvent(aEventId,params);
    }

    private static String resolveScheme(String mediaUrl) {
        String result = null;
        if( mediaUrl!=null ) {
            int p = mediaUrl.indexOf("://");
            if( p>0 ) {
                result = mediaUrl.substring(0,p).toLowerCase();
            }
        }
        return result;
    }
}
