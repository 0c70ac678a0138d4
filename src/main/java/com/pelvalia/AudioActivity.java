/*
 * Shows the audio layout and hands the launching intent to its AudioView to play, stopping and
 * releasing the player when the activity is destroyed.
 */
package com.pelvalia;

import android.os.Bundle;

import com.pelvalia.ui.AudioView;

/**
 * Plays the audio at the intent's data URI with the app's audio player.
 */
public class AudioActivity extends OurActivity {

    private AudioView mAudioView;

    @Override
    public boolean useNavigationBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        mAudioView = (AudioView) findViewById(R.id.audioLayout);
        mAudioView.play(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        // Stopped here, so playback does not go on after the screen is gone.
        mAudioView.stopAndRelease();
        super.onDestroy();
    }
}
