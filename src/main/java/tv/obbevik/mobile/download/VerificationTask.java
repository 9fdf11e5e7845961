/*
 * Reconciles saved download records with the files actually on disk and reports them to JavaScript
 * in one callback. run picks a usable default directory and passes each LocalFile through
 * validateFile, which rewrites its base URL, path, length and state in place. It then sends an
 * object holding defaultBaseUrl and the updated records. Any exception sends a single ERROR result
 * instead and is logged to Flurry.
 */
package tv.obbevik.mobile.download;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.obbevik.mobile.Utils;

public class VerificationTask implements Runnable {
    private static final String TAG = "obbevik.download.VTask";

    private final String defaultBaseUrl;
    private final List<LocalFile> files;
    private final CallbackContext callback;
    private final Context context;

    public VerificationTask(String defaultBaseUrl, List<LocalFile> files, CallbackContext callbackContext, Context context) {
        this.defaultBaseUrl = defaultBaseUrl;
        this.files = files;
        this.callback=callbackContext;
        this.context=context;
    }

    @Override
    public void run() {
        try {
            File defaultDir = Utils.getFile(defaultBaseUrl);
            // The directory must exist or be creatable, and be readable and writable; otherwise
            // the app's default media directory is used.
            if( (defaultDir==null) || !(defaultDir.isDirectory() || defaultDir.mkdirs()) || !defaultDir.canRead() || !defaultDir.canWrite() ) {
                defaultDir = Utils.getDefaultMediaDir(context);
            }

            JSONObject json = new JSONObject();
            JSONArray jsonFiles = new JSONArray();
            // Built from the File's path string, not from getAbsolutePath as LocalFile.setBaseUrl
            // uses.
            json.put("defaultBaseUrl","file://"+defaultDir);
            json.put("files",jsonFiles);

            for(LocalFile localFile : files) {
                validateFile(localFile,defaultDir);
                // toJSON returns the record that validateFile just updated, so the array carries
                // the corrected values.
                jsonFiles.put(localFile.toJSON());
            }

            PluginResult pr = new PluginResult(PluginResult.Status.OK,json);
            callback.sendPluginResult(pr);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FlurryAgent.onError("download-init-error",e.getMessage(),e);
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR,"Ошибка инициализации");
            callback.sendPluginResult(pr);
        }

    }

    private void validateFile(LocalFile localFile, File defaultDir) throws JSONException {
        Log.d(TAG, "validate " + localFile + " ...");

        File baseDir = localFile.getBaseUrl();
        // Only existence is checked here, not the read or write access required of the default
        // directory.
        if( (baseDir==null) || !(baseDir.isDirectory() || baseDir.mkdirs()) ) {
            baseDir = defaultDir;
        }

        State state = localFile.getState();
        // The states of an unfinished attempt are reset so the download is queued again.
        if( (state==State.INITIAL) || (state==State.LOADING) || (state==State.ERROR) ) {
            state = State.AWAITING;
        }

        String localPath = localFile.getLocalPath();
        if( localPath!=null ) {
            boolean inProcess = localPath.endsWith(".part");
            File src = new File(baseDir,localPath);
            if( src.isFile() ) {
                localFile.setBaseUrl(baseDir);
                localFile.setLength(src.length());
                // A .part file means the download is incomplete, so a SUCCESSFUL record goes back
                // to AWAITING.
                if(inProcess && (state==State.SUCCESSFUL)) {
                    state = State.AWAITING;
                }
                localFile.setState(state);
            }
            else {
                if(inProcess) {
                    // Drops the five-character .part suffix, e.g. clip.mp4.part becomes clip.mp4;
                    // if that file exists the download completed, so the record points at it and
                    // is marked SUCCESSFUL.
                    localPath = localPath.substring(0, localPath.length()-5);
                    File dest = new File(baseDir,localPath);
                    if( dest.isFile() ) {
                        localFile.setBaseUrl(baseDir);
                        localFile.setLocalPath(localPath);
                        localFile.setLength(dest.length());
                        localFile.setState(State.SUCCESSFUL);
                        return;
                    }
                };
                localFile.setBaseUrl(null);
                localFile.setLocalPath(null);
                localFile.setLength(null);
                // A finished download whose file is gone becomes DELETED; other states are kept.
                if(state==State.SUCCESSFUL) {
                    state = State.DELETED;
                }
                localFile.setState(state);
            }
        }
        else {
            localFile.setBaseUrl(null);
            localFile.setLocalPath(null);
            localFile.setLength(null);
            // With no path recorded, a successful record becomes DELETED and everything else,
            // including a null state, becomes AWAITING.
            localFile.setState(state!=State.SUCCESSFUL ? State.AWAITING : State.DELETED);
        }
    }
}
