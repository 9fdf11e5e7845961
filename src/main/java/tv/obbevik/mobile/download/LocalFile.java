/*
 * Wraps one stored download record, a JSONObject, behind typed getters and setters that all read
 * and write keys of that same object, so toJSON hands back the record with every change applied.
 * The id is read once at construction, and getString makes the constructor throw if it is absent.
 * The getters normalize what they read: an empty localPath and a negative length or totalLength
 * come back as null, and a missing state reads as AWAITING.
 */
package tv.obbevik.mobile.download;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.obbevik.mobile.Utils;

public class LocalFile implements Serializable {
    private static final long serialVersionUID = 7139050491762207814L;
    private final JSONObject obj;

    public final String id;


    public LocalFile(JSONObject obj) throws JSONException {
        this.obj = obj;
        this.id = obj.getString("id");
    }

    public String getLocalPath() {
        String localPath = Utils.optString(obj, "localPath");
        if( (localPath==null) || localPath.isEmpty() ) {
            localPath = null;
        }
        return localPath;
    }

    public void setLocalPath(String localPath) throws JSONException {
        obj.put("localPath",localPath);
    }

    public String getExtension() {
        return Utils.optString(obj,"ext","mp4");
    }

    public File getBaseUrl() {
        return Utils.getFile(Utils.optString(obj,"baseUrl"));
    }

    public void setBaseUrl(File baseDir) throws JSONException {
        if( baseDir==null ) {
            obj.remove("baseUrl");
        }
        else {
            obj.put("baseUrl", "file://"+baseDir.getAbsolutePath());
        }
    }

    public Long getLength() {
        Long length = Utils.optLong(obj,"length");
        if( (length==null) || (length < 0) ) {
            length = null;
        }
        return length;
    }

    public void setLength(Long length) throws JSONException {
        // A null argument clears the stored length.
        obj.put("length", length);
    }

    public Long getTotalLength() {
        Long totalLength = Utils.optLong(obj,"totalLength");
        if( (totalLength==null) || (totalLength < 0) ) {
            totalLength = null;
        }
        return totalLength;
    }

    public void setTotalLength(Long totalLength) throws JSONException {
        // Unlike setLength, a null here is ignored and the previous value stays.
        if( totalLength!=null ) {
            obj.put("totalLength", totalLength.longValue());
        }
    }

    public State getState() {
        // A code outside 0 to 6 gives null from findByCode, so callers and toString can see a null
        // state.
        return State.findByCode(obj.optInt("state", State.AWAITING.code));
    }

    public void setState(State state) throws JSONException {
        obj.put("state", (state!=null?state.code:State.AWAITING.code));
    }

    public JSONObject toJSON() throws JSONException {
        // Returns the live backing object, not a copy.
        return this.obj;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[")
                .append("LocalFile")
                .append("{id:").append(id)
                .append(", base:").append(obj.opt("baseUrl"))
                .append(", localPath:").append(obj.opt("localPath"))
                .append(", length:").append(obj.opt("length"))
                .append(", state:").append(getState())
                .append("}]");
        return sb.toString();
    }
}
