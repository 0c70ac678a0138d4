/*
 * Streams PCM audio to an Android AudioTrack from a background thread. The thread asks native code
 * to fill a direct buffer, copies the result into a byte array and writes it to the track. When
 * the native side returns no data, it writes fillVal bytes instead. createDriver or startSound
 * sets the format and calls startThread, which sizes the buffer and launches audio_thread;
 * stopSoundThread ends the thread by raising exitFlag and waking any pause. suspendDevice and
 * resumeDevice toggle a pause that the loop honours by waiting on soundLock, and a suspend also
 * makes the next fill resynchronise its play time to the wall clock.
 */
package com.pelvalia.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**This is the audio driver implementation for rendering with the AudioTrack API.
 * The driver defaults to stereo 16 bit PCM at 44.1KHz playback. The driver has a
 * buffersize and the pcm audio data is stored in a byte array.
 *
 */
public class AudioTrackDriver {

    /**
     * Set by stopSoundThread to end the loop in audio_thread, and cleared again by startThread.
     */
    boolean exitFlag = false;
    /**
     * True from the start of audio_thread until it has stopped the track; startSound does nothing
     * while it is set.
     */
    boolean isRunning = false;
    /**
     * Byte written over the whole buffer when the native fill returns false.
     */
    byte fillVal = 0;

    Thread thread = null;

    /**
     * pauseRendering is the requested pause; isPaused tells whether the loop has actually entered
     * its pause block.
     */
    boolean pauseRendering = false;
    boolean isPaused = false;

    int sampleRateInHz = 44100; //44.1KHz
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Counts single-channel values, so stereo holds two per frame; multiply by sampleSize to get
     * bytes.
     */
    int bufferSizeInSamples = 0;
    int byteBufferSizeInBytes = 0;
    /**
     * Bytes per single-channel value, from bits_per_sample >> 3: 2 for 16 bit, 1 for 8 bit.
     */
    int sampleSize = 2;

    /**
     * Play time in milliseconds handed to native code; 0 means it has not been set yet.
     */
    long curPlayTime = 0L;
    /**
     * Set by suspendDevice so that the next fill restarts curPlayTime from the current time.
     */
    boolean isGetNextBufferByTime = false;

    long lastTimeSeenData = 0;
    int TIME_OF_NO_DATA_BEFORE_THREAD_YIELDS = 3000;

    /**
     * One lock shared by every driver instance: it guards the native fill call, the pause wait and
     * notifyThread.
     */
    private static Object soundLock = new Object();

	static {
		// nativeDriveFillBuffer is resolved from the core library, which is loaded when the class
		// initializes.
		System.loadLibrary("core");
	}

    /**Factory method to create the driver
     * 
     */
    public static AudioTrackDriver createDriver(int sample_rate, int bits_per_sample, boolean isStereo, int buffer_length_in_milliseconds) {
        // Create the audio driver
        Log.d("AudioTrackDriver", "Driver has been created");
        // Returns null without starting anything for any depth other than 8 or 16; otherwise
        // playback has already started when the driver is returned.
        AudioTrackDriver driver = null;
        if (bits_per_sample == 8 || bits_per_sample == 16) {
            driver = new AudioTrackDriver();
            driver.startSound(sample_rate, bits_per_sample, isStereo, buffer_length_in_milliseconds);
        }
        return driver;
    }

    public void changeBufferLength(int newLengthMS) {
        // Stop and restart the thread with the new buffer length
        stopSoundThread();
        startThread(newLengthMS);
    }

    public int getCurrentBufferLengthMS() {
        // Reverses the sizing in startThread: 8820 stereo values at 44100 Hz give 8820*1000/44100
        // = 200, which is halved to 100 ms.
        int bufferSizeMS = bufferSizeInSamples * 1000 / sampleRateInHz;
        if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
            bufferSizeMS /= 2;
        }
        return bufferSizeMS;
    }

    public int getCurrentBufferLengthInBytes() {
        // startThread compares this against the AudioTrack minimum before the thread allocates its
        // buffers.
        return bufferSizeInSamples * sampleSize;
    }

    public void stopSoundThread() {
        // resumeDevice wakes a thread blocked in the pause wait so it can see exitFlag. The thread
        // gets two seconds to finish and is then interrupted; the reference is dropped either way.
        if (thread != null && thread.isAlive()) {
            exitFlag = true;
            resumeDevice();
            try {
                thread.join(2000);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (thread.isAlive()) {
                thread.interrupt();
            }
            thread = null;
        }
    }

    protected void startSound(int sample_rate, int bits_per_sample, boolean isStereo, int buffer_length_in_milliseconds) {
		if (isRunning == false) { // it's not running so we should start the renderingthread
            sampleRateInHz = sample_rate;
            channelConfig = ((isStereo) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO);
            audioFormat = ((bits_per_sample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
            sampleSize = bits_per_sample >> 3;

            startThread(buffer_length_in_milliseconds);
		}
	}

    protected void startThread(int buffer_length_in_milliseconds) {
        exitFlag = false;
        pauseRendering = false;

        // Multiplying before dividing by 1000 keeps precision: 44100 Hz and 100 ms give 4410000,
        // doubled to 8820000 for stereo, then 8820 values.
        bufferSizeInSamples = sampleRateInHz * buffer_length_in_milliseconds;
        if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) {
            bufferSizeInSamples *= 2; // allow for more data for stereo
        }
        bufferSizeInSamples /= 1000;

		int minSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

		// If the requested length is below what AudioTrack needs, the buffer grows to that
		// minimum, converted from bytes to values.
		if (getCurrentBufferLengthInBytes() < minSize) {
            bufferSizeInSamples = minSize / sampleSize;
		}

        int numChanneledSamples = ((channelConfig == AudioFormat.CHANNEL_CONFIGURATION_STEREO) ? 2 : 1);
        int numStepsReqdForSize = bufferSizeInSamples / numChanneledSamples;


        if ((numStepsReqdForSize & 0x00000001) != 0) // round up to 2
            numStepsReqdForSize++;

        if ((numStepsReqdForSize & 0x00000002) != 0) // round up to 4
            numStepsReqdForSize += 2;

        if ((numStepsReqdForSize & 0x00000004) != 0) // round up to 8
            numStepsReqdForSize += 4;

        Runnable audioThread = new Runnable() {
            public void run() {
                try {
                    audio_thread();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // Each call creates a new thread; changeBufferLength stops the previous thread before
        // calling this.
        thread = new Thread(audioThread);
        thread.start();
    }

    public void notifyThread() {
        if (thread != null && thread.isAlive()) {
            synchronized (soundLock) {
                try {
                    soundLock.notifyAll();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only raises flags. The thread pauses the track when it next checks pauseRendering at the top
     * of its loop, and the first fill after resuming takes its play time from the clock.
     */
    public void suspendDevice() {
        pauseRendering = true;
        isGetNextBufferByTime = true;
    }

    /**
     * The flag must be cleared before notifying, because the woken thread rechecks pauseRendering
     * and would wait again if it were still set.
     */
    public void resumeDevice() {
        pauseRendering = false;
        notifyThread();
        System.out.println("-----> resumeDevice");
    }

    public boolean isDeviceSuspended() {
        return isPaused;
    }

    private boolean sNativeDriveFillBuffer(ByteBuffer buf) {
        synchronized (AudioTrackDriver.soundLock) {
            // The play time resets to the clock on the first call or after a suspend. Otherwise it
            // advances by one buffer length per call, so with 100 ms buffers the native side sees
            // t, t+100, t+200.
            if (curPlayTime == 0 || isGetNextBufferByTime)
                curPlayTime = System.currentTimeMillis();
            boolean ret = nativeDriveFillBuffer(buf, curPlayTime, isGetNextBufferByTime);
            curPlayTime += getCurrentBufferLengthMS();
            // Cleared after one use, so only the first fill after a suspend is timed by the clock.
            if (isGetNextBufferByTime)
                isGetNextBufferByTime = false;
            return ret;
        }         
    }

	public void audio_thread() throws IOException {
        isRunning = true;
        isPaused = false;
        // Native code fills the direct buffer; the heap array is its copy for AudioTrack.write.
        byteBufferSizeInBytes = bufferSizeInSamples*sampleSize;
		ByteBuffer byte_buf = ByteBuffer.allocateDirect(byteBufferSizeInBytes);
        byte[] buf = new byte[byteBufferSizeInBytes];
		
        boolean ret_value = false;
		
		// Stream mode, with a track buffer size equal to one fill.
		AudioTrack oTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRateInHz,channelConfig,
                audioFormat, byteBufferSizeInBytes,
			AudioTrack.MODE_STREAM);

		Log.i("AudioDriver", "start audio");
		oTrack.play();
		int nBytesRet1 = 0;
        while (exitFlag == false) {
            if (pauseRendering) {
                // Pauses the track and blocks until resumeDevice clears the pause flag and calls
                // notifyAll on soundLock, then plays again.
                synchronized (soundLock) {
                    isPaused = true;
                    try {
                        oTrack.pause();
                        while (pauseRendering) {
                            soundLock.wait();
                        }
                        oTrack.play();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            isPaused = false;
            // In order to be able to stop the audio thread correctly
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            ret_value = sNativeDriveFillBuffer(byte_buf);

            if (ret_value) {
                lastTimeSeenData = System.currentTimeMillis();
                ((Buffer) byte_buf).position(0);
                byte_buf.get(buf);
            }
            else {
                // With no data this round, the track still receives a full buffer of fillVal.
                for (int i = 0; i < buf.length; ) buf[i++]  = fillVal;
            }
            nBytesRet1 = oTrack.write(buf, 0, buf.length);
            if (nBytesRet1 < 0 && nBytesRet1 == AudioTrack.ERROR_INVALID_OPERATION) {
                nBytesRet1 = 0;
            }
        }
        Log.i("AudioDriver", "stop audio");
        // Reached only after exitFlag is set or the thread is interrupted; isRunning is cleared
        // last so startSound can start playback again.
        oTrack.stop();
        isRunning = false;
	}
	
	private native boolean nativeDriveFillBuffer(ByteBuffer buf, long playTime, boolean isNextBufferByTime);
}
