/*
 * Connects Java code to a native detection and tracking engine and keeps Java-side maps from
 * string keys to native target ids. addTarget and removeTarget reference-count each key, so a
 * target file is loaded only by the first add and unloaded by the matching last remove.
 * processCameraFrameSync expires stale detections, picks scan or track mode, runs detection and
 * reports tracked and lost targets. setupDisplayFrame fetches results for a delayed timestamp and
 * stores the matrices and camera timestamp later read by getModelViewMatrix and
 * updateCameraTexture. Listeners are notified of load, unload, track, loss and clear events.
 */
package com.pelvalia.tracking;

import android.util.Log;

import com.pelvalia.util.NativeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackingManager
{
    private static final String TAG = TrackingManager.class.getSimpleName();

    private static final int FADE_OUT = 400000;
    /**
     * Compared with camera timestamps, so it shares their unit. setupDisplayFrame turns
     * milliseconds into that unit by multiplying by 1000, which makes it microseconds, so this is
     * 0.4 s without a new detection.
     */
    private static final int TARGET_LOST_THRESHOLD = 400000;
    private static final float FADE_OUT_THRESHOLD = 400000.0f;

    /**
     * Mode values passed to the native setDetectionMode and setDetectionModeAll calls.
     */
    public static final int DETECTION_MODE_NONE  = 0;
    public static final int DETECTION_MODE_SCAN  = 1;
    public static final int DETECTION_MODE_TRACK = 2;

    /**
     * Written by setupDisplayFrame and read by updateCameraTexture, so a texture update uses the
     * frame chosen by the latest setupDisplayFrame call, or 0 before the first one.
     */
    private long cameraTimestamp;

    /**
     * Bounds in milliseconds for the display delay computed in setupDisplayFrame.
     */
    int minimumCameraDelayMsec = 0;
    int maximumCameraDelayMsec = 300;

    // load native libraries
    static
    {
        // Runs when the class is first initialised, so the libraries are in place before any
        // native method below is called.
        NativeUtil.loadLibrary("ExtLibs");
        NativeUtil.loadLibrary("Helios");
        NativeUtil.loadLibrary("TrackingManager");
    }

    /**
     * Being a HashSet, adding the same listener twice keeps one entry, and the order in which
     * listeners are called is not defined.
     */
    private Set<TrackingListener> trackingListeners = new HashSet<TrackingListener>();

    public interface TrackingListener {
        void targetTracked(String key);
        void targetLost(String key);
        void targetLoaded(String key);
        void targetUnloaded(String key);
        void targetsCleared();
    }

    /**
     * Pairs the id the native loader gave a target with its load result. addTarget treats an
     * ioResult of 0 as success.
     */
    private static class TargetIOResult {
        TargetIOResult(int targetId, int ioResult) {
            this.targetId = targetId;
            this.ioResult = ioResult;
        }

        int targetId;
        int ioResult;
    }

    /**
     * Number of addTarget calls per key not yet matched by removeTarget. It is changed together
     * with targets and targetIds, so the three maps hold the same set of keys.
     */
    private Map<String, Integer> refCounts = new HashMap<String, Integer>();
    /**
     * Native id to key. Detection results carry only ids, and this map turns them back into keys.
     */
    private Map<Integer, String> targets = new HashMap<Integer, String>();
    private Map<String, Integer> targetIds = new HashMap<String, Integer>();
    /**
     * Key to timestamp of its latest detection. A key stays here until it goes
     * TARGET_LOST_THRESHOLD without a detection, and isTracking is true while it is non-empty.
     */
    private Map<String, Long> targetsDetected = new HashMap<String, Long>();
    /**
     * Latest result per key as stored by setupDisplayFrame. It is emptied only by cleanData.
     */
    private Map<String, TargetDetectorResult> targetDetectorResults = new HashMap<String, TargetDetectorResult>();

    /**
     * nativeInitialize has to run first because every setter after it configures the native
     * engine. The defaults are portrait orientation, logging level 0, one worker per CPU, a
     * display buffer of 20 and at most one target detected at a time.
     */
    public TrackingManager()
    {
        nativeInitialize();
        this.setOrientation(true);
        this.setLoggingLevel(0);
        this.setNrOfCores(NativeUtil.getCpuCount());
        this.setMaximumDisplayBufferSize(20);
        this.setMaxNrTargetsToDetect(1);
    }

    /**
     * Only the first call for a key reads the file; later calls just raise the count and ignore
     * the path. If the load result is not 0, nothing is recorded and no event fires, so a later
     * call for the same key tries the file again.
     */
    public synchronized void addTarget(String referenceImage, String referenceImagePath) {
        if (!refCounts.containsKey(referenceImage)) {
            TargetIOResult tr;
            tr = loadTargetFromFile(referenceImagePath);
            int id = tr.targetId;
            int result = tr.ioResult;
            if (result == 0) {
                setTargetName(id, referenceImage);
                targets.put(id, referenceImage);
                refCounts.put(referenceImage, 1);
                targetIds.put(referenceImage, id);
                notifyTargetLoaded(referenceImage);
            }
        } else {
            refCounts.put(referenceImage, refCounts.get(referenceImage) + 1);
        }
    }

    /**
     * A count of 1 unloads the native target, removes the key from all three maps and fires
     * targetUnloaded. A count of 2 just drops to 1. An unknown key is only logged.
     */
    public synchronized void removeTarget(String referenceImage) {
        if (refCounts.containsKey(referenceImage)) {
            int count = refCounts.get(referenceImage);
            if (count-1 == 0) {
                int id = targetIds.get(referenceImage);
                unloadTarget(id);
                targets.remove(id);
                refCounts.remove(referenceImage);
                targetIds.remove(referenceImage);
                notifyTargetUnloaded(referenceImage);
            } else {
                refCounts.put(referenceImage, count - 1);
            }
        } else {
            Log.e(TAG, "Attempted to remove untracked referenceImage '" + referenceImage+"'");
        }
    }

    /**
     * Returns null for an unknown key. Otherwise it returns whatever array the native call gives
     * for the mapped id.
     */
    public float[] getTargetSize(String key) {
        Integer id = targetIds.get(key);
        if (id != null) {
            return getTargetSize(id);
        } else {
            return null;
        }
    }

    /**
     * A fresh list, so changing it does not touch the map. The order is not defined.
     */
    public List<String> getTargetKeys() {
        return new ArrayList<String>(targets.values());
    }
    
    /**
     * A key that was never loaded is silently ignored.
     */
    public void setDetectionMode(String referenceImage, int mode)
    {
    	Integer id = targetIds.get(referenceImage);
    	if (id != null) {
    		setDetectionMode(id, mode);
    	}
    }

    /**
     * Expects cameraTS in the same unit as the detection timestamps stored in targetsDetected.
     */
    public void processCameraFrameSync(long cameraTS) {
        if(targets.isEmpty())
        {
            // nothing to do here, since no targets present
            return;
        }

        // Keys are copied into an array first because removing from the map while iterating its
        // keySet would throw ConcurrentModificationException. For example, a key last seen at
        // 1,000,000 is dropped at cameraTS 1,500,000, since 1,500,000 > 1,400,000.
        String[] trackedTargets = new String[targetsDetected.size()];
        targetsDetected.keySet().toArray(trackedTargets);
        for (int i = 0; i < trackedTargets.length; i++) {
            if (cameraTS > targetsDetected.get(trackedTargets[i]) + TARGET_LOST_THRESHOLD) {
                targetsDetected.remove(trackedTargets[i]);
                notifyTargetLost(trackedTargets[i]);
            }
        }

        // check if we're tracking, update targetDetected data.
        if (targetsDetected.isEmpty()) {
            // With nothing tracked, every target is searched for.
            setDetectionModeAll(DETECTION_MODE_SCAN);
        } else {
            // Otherwise scanning stops, and only the keys in the snapshot taken before expiry are
            // set to track.
            setDetectionModeAll(DETECTION_MODE_NONE);
            for (int i = 0; i < trackedTargets.length; i++) {
                setDetectionMode(trackedTargets[i], DETECTION_MODE_TRACK);
            }
        }

        performDetectionOnBuffer(cameraTS);
        TargetDetectorResult[] results = peekDetectionResults(cameraTS);

        // Each peeked result's id is mapped to its key. targetTracked fires only when the key was
        // not already in targetsDetected, and every result refreshes the key's last-seen time.
        for (int i = 0; i < results.length; i++) {
            String target = targets.get(results[i].getTargetID());
            if (!targetsDetected.containsKey(target)) {
                // notify others of newly tracked target.
                notifyTargetTracked(target);
            }
            targetsDetected.put(target, results[i].getTimestamp());
        }
    }

    /**
     * The matrix comes from the latest setupDisplayFrame and is the stored array itself. It is
     * null until a result for the key has been stored.
     */
    public float[] getModelViewMatrix(String referenceImage) {
        TargetDetectorResult res = targetDetectorResults.get(referenceImage);
        if (res != null) {
            return res.getModelViewMatrix();
        } else {
            return null;
        }
    }

    public String[] setupDisplayFrame ()
    {
        // Stays 0 when the FPS is 0 or less, so the delay then falls to the 0 ms minimum.
        float lastTime = 0.0f;

        float detFPS = getDetectionTrackingFPS();

        if(detFPS > 0.0f)
        {
            lastTime = 1.0f/detFPS;
        }

        // The delay is one detection period, clamped to 0..300 ms and converted by ×1000. At 20
        // fps this gives 0.05 s, so 50 ms and 50000. At 2 fps it gives 500 ms, which is clamped to
        // 300 and becomes 300000.
        long displayVideoDelay = (long) (Math.min(maximumCameraDelayMsec, Math.max(minimumCameraDelayMsec, Math.round( lastTime * 1000.0f ))) * 1000);

        long requestedTimeStamp = getTimestamp() - displayVideoDelay;

        TargetDetectorResult[] resVec = getDetectionResults(requestedTimeStamp);
        String[] results = new String[resVec.length];
        if (resVec.length > 0) {
            for (int i = 0; i < resVec.length; i++) {
                // The keys returned are in the native result order, and each result replaces the
                // stored one for its key.
                results[i] = targets.get(resVec[i].getTargetID());
                targetDetectorResults.put(results[i], resVec[i]);
            }

            // The camera texture follows the first result's timestamp. With no results it falls
            // back to the requested timestamp.
            cameraTimestamp = resVec[0].getTimestamp();
        } else {
            cameraTimestamp = requestedTimeStamp;
        }

        return results;
    }

    public void updateCameraTexture(int width, int height) {
        changeCameraTexture(cameraTimestamp, width, height);
    }

    /**
     * Targets still detected are reported lost and targetsDetected is cleared, so isTracking
     * becomes false.
     */
    public void cleanData()
    {
        // The keys are copied and the map cleared before the events fire, so isTracking is already
        // false inside the targetLost callbacks.
        List<String> lostTargets = new ArrayList<String>(targetsDetected.keySet());
        targetsDetected.clear();
        for (String key : lostTargets) {
            notifyTargetLost(key);
        }
        // The Java maps are emptied and native targets unloaded without a per-key targetUnloaded
        // event. Listeners get only targetsCleared, which fires last.
        targets.clear();
        targetIds.clear();
        refCounts.clear();
        targetDetectorResults.clear();
        unloadAllTargets();
        resetState();
        notifyTargetsCleared();
    }

    public boolean isTracking() {
        return targetsDetected.size() > 0;
    }

    private native void nativeInitialize();

    public native void setSubsampling(boolean done);
    public native void setOrientation(boolean portrait);
    public native void setLoggingLevel(int log_level);
    public native void setNrOfCores(int num_cores);
    public native void setMaximumDisplayBufferSize(int num_buffers);
    public native long getTimestamp();
    public native boolean setupNewFrame(long timestamp, byte[] image, int rotation_adjust,	int isMonochrome);
    public native void addImageToRGBBuffer( long timestamp );
    private native void performDetectionOnBuffer(long timestamp);
    private native TargetDetectorResult[] peekDetectionResults(long timestamp);
    private native TargetDetectorResult[] getDetectionResults(long timestamp);
    public native void setMaxNrTargetsToDetect(int num);
    private native float getDetectionFPS();
    private native float getDetectionTrackingFPS();

    private native float getBufferFPS();

    // compute detection and tracking rates
    private native float computeDetectionRateLastFrames(int lastNrOfFrames, int endStamp);
    private native float computeDetectionRateLastEntries(int nrOfResults, long endStamp);

    // Set the camera information
    public native void setCameraMatrix(float focalX, float focalY, float principalPointX, float principalPointY);

    private native int[] getTargetIDs();
    private native int getNrTargetIDs();
    private native boolean getTargetPresence(int id);

    private native void setDetectionMode(int id, int mode);
    public native void setDetectionModeAll(int mode);
    private native int getDetectionMode();


    //----------------------------- Target database management ----------------------
    // Adds a new target
    // return code is equal to 0 (success)
    private native TargetIOResult loadTargetFromFile(String fileName);
    private native TargetIOResult loadTargetFromMemory(byte[] featuresRaw);

    private native int learnTargetDataFromNV21(byte[] imagedata, int width, int height,
            float principle_x, float principle_y);
    private native int learnTargetDataFromRGB(byte[] imagedata, int width, int height,
            float principle_x, float principle_y);

    private native void learnTargetDataFromNV21ToID(byte[] imagedata, int width, int height,
            float principle_x, float principle_y, int targetID);
    private native void learnTargetDataFromRGBToID(byte[] imagedata, int width, int height,
            float principle_x, float principle_y, int targetID);

    private native float[] getTargetSize(int targetID);
    private native boolean unloadTarget(int targetID);
    private native boolean unloadAllTargets();
    private native void resetState();
    private native void setTargetName(int id, String name);
    private native String getTargetName(int id);

    public native void setMaxNrScanModeRobustEstimations(int maxEstimations);

    private native void changeCameraTexture(long timestamp, int cam_width, int cam_height);

    private native void activateTrackingLogs();
    private native void deactivateTrackingLogs();
    private native void clearTrackingLogs();

    /**
     * Add, remove and every notify method lock the same set, so a change to the listeners waits
     * for a notification in progress.
     */
    public void addTrackingListener(TrackingListener listener) {
        synchronized(trackingListeners) {
            trackingListeners.add(listener);
        }
    }

    public void removeTrackingListener(TrackingListener listener) {
        synchronized(trackingListeners) {
            trackingListeners.remove(listener);
        }
    }

    /**
     * The callbacks run on the calling thread while the set is locked and being iterated. A
     * callback that adds or removes a listener on that thread would therefore make the iterator
     * throw ConcurrentModificationException.
     */
    public void notifyTargetTracked(String id) {
        synchronized(trackingListeners) {
            Iterator<TrackingListener> it = trackingListeners.iterator();
            while (it.hasNext()) {
                it.next().targetTracked(id);
            }
        }
    }

    public void notifyTargetLost(String id) {
        synchronized(trackingListeners) {
            Iterator<TrackingListener> it = trackingListeners.iterator();
            while (it.hasNext()) {
                it.next().targetLost(id);
            }
        }
    }

    public void notifyTargetLoaded(String id) {
        synchronized(trackingListeners) {
            Iterator<TrackingListener> it = trackingListeners.iterator();
            while (it.hasNext()) {
                it.next().targetLoaded(id);
            }
        }
    }

    public void notifyTargetUnloaded(String id) {
        synchronized(trackingListeners) {
            Iterator<TrackingListener> it = trackingListeners.iterator();
            while (it.hasNext()) {
                it.next().targetUnloaded(id);
            }
        }
    }

    public void notifyTargetsCleared() {
        synchronized(trackingListeners) {
            Iterator<TrackingListener> it = trackingListeners.iterator();
            while (it.hasNext()) {
                it.next().targetsCleared();
            }
        }
    }
}
