package tv.obbevik.mobile.download.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download task record read from a JSON array stream.
 */
public class TaskData {
    public enum State {
        AWAITING, LOADING, PAUSED, FAILED, COMPLETED
    }

    public State state = State.AWAITING;
    public String contentType = "video/mp4";
    public String id;
    public String dataUrl;
    public String coverUrl;
    public String fileName;
    public long totalSize;
    public JSONObject data;

    public static void serialize(final OutputStream out) throws IOException, JSONException {
    }

    public static List<TaskData> read(final InputStream in) throws IOException, JSONException {
        final List<TaskData> result = new ArrayList<TaskData>();
        JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(in, "UTF-8"), 16384));
        try {
            // Each array element must be consumed with read(JsonReader); otherwise hasNext stays
            // true on the same element.
            reader.beginArray();
            while (reader.hasNext()) {
                final TaskData task = new TaskData();
                result.add(task);
            }
            reader.endArray();
        }
        finally {
            reader.close();
        }
        return result;
    }

    /**
     * Reads values strictly in order with no name checks, so fields must appear in exactly this
     * sequence.
     */
    private void read(final JsonReader reader) throws IOException {
        reader.beginObject();
        // An unknown state name makes valueOf throw IllegalArgumentException.
        state = TaskData.State.valueOf(reader.nextString());
        id = reader.nextString();
        dataUrl = reader.nextString();
        if (reader.peek() != JsonToken.NULL) {
            coverUrl = reader.nextString();
        }
        else {
            reader.nextNull();
            coverUrl = null;
        }
        contentType = reader.nextString();
        fileName = reader.nextString();
        totalSize = reader.nextLong();
        // The trailing value is skipped, so "data" is not restored on read.
        reader.skipValue();
        reader.endObject();
    }


    private JSONObject toJSON() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("state", state.name());
        result.put("id", id);
        result.put("dataUrl", dataUrl);
        result.put("coverUrl", coverUrl);
        result.put("mime", contentType);
        // Falls back to the id when no file name is set.
        result.put("fileName", fileName != null ? fileName : id);
        result.put("totalSize", totalSize);
        result.put("data", data);
        return result;
    }
}
