/*
 * Plays a fixed set of image frames by wall-clock time. start() lays out each frame's start offset
 * as the sum of earlier delays, then records the start clock; getFrameIndex() maps elapsed
 * milliseconds to the last frame whose offset has passed. Every slot must be filled through
 * setFrame before start or setFrameDelay, since the offsets are recomputed over all frames.
 */
package com.pelvalia.core.l3d;

public class AnimatedTexture implements Texture {
	
	private boolean running = false;
	private long startTime;
	private int loopCount = 0;
	private long runTime;
	
	private Frame[] frames;
	
	public class Frame {
		byte[] image;
		int delay;
		long offsetTime;
	}
	
	public AnimatedTexture(int frameCount) {
		frames = new Frame[frameCount];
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
		int frameIndex = 0;
		if (running) {
			long time = System.currentTimeMillis() - startTime;
			// A loop count of zero wraps elapsed time so playback repeats; the runTime check
			// avoids a modulo by zero.
			if (loopCount == 0 && runTime > 0) {
				time  = time % runTime;
			}
			if (time > runTime) {
				stop();
			} else {
				int i = 0;
				// With delays 100 and 200, offsets are 0 and 100; at time 150 the scan stops at 2,
				// giving frame 1.
				while (i < frames.length && frames[i].offsetTime <= time) {
					i++;
				}
				frameIndex =  i-1;
			}
		}
		return frameIndex;
	}

	public int getType() {
		return TYPE_ANIMATED;
	}

	/**
	 * @return the texture data of the first frame.
	 */
	public byte[] getTextureData() {
		return frames[0].image;
	}
		
	public int getFrameCount() {
		return frames.length;
	}
	
	public Frame getFrame(int index) {
		Frame frame = null;
		if (index >= 0 && index < frames.length) {
			frame = frames[index];
		}
		return frame;
	}
	
	public byte[] getFrameData(int index) {
		byte image[] = null;
		if (index >= 0 && index < frames.length) {
			image = frames[index].image;
		}
		return image;
	}
	
	public int getFrameDelay(int index) {
		int delay = 0;
		if (index >= 0 && index < frames.length) {
			delay = frames[index].delay;
		}
		return delay;
	}
	
	public void setFrameDelay(int index, int delay) {
		if (index >= 0 && index < frames.length) {
			frames[index].delay = delay;
			calculateRuntime();
		}
	}
	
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
		long t = 0;
		for (int i=0;i<frames.length;i++) {
			frames[i].offsetTime = t;
			t += frames[i].delay;
		}
		// Total of all delays; getFrameIndex stops playback once elapsed time exceeds it.
		runTime = t;
	}
}
