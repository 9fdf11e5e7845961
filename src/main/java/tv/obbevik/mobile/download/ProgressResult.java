/*
 * Holds the progress of one download and turns it into a JSON result for the JavaScript callback.
 * The id, total and lengthComputable values are written once in the constructor; loaded may change
 * and is written into the same JSONObject on each makePluginResult call.
 */
package tv.obbevik.mobile.download;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressResult {
    public final boolean lengthComputable;
    public final long total;
    public long loaded;

    private final JSONObject json;

    public ProgressResult(String id,long total,long loaded) throws JSONException {
        // A negative total means the size is unknown, e.g. -1 gives false.
        this.lengthComputable = total>=0;
        this.total = total;
        this.loaded = loaded;

        this.json = new JSONObject();
        this.json.put("id", id);
        this.json.put("lengthComputable", lengthComputable);
        this.json.put("total", total);
    }

    public PluginResult makePluginResult() throws JSONException {
        json.put("loaded",loaded);
        PluginResult pr = new PluginResult(PluginResult.Status.OK,json);
        // Keeping the callback lets later progress updates reach the same JavaScript handler.
        pr.setKeepCallback(true);
        return pr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[")
                .append("ProgressResult")
                .append("{loaded:").append(loaded)
                .append(", total:").append(total)
                .append(", lengthComputable:").append(lengthComputable)
                .append("}]");
        return sb.toString();
    }
}
