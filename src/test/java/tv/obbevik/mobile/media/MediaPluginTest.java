/*
 * Drives MediaPlugin through Page the way the web page would, by calling exec with a plugin name,
 * an action and a JSON argument array. Each call yields an id whose answer is read with
 * page.reply. Actions that open another screen are followed by starting that activity from the
 * recorded intent, firing its playback callbacks or shadow media, and feeding its result back to
 * page.activity. This mimics Android's start-for-result round trip. Replies are checked for
 * success and for a payload made of "s" followed by the message text.
 */
package tv.obbevik.mobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import tv.obbevik.mobile.Page;
import tv.obbevik.mobile.Utils;
import tv.obbevik.mobile.dirchooser.DirectoryChooserActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {

    /**
     * Loopback addresses; playback here goes through Robolectric shadows, which use registered
     * media info rather than the network.
     */
    private static final String VIDEO = "http://127.0.0.1/video.mp4";
    private static final String AUDIO = "http://127.0.0.1/audio.mp3";

    /**
     * JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh Page with no
     * pending calls.
     */
    private final Page page = new Page();

    @Test
    public void playVideoAnswersWhenPlaybackEndsOrFails() throws Exception {
        // Arguments are the media URL, an options object and a third object; the first run asks
        // for autoplay, the second passes an empty options object.
        String call = page.exec("MediaPlugin", "playVideo", "[\"" + VIDEO + "\", {\"autoplay\": true}, {}]");
        VideoStreamActivity player = startPlayer(VideoStreamActivity.class, VIDEO);
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(VIDEO, shadowOf(video).getVideoURIString());
        // Firing completion by hand stands in for the video reaching its end, after which the
        // player is expected to finish with a success result.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        returnResult(player);
        assertTrue(page.reply(call).success);

        call = page.exec("MediaPlugin", "playVideo", "[\"" + VIDEO + "\", {}, {}]");
        player = startPlayer(VideoStreamActivity.class, VIDEO);
        video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The error listener gets what = 1 and extra = -1004, and both codes must reappear in the
        // failure payload as "(1, -1004)".
        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        returnResult(player);
        Page.Reply reply = page.reply(call);
        assertFalse(reply.success);
        assertEquals("sОшибка воспроизведения (1, -1004)", reply.payload);
    }

    @Test
    public void playAudioAnswersWhenPlaybackEndsOrFails() throws Exception {
        // Registers 1000 ms of media with no preparation delay for this URL, so the shadow player
        // can play it to the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        String call = page.exec("MediaPlugin", "playAudio", "[\"" + AUDIO + "\", {}, {\"screen\": \"main\"}]");
        AudioStreamActivity player = startPlayer(AudioStreamActivity.class, AUDIO);
        // Advancing the main looper 2 s moves past the 1000 ms duration, letting completion fire
        // and the player finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isFinishing());
        returnResult(player);
        assertTrue(page.reply(call).success);

        String missing = "http://127.0.0.1/missing.mp3";
        // Setting the data source for this URL throws IOException("not found"), and its message
        // becomes the error payload after the "s" prefix.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        call = page.exec("MediaPlugin", "playAudio", "[\"" + missing + "\", {}, {}]");
        returnResult(startPlayer(AudioStreamActivity.class, missing));
        assertEquals("snot found", page.reply(call).payload);

        // An empty URL must be answered with a failure; the test starts no player for this call.
        call = page.exec("MediaPlugin", "playAudio", "[\"\", {}, {}]");
        assertFalse(page.reply(call).success);
    }

    @Test
    public void logEventWhilePlayerIsOpenLeavesResultToPlayer() throws Exception {
        String play = page.exec("MediaPlugin", "playVideo", "[\"" + VIDEO + "\", {}, {}]");
        // The play call is still waiting when logEvent runs; the later result must still reach the
        // play call rather than be taken by logEvent.
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        page.exec("MediaPlugin", "logEvent", "[\"seek\", {\"pos\": 10}]");
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(page.reply(play).success);
    }

    @Test
    public void logEventHandsEventToAnalytics() throws Exception {
        page.exec("MediaPlugin", "logEvent", "[\"open-screen\", {\"screen\": \"catalog\"}]");
        // FlurryAgent.logEvent writes "logEvent " + id + " " + params, and a one-entry map prints
        // as {screen=catalog}.
        assertTrue(Page.analyticsLogged("logEvent open-screen {screen=catalog}"));
        // Only one argument is given where an event name and a parameter object are expected, so
        // the plugin answers with an argument error.
        String call = page.exec("MediaPlugin", "logEvent", "[\"open-screen\"]");
        assertEquals("sStreamingMedia.logEvent has incorrect arguments", page.reply(call).payload);
    }

    @Test
    public void playYoutubeOpensPlayerWithVideoId() throws Exception {
        page.exec("MediaPlugin", "playYoutube", "[\"dQw4w9WgXcQ\", {}, {}]");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(OpenYouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uri.parse("ytv://dQw4w9WgXcQ"), intent.getData());
    }

    @Test
    public void openUrlStartsViewIntent() throws Exception {
        page.exec("MediaPlugin", "openUrl", "[\"http://127.0.0.1/page.html\"]");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/page.html"), intent.getData());
    }

    @Test
    public void selectDirReturnsChosenDirectoryOrErrorOnCancel() throws Exception {
        File start = tmp.newFolder("media");
        String call = page.exec("MediaPlugin", "selectDir", "[\"" + start + "\"]");
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(start.getPath(), started.getStringExtra("initial_directory"));
        // A chosen directory comes back in the "selected_dir" extra; the plugin replies with that
        // path and also shows it in a toast.
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("selected_dir", start.getPath()));
        assertEquals("s" + start.getPath(), page.reply(call).payload);
        assertEquals(start.getPath(), ShadowToast.getTextOfLatestToast());

        // "gone" is never created, so the chooser is expected to open at the default media
        // directory instead.
        call = page.exec("MediaPlugin", "selectDir", "[\"" + new File(start, "gone") + "\"]");
        started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Utils.getDefaultMediaDir(page.activity).getAbsolutePath(), started.getStringExtra("initial_directory"));
        // Cancelling the chooser must produce a failure reply.
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertFalse(page.reply(call).success);
    }

    @Test
    public void unsupportedActionAnswersError() throws Exception {
        String call = page.exec("MediaPlugin", "rewind", "[]");
        assertEquals("sMediaPlugin.rewind is not a supported method.", page.reply(call).payload);
    }

    /** Starts the player that MediaPlugin asked for, as Android would. */
    private <T extends Activity> T startPlayer(Class<T> type, String url) {
        // Takes the intent MediaPlugin started for a result and checks it names this player and
        // carries the URL in "mediaUrl". setup() then runs the activity through create, start and
        // resume.
        Intent intent = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("mediaUrl"));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished player's result back to the main activity. */
    private void returnResult(Activity player) {
        // receiveResult matches the result to the pending request by its intent, so the player's
        // own start intent must be passed along with its result code and data.
        assertTrue(player.isFinishing());
        shadowOf(page.activity).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    }
}
