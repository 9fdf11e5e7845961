/*
 * Exercises DownloadPlugin through the Cordova bridge, using Page, against a local HttpServer that
 * serves one fixed 100000-byte body. setUp sets a Wi-Fi network and ample free space. Each test
 * then sends download, pause, deleteFile or init calls and checks the replies, the Range headers
 * the server saw, and the files left in the downloads folder. The slow path blocks partway through
 * the body on the release latch so a download can be caught while running. tearDown opens the
 * latch so no handler stays blocked.
 */
package tv.obbevik.mobile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import tv.obbevik.mobile.Page;
import tv.obbevik.mobile.Utils;

@RunWith(RobolectricTestRunner.class)
public class DownloadPluginTest {

    /**
     * The fixed seed makes the body the same on every run. Random bytes let a changed byte in a
     * partial file be noticed.
     */
    private static final byte[] CONTENT = new byte[100000];
    static {
        new Random(7).nextBytes(CONTENT);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so each test gets a freshly started activity and
     * bridge.
     */
    private final Page page = new Page();
    /**
     * Server threads append while the test thread reads and clears, hence a copy-on-write list.
     * String.valueOf records a missing Range header as "null".
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    /**
     * The slow handler waits on this latch. Tests and tearDown count it down to let the rest of
     * the body go out.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/movie.mp4", exchange -> serve(exchange, false));
        server.createContext("/slow.mp4", exchange -> serve(exchange, true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = tmp.newFolder("downloads");
        // The registered block counts give plenty of free space. downloadErrors lowers them to
        // trigger the no-space error.
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        // A Wi-Fi connection lets downloads run even when useCellNetwork is false.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // The latch is opened before the server stops so a slow handler still waiting can return.
        release.countDown();
        server.stop(0);
    }

    /** Serves CONTENT, honouring "Range: bytes=N-" (416 past its end); a slow one stops after 40000 bytes until released. */
    private void serve(HttpExchange exchange, boolean slow) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // The header is taken to be "bytes=N-". The text between index 6 and the last character is
        // N; for example, "bytes=48976-" gives 48976.
        int from = range != null ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        // A start at or past the body's end gets 416; for example, a 150000-byte part leads to a
        // request from 148976.
        if (from >= CONTENT.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        // Content-Length is the number of bytes left from the start, so a HEAD request also
        // reports the remaining size.
        exchange.getResponseHeaders().set("Content-Length", Integer.toString(CONTENT.length - from));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // A ranged request gets 206 and a plain one 200, with the length of what remains.
        exchange.sendResponseHeaders(range != null ? 206 : 200, CONTENT.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            if (slow) {
                // The slow path writes from the start up to byte 40000 and flushes so the client
                // sees data and reports progress. It then waits for the latch before sending the
                // rest.
                out.write(CONTENT, from, 40000 - from);
                out.flush();
                // The wait is capped at ten seconds so a test that never releases still ends.
                release.await(10, TimeUnit.SECONDS);
                from = 40000;
            }
            out.write(CONTENT, from, CONTENT.length - from);
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }

    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected network of the given type as active so the plug-in's network-type
        // check sees it.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String download(String id, String path, boolean useCellNetwork) throws Exception {
        JSONArray args = new JSONArray().put(id).put(base + path).put("file://" + new File(dir, "movie.mp4.part"))
                .put(useCellNetwork).put(new JSONObject().put("X-Client", "obbevik"));
        return page.exec("DownloadPlugin", "download", args.toString());
    }

    private void writePart(byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, "movie.mp4.part"))) {
            out.write(bytes);
        }
    }

    @Test
    public void downloadReportsProgressThenRenamesPartFile() throws Exception {
        String call = download("m1", "/movie.mp4", false);
        // The first reply keeps the callback and reports total as the body length.
        Page.Reply progress = page.reply(call);
        assertTrue(progress.keep);
        assertEquals(CONTENT.length, progress.json().getLong("total"));
        JSONObject done = page.last(call).json();
        // The final reply gives localPath relative to baseUrl, the downloads folder, and names the
        // file without ".part".
        assertEquals("movie.mp4", done.getString("localPath"));
        assertEquals("file://" + dir, done.getString("baseUrl"));
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
        // On success the part file has been renamed, not copied.
        assertFalse(new File(dir, "movie.mp4.part").exists());
    }

    @Test
    public void partialFileIsResumedAfterTailCheckOrDownloadedAgain() throws Exception {
        // A partial file holding the first 50000 correct bytes.
        writePart(Arrays.copyOf(CONTENT, 50000));
        String call = download("m1", "/movie.mp4", false);
        assertEquals(50000, page.reply(call).json().getLong("loaded"));
        assertTrue(page.last(call).success);
        // The first request starts 1024 bytes before the part's end (50000 − 1024 = 48976),
        // checking its tail. The second resumes at 50000.
        assertEquals(Arrays.asList("bytes=48976-", "bytes=50000-"), ranges);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));

        byte[] other = Arrays.copyOf(CONTENT, 50000);
        // Changing the last byte makes the tail check fail.
        other[49999]++;
        writePart(other);
        ranges.clear();
        call = download("m1", "/movie.mp4", false);
        // loaded 0 shows the download restarted from the beginning instead of resuming.
        assertEquals(0, page.reply(call).json().getLong("loaded"));
        assertTrue(page.last(call).success);
        // After the failed tail check, the body is fetched again without a Range header.
        assertEquals(Arrays.asList("bytes=48976-", "null"), ranges);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));

        // A part larger than the whole body: its tail check (150000 − 1024) gets 416, and two
        // requests without a Range header follow.
        writePart(new byte[150000]);
        ranges.clear();
        call = download("m1", "/movie.mp4", false);
        assertEquals(0, page.reply(call).json().getLong("loaded"));
        assertTrue(page.last(call).success);
        assertEquals(Arrays.asList("bytes=148976-", "null", "null"), ranges);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
    }

    @Test
    public void downloadErrors() throws Exception {
        // On a mobile network with useCellNetwork false, the download must fail with code 2.
        network(ConnectivityManager.TYPE_MOBILE);
        JSONObject error = page.last(download("m1", "/movie.mp4", false)).json();
        assertEquals(2, error.getInt("code"));
        assertTrue(error.getString("msg").startsWith("Использование 3G"));

        // Too few free blocks give code 3. useCellNetwork is true so the network check passes
        // first.
        ShadowStatFs.registerStats(dir, 1000, 10, 10);
        error = page.last(download("m1", "/movie.mp4", true)).json();
        assertEquals(3, error.getInt("code"));
        assertEquals("Нет места для хранения медиафайлов", error.getString("msg"));

        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        // The server has no context for this path and answers 404, which appears at the end of the
        // message.
        error = page.last(download("m1", "/missing.mp4", true)).json();
        assertEquals("Ошибка доступа к ресурсу на сервере: 404", error.getString("msg"));
    }

    @Test
    public void pauseStopsRunningDownloadAndKeepsPartialFile() throws Exception {
        // The slow download blocks at byte 40000, so the download is still running when the next
        // calls arrive.
        String call = download("m1", "/slow.mp4", false);
        assertTrue(page.reply(call).keep);
        // A second download with the same id gets an immediate reply. The raw payload is compared,
        // including its leading type letter.
        assertEquals("sФайл уже закачивается", page.reply(download("m1", "/slow.mp4", false)).payload);

        // Pause is sent before the server is released, so the running download sees it and ends
        // with code 1.
        page.exec("DownloadPlugin", "pause", "[\"m1\"]");
        release.countDown();
        JSONObject paused = page.last(call).json();
        assertEquals(1, paused.getInt("code"));
        assertEquals("на паузе", paused.getString("msg"));
        File part = new File(dir, "movie.mp4.part");
        // The partial file is kept and is shorter than the full body.
        assertTrue(part.isFile() && part.length() < CONTENT.length);

        // paused while still queued behind another task
        Object cordova = field(CordovaActivity.class, "cordovaInterface").get(page.activity);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        pool.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        field(CordovaInterfaceImpl.class, "threadPool").set(cordova, pool);
        call = download("m2", "/movie.mp4", false);
        page.exec("DownloadPlugin", "pause", "[\"m2\"]");
        busy.countDown();
        // A task paused before it ran still reports paused and never creates the final file.
        assertEquals("на паузе", page.last(call).json().getString("msg"));
        assertFalse(new File(dir, "movie.mp4").exists());
        pool.shutdown();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void deleteFileAbortsRunningDownloadOrDeletesFile() throws Exception {
        // The download is running and blocked when deleteFile arrives for its id.
        String call = download("m1", "/slow.mp4", false);
        assertTrue(page.reply(call).keep);
        String part = "file://" + new File(dir, "movie.mp4.part");
        assertTrue(page.reply(page.exec("DownloadPlugin", "deleteFile", "[\"m1\", \"" + part + "\"]")).success);
        release.countDown();
        // The aborted download ends with a cancel message, and its part file is gone.
        assertEquals("отменено", page.last(call).json().getString("msg"));
        assertFalse(new File(dir, "movie.mp4.part").exists());

        // A file with no running download for its id is simply deleted at the given URL.
        File old = new File(dir, "old.mp4");
        assertTrue(old.createNewFile());
        assertTrue(page.reply(page.exec("DownloadPlugin", "deleteFile", "[\"old\", \"file://" + old + "\"]")).success);
        assertFalse(old.exists());
    }

    @Test
    public void initChecksEveryRecordAgainstDisk() throws Exception {
        // The lengths on disk, 10 and 20 bytes, let the checked records be told apart by length.
        Files.write(new File(dir, "done.mp4").toPath(), new byte[10]);
        Files.write(new File(dir, "part.mp4").toPath(), new byte[20]);
        // There are three records: a finished file present on disk, a record pointing at a ".part"
        // name whose finished file exists, and a finished record whose file is gone.
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("id", "done").put("baseUrl", "file://" + dir).put("localPath", "done.mp4").put("state", 5))
                .put(new JSONObject().put("id", "part").put("baseUrl", "file://" + dir).put("localPath", "part.mp4.part").put("state", 2))
                .put(new JSONObject().put("id", "gone").put("baseUrl", "file://" + dir).put("localPath", "gone.mp4").put("length", 99).put("state", 5));
        JSONObject cfg = new JSONObject().put("defaultBaseUrl", "file://" + dir).put("files", files);
        JSONObject result = page.reply(page.exec("DownloadPlugin", "init", new JSONArray().put(cfg).toString())).json();
        assertEquals("file://" + dir, result.getString("defaultBaseUrl"));
        JSONArray checked = result.getJSONArray("files");
        // The length is taken from disk rather than from the record.
        assertEquals(10, checked.getJSONObject(0).getLong("length"));
        assertEquals(State.SUCCESSFUL.code, checked.getJSONObject(0).getInt("state"));
        // The part record is rewritten to the finished name and marked successful because that
        // file exists.
        assertEquals("part.mp4", checked.getJSONObject(1).getString("localPath"));
        assertEquals(State.SUCCESSFUL.code, checked.getJSONObject(1).getInt("state"));
        JSONObject gone = checked.getJSONObject(2);
        // A missing file is marked deleted, and its location and length fields are removed.
        assertEquals(State.DELETED.code, gone.getInt("state"));
        assertFalse(gone.has("baseUrl") || gone.has("localPath") || gone.has("length"));

        File unusable = new File(dir, "done.mp4");
        // Both a null default and a default that points at a file instead of a directory fall back
        // to the app's default media folder.
        for (String defaultBaseUrl : new String[] {null, "file://" + unusable}) {
            // JSONObject.NULL is needed because put with a Java null would remove the key instead
            // of storing null.
            cfg = new JSONObject().put("defaultBaseUrl", defaultBaseUrl != null ? defaultBaseUrl : JSONObject.NULL);
            result = page.reply(page.exec("DownloadPlugin", "init", new JSONArray().put(cfg).toString())).json();
            assertEquals("file://" + Utils.getDefaultMediaDir(page.activity), result.getString("defaultBaseUrl"));
        }
    }
}
