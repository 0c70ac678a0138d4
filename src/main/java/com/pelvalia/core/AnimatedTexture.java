/*
 * Plays a sequence of image frames by time, each with its own delay in milliseconds.
 * calculateRuntime gives each frame an offset equal to the sum of the earlier delays, and their
 * total becomes the run time. start computes these and records the start time. getFrameIndex then
 * maps elapsed time to the last frame whose offset has been reached. Every slot must be filled
 * through setFrame before start, setFrameDelay or getSize, since those read each frame.
 */
package com.pelvalia.core;

public class AnimatedTexture implements Texture {

    private int loopCount;
    private Frame[] frames;

    private boolean running = false;
    private long startTime;
    private long runTime;

    public class Frame {
        byte[] image;
        int delay;
        /**
         * Milliseconds from the animation's start to this frame's start.
         */
        long offsetTime;
    }

    public AnimatedTexture(int numFrames) {
        loopCount = 0;
        frames = new Frame[numFrames];
    }

    public void start() {
        calculateRuntime();
        startTime = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        running = false;
    }

    public int getFrameIndex() {
        if (!running)
            return 0;
        // Example: delays 100, 200, 100 give offsets 0, 100, 300 and run time 400; with loopCount
        // 0 an elapsed 950 wraps to 150, the first offset above 150 is at index 2, so frame 1 is
        // returned.
        long curTime = System.currentTimeMillis() - startTime;
        if (loopCount == 0)
            curTime = (curTime % runTime);
        // With any nonzero loopCount there is no wrap, so playback runs once, then stops and shows
        // frame 0.
        if (curTime > runTime) {
            running = false;
            return 0;
        }
        int i = 0;
        for (i = 0; i < frames.length; i++) {
            if (frames[i].offsetTime > curTime) {
                return i - 1;
            }
        }
        // No offset exceeded the elapsed time, so the last frame is current.
        return i - 1;
    }

    public int getType() {
        return 2;
    }

    public byte[] getTextureData() {
        return frames[0].image;
    }

    public int getSize() {
        // Total is 8 plus, per frame, 8 and the image length; frames of 100 and 50 bytes give 8 +
        // 108 + 58 = 174.
        int size = 8;
        for (int i = 0; i < frames.length; i++) {
            size += 8;
            size += frames[i].image.length;
        }
        return size;
    }

    public int getFrameCount() {
        return frames.length;
    }

    public Frame getFrame(int index) {
        if ((index < 0) || (index >= frames.length)) {
            return null;
        }
        return frames[index];
    }

    public byte[] getFrameData(int index) {
        if ((index < 0) || (index >= frames.length)) {
            return null;
        }
        return frames[index].image;
    }

    public int getFrameDelay(int index) {
        if ((index < 0) || (index >= frames.length)) {
            return 0;
        }
        return frames[index].delay;
    }

    public void setFrameDelay(int index, int delay) {
        if ((index < 0) || (index >= frames.length)) {
            return;
        }
        frames[index].delay = delay;
        // Offsets are recomputed at once; startTime is kept, so a running animation uses the new
        // timing from the same start.
        calculateRuntime();
    }

    /**
     * Index must be in range or an ArrayIndexOutOfBoundsException is thrown; offsets are not
     * recomputed until start or setFrameDelay.
     */
    void setFrame(int index, byte[] image, int delay) {
        frames[index] = new Frame();
        frames[index].image = image;
        frames[index].delay = delay;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public static AnimatedTexture loadAnimatedGif() {
        return null;
    }

    private void calculateRuntime() {
        long time = 0;
        for (int i = 0; i < frames.length; i++) {
            frames[i].offsetTime = time;
            time += frames[i].delay;
        }
        runTime = time;
    }

}
