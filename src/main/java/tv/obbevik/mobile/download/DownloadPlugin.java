/*
 * Cordova plugin that turns four JS actions into background work on Cordova's thread pool. init
 * builds LocalFile entries and runs a VerificationTask. download starts one DownloadTask per
 * caller id. pause and deleteFile find running tasks by that id in the static tasks map. Each task
 * gets the CallbackContext so it can report back to JS.
 */
package tv.obbevik.mobile.download;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.obbevik.mobile.Utils;

/**
 * Cordova plugin that downloads files from the network.
 */
public class DownloadPlugin extends CordovaPlugin {

	private static final String TAG = "obbevik.DownloadPlugin";
	
	private static final boolean DEBUG = true;

	/**
	 * Tasks are fetched by key, which comes from JS caller. 
	 */
	final static ConcurrentMap<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

	/**
	 * Set in pluginInitialize and only logged here; getExternalFilesDir returns null when external
	 * storage is unavailable.
	 */
	private File workDir;
	
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		this.workDir = webView.getContext().getExternalFilesDir("work"); 
		Log.d(TAG, "plugin initialized: ");
		Log.d(TAG, "  work: " + workDir);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "plugin destroyed");
	};

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		Log.d(TAG, "execute: " + action);
		
		/* args: [{ defaultBaseUrl, files: [...] }] */
		if ("init".equals(action)) {
			init(args, callbackContext);
			return true;
		}
		
		/* args: [id, url, localFileUrl, useCellNetwork, {headers}] */
		if ("download".equals(action)) {
			download(args, callbackContext);
			return true;
		}
		
		/* args: [id] */
		if ("pause".equals(action)) {
			pause(args, callbackContext);
			return true;
		}
		
		/* args: [id, localFileUrl] */
		if ("deleteFile".equals(action)) {
			deleteFile(args, callbackContext);
			return true;
		}
		
		// Returning false makes Cordova report the action as invalid to JS.
		return false;
	}

	protected void download(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		String id = args.getString(0);
		Uri srcUri = Uri.parse(args.getString(1));
		// localFile is null when the argument is empty or has a scheme other than file.
		File localFile = Utils.getFile( args.getString(2) );
		boolean allowCellNetwork = args.optBoolean(3, false);
		Map<String, String> headers = parseHeaders(args.optJSONObject(4));
		
		// An id already in the map gets an error, and the running task is left as it is.
		if (!tasks.containsKey(id)) {
			DownloadTask task = new DownloadTask(id, srcUri, localFile, allowCellNetwork, headers, callbackContext, webView.getContext());
			tasks.put(id, task); // preventing several equals tasks
			cordova.getThreadPool().execute(task);
		}else {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Файл уже закачивается"));
		}
	}

	protected void pause(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		String id = args.getString(0);
		DownloadTask task = tasks.get(id);
		if (task!=null) {
			if (DEBUG)
				Log.d(TAG, "pause task: "+task);
			task.pause();
		}
		// OK is sent even when no task has the id, so pausing an unknown download is not an error.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	protected void deleteFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Utils.optString gives null for missing or JSON-null entries, so short or null arguments
		// don't throw here.
		String id = Utils.optString(args, 0);
		File localFile = Utils.getFile( Utils.optString(args, 1) );

		// A running task takes priority: it is aborted, and the file path argument is not touched
		// in this branch.
		DownloadTask task = id != null ? tasks.get( id ) : null;
		if (task!=null) {
			if (DEBUG)
				Log.d(TAG, "abort task: "+task);
			task.abort();
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		}else {
			// A missing path or a non-regular file counts as success. A failed delete is retried
			// at VM exit and reported as an error.
			if (localFile!=null && localFile.isFile() && !localFile.delete()) {
				Log.w(TAG, "Can't delete file " + localFile);
				localFile.deleteOnExit();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Не могу удалить файл "+localFile));
			}else
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		}
	}
	
	/**
	 * Starts verification of the given local files against the remote base url.
	 */
	protected void init(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		JSONObject cfg = args.getJSONObject(0);
		// baseUrl is null when the key is absent or JSON null; it is passed to VerificationTask
		// unchanged.
		String baseUrl = Utils.optString(cfg, "defaultBaseUrl"); 
		JSONArray files = cfg.optJSONArray("files");

		// prepare local files for verification
		List<LocalFile> lFiles = new ArrayList<LocalFile>(files!=null ? files.length() : 0);
		// Without a files array the list stays empty, and verification still runs and reports
		// through the callback.
		int size = files!=null ? files.length() : 0;
		for (int i = 0; i < size; i++) {
			JSONObject f = files.getJSONObject(i);
			LocalFile lf = new LocalFile(f);
			lFiles.add( lf );
		}

		VerificationTask task = new VerificationTask(baseUrl, lFiles, callbackContext, webView.getContext());
		cordova.getThreadPool().execute(task);
	}
	
	/*
	INTERNAL UTILS
	 */

	private static Map<String, String> parseHeaders(JSONObject headers) throws JSONException {
		// Returns null rather than an empty map when there are no headers.
		if (headers == null || headers.length() == 0) 
			return null;

		Map<String, String> map = new HashMap<String, String>(headers.length());
		Iterator<String> it = headers.keys();
		while (it.hasNext()) {
			String key = it.next();
			// getString throws JSONException if a header value is JSON null, which fails the whole
			// download call.
			map.put(key, headers.getString(key));
		}
		return map;
	}
	
}
