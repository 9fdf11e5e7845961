/*
 * Plays the "mediaUrl" extra full screen in a VideoView with standard media controls. The activity
 * listens for completion and errors, and reports RESULT_OK or RESULT_CANCELED through finish. A
 * back press stops playback before the default back handling closes the screen.
 */
package tv.obbevik.mobile.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import tv.obbevik.mobile.R;

/**
 * Plays the "mediaUrl" extra in a VideoView; finishes with RESULT_OK when playback ends and with
 * RESULT_CANCELED and a "message" extra when the player fails.
 */
public class VideoStreamActivity extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        // The MediaController adds play, pause and seek controls over the video.
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        // The URL string is parsed as-is into a Uri. VideoView opens it asynchronously.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("mediaUrl")));
        // VideoView records the request to start and begins playing once the stream is prepared,
        // so calling start right after setVideoURI is enough.
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setResult(RESULT_CANCELED, new Intent().putExtra("message", getString(R.string.media_error, what, extra)));
        finish();
        // Returning true keeps VideoView from also calling onCompletion, which would replace the
        // error result with RESULT_OK.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped and the player released before super.onBackPressed finishes the
        // activity.
        videoView.stopPlayback();
        super.onBackPressed();
    }
}
