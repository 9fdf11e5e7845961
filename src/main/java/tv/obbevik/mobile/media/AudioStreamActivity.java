/*
 * Streams audio from the "mediaUrl" extra, with the URL text as the only view, and ends the
 * activity with a result. The activity is its own prepare, completion and error listener. Playback
 * starts in onPrepared after an asynchronous prepare. Completion and player errors each set the
 * result and call finish, and onDestroy releases the player.
 */
package tv.obbevik.mobile.media;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

import tv.obbevik.mobile.R;

/**
 * Plays the "mediaUrl" extra with a MediaPlayer; finishes with RESULT_OK when playback ends and
 * with RESULT_CANCELED and a "message" extra when the player fails.
 */
public class AudioStreamActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("mediaUrl");
        TextView view = new TextView(this);
        view.setText(url);
        setContentView(view);
        // The listeners are registered before the data source is set, so no prepare or error
        // callback can arrive unheard.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            // prepareAsync returns at once. Playback begins only when onPrepared runs.
            player.prepareAsync();
        } catch (IOException e) {
            // setDataSource can throw IOException; the exception message becomes the result's
            // "message" extra.
            finishWithError(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finishWithError(getString(R.string.media_error, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and overwrite the RESULT_CANCELED result with RESULT_OK.
        return true;
    }

    private void finishWithError(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("message", message));
        finish();
    }

    /** Also stops playback when the activity is left with back. */
    @Override
    protected void onDestroy() {
        // release frees the player's native resources; the player cannot be used after this.
        player.release();
        super.onDestroy();
    }
}
