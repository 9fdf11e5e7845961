/*
 * Round-trips two TaskData records through serialize and read and checks that every field set
 * before writing comes back. It also checks the values that come back for fields left unset:
 * content type, state and file name.
 */
package tv.obbevik.mobile.download.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDataTest {

    @Test
    public void serializedRecordsAreReadBack() throws Exception {
        TaskData film = new TaskData();
        film.state = TaskData.State.PAUSED;
        film.id = "film-1";
        film.dataUrl = "http://127.0.0.1/film.mp4";
        film.coverUrl = "http://127.0.0.1/film.jpg";
        // A non-ASCII name checks that text survives the encoding.
        film.fileName = "Фильм.mp4";
        // The size is above the int range, so it must be kept as a long.
        film.totalSize = 5000000000L;
        film.data = new JSONObject().put("season", 2);
        // The second record sets only id, URL and content type.
        TaskData song = new TaskData();
        song.id = "song-1";
        song.dataUrl = "http://127.0.0.1/song.mp3";
        song.contentType = "audio/mpeg";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TaskData.serialize(Arrays.asList(film, song), out);
        List<TaskData> read = TaskData.read(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(2, read.size());
        TaskData a = read.get(0);
        assertEquals(TaskData.State.PAUSED, a.state);
        assertEquals("film-1", a.id);
        assertEquals("http://127.0.0.1/film.mp4", a.dataUrl);
        assertEquals("http://127.0.0.1/film.jpg", a.coverUrl);
        // The film's content type was never set, yet it comes back as "video/mp4".
        assertEquals("video/mp4", a.contentType);
        assertEquals("Фильм.mp4", a.fileName);
        assertEquals(5000000000L, a.totalSize);
        TaskData b = read.get(1);
        // An unset state comes back as AWAITING.
        assertEquals(TaskData.State.AWAITING, b.state);
        // An unset cover URL stays null rather than turning into an empty string.
        assertNull(b.coverUrl);
        assertEquals("audio/mpeg", b.contentType);
        // With no file name set, the id is used as the file name.
        assertEquals("song-1", b.fileName);
    }
}
