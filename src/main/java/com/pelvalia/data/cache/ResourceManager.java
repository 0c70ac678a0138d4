package com.pelvalia.data.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelvalia.core.l3d.Layar3DModel;
import com.pelvalia.core.l3d.Layar3DModelLoader;
import com.pelvalia.util.Cache;
import com.pelvalia.util.HashHelper;
import com.pelvalia.util.IOUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The responsibility of ResourceManager is to deliver cacheable and
 * downloadable content to the client. ResourceManager will check the local
 * cache resource and checks if it is still up to date. If it is expired or
 * missing, the resource needs to be downloaded once again.
 */
public class ResourceManager {

	private static final int HARD_CACHE_CAPACITY = 30;
	/**
	 * This is static and global to all instances. When it is true, run serves expired cache
	 * entries as long as the file exists.
	 */
	private static boolean DEMO_MODE_ENABLED = false;
	/**
	 * Generic, model and tracking-image downloads share these 5 threads. Bitmaps have their own
	 * 3-thread pool, so images are not queued behind large downloads.
	 */
	private static final int NUMBER_OF_DOWNLOAD_THREADS = 5;
	private static final int NUMBER_OF_BITMAP_DOWNLOAD_THREADS = 3;
	/**
	 * The cache is static, so all ResourceManager instances share it, up to 30 bitmaps.
	 */
	private static final Cache<String, Bitmap> cache = new Cache<String, Bitmap>(HARD_CACHE_CAPACITY);
	private static final String TAG = ResourceManager.class.getSimpleName();
	static final boolean TRACE_THREADS = false;

	// lock to ensure thread safety when manipulating task list
	private HashMap<String, GetResourceTask> resourceTasks;
	/**
	 * This Runnable only clears the shared bitmap cache.
	 */
	private final Runnable purger = new Runnable() {
		@Override
		public void run() {
			clearCache();
		}
	};
	private CacheManager cacheManager;
	private FileManager fileManager;
	private DownloadManager downloadManager;
	private ExecutorService executorService;
	private ExecutorService bitmapExecutorService;

	/**
	 * Constructor to create ResourceManager.
	 * 
	 * @param context
	 *            The Android context is needed for retrieving the cache
	 *            directory.
	 */
	public ResourceManager(Context context) {
		resourceTasks = new HashMap<String, GetResourceTask>();
		cacheManager = new CacheManager(context);
		fileManager = new FileManager(context);
		downloadManager = new DownloadManager();
		executorService = Executors.newFixedThreadPool(NUMBER_OF_DOWNLOAD_THREADS);
		bitmapExecutorService = Executors.newFixedThreadPool(NUMBER_OF_BITMAP_DOWNLOAD_THREADS);
	}

	/**
	 * Request a resource (as a bitmap) from the manager. The request is put on
	 * a queue, the bitmap is loaded by a separate thread and then delivered to
	 * the caller asynchronously.
	 * 
	 * @param url
	 *            The url of the image that needs to be downloaded.
	 * @param listener
	 *            The listener that will be called when the image is loaded.
	 * @param imageModificator
	 *            The mode that specified how the client wants to get the
	 *            bitmap.
	 */
	public void getBitmapResource(String url, ResourceListener<Bitmap> listener, ImageManager.ImageModificator imageModificator) {

		// The lock is held while looking up and registering, so two concurrent requests for the
		// same url cannot both miss an existing task.
		synchronized (this.resourceTasks) {
			NotificationTask task = new NotificationTask(listener, ResourceType.IMAGE, imageModificator);
			setupTask(url, task, true);
		}

	}

	/**
	 * Request a resource (as a InputStream) from the manager. The request is
	 * put on a queue, the InputStream is loaded by a separate thread and then
	 * delivered to the caller asynchronously.
	 * 
	 * @param url
	 *            The url of the resource that needs to be downloaded.
	 * @param listener
	 *            The listener that will be called when the resource is loaded.
	 */
	public void getResource(String url, ResourceListener<InputStream> listener) {

		synchronized (this.resourceTasks) {
			NotificationTask task = new NotificationTask(listener, ResourceType.INPUT_STREAM);
			setupTask(url, task, false);
		}

	}

	/**
	 * Request a resource (as a Model) from the manager. The request is put on
	 * a queue, the Model is loaded by a separate thread and then delivered to
	 * the caller asynchronously.
	 * 
	 * @param url
	 *            The url of the model that needs to be downloaded.
	 * @param listener
	 *            The listener that will be called when the model is loaded.
	 */
	public void getModelResource(String url, ResourceListener<Layar3DModel> listener) {

		synchronized (this.resourceTasks) {
			NotificationTask task = new NotificationTask(listener, ResourceType.MODEL);
			setupTask(url, task, false);
		}
	}

	/**
	 * Request a resource (as a Tracking Image) from the manager. The request
	 * is put on a queue, the Tracking Image is loaded by a separate thread and
	 * its file path is then delivered to the caller asynchronously.
	 * 
	 * @param url
	 *            The url of the image that needs to be downloaded.
	 * @param listener
	 *            The listener that will be called when the image is loaded.
	 */
	public void getTrackingImageResource(String url, ResourceListener<String> listener) {

		synchronized (this.resourceTasks) {
			NotificationTask task = new NotificationTask(listener, ResourceType.TRACKING_IMAGE);
			setupTask(url, task, false);
		}

	}

	/**
	 * Callers must hold the resourceTasks lock. A request for a url that already has a task joins
	 * that task's notification list, so the url is fetched only once. The bitmap flag only picks
	 * which pool runs a new task. If the pool has been shut down, the rejection is logged and the
	 * listener is never called back.
	 */
	private void setupTask(String url, NotificationTask task, boolean bitmap) {

		GetResourceTask getBitmapTask = resourceTasks.get(url);

		if (getBitmapTask == null) {

			try {
				GetResourceTask newTask = new GetResourceTask(url, task);
				if (bitmap) {
					bitmapExecutorService.execute(newTask);
				} else {
					executorService.execute(newTask);
				}
				resourceTasks.put(url, newTask);
			} catch (RejectedExecutionException ex) {
				Log.e(TAG, "error while adding new task", ex);
			}
		} else {
			getBitmapTask.addNotificationTask(task);
		}

	}

	/**
	 * Cancel all currently running loads for the url that are associated with
	 * the listener.
	 * 
	 * @param url
	 *            The url of the load.
	 * @param listener
	 *            The listener related to the loads that are cancelled.
	 */
	public void cancelResourceLoad(String url, ResourceListener listener) {
		// Same lock as setupTask, so a listener cannot be removed while it is being added.
		synchronized (resourceTasks) {
			GetResourceTask task = resourceTasks.get(url);
			if (task != null) {
				task.removeNotificationTaskByListener(listener);
			}
		}
	}

	/**
	 * Generate the key, a hash of the URL.
	 * 
	 * @param url
	 *            The url from which we generate the key.
	 * @return The key representing the URL.
	 */
	static String generateKey(String url) {
		// The key is derived from the url, so identical urls map to the same key.
		return HashHelper.getDevlKeyHash(url);
	}

	/**
	 * Prepares the resourcemanager to be shutdown. Can not be undone!.
	 */
	public void shutdown() {
		// Generic downloads are interrupted at once. Bitmap tasks already queued are still allowed
		// to finish. After this, new requests are rejected in setupTask.
		fileManager.shutdown();
		executorService.shutdownNow();
		bitmapExecutorService.shutdown();
	}

	/**
	 * Tell the manager to clear the cached metadata and files.
	 */
	public void hardClearResources() {
		// Both the metadata and the files are cleared. Clearing only one would leave metadata that
		// points at missing files, or files without metadata, which run treats as a fresh
		// download.
		cacheManager.hardClearCache();
		fileManager.hardClearFiles();
	}

	/**
	 * Tell the manager to clear the cache entry associated with the url.
	 * 
	 * @param url
	 *            The url of which the file entry needs to be cleared.
	 */
	void clearResource(String url) {
		// The metadata and the file for one url are cleared together for the same reason.
		cacheManager.clearCacheEntry(url);
		fileManager.clearFileEntry(url);
	}

	/**
	 * Method to determine if the demo mode is enabled or not. In demo mode an
	 * expired cached file is still served from cache as long as it exists.
	 * 
	 * @return true if demo mode is enabled.
	 */
	public static boolean isDemoMode() {
		return DEMO_MODE_ENABLED;
	}

	/**
	 * Method to enable the demo mode for the resource manager.
	 */

	public static void enableDemoMdoe() {
		DEMO_MODE_ENABLED = true;
	}

	/**
	 * Method to disable the demo mode for the resource manager.
	 */
	public static void disableDemoMdoe() {
		DEMO_MODE_ENABLED = false;
	}

	/**
	 * Clears all the entries from the cache.
	 */
	public void clearCache() {
		cache.clear();
	}

	/**
	 * Add a specific bitmap to the cache using the given key.
	 * 
	 * @param key
	 *            The key of the bitmap.
	 * @param bitmap
	 *            The bitmap that needs to be stored in the cache.
	 */
	private void addBitmapToCache(String key, Bitmap bitmap) {
		// Null bitmaps are never stored, so a null from getBitmapFromCache always means a miss.
		if (bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	/**
	 * Obtain a bitmap based on the associated key. Will return null if the key
	 * is not in the cache.
	 * 
	 * @param key
	 *            The key that is related to the bitmap.
	 * @return The bitmap related to the key, or null when the key does not
	 *         exists in the cache.
	 */
	private Bitmap getBitmapFromCache(String key) {
		return cache.get(key);
	}

	/**
	 * Shutdown and destroy all currently running threads.
	 */
	public void stopAllTasks() {
		// Each pool is shut down and then replaced with a new one, so requests made afterwards are
		// still accepted. Tasks that were interrupted stay registered in resourceTasks until they
		// reach a cancellation check.
		bitmapExecutorService.shutdownNow();
		bitmapExecutorService = Executors.newFixedThreadPool(NUMBER_OF_BITMAP_DOWNLOAD_THREADS);
		executorService.shutdownNow();
		executorService = Executors.newFixedThreadPool(NUMBER_OF_DOWNLOAD_THREADS);
	}

	/**
	 * Shutdown and destroy all currently running bitmap threads.
	 */
	public void stopBitmapTasks() {
		// Only the bitmap pool is reset. Other downloads keep running.
		bitmapExecutorService.shutdownNow();
		bitmapExecutorService = Executors.newFixedThreadPool(NUMBER_OF_BITMAP_DOWNLOAD_THREADS);

	}

	public File getCacheDir() {
		return fileManager.getCacheDir();
	}

	private class GetResourceTask implements Runnable, DownloadResourceListener {

		private String url;
		private final ArrayList<NotificationTask> notificationTasks;
		private volatile boolean isCanceled = false;
		private volatile Thread workerThread;

		public GetResourceTask(String url, NotificationTask task) {
			this.notificationTasks = new ArrayList<ResourceManager.NotificationTask>();
			this.url = url;
			addNotificationTask(task);
		}

		/**
		 * Duplicates are decided by NotificationTask.equals, which compares listener, type and
		 * modification mode. The same listener asking twice in the same mode is therefore notified
		 * once.
		 */
		public void addNotificationTask(NotificationTask task) {
			if (!this.notificationTasks.contains(task)) {
				this.notificationTasks.add(task);
			}
		}

		/**
		 * Removing the last task cancels the download for every caller.
		 */
		public void removeNotificationTask(NotificationTask task) {
			this.notificationTasks.remove(task);
			if (this.notificationTasks.isEmpty()) {
				cancel();
			}
		}

		/**
		 * This matches by reference identity, not by equals, and removes every task of that
		 * listener whatever its type or mode. An empty list cancels the whole task.
		 */
		public void removeNotificationTaskByListener(ResourceListener listener) {
			Iterator<NotificationTask> tasks = notificationTasks.iterator();
			while (tasks.hasNext()) {
				NotificationTask task = tasks.next();
				if (task.listener == listener) {
					tasks.remove();
				}
			}

			if (notificationTasks.isEmpty()) {
				cancel();
			}

		}

		public void cancel() {
			isCanceled = true;
			Thread worker = workerThread;
			if (worker != null) {
				worker.interrupt();
			}
		}

		@Override
		public void run() {
			// There are three outcomes. Without metadata, the full resource is downloaded. If the
			// metadata has expired (unless demo mode is on) or the file is missing, a conditional
			// download is made. Otherwise the cached file is loaded directly.
			workerThread = Thread.currentThread();
			if (!checkCancelationAndRemoveReference()) {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				LayarFile fileMetadata = cacheManager.getFileMetadata(url);
				if (fileMetadata != null) {
					boolean fileExists = fileManager.cacheFileExists(url);
					if ((fileMetadata.isExpired() && !isDemoMode()) || !fileExists) {
						if (!checkCancelationAndRemoveReference()) {
							// fileExists is passed on so the request is only conditional when
							// there is a local file a 304 could refer to.
							downloadManager.downloadConditional(url, fileMetadata, this, fileExists);
						}

					} else {

						if (!checkCancelationAndRemoveReference()) {
							loadFile(url);
						}

					}
				} else {
					if (!checkCancelationAndRemoveReference()) {
						downloadManager.download(url, this, false);
					}
				}
			}
		}

		/**
		 * A cancelled or interrupted task drops its url from resourceTasks, so the next request
		 * for that url starts a fresh task instead of joining a dead one. It is checked again
		 * before each blocking step in run.
		 */
		private boolean checkCancelationAndRemoveReference() {
			if (isCanceled || Thread.currentThread().isInterrupted()) {
				resourceTasks.remove(url);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void downloadCompleted(String url, InputStream is, DownloadManager.Headers headers) {
			if (!checkCancelationAndRemoveReference()) {
				try {

					// A 304 response ('not modified') means the cached data
					// can be used. The data is only left untouched when the
					// response is 304 and the file exists in the cache.
					// Otherwise the cache would be overridden with empty
					// data.
					if (headers.status != 304 || !fileManager.cacheFileExists(url)) {
						fileManager.saveFile(url, is, headers.noCache);
					} else {
						// do nothing, just continue loading the data from the
						// cache base on the file metadata...
					}
					// Metadata is saved after the file, so an IOException while saving leaves the
					// old metadata in place and listeners get a failure.
					cacheManager.saveMetadata(url, headers);
					loadFile(url);
				} catch (IOException ex) {
					downloadFailed(url);
				}
			}
		}

		private void loadFile(String url) {
			notifyListeners(url, true);
		}

		@Override
		public void downloadFailed(String url) {
			notifyListeners(url, false);
		}

		public void notifyListeners(String url, boolean completed) {
			Log.i(TAG, "Notifying listeners");
			synchronized (resourceTasks) {
				resourceTasks.remove(url);
			}
			if (completed) {
				for (NotificationTask task : notificationTasks) {
					// A task whose listener is null is skipped rather than loaded.
					if (task.isValid()) {
						fileManager.load(url, task);
					} else {
						Log.e(TAG, "Damn reference is pointint to null!!!!!!");
					}
				}

			} else {
				for (NotificationTask task : notificationTasks) {
					if (task.isValid()) {
						task.loadFailed(url);
					}
				}
			}

			// Each listener is notified at most once. Clearing the list after delivery means any
			// later notification reaches nobody.
			notificationTasks.clear();
		}
	}

	static class NotificationTask implements LoadResourceListener {

		private static final String TAG = NotificationTask.class.getSimpleName();
		final ResourceManager.ResourceType type;
		final ImageManager.ImageModificator bitmapModificationMode;
		final ResourceListener listener;

		public NotificationTask(ResourceListener listener, ResourceType type) {
			this(listener, type, ImageManager.ImageModificator.NONE);
		}

		public NotificationTask(ResourceListener listener, ResourceType type, ImageManager.ImageModificator bitmapModificationMode) {
			this.listener = listener;
			this.type = type;
			this.bitmapModificationMode = bitmapModificationMode;
		}

		public boolean isValid() {
			return listener != null;
		}

		/**
		 * Only a non-null stream is converted according to type. A null stream is reported as a
		 * failure.
		 */
		@Override
		public void loadCompleted(String url, InputStream is, String filePath) {
			try {
				if (listener != null) {
					if (is != null) {
						switch (type) {

						case IMAGE:
							listener.resourceReady(url, ImageManager.performModification(is, bitmapModificationMode));
							break;
						case MODEL:
							listener.resourceReady(url, Layar3DModelLoader.loadModel(is));
							break;
						case INPUT_STREAM:
							listener.resourceReady(url, is);
							break;
						// Only the path is delivered. is is nulled so the finally block does not
						// close it a second time.
						case TRACKING_IMAGE:
							// In case the tracking image is requested, the
							// stream is closed and only the file path is
							// delivered.
							IOUtilities.closeStream(is);
							is = null;
							listener.resourceReady(url, filePath);
							break;
						default:
							break;
						}
					} else {
						loadFailed(url);
					}
				}

			} catch (Exception ex) {
				// Errors while delivering the resource are reported as a
				// failure so they don't crash the application.
				loadFailed(url);
			} finally {
				// IN ALL CASES WE NEED TO CLOSE THE STREAM, this needs to
				// happen in all cases... else we can cause memory leaks..
				IOUtilities.closeStream(is);
			}

		}

		@Override
		public void loadFailed(String url) {
			if (listener != null) {
				listener.resourceLoadFailed(url);
			}

		}

		/**
		 * This uses the same three fields as equals, so equal tasks hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((bitmapModificationMode == null) ? 0 : bitmapModificationMode.hashCode());
			result = prime * result + ((listener == null) ? 0 : listener.hashCode());
			result = prime * result + ((type != null) ? type.hashCode() : 0);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NotificationTask other = (NotificationTask) obj;
			if (bitmapModificationMode != other.bitmapModificationMode)
				return false;
			if (listener == null) {
				if (other.listener != null)
					return false;
			} else if (!listener.equals(other.listener))
				return false;
			if (type != other.type)
				return false;
			return true;
		}

	}

	private enum ResourceType {
		IMAGE, MODEL, INPUT_STREAM, TRACKING_IMAGE
	}

}
