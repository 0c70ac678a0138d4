package com.pelvalia.data.cache;

import android.content.Context;
import android.os.Environment;

import com.pelvalia.util.IOUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class stores/deletes files in cache.
 * 
 */
class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();
    static final long MB = 1024 * 1024;
    private static final long EXTERNAL_CACHE_LIMIT = 50 * MB;
    private static final long INTERNAL_CACHE_LIMIT = 5 * MB;
    /**
     * This path is used only when getExternalCacheDir cannot be found or fails; <package_name> is
     * replaced with the app's package.
     */
    private static final String EXTERNAL_CACHE_DIR_PATTERN = "/Android/data/<package_name>/cache/";

    /** Package specific folder on SDCard */
    private static String CACHE_DIR_EXTERNAL;
    /** Package specific folder on internal memory */
    private static String CACHE_DIR_INTERNAL;

    /** Method for saving cache on SD card, looked up by reflection. */
    private static Method externalCacheDirMethod;

    private long cacheLimit = 0;
    private long cleanupDelay = 0;
    private CleanupThread thread;
    private CleanupCallback cleanupCallback;

    static {
        try {
            // The method is looked up by reflection so the class still loads on platforms that
            // lack it; a null method selects the fallback path.
            externalCacheDirMethod = Context.class.getMethod("getExternalCacheDir");
        } catch (SecurityException e) {
            externalCacheDirMethod = null;
        } catch (NoSuchMethodException e) {
            externalCacheDirMethod = null;
        }
    }

    /**
     * Default constructor
     * 
     * @param context
     *            here should be the target application context for best compatibility
     */
    public FileManager(Context context) {
        if (externalCacheDirMethod != null) {
            try {
                // The directories are static but set by every constructor call, so the last
                // FileManager created decides the paths for all instances.
                CACHE_DIR_EXTERNAL = ((File) externalCacheDirMethod.invoke(context)).getAbsolutePath();
            } catch (Exception e) {
                // IGNORE
            }
        }
        if (CACHE_DIR_EXTERNAL == null) {
            CACHE_DIR_EXTERNAL = Environment.getExternalStorageDirectory()
                    + EXTERNAL_CACHE_DIR_PATTERN.replace("<package_name>", context.getApplicationInfo().packageName);
        }
        CACHE_DIR_INTERNAL = context.getCacheDir().getAbsolutePath();

        // Each instance starts its own cleanup thread, which runs until shutdown() is called.
        thread = new CleanupThread();
        thread.start();
    }

    /**
     * Saves the given stream to a valid cache entry
     * 
     * @param localURL
     *            identifier of the file
     * @param data
     *            file stream
     * @return file size in bytes
     * @throws IOException
     *             if writing the file fails
     */
    public long saveFile(final String localURL, final InputStream data) throws IOException {
        return this.saveFile(localURL, data, true);
    }

    /**
     * Saves the given stream to a valid cache entry
     * 
     * @param localURL
     *            identifier of the file
     * @param data
     *            file stream
     * @param persistent
     *            states if the file has to be persisted
     * @return file size in bytes
     * @throws IOException
     *             if writing the file fails
     */
    public long saveFile(final String localURL, final InputStream data, final boolean persistent) throws IOException {
        // if file exists, delete and recreate it.
        File f = this.getCacheFile(ResourceManager.generateKey(localURL));
        // If no cache directory is available, getCacheFile returns null, and this line throws
        // NullPointerException.
        if (f.exists()) {
            f.delete();
        }
        f.createNewFile();

        if (!persistent) {
            // deleteOnExit applies only when the VM exits normally.
            f.deleteOnExit();
        }

        FileOutputStream out = new FileOutputStream(this.getCacheFile(ResourceManager.generateKey(localURL)));
        IOUtilities.copy(data, out);
        out.flush();
        // sync forces the data to disk before the size is read and metadata is written. If the
        // copy throws, the stream is not closed here.
        out.getFD().sync();
        IOUtilities.closeStream(out);

        return f.length();
    }

    /**
     * Loads a file from the cache, valid callbacks are either
     * {@link LoadResourceListener#loadCompleted(String, InputStream, String)} or
     * {@link LoadResourceListener#loadFailed(String)}.
     * 
     * @param localURL
     *            identifier of the file
     * @param listener
     *            target of the load callback
     */
    public void load(final String localURL, final LoadResourceListener listener) {
        File file = this.getCacheFile(ResourceManager.generateKey(localURL));
        if (file == null || !file.exists() || !file.canRead()) {
            listener.loadFailed(localURL);
        } else {
            try {
                listener.loadCompleted(localURL, new FileInputStream(file), file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                listener.loadFailed(localURL);
            }
        }
    }

    /**
     * @return a valid directory for this app to save cache files or <code>null</code> if the storage medium is neither
     *         mounted nor accessible.
     */
    public File getCacheDir() {
        File cache;

        // External storage is preferred; when it is unmounted or cannot be created, internal
        // storage is used, so the same key can resolve to different directories over time.
        if (this.isStorageReady()) {
            cache = new File(CACHE_DIR_EXTERNAL);
            if (cache.exists()) {
                return cache;
            }

            try {
                if (cache.mkdirs()) {
                    return cache;
                }
            } catch (SecurityException e) {
                // IGNORE
            }
        }

        cache = new File(CACHE_DIR_INTERNAL);
        if (cache.exists()) {
            return cache;
        }

        try {
            if (cache.mkdirs()) {
                return cache;
            }
        } catch (SecurityException e) {
            // IGNORE
        }

        return null;
    }

    /**
     * @return <code>true</code> if the external storage medium is mounted.
     */
    private boolean isStorageReady() {

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    /**
     * @param hash
     *            file name
     * @return cache file or <code>null</code> if no cache directory is available.
     */
    private File getCacheFile(String hash) {
        File parent = this.getCacheDir();
        return parent != null ? new File(parent, hash) : null;
    }

    /**
     * Deletes the whole cache
     */
    public void hardClearFiles() {
        delete(getCacheDir());
    }

    /**
     * Deletes the given file from cache.
     * 
     * @param url
     *            file identifier
     */
    public void clearFileEntry(final String url) {
        File file = this.getCacheFile(ResourceManager.generateKey(url));
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * @param url
     *            file identifier
     * @return <code>true</code> if the file exists in the cache directory
     */
    public boolean cacheFileExists(final String url) {
        File f = this.getCacheFile(ResourceManager.generateKey(url));
        return f == null ? false : f.exists();
    }

    /**
     * Shuts down the cleanup job.
     */
    public void shutdown() {
        if (thread != null) {
            thread.stopThread();
        }
    }

    /**
     * Sets the cleanup callback
     * 
     * @param callback
     */
    void setCleanupCallback(CleanupCallback callback) {
        this.cleanupCallback = callback;
    }

    /**
     * Sets the new cache limit.
     * 
     * @param cacheLimit
     *            the cache limit in bytes
     */
    void setCacheLimit(long cacheLimit) {
        this.cacheLimit = cacheLimit;
        if (this.thread != null) {
            thread.wakeUp();
        }
    }

    /**
     * Sets the delay between two cleanups.
     * 
     * @param cleanupDelay
     *            the new delay in milliseconds
     */
    void setCleanupDelay(long cleanupDelay) {
        this.cleanupDelay = cleanupDelay;
        if (this.thread != null) {
            thread.wakeUp();
        }
    }

    /**
     * @return the real cache limit in bytes
     */
    long getCacheLimit() {
        // A limit of zero or less means the defaults: 50 MB on external storage, 5 MB on internal
        // storage.
        return this.cacheLimit > 0 ? this.cacheLimit : (this.isStorageReady() ? EXTERNAL_CACHE_LIMIT
                : INTERNAL_CACHE_LIMIT);
    }

    /**
     * @return the real delay between two cleanups in milliseconds
     */
    long getCleanupDelay() {
        // The default delay is 60 s with external storage and 30 s without it.
        return this.cleanupDelay > 0 ? this.cleanupDelay : (this.isStorageReady() ? 60000 : 30000);
    }

    /**
     * Recursively deletes all files in the given folder.
     * 
     * @param file
     */
    public static void delete(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                // listFiles returns null for unreadable directories, and then this loop throws
                // NullPointerException.
                for (File f : file.listFiles()) {
                    delete(f);
                }

            }
            file.delete();
        }
    }

    /**
     * @param file
     * @return Size of the file or directory (recursive).
     */
    public static long getSize(File file) {
        if (file == null) {
            return 0;
        }
        if (file.isDirectory()) {
            long size = 0;
            for (File f : file.listFiles()) {
                size += getSize(f);
            }
            return size;
        }
        return file.length();
    }

    /**
     * Collects all file entries of the given file or directory (recursive) into the target list.
     * 
     * @param file
     * @param target
     */
    static void getFileEntries(File file, ArrayList<FileEntry> target) {
        if (file != null) {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    getFileEntries(f, target);
                }
            } else {
                FileEntry entry = new FileEntry(file);
                target.add(entry);
            }
        }
    }

    class CleanupThread extends Thread {

        private static final String TAG = "CacheCleanupThread";
        private boolean isRun;
        private Object mutex = new Object();

        public CleanupThread() {
            super(TAG);
            this.setDaemon(true);
            this.setPriority(Thread.MIN_PRIORITY);
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            isRun = true;
            // The folder is chosen once, so later changes of storage state are not seen by this
            // thread.
            File cacheFolder = getCacheDir();

            while (isRun) {
                // If in DEMO mode the cache is not cleared
                if (!ResourceManager.isDemoMode()) {
                    long now = System.currentTimeMillis();
                    long cacheLimit;
                    long actualSize = getSize(cacheFolder);
                    long cleared = 0;

                    // If cache is exceeded, remove files
                    if (actualSize > getCacheLimit()) {
                        // Delete until 75 percent of cache limit is reached.
                        cacheLimit = getCacheLimit() * 3 / 4;

                        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
                        getFileEntries(cacheFolder, files);
                        Collections.sort(files);

                        // Files are removed oldest first, sorted by modification date. Example:
                        // with a 50 MB limit, deletion stops at 37.5 MB.
                        while (actualSize > cacheLimit && !files.isEmpty()) {
                            FileEntry fe = files.remove(0);
                            try {
                                File f = new File(fe.path);
                                // A failed delete still subtracts the size, so actualSize can
                                // undercount what is on disk.
                                f.delete();
                                actualSize -= fe.size;
                                cleared += fe.size;
                            } catch (Exception e) {
                            }
                        }

                    }

                    if (cleanupCallback != null) {
                        cleanupCallback.cleanupFinished(actualSize, getCacheLimit(), cleared);
                    }
                } else if (cleanupCallback != null) {
                    cleanupCallback.cleanupSkipped();
                }

                synchronized (mutex) {
                    try {
                        // A timed wait lets setCacheLimit and setCleanupDelay wake the thread
                        // early. isRun is read outside the lock, so a stop can take one more pass.
                        mutex.wait(getCleanupDelay());
                    } catch (InterruptedException e) {
                        isRun = false;
                    }
                }

            }
        }

        /**
         * Notifies the mutex -> stops the wait.
         */
        public void stopThread() {
            synchronized (mutex) {
                isRun = false;
                mutex.notifyAll();
            }
        }

        /**
         * Notifies the mutex.
         */
        public void wakeUp() {
            synchronized (mutex) {
                mutex.notifyAll();
            }
        }
    }

    static class FileEntry implements Comparable<FileEntry> {

        public final long modificationDate;
        public final long size;
        public final String path;

        public FileEntry(File file) {
            this.modificationDate = file.lastModified();
            this.size = file.length();
            this.path = file.getAbsolutePath();
        }

        /** {@inheritDoc} */
        @Override
        public int compareTo(FileEntry another) {
            // Comparing with null returns 0 instead of throwing, which does not follow the
            // Comparable contract.
            if (another == null) {
                return 0;
            }
            if (modificationDate == another.modificationDate) {
                return 0;
            }
            return modificationDate < another.modificationDate ? -1 : 1;
        }

    }

    interface CleanupCallback {
        void cleanupFinished(long actualSize, long cacheLimit, long cleared);

        void cleanupSkipped();
    }
}
