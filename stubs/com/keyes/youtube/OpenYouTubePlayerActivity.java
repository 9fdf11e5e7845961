/*
 * Stand-in for the YouTube player activity (YouTube can't be reached here): it takes the
 * ytv://<videoId> data it is started with and shows that video id.
 */
package com.keyes.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getIntent().getData().getAuthority());
        setContentView(view);
    }
}
