package com.pelvalia.core.animation;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract implementation of control over Animation lifecycle (start, stop, isRunning, isLooped).
 *
 */
public abstract class AbstractAnimation implements Animation {

    protected long startTime;
    private boolean running;
    private boolean looped;

    /**
     * Constructor.
     * @param runTime The time span of one animation run.
     * @param looped Indicates if the animation is looped.
     */
    public AbstractAnimation(int runTime, boolean looped) {
        this.looped = looped;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvalia.core.animation.Animation#start()
     */
    @Override
    public void start() {
        start(0);
    }
    
    /**
     * Starts the animation and offsets it by given time.
     *
     * @param t Time offset  
     */
    public void start(int t) {
        // Moving startTime back by t makes the animation appear to be t milliseconds in, e.g.
        // t=2000 starts at the 2 s point.
        startTime = System.currentTimeMillis() - t;
        running = true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvalia.core.animation.Animation#stop()
     */
    @Override
    public void stop() {
        running = false;
        startTime = 0;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvalia.core.animation.Animation#isRunning()
     */
    @Override
    public boolean isRunning() {
        return running;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvalia.core.animation.Animation#isLooped()
     */
    @Override
    public boolean isLooped() {
        return looped;
    }

    @Override
    public final void apply(GL10 gl, boolean hasFocus) {
        // A stopped animation is drawn at time 0, so it holds its first frame.
        long time = running ? System.currentTimeMillis() - startTime : 0;
        draw(gl, time, hasFocus);
    }

    public abstract void draw(GL10 gl, long t, boolean hasFocus);
}
