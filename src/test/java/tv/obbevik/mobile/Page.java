/*
 * Drives MainObbevikActivity's Cordova bridge from Java the way the launch page's JavaScript
 * would. The constructor starts the activity, answers the gap_init prompt to obtain the bridge
 * secret, and keeps the "_cordovaNative" interface. exec sends calls with generated callback ids.
 * take splits each encoded batch from the bridge into Reply objects collected in replies. reply
 * and last poll that list while running the main looper, so plug-in results sent from any thread
 * are picked up.
 */
package tv.obbevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the launch page's JavaScript against MainObbevikActivity: cordova.js's bridge handshake,
 * cordova.exec calls and the replies polled from the bridge.
 */
public class Page {

    /** One reply to a callback: success or failure, kept or not, Cordova's status and payload. */
    public static class Reply {
        public final String callbackId;
        public final boolean success;
        public final boolean keep;
        public final int status;
        public final String payload;

        /**
         * A message has the form "<S|F><0|1><status> <callbackId> <payload>". For example, "S11
         * DownloadPlugin0 {}" gives success true, keep true, status 1, callbackId
         * "DownloadPlugin0" and payload "{}". The status ends at the first space and the callback
         * id at the second; the payload is everything after that, unchanged.
         */
        Reply(String message) {
            success = message.charAt(0) == 'S';
            keep = message.charAt(1) == '1';
            int space = message.indexOf(' ');
            status = Integer.parseInt(message.substring(2, space));
            int next = message.indexOf(' ', space + 1);
            callbackId = message.substring(space + 1, next);
            payload = message.substring(next + 1);
        }

        /**
         * This parse only succeeds when the payload is JSON object text.
         */
        public JSONObject json() throws Exception {
            return new JSONObject(payload);
        }
    }

    public final ActivityController<MainObbevikActivity> controller;
    public final MainObbevikActivity activity;
    public final WebView webView;
    private final ExposedJsApi api;
    /**
     * The secret returned by gap_init must accompany every ExposedJsApi call.
     */
    private final int secret;
    private final List<Reply> replies = new ArrayList<Reply>();
    /**
     * The per-Page counter gives each call a unique id, such as "DownloadPlugin0" and then
     * "DownloadPlugin1".
     */
    private int nextCallbackId;

    public Page() {
        controller = Robolectric.buildActivity(MainObbevikActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(100);
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // The gap_init prompt goes through the web view's chrome client the way cordova.js sends
        // it. Its result carries the bridge secret as a decimal string.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args); returns the call's callback id. */
    public String exec(String service, String action, String args) throws Exception {
        String callbackId = service + nextCallbackId++;
        // exec may return messages that are already queued. They are taken here so no reply is
        // lost between calls.
        take(api.exec(secret, service, action, callbackId, args));
        return callbackId;
    }

    /** The next reply to the call, polled from the bridge for up to ten seconds. */
    public Reply reply(String callbackId) throws Exception {
        // The deadline is ten seconds from now, measured by wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Replies already taken are checked first. The match is removed so each reply is
            // returned only once, in the order it arrived.
            for (Iterator<Reply> it = replies.iterator(); it.hasNext(); ) {
                Reply reply = it.next();
                if (reply.callbackId.equals(callbackId)) {
                    it.remove();
                    return reply;
                }
            }
            // Idling the main looper runs work that plug-ins posted to the main thread. The queue
            // is then drained, and a short sleep gives background threads time to send.
            shadowOf(Looper.getMainLooper()).idle();
            take(api.retrieveJsMessages(secret, false));
            Thread.sleep(10);
        }
        // AssertionError fails the calling test when no reply arrives in time.
        throw new AssertionError("no reply to " + callbackId);
    }

    /** The final reply to the call, after any kept (progress) replies. */
    public Reply last(String callbackId) throws Exception {
        // keep marks a reply that will be followed by more, such as progress. The loop drops those
        // and returns the first reply that does not keep the callback.
        Reply reply = reply(callbackId);
        while (reply.keep) {
            reply = reply(callbackId);
        }
        return reply;
    }

    /** Cordova's plug-in manager behind the activity's web view. */
    public static PluginManager pluginManager(MainObbevikActivity activity) {
        try {
            // appView is a non-public field of CordovaActivity, so it is read by reflection. Any
            // reflection failure fails the test.
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return ((CordovaWebView) appView.get(activity)).getPluginManager();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the analytics stand-in was handed this call. */
    public static boolean analyticsLogged(String message) {
        // Only whole-message matches count; a log entry that merely contains the text does not.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /**
     * The batch is a run of "<length> <message>" pieces. For example, "10 S01 cb0 {}" gives space
     * 2 and end 2 + 1 + 10 = 13, so the message is "S01 cb0 {}" and the scan moves on from index
     * 13.
     */
    private void take(String encoded) {
        int at = 0;
        // A null batch means the bridge had nothing queued.
        while (encoded != null && at < encoded.length()) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            // Messages starting with 'J' are JavaScript for the page to run, not callback replies,
            // so they are skipped.
            if (message.charAt(0) != 'J') {
                replies.add(new Reply(message));
            }
            at = end;
        }
    }
}
