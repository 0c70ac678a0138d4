/*
 * Plays audio described by an intent in place of starting an activity for it.
 */
package com.pelvalia.data;

import android.content.Intent;

public interface AudioPlayer {
    void playAudio(Intent intent);
}
