/*
 * Runs queued Runnables one at a time on a background worker, behind a lazily created shared
 * instance. Tasks are accepted only after start(); pause() keeps pending tasks and stop() discards
 * them, and both detach the worker so it exits after its current task.
 */
package com.pelvalia.util;

import java.util.LinkedList;
import java.util.Queue;

public class DownloadManager {
	private static final String TAG = "layar.DownloadManager";

	private static DownloadManager instance;
	
	private boolean enabled = false;
	
	private Queue<Runnable> downloadQueue = new LinkedList<Runnable>();
	
	/**
	 * The worker keeps looping only while this still refers to it, so clearing or replacing it
	 * retires the old thread.
	 */
	private volatile Thread downloadThread;
	
	public static DownloadManager getInstance() {
		if(instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	public static void clearInstance() {
		if(instance != null) {
			instance.stop();
		}
		instance = null;
	}
	
	public void start() {
		this.enabled = true;
		if(!downloadQueue.isEmpty()) {
			this.downloadThread = new Thread(handleQueue);
			this.downloadThread.start();
		}
	}
	
	public void pause() {
		this.enabled = false;
		this.downloadThread = null;
	}
	
	public void stop() {
		this.enabled = false;
		synchronized (downloadQueue) {
			downloadQueue.clear();
		}
		this.downloadThread = null;
	}

	public boolean enqueueRunnable(Runnable r) {
		if (!enabled) {
			return false;
		}
		
		synchronized (downloadQueue) {
			downloadQueue.add(r);
		}
		
		// A null here means no worker is draining the queue, so one is started for the task just
		// added.
		if (downloadThread == null) {
			this.downloadThread = new Thread(handleQueue);
			this.downloadThread.start();
		}
		return true;
	}
	
	// Runs queued tasks one after another until disabled or the queue is empty.
	private final Runnable handleQueue = new Runnable() {
		public void run() {

			while (enabled && downloadThread == Thread.currentThread()) {
				synchronized (downloadQueue) {
					if (downloadQueue.isEmpty()) {
						break;
					}
				}
				
				Runnable r = null;
				synchronized (downloadQueue) {
					r = downloadQueue.poll();
				}
				
				if(r != null) {
					r.run();
				}
			}
			// Clears the reference only if no newer worker has replaced this one.
			if (downloadThread == Thread.currentThread()) {
				downloadThread = null;
			}
		}
	};
}
