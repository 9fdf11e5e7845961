/*
 * Saves and restores a list of download tasks as one JSON array in UTF-8. serialize builds the
 * array with org.json from each task's toJSON, while read streams it back with Android's
 * JsonReader, one object per element. The private read depends on toJSON's key order: state, id,
 * dataUrl, coverUrl, mime, fileName, totalSize, data. The data value is skipped on read, so
 * restored tasks have data null.
 */
package tv.obbevik.mobile.download.model;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download task record written to and read from a JSON array stream.
 */
public class TaskData {
    public enum State {
        AWAITING, LOADING, PAUSED, FAILED, COMPLETED
    }

    /**
     * These are the defaults for a new task; read overwrites both.
     */
    public State state = State.AWAITING;
    public String contentType = "video/mp4";
    public String id;
    public String dataUrl;
    public String coverUrl;
    public String fileName;
    public long totalSize;
    public JSONObject data;

    public static void serialize(final List<TaskData> tasks, final OutputStream out) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        for (TaskData task : tasks) {
            array.put(task.toJSON());
        }
        // The writer is flushed but not closed, leaving out open for the caller.
        final Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    public static List<TaskData> read(final InputStream in) throws IOException, JSONException {
        final List<TaskData> result = new ArrayList<TaskData>();
        JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(in, "UTF-8"), 16384));
        try {
            // Each array element is consumed with read(JsonReader).
            reader.beginArray();
            while (reader.hasNext()) {
                final TaskData task = new TaskData();
                task.read(reader);
                result.add(task);
            }
            reader.endArray();
        }
        finally {
            // Closing the reader also closes in.
            reader.close();
        }
        return result;
    }

    /**
     * Reads the fields in the order toJSON writes them; each name is consumed but not checked.
     */
    private void read(final JsonReader reader) throws IOException {
        reader.beginObject();
        reader.nextName();
        // valueOf throws IllegalArgumentException for a name not in State.
        state = TaskData.State.valueOf(reader.nextString());
        reader.nextName();
        id = reader.nextString();
        reader.nextName();
        dataUrl = reader.nextString();
        reader.nextName();
        if (reader.peek() != JsonToken.NULL) {
            coverUrl = reader.nextString();
        }
        else {
            reader.nextNull();
            coverUrl = null;
        }
        reader.nextName();
        contentType = reader.nextString();
        reader.nextName();
        fileName = reader.nextString();
        reader.nextName();
        totalSize = reader.nextLong();
        reader.nextName();
        reader.skipValue();
        reader.endObject();
    }


    private JSONObject toJSON() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("state", state.name());
        result.put("id", id);
        result.put("dataUrl", dataUrl);
        // JSONObject.NULL keeps the key present, since put with null would remove it and shift the
        // positions read expects.
        result.put("coverUrl", coverUrl != null ? coverUrl : JSONObject.NULL);
        result.put("mime", contentType);
        // A missing file name falls back to the id, e.g. id 42 with no file name writes fileName
        // 42.
        result.put("fileName", fileName != null ? fileName : id);
        result.put("totalSize", totalSize);
        // Written as JSON null when absent, so the key is still present for read to skip.
        result.put("data", data != null ? data : JSONObject.NULL);
        return result;
    }
}
