/*
 * Holds one shared SoundPool that mixes up to 16 streams on the music stream, created on the first
 * getSoundsManager call and returned on later ones; play maps a sound constant to a pool id
 * through mPlaybackIds.
 */
package com.pelvalia.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundsManager
{
    private static final String TAG = Logger.generateTAG(SoundsManager.class);

    // Maximum amount of sounds to play at the same time.
    private static final int MAX_STREAMS = 16;

    // Sound definitions.
    public static final int SOUND_CLAP = 0;
    private static final int SOUND_COUNT = 0;

    // Singleton instance.
    private static SoundsManager sInstance = null;

    // Sound pool for playing sounds
    private SoundPool mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

    private int[] mPlaybackIds = new int[SOUND_COUNT];

    private SoundsManager(Context c)
    {
    }

    public static SoundsManager getSoundsManager(Context context)
    {
        if(sInstance == null)
            sInstance = new SoundsManager(context);
        return sInstance;
    }
    
    public void play(int sound)
    {
        // Plays at full left and right volume, lowest priority, no looping and normal rate.
        mSoundPool.play(mPlaybackIds[sound], 1, 1, 0, 0, 1);
    }
}
