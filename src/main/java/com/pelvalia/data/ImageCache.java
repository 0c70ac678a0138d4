/*
 * Keeps downloaded images and 3D models as files in a cache directory on external storage, or in
 * the app's internal cache when that is not available, and binds images to ImageViews. Files are
 * named after a hash of their URL or after a layer or category path, so the read* methods decode
 * from disk and the download* methods fetch over HTTP, decode and write to the same file. The
 * set*ImageBitmap methods try memory, then disk, and otherwise start one GetImageTask per view;
 * mImageTasks and its lock also guard the count of running tasks. Reference-image thumbnails use a
 * separate FtImageDownloader queue and a two-level memory cache that is purged after an idle
 * delay. Scan images are decoded, rotated, scaled down and written as JPEG to one fixed path.
 */
package com.pelvalia.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.adapters.RefImagesAdapter;
import com.pelvalia.core.l3d.Layar3DModel;
import com.pelvalia.core.l3d.Layar3DModelLoader;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.data.user.PaymentProvider;
import com.pelvalia.util.HashHelper;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.IOUtilities;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * This class is used to download data from remote servers and to cache it.
 * It is used by layers resources and scan modes resources.
 * 
 */
public class ImageCache {

	static final String TAG = Logger.generateTAG(ImageCache.class);
	
	/**
	 * Longest side, in pixels, of a saved scan image; createBitmap also uses it to pick the decode
	 * sample size.
	 */
	public static final int SCAN_IMAGE_MAX_SIZE = 480;
	/**
	 * Scales with screen density, e.g. App.DENSITY 2.0 gives 200 pixels.
	 */
	public static final int SCAN_IMAGE_MAX_SIZE_PREVIEW = (int)(100 * App.DENSITY);
	/**
	 * Computed once, when the class is initialised, from getCacheDir at that moment. The file has
	 * the same name, "scan", that saveScanImg writes, so both refer to one file as long as the
	 * cache location has not moved.
	 */
	public static final String SCANED_IMAGE_PATH = new File(ImageCache.getCacheDir(), "scan").getAbsolutePath();
	
	/**
	 * Bit flags for getRoundedCornerBitmap, combined with OR; CORNER_ALL is 1|2|4|8 = 15.
	 */
	public static final int CORNER_TOP_LEFT = 0x1;
	public static final int CORNER_TOP_RIGHT = 0x2;
	public static final int CORNER_BOTTOM_LEFT = 0x4;
	public static final int CORNER_BOTTOM_RIGHT = 0x8;
	public static final int CORNER_ALL = 0xF;

	/**
	 * Subdirectories of the cache directory. The trailing slash lets a file name be appended
	 * directly.
	 */
	public static final String REF_IMAGE_DIRECTORY 	= "refimage/";
	public static final String LAYER_DIRECTORY 		= "layers/";
	public static final String POI_DIRECTORY 		= "poi/";
	public static final String CATEGORY_DIRECTORY 	= "category/";
	public static final String GROUPS_DIRECTORY 	= "groups/";

	/**
	 * getIconsSize returns these names, and the ICON_*_SUFFIX constants below are built from them.
	 */
	public static final String MID_RES_IMAGE = "medium";
	public static final String LOW_RES_IMAGE = "low";
	public static final String HIGH_RES_IMAGE = "high";

	/** Image path for the various layer icons and images. */
	private static final String LAYER_IMAGE_PATH = "/images/";
	/**
	 * Placed between the layer id and the recipe id by getCiwImagePath.
	 */
	private static final String LAYER_CIW_IMAGE_PATH = "/ciw/";
	/** Image name suffix for the different layer image sizes. */
	private static final String ICON_NORMAL_SUFFIX 	= "_" + MID_RES_IMAGE;
	private static final String ICON_LOW_SUFFIX 	= "_" + LOW_RES_IMAGE;
	private static final String ICON_HIGH_SUFFIX 	= "_" + HIGH_RES_IMAGE;

	/**
	 * Created on the first getInstance call.
	 */
	private static ImageCache instance;
	/**
	 * Assigned only one of the three suffix constants, by setIconSize. getIconsSize compares it by
	 * reference, which works only because of that.
	 */
	private static String ICON_SIZE_SUFFIX = ICON_NORMAL_SUFFIX;
	
	private static final int MAX_IMAGE_SIZE = 100000;
	/**
	 * A downloaded model whose body is larger than 1,000,000 bytes is neither parsed nor saved.
	 */
	private static final int MAX_MODEL_SIZE = 1000000;
	
	/**
	 * Half of this value, 50, is the shadow padding used by createFtLoader.
	 */
	private static final int REF_THUMBNAIL_SIZE = 100;
	
    /** Maximum number of image loading tasks run at one time */
	private static final int MAX_THREADS = 5;	

	/**
	 * Pixel sizes read from dimension resources. They size the rounded POI thumbnails and the
	 * empty placeholder that is shown while a POI image loads.
	 */
	private final int POI_IMAGE_WIDTH;
	private final int POI_IMAGE_HEIGHT;
	private final int POI_IMAGE_ROUNDS;

	/**
	 * Needs the application context, so it can run only once the App instance exists. If the
	 * .nomedia marker cannot be created, the failure is ignored.
	 */
	private ImageCache() {
		final Context ctx = getContext();

		POI_IMAGE_WIDTH = ctx.getResources().getDimensionPixelSize(R.dimen.poi_image_width);
		POI_IMAGE_HEIGHT = ctx.getResources().getDimensionPixelSize(R.dimen.poi_image_height);
		POI_IMAGE_ROUNDS = ctx.getResources().getDimensionPixelSize(R.dimen.poi_image_rounds);
		
		// Disable media scanning for cache directory
		File cacheDir = getCacheDir();
		// The media scanner skips a directory that contains a .nomedia file, so cached images stay
		// out of gallery apps.
		File nomediafile = new File(cacheDir, ".nomedia");
		if (!nomediafile.exists()) {
			try {
				nomediafile.createNewFile();
			} catch (IOException e) {}
		}
	}

	/**
	 * Creates the singleton on first use and configures the shared decode options on every call.
	 * Static decode paths called before the first getInstance use the options unconfigured.
	 * inPurgeable is set through reflection, and any failure to find or set the field is ignored.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		if (MyConfig.getSdkVersion() > 3) {
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			
			try {
				Field field = BitmapFactory.Options.class.getField("inPurgeable");
				if (field != null) {
					field.set(options, true);
				}
			} catch (Exception e) {
			}
		}
		return instance;
	}

	/**
	 * Picks the icon file variant from density: 1.0 gives _low, 1.5 gives _medium, and 2.0 or more
	 * gives _high.
	 */
	public static void setIconSize(float density) {
		if (density < 1.5f) {
			ICON_SIZE_SUFFIX = ICON_LOW_SUFFIX;
		} else if (density < 2.0f) {
			ICON_SIZE_SUFFIX = ICON_NORMAL_SUFFIX;
		} else {
			ICON_SIZE_SUFFIX = ICON_HIGH_SUFFIX;
		}
	}

	/**
	 * Maps the current suffix back to its plain name by reference comparison, e.g.
	 * ICON_HIGH_SUFFIX gives "high".
	 */
	public static String getIconsSize() {
		return ICON_SIZE_SUFFIX == ICON_LOW_SUFFIX ? LOW_RES_IMAGE :
			ICON_SIZE_SUFFIX == ICON_NORMAL_SUFFIX ? MID_RES_IMAGE :
				HIGH_RES_IMAGE;
	}

	/**
	 * Points to the file setActionImageBitmap caches for this URL under layers/. Returns null for
	 * a null URL or when that file has not been downloaded yet.
	 */
	public static String getShareDialogImagePath(String url) {
		String path = null;
		if (url != null) {
			File layerImage = new File(getCacheDir(), LAYER_DIRECTORY + getUrlHash(url));
			if (layerImage.exists()) {
				path = layerImage.getAbsolutePath();
			}
		}
		return path;
	}
	
	/**
	 * The same URL always hashes to the same file name. That is how poi, model, variants, groups
	 * and refimage entries are found again.
	 */
	static String getUrlHash(String url) {
		return HashHelper.getDevlKeyHash(url);
	}

	public static Context getContext() {
		return App.getInstance();
	}

	/**
	 * Tries a folder on mounted external storage and creates it if needed. Falls back to the app's
	 * internal cache directory when storage is not mounted, mkdirs fails, or a SecurityException
	 * is thrown. It is evaluated on every call, so the location can change between calls, and
	 * files written in the other location are then not found.
	 */
	static File getCacheDir() {
		final String externalStorageState = Environment.getExternalStorageState();
		File cache = null;
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			cache = new File(Environment.getExternalStorageDirectory(), "layar/cache");
			if (cache.exists()) {
				return cache;
			} else {
				try {
					if (cache.mkdirs()) {
						return cache;
					}
				} catch (SecurityException e) {
					// try internal storatge bellow
				}
			}
		}

		cache = getContext().getCacheDir();

		return cache;
	}

	/**
	 * Keeps the layer's modification stamp in layers/<name>/modified. Returns false only when the
	 * stored value equals modificationDate. Example: with 100 stored, passing 100 returns false,
	 * and passing 200 deletes the layer folder, writes "200" and returns true. A missing or
	 * unreadable stamp is overwritten without clearing.
	 */
	public static boolean setLayerModified(String layerName, long modificationDate) {
		File cache = getCacheDir();
		File modification = new File(cache, LAYER_DIRECTORY + layerName + "/modified");
		File layerDir = modification.getParentFile();

		if (modification.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(modification);
				Scanner scann = new Scanner(in);
				if (scann.hasNextLong()) {
					long time = scann.nextLong();
					if (time != modificationDate) {
						// This deletes the whole layer folder, including this stamp file, which is
						// why layerDir is recreated below.
						clearLayerImageCache(layerName);
					} else {
						return false;
					}
				}
			} catch (FileNotFoundException e) {
			} finally {
				IOUtilities.closeStream(in);
			}
		}

		// Needed on the first call for a layer, and after clearLayerImageCache has removed the
		// folder.
		if (!layerDir.exists()) {
			layerDir.mkdirs();
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(modification);
			// Written as decimal text so that Scanner.nextLong can read it back on the next call.
			out.write(Long.toString(modificationDate).getBytes());
		} catch (IOException e) {
		} finally {
			IOUtilities.closeStream(out);
		}
		
		return true;
	}
	
	/**
	 * Removes these top-level cache folders, each only if it exists. The poi, model, groups,
	 * refimage, payment, variants and scan entries are left untouched.
	 */
	public static void clearWorldCache() {
		File cache = getCacheDir();

		File floatIconFolder = new File(cache, "floaticons");
		if (floatIconFolder.exists()) {
			deleteRecursive(floatIconFolder);
		}
		File familiesFolder = new File(cache, "families");
		if (familiesFolder.exists()) {
			deleteRecursive(familiesFolder);
		}
		File packsFolder = new File(cache, "packs");
		if (packsFolder.exists()) {
			deleteRecursive(packsFolder);
		}
		File floaticonFolder = new File(cache, "floaticon");
		if (floaticonFolder.exists()) {
			deleteRecursive(floaticonFolder);
		}
		File speciesFolder = new File(cache, "species");
		if (speciesFolder.exists()) {
			deleteRecursive(speciesFolder);
		}
		File layersFolder = new File(cache, LAYER_DIRECTORY);
		if (layersFolder.exists()) {
			deleteRecursive(layersFolder);
		}
		File categoryFolder = new File(cache, CATEGORY_DIRECTORY);
		if (categoryFolder.exists()) {
			deleteRecursive(categoryFolder);
		}
	}
	
	/**
	 * Deletes the whole layers folder: all layer images, their modification stamps, and the share
	 * images that setActionImageBitmap saves there.
	 */
	public static void clearLayersCache() {
		File cache = getCacheDir();
		File poiFolder = new File(cache, LAYER_DIRECTORY);
		if (poiFolder.exists()) {
			deleteRecursive(poiFolder);
		}
	}
	
	public static void clearLayerImageCache(String layerName) {
		File cache = getCacheDir();
		File layerImages = new File(cache, LAYER_DIRECTORY + layerName);
		if (layerImages.exists()) {
			deleteRecursive(layerImages);
		}
	}
	
	/**
	 * The model folder is where downloadModel saves and readModel reads.
	 */
	public static void clearModelCache() {
		File cache = getCacheDir();
		File poiFolder = new File(cache, "model");
		if (poiFolder.exists()) {
			deleteRecursive(poiFolder);
		}
	}

	public static void clearPoiImageCache() {
		File cache = getCacheDir();
		File poiFolder = new File(cache, POI_DIRECTORY);
		if (poiFolder.exists()) {
			deleteRecursive(poiFolder);
		}
	}

	public static void clearCategoryIconCache() {
		File cache = getCacheDir();
		File poiFolder = new File(cache, CATEGORY_DIRECTORY);
		if (poiFolder.exists()) {
			deleteRecursive(poiFolder);
		}
	}

	/**
	 * The LinkedHashMap below is in insertion order, so the 31st distinct key evicts the
	 * oldest-inserted entry. That entry moves to the soft map, where the garbage collector may
	 * clear it.
	 */
	private static final int FT_HARD_CACHE_CAPACITY = 30;
	/**
	 * The initial capacity of 15 is only a sizing hint; this map has no size limit of its own.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> softFtBitmapCache = new HashMap<String, SoftReference<Bitmap>>(FT_HARD_CACHE_CAPACITY/2);
	private static final LinkedHashMap<String, Bitmap> hardFtBitmapCache = new LinkedHashMap<String, Bitmap>(FT_HARD_CACHE_CAPACITY/2) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// Runs after every put. It is true only when the map has just grown past 30 entries.
			final boolean removeEldest = size() > FT_HARD_CACHE_CAPACITY;
			if (removeEldest) {
				softFtBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
			}
			return removeEldest;
		}
	};

	/**
	 * Shared by every decode whose isFallback is true; the other decodes pass null and get the
	 * platform defaults.
	 */
	private static final BitmapFactory.Options options = new BitmapFactory.Options();
	
	/**
	 * Holds at most one GetImageTask per view. Every access synchronizes on this map, which also
	 * guards mImageTaskExecuted.
	 */
	private HashMap<ImageView, GetImageTask> mImageTasks = new HashMap<ImageView, GetImageTask>();
	/**
	 * Filled by finished GetImageTasks that carry a cacheId, keyed by that id. Soft references may
	 * be cleared, so a present key can still yield null.
	 */
	private HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * A cache for the category icons.
	 * Keys are category ids.
	 * Provides efficient access of the icons.
	 */
	private HashMap<Integer, Bitmap> mCatCache = new HashMap<Integer, Bitmap>();
	/**
	 * Number of GetImageTasks that are started and not finished. It goes up in onPreExecute and
	 * down in onPostExecute or onCancelled.
	 */
	private int mImageTaskExecuted = 0;
	
	/**
	 * Recycles every bitmap that is still alive. A view still showing one of them must get a new
	 * image before it draws again, because a recycled bitmap cannot be drawn.
	 */
	public void clearMemoryCache() {
		String key;
		SoftReference<Bitmap> item;
		Bitmap img;

		for (Iterator<String> it = mCache.keySet().iterator(); it.hasNext(); ) {
			key = it.next();
			item = mCache.get(key);
			img = item.get();
			if (img != null && !img.isRecycled()) {
				img.recycle();
			}
			item.clear();
		}

		mCache.clear();
	}

	public void clearCategoryMemoryCache() {
		Bitmap img;

		// mCatCache holds strong references, so icons stay in memory until this runs.
		for (Iterator<Bitmap> it = mCatCache.values().iterator(); it.hasNext(); ) {
			img = it.next();
			if (img != null && !img.isRecycled()) {
				img.recycle();
			}
		}

		mCatCache.clear();
	}
	
	/**
	 * Depth-first: children are deleted before their directory, because File.delete fails on a
	 * non-empty directory. Failed deletes are ignored.
	 */
	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {			
			for (File subfile : file.listFiles()) {
				deleteRecursive(subfile);
		    }
		}
		file.delete();
	}

	/**
	 * @param image file path relative to base url
	 */
	private static String getImageUrl(String image) {
		// Prefixes the fixed image host and LAYER_IMAGE_PATH. A path from getLayerImagePath or
		// getCiwImagePath therefore mirrors the relative path used under layers/ in the cache.
		return "http://dev.images.example" + LAYER_IMAGE_PATH + image;
	}

	/**
	 * @return path of the layer image, without the size suffix when isFallback is set
	 */
	private static String getLayerImagePath(String layerId, String param, boolean isFallback) {
		// Example: layer "abc", param "icon" and suffix "_medium" give "abc/icon_medium.png"; with
		// isFallback set, the result is "abc/icon.png".
		return layerId + "/" + param + (isFallback ? "" : ICON_SIZE_SUFFIX) +".png";
	}

	private static String getCiwImagePath(String layerId, int recipeId, String param, boolean isFallback) {
		// Example: layer "abc", recipe 7, param "bg" and suffix "_medium" give
		// "abc/ciw/7/bg_medium.png".
		return layerId + LAYER_CIW_IMAGE_PATH + recipeId + "/" + param + (isFallback ? "" : ICON_SIZE_SUFFIX) +".png";
	}

	/**
	 * isFallback only selects the file name here. readImage(File) always decodes with the shared
	 * options. Returns null when the file is absent.
	 */
	public static Bitmap readCiwImage(String layerId, int recipeId, String param, boolean isFallback) {
		final File cache = getCacheDir();
		final File image = new File(cache, LAYER_DIRECTORY + getCiwImagePath(layerId, recipeId, param, isFallback));
		return readImage(image);
	}

	public static Bitmap readLayerImage(String layerId, String param, boolean isFallback) {
		final File cache = getCacheDir();
		final File image = new File(cache, LAYER_DIRECTORY + getLayerImagePath(layerId, param, isFallback));
		return readImage(image);
	}

	/**
	 * A null URL returns null without touching the disk.
	 */
	public static Bitmap readPoiImage(String url) {
		if (url == null) return null;

		final File cache = getCacheDir();
		final File image = new File(cache, POI_DIRECTORY + getUrlHash(url));
		return readImage(image);
	}

	public static Layar3DModel readModel(String url) {
		if (url == null) return null;

		final File cache = getCacheDir();
		final File image = new File(cache, "model/" + getUrlHash(url));
		return readModel(image);
	}

	/**
	 * Unlike the layer readers, isFallback here selects the decode options, not the file name.
	 */
	public static Bitmap readCategoryIcon(int category, int scale, boolean isFallback) {
		final String path = CategoryManager.getCategoryFilePath(category, scale);
		final File image = new File(getCacheDir(), CATEGORY_DIRECTORY + path);
		return readImage(image, isFallback);
	}

	
	/**
	 * Width is chosen by density: above 1.5 gives 556, above 1.0 gives 417, otherwise 278, so
	 * density 1.5 gives 417. This must match downloadPaymentIcon so both name the same file. The
	 * shared options are used only on screens that are not high density.
	 */
	public static Bitmap readPaymentIcon(String providerKey) {
		final int imageSizeInt;
		if (App.DENSITY > 1.5f) {
			imageSizeInt = 556;
		} else if (App.DENSITY > 1.0f) {
			imageSizeInt = 417;
		} else {
			imageSizeInt = 278;
		}
		final String imageSize = PaymentProvider.getPaymentIconFilename(imageSizeInt);
		final File image = new File(ImageCache.getCacheDir(), "payment/" + providerKey + "/"	+ imageSize);
		return readImage(image, !App.IS_HIGH_DENSITY);
	}

	/**
	 * Parses the file with the model loader. Returns null when the file is missing or cannot be
	 * opened.
	 */
	private static Layar3DModel readModel(File image) {
		Layar3DModel desiredModel = null;
		if (image.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(image);
				desiredModel = Layar3DModelLoader.loadModel(in);
			} catch (FileNotFoundException e) {
			} finally {
				IOUtilities.closeStream(in);
			}
		}
		return desiredModel;
	}

	/**
	 * Null when there is no entry or when the garbage collector has cleared the soft reference.
	 */
	private Bitmap readCache(final String cacheId) {
		Bitmap bmp = null;
		if (mCache.containsKey(cacheId)) {
			bmp = mCache.get(cacheId).get();
		}
		return bmp;
	}

	private static Bitmap readImage(File image) {
		return readImage(image, true);
	}
	/**
	 * Returns null when the file is missing, cannot be opened, cannot be decoded, or runs out of
	 * memory. The OutOfMemoryError is caught, so the caller only sees null.
	 */
	private static Bitmap readImage(File image, boolean isFallback) {
		Bitmap thumb = null;
		if (image.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(image);
				thumb = BitmapFactory.decodeStream(in, null, (isFallback ? options : null));
			} catch (FileNotFoundException e) {
			} catch (OutOfMemoryError e) {
			} finally {
				IOUtilities.closeStream(in);
			}
		}
		return thumb;
	}

	/**
	 * Reads variants/<hash> from disk. On a miss it downloads on the calling thread, frames the
	 * image as a layer icon and saves it, so the next call finds the framed file.
	 */
	public static Bitmap getVariantImage(String variantImage) {
		Bitmap thumb = null;
		if (!TextUtils.isEmpty(variantImage)) {
			File image = new File(getCacheDir(), "variants/" + getUrlHash(variantImage));
			if (image.exists()) {
				thumb = readImage(image);
			} else {
				String url = variantImage;
				thumb = downloadImage(url, image, MAX_IMAGE_SIZE, true, true);	
			}
		}
		return thumb;
	}
	
	/**
	 * Saves to the path readCiwImage reads; the server path and the cache path share the same
	 * relative part.
	 */
	public static Bitmap downloadCiwImage(String layerId, int recipeId, String param, boolean isFallback) {
		final File cache = getCacheDir();
		String image = getCiwImagePath(layerId, recipeId, param, isFallback);
		File imageFile = new File(cache, LAYER_DIRECTORY + image);
		
		String url = getImageUrl(image);
		return downloadImage(url, imageFile);
	}

	/**
	 * For the "icon" param the image is framed before saving; every other param is saved as
	 * decoded.
	 */
	public static Bitmap downloadLayerImage(String layerId, String param, boolean isFallback) {
		String image = getLayerImagePath(layerId, param, isFallback);
		String url = getImageUrl(image);
		boolean isIcon = param == "icon";
		
		final File cache = getCacheDir();
		File imageFile = new File(cache, LAYER_DIRECTORY + image);
		
		return (isIcon ? downloadLayerIconImage(url, imageFile) : downloadImage(url, imageFile));
	}

	public static Bitmap downloadPoiImage(String url) {
		return downloadPoiImage(url, MAX_IMAGE_SIZE);
	}
	
	/**
	 * Saves under poi/<hash>, the file readPoiImage and setPoiImageBitmap look for.
	 */
	public static Bitmap downloadPoiImage(String url, int imageMaxSize) {
		final File cache = getCacheDir();
		File imageFile = new File(cache, POI_DIRECTORY + getUrlHash(url));
		return downloadImage(url, imageFile, imageMaxSize);	
	}

	/**
	 * The framed icon is what gets saved, so later disk reads return it already framed and do not
	 * frame it again.
	 */
	private static Bitmap downloadLayerIconImage(String url, File imageFile) {
		return downloadImage(url, imageFile, MAX_IMAGE_SIZE, true, true);
	}

	/**
	 * Uses the same model/<hash> file as getModelCacheFile and readModel.
	 */
	public static Layar3DModel downloadModel(String url) {
		File cache = getCacheDir();
		File image = new File(cache, "model/" + getUrlHash(url));
		return downloadModel(url, image);
	}

	public static File getModelCacheFile(String url) {
		File cache = getCacheDir();
		File image = new File(cache, "model/" + getUrlHash(url));
		return image;
	}

	/**
	 * The cache file and the URL end in the same relative path from CategoryManager.
	 */
	public static Bitmap downloadCategoryIcon(String baseUrl, int category, int scale, boolean isFallback) {
		final String path = CategoryManager.getCategoryFilePath(category, scale);
		final File image = new File(getCacheDir(), CATEGORY_DIRECTORY + path);
		return downloadImage(baseUrl+path, image, isFallback);
	}
	
	public static Bitmap downloadPaymentIcon(String baseUrl, String providerKey) {
		final int imageSizeInt;
		if (App.DENSITY > 1.5f) {
			imageSizeInt = 556;
		} else if (App.DENSITY > 1.0f) {
			imageSizeInt = 417;
		} else {
			imageSizeInt = 278;
		}
		
		final String imageSize = PaymentProvider.getPaymentIconFilename(imageSizeInt);
		final File image = new File(ImageCache.getCacheDir(), "payment/" + providerKey + "/"
				+ imageSize);
		// FIXME: remove the usage of hard coded string 'Android'
		final String url;
		if (baseUrl.endsWith("/")) {
			url = baseUrl + "Android/" + imageSize;
		} else {
			url = baseUrl + "/Android/" + imageSize;
		}
		return downloadImage(url, image, !App.IS_HIGH_DENSITY);
	}

	/**
	 * Works only while online. It reads the whole body into memory and, on status 200 with a body
	 * of at most 1,000,000 bytes, parses it and then writes the same bytes to disk. Any other
	 * status, or an IO or argument error, gives null.
	 */
	private static Layar3DModel downloadModel(String url, File image) {
		Layar3DModel layar3dModel = null;
		if (App.isOnline()) {
			HttpResponse response = null;
			HttpEntity entity = null;

			try {
				HttpGet get = new HttpGet(url);
				response = HttpManager.executeWithoutSigning(get, false);

				entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					InputStream in = null;
					OutputStream out = null;
					try {
						in = entity.getContent();
						ByteArrayOutputStream data = null;
						data = new ByteArrayOutputStream();
						out = new BufferedOutputStream(data, 4096);
						IOUtilities.copy(in, out);
						// Without the flush, bytes still held in the 4096-byte buffer would be
						// missing from toByteArray.
						out.flush();
						byte[] buff = data.toByteArray();
						if (buff.length <= MAX_MODEL_SIZE) {
							layar3dModel = Layar3DModelLoader.loadModel(new ByteArrayInputStream(buff));
							saveData(image, buff);
						}
					} finally {
						IOUtilities.closeStream(in);
						IOUtilities.closeStream(out);
					}
				}
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
			} finally {
				// Consuming the entity releases the connection even when the body was never read,
				// as with a non-200 status.
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
					}
				}
			}
		}
		return layar3dModel;
	}

	/**
	 * The overloads fill in defaults in turn: size MAX_IMAGE_SIZE, isFallback true, isLayerIcon
	 * false and saveImage true.
	 */
	private static Bitmap downloadImage(String url, File image) {
		return downloadImage(url, image, MAX_IMAGE_SIZE);
	}
	private static Bitmap downloadImage(String url, File image, boolean isFallback) {
		return downloadImage(url, image, MAX_IMAGE_SIZE, isFallback);
	}
	private static Bitmap downloadImage(String url, File image, int size) {
		return downloadImage(url, image, size, true);
	}
	private static Bitmap downloadImage(String url, File image, int size, boolean isFallback) {
		return downloadImage(url, image, size, isFallback, false);
	}
	private static Bitmap downloadImage(String url, File image, int size, boolean isFallback, boolean isLayerIcon) {
		return downloadImage(url, image, size, isFallback, isLayerIcon, true);
	}

	/**
	 * @param isLayerIcon
	 *            If true, close the borders of a layer icon.
	 */
	static Bitmap downloadImage(String url, File image, int size, boolean isFallback, boolean isLayerIcon, boolean saveImage) {
		// Fetches only while online and with a non-null URL, and decodes only on status 200. If
		// decoding fails, thumb is null and saveBitmap deletes any existing file. With isLayerIcon
		// set, prepareLayerIcon(null) still returns an empty frame, so that frame is what gets
		// saved and returned.
		Bitmap thumb = null;
		if (App.isOnline() && url != null) {
			HttpResponse response = null;
			HttpEntity entity = null;

			try {
				HttpGet get = new HttpGet(url);
				response = HttpManager.executeWithoutSigning(get, false);

				entity = response.getEntity();

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
			        InputStream in = null;
					try {
						in = entity.getContent();
						thumb = BitmapFactory.decodeStream(in, null, (isFallback ? options : null));

						if (isLayerIcon) {
							thumb = prepareLayerIcon(thumb);
						}
						if (saveImage) {
							saveBitmap(image, thumb);
						}
					} catch (IOException e) {
					} catch (OutOfMemoryError e) {
					} finally {
						IOUtilities.closeStream(in);
					}
				}
			} catch (IllegalStateException e) {
			} catch (IllegalArgumentException e) {
			} catch (IOException e) {
			} finally
			{
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
					}
				}
			}
		}
		return thumb;
	}
	/**
	 * Always uses the shared options and closes the stream itself, so the caller cannot read from
	 * it afterwards. Out of memory gives null.
	 */
	public static Bitmap decodeImage(InputStream in) {
		Bitmap thumb = null;
		if (in != null) {
			try {
				thumb = BitmapFactory.decodeStream(in, null, options);
			} catch (OutOfMemoryError e) {
			} finally {
				IOUtilities.closeStream(in);
			}
		}
		return thumb;
	}

	/**
	 * Creates missing parent folders. A null buffer deletes an existing file, and a non-null
	 * buffer replaces the file's contents.
	 */
	private static void saveData(File image, byte[] buff) {

		File dir = image.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (buff == null && image.exists()) {
			image.delete();
		} else if (buff != null) {
			OutputStream out = null;
			try {
				if (!image.exists()) {
					image.createNewFile();
				}
				out = new FileOutputStream(image);
				out.write(buff);
				out.flush();
			} catch (IOException e) {
			} finally {
				IOUtilities.closeStream(out);
			}
		}
	}
	
	/**
	 * Same null rule as saveData. PNG is lossless, so the quality value 90 has no effect. Syncing
	 * the descriptor before close forces the bytes to storage, so a later read does not find a
	 * partly written file.
	 */
	static void saveBitmap(File image, Bitmap thumb) {

		File dir = image.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (thumb == null && image.exists()) {
			image.delete();
		} else if (thumb != null) {
			FileOutputStream out = null;
			try {
				if (!image.exists()) {
					image.createNewFile();
				}
				out = new FileOutputStream(image);
				thumb.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.getFD().sync();
			} catch (IOException e) {
			} finally {
				IOUtilities.closeStream(out);
			}
		}
	}
	/**
	 * The bitmap is recycled after saving, so the caller must not use it afterwards.
	 */
	public static void saveScanImg(Bitmap bmp) {
		File image = new File(getCacheDir(), "scan");
		saveBitmap(image, bmp);
		bmp.recycle();
	}

	/**
	 * Lookup order: mCatCache by category id (the scale is ignored there), then mCache by cache
	 * id, then disk, and otherwise a task whose result goes into mCache under the same id. Because
	 * mCatCache keys on category alone, the first scale cached for a category is the one reused.
	 */
	public void setCategoryImageBitmap(int category, int scale, ImageView view, ProgressBar progressBar) {
		final String cache = CATEGORY_DIRECTORY + CategoryManager.getCategoryFilePath(category, scale);
		Bitmap bmp = mCatCache.get(category); // check if icon was already loaded once
		if (bmp == null) {
			bmp = readCache(cache);
		}
		if (bmp == null) {
			bmp = readCategoryIcon(category, scale, true);
		}
		if (bmp == null) {
			File image = new File(getCacheDir(), cache);
			String url = App.getCategoryManager().iconURLFor(category, scale);
			setImageBitmap(GetImageTask.ACTION_CATEGORY, url, image, cache, view, progressBar);
		} else {
			if (!mCatCache.containsKey(category)) {
				// not cached yet
				mCatCache.put(category, bmp);
			}
			setImageBitmap(bmp, view, progressBar);
		}
	}

	/**
	 * Reads only the in-memory mCache, not files. Bitmaps found there for the given categories are
	 * copied into mCatCache; missing or cleared entries are skipped.
	 */
	public void loadAllFromFileCache(int scale, int[] categories) {
		String cache;
		Bitmap bmp;
		// Read all bitmaps for child categories
		for (int i = 0; i < categories.length; i++) {
			cache = CATEGORY_DIRECTORY + CategoryManager.getCategoryFilePath(categories[i], scale);
			bmp = readCache(cache);
			if (bmp != null) {
				mCatCache.put(categories[i], bmp);
			}
		}
	}
	
	/**
	 * An empty URL shows the bundled placeholder drawable. A disk hit is shown with rounded
	 * corners. On a miss a task starts and rounds the image itself in doInBackground, so nothing
	 * is set here.
	 */
	public void setPoiImageBitmap(String url, ImageView view, ProgressBar progressBar) {
		Bitmap bmp;
		if (TextUtils.isEmpty(url)) {
			Resources res = getContext().getResources();
			bmp = BitmapFactory.decodeResource(res, R.drawable.no_poi_image);
		} else {
			File image = new File(getCacheDir(), POI_DIRECTORY + getUrlHash(url));
			bmp = readImage(image);
			if (bmp == null) {
				setImageBitmap(GetImageTask.ACTION_POI, url, image, null, view, progressBar);
			}
		}
		if (bmp != null) {
			bmp = getRoundedCornerBitmap(bmp, CORNER_ALL, POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT, POI_IMAGE_ROUNDS);
			setImageBitmap(bmp, view, progressBar);
		}
	}

	/**
	 * Returns without touching the view if the id or the param is empty. It always uses the
	 * size-suffixed file name.
	 */
	public void setLayerImageBitmap(String layerId, String param, ImageView view, ProgressBar progressBar) {
		if (TextUtils.isEmpty(layerId) || TextUtils.isEmpty(param)) { return; }
		boolean isIcon = param == "icon";
		
		Bitmap bmp = readLayerImage(layerId, param, false);
		if (bmp == null) {
			String image = getLayerImagePath(layerId, param, false);
			String url = getImageUrl(image);
			File imageFile = new File(getCacheDir(), LAYER_DIRECTORY + image);

			setImageBitmap(isIcon ? GetImageTask.ACTION_LAYER_ICON : GetImageTask.ACTION_LAYER,
					url, imageFile, null, view, progressBar);
		} else {
			setImageBitmap(bmp, view, progressBar);
		}
	}

	/**
	 * Returns the cache path even while the download is still pending. The path matches what
	 * getShareDialogImagePath later reports.
	 */
	public String setActionImageBitmap(String url, ImageView view, ProgressBar progressBar) {
		String path = null;
		if (!TextUtils.isEmpty(url)) {
			File image = new File(getCacheDir(), LAYER_DIRECTORY + getUrlHash(url));
			path = image.getAbsolutePath();
			Bitmap bmp = readImage(image);
			if (bmp == null) {
				setImageBitmap(GetImageTask.ACTION_SHARE, url, image, null, view, progressBar);
			}
			if (bmp != null) {
				setImageBitmap(bmp, view, progressBar);
			}
		}
		return path;
	}
	
	/**
	 * The saved file holds the raw download, because the framing in doInBackground happens after
	 * saving, so a disk hit is framed here every time.
	 */
	public void setGroupImageBitmap(String url, ImageView view, ProgressBar progressBar) {
		if (!TextUtils.isEmpty(url)) {
			File image = new File(getCacheDir(), GROUPS_DIRECTORY + getUrlHash(url));
			Bitmap bmp = readImage(image);
			if (bmp == null) {
				setImageBitmap(GetImageTask.ACTION_GROUP, url, image, null, view, progressBar);
			} else {
				bmp = prepareGroupIcon(bmp);
				setImageBitmap(bmp, view, progressBar);
			}
		}
	}

	/**
	 * Cancels and drops any pending task for the view first, so a late task result cannot replace
	 * this bitmap.
	 */
	public void setImageBitmap(Bitmap bitmap, ImageView view, ProgressBar progressBar) {
		synchronized(mImageTasks) {
			if (mImageTasks.containsKey(view)) {
				_removeTask(view);
			}
			view.setImageBitmap(bitmap);
			view.setVisibility(View.VISIBLE);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing if the view already has a task for the same URL, and cancels the old task if
	 * the URL differs. Then it shows a placeholder for the action and registers the new task. The
	 * task starts at once only when no more than MAX_THREADS tasks are counted as running;
	 * otherwise it stays PENDING in mImageTasks until _removeTask starts it.
	 */
	public void setImageBitmap(int action, String url, File image, String cache, ImageView view, ProgressBar progressBar) {
		try {
			synchronized(mImageTasks) {
				GetImageTask task = mImageTasks.get(view);
				if (task != null) {
					if (task.mUrl.equals(url)) {
						// same image - doing nothing
						return;
					} else {
						// another image - stopping already executed task
						_removeTask(view);
					}
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				
				if (action == GetImageTask.ACTION_LAYER_ICON) {
					view.setImageBitmap(prepareLayerIcon(null));
				} else if (action == GetImageTask.ACTION_POI) {
					view.setImageBitmap(getRoundedCornerBitmap(null, CORNER_ALL, POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT, POI_IMAGE_ROUNDS));
				} else {
					view.setImageBitmap(null);
				}
				
				task = new GetImageTask(action, url, image, cache, view, progressBar);
				mImageTasks.put(view, task);
				if (mImageTaskExecuted <= MAX_THREADS) {
					task.execute();
				}
			}
		} catch (RejectedExecutionException e) {
		}
	}

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int corners, int width, int height, int cornerSize) {
    	return getRoundedCornerBitmap(bitmap, corners, width, height, cornerSize, Color.WHITE);
    }
    /**
     * Paints a width×height mask in mainColor and then draws the bitmap over it, so the result
     * takes the mask's shape. A null bitmap returns the mask alone, which serves as a placeholder.
     * The input is not recycled, and on OutOfMemoryError the input itself is returned, even when
     * it is null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int corners, int width, int height, int cornerSize, int mainColor) {
    	Bitmap output = null;
    	
    	try {
	        output = Bitmap.createBitmap(width, height, Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);
	
	        final Paint paint = new Paint();
	        final RectF rectF = new RectF(0, 0, width, height);

	        paint.setAntiAlias(true);
	        paint.setColor(mainColor);
	        
	        // Otherwise each quadrant is drawn either as a rounded rect (flag set) or as a square
	        // rect reaching cornerSize past the centre lines. Example: corners 3 rounds the two
	        // top quadrants and squares the two bottom ones.
	        if (corners == CORNER_ALL) {
	        	canvas.drawRoundRect(rectF, cornerSize, cornerSize, paint);
	        } else {
	        	if ((corners & CORNER_TOP_LEFT) == CORNER_TOP_LEFT) {
	        		rectF.set(0, 0, width/2 + cornerSize, height/2);
	        		canvas.drawRoundRect(rectF, cornerSize, cornerSize, paint);
	        	} else {
		        	rectF.set(0, 0, width/2 + cornerSize, height/2 + cornerSize);
	        		canvas.drawRect(rectF, paint);
	        	}
	        	if ((corners & CORNER_TOP_RIGHT) == CORNER_TOP_RIGHT) {
	        		rectF.set(width/2 - cornerSize, 0, width, height/2);
	        		canvas.drawRoundRect(rectF, cornerSize, cornerSize, paint);
	        	} else {
	        		rectF.set(width/2 - cornerSize, 0, width, height/2 + cornerSize);
	        		canvas.drawRect(rectF, paint);
	        	}
	        	if ((corners & CORNER_BOTTOM_LEFT) == CORNER_BOTTOM_LEFT) {
	        		rectF.set(0, height/2, width/2, height);
	        		canvas.drawRoundRect(rectF, cornerSize, cornerSize, paint);
	        	} else {
	        		rectF.set(0, height/2 - cornerSize, width/2 + cornerSize, height);
	        		canvas.drawRect(rectF, paint);
	        	}
	        	if ((corners & CORNER_BOTTOM_RIGHT) == CORNER_BOTTOM_RIGHT) {
	        		rectF.set(width/2, height/2, width, height);
	        		canvas.drawRoundRect(rectF, cornerSize, cornerSize, paint);
	        	} else {
	        		rectF.set(width/2 - cornerSize, height/2 - cornerSize, width, height);
	        		canvas.drawRect(rectF, paint);
	        	}
	        }
	        
	        if (bitmap != null) {
		        final int bmpWidth = bitmap.getWidth();
		        final int bmpHeight = bitmap.getHeight();
		        final Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
		        final Rect dst = new Rect(0, 0, width, height);
		
		        // A bitmap smaller in both directions is centred at its own size: 40×30 into
		        // 100×80 gives dst (30,25,70,55). Otherwise it is fitted by aspect. A portrait
		        // 200×400 gives l = 100-40 = 60 and dst x from 31 to 71. A landscape 400×200 gives
		        // t = 80-50 = 30 and dst y from 16 to 66.
		        if (bmpWidth < width && bmpHeight < height) {
		            final float l = bmpWidth / 2;
		            final float t = bmpHeight / 2;
		            final float cx = width / 2;
		            final float cy = height / 2;
		            dst.left = (int) (cx - l);
		            dst.right = (int) (cx + l);
		            dst.top = (int) (cy - t);
		            dst.bottom = (int) (cy + t);
		        } else if (bmpWidth <= bmpHeight){
		            final float l = width - (height * bmpWidth) / bmpHeight;
		            dst.left = (int) (1 + l/2f);
		            dst.right = (int) (width + 1 - l/2f);
		        } else if (bmpWidth > bmpHeight){
		            final float t = height - (width * bmpHeight) / bmpWidth;
		            dst.top = (int) (1 + t/2f);
		            dst.bottom = (int) (height + 1 - t/2f);
		        }
		
		        // SRC_ATOP draws the image only where the mask is already opaque, so the rounded
		        // corners stay transparent.
		        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		        canvas.drawBitmap(bitmap, src, dst, paint);
	        }
    	} catch (OutOfMemoryError e) {
    		return bitmap;
    	}

        return output;
    }
	
	/**
	 * The output size comes from the icon_overlay_alpha drawable. The method draws that mask, then
	 * the image inside a 64×64 dp box at (1,1)–(65,65), then the icon_overlay frame on top.
	 * Example: a 32×64 image gives t = 32, so dst x runs from 17 to 49 dp. The input bitmap is
	 * recycled, and a null input gives an empty frame.
	 */
	private static Bitmap prepareLayerIcon(Bitmap bmp) {
		final Resources res = getContext().getResources();
		final Bitmap imgframe = BitmapFactory.decodeResource(res, R.drawable.icon_overlay_alpha);
		final float density = App.DENSITY;

		
		final Bitmap full = Bitmap.createBitmap(imgframe.getWidth(), imgframe.getHeight(), Config.ARGB_8888);
		final Canvas canvas = new Canvas(full);
		final Paint p = new Paint();
		
		canvas.drawBitmap(imgframe, 0, 0, p);
		imgframe.recycle();
		
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		p.setFilterBitmap(true);
		
		if (bmp != null && !bmp.isRecycled()) {
			final int width = bmp.getWidth();
			final int height = bmp.getHeight();
			final Rect src = new Rect(0, 0, width, height);
			
			final RectF dst = new RectF(1 * density, 1 * density, 65 * density, 65 * density);
			
			if (width < height) {
	            final float t = 64 - (64f * width) / height;
	            dst.left = (1 + t/2f) * density;
	            dst.right = (65 - t/2f) * density;
			} else if (width > height) {
	            final float l = 64 - (64f * height) / width;
	            dst.top = (1 + l/2f) * density;
	            dst.bottom = (65 - l/2f) * density;
			}
			canvas.drawBitmap(bmp, src, dst, p);
			bmp.recycle();
		}
		
		final Bitmap imgicon = BitmapFactory.decodeResource(res, R.drawable.icon_overlay);
		canvas.drawBitmap(imgicon, 0, 0, new Paint());
		imgicon.recycle();

		return full;
	}
	
	/**
	 * Same layering as prepareLayerIcon, using the group_mask and group_border drawables. The
	 * image is stretched into a fixed 146×70 dp box at (2,2)–(148,72) without keeping its aspect
	 * ratio. The input bitmap is recycled.
	 */
	private static Bitmap prepareGroupIcon(Bitmap bmp) {
		final Resources res = getContext().getResources();
		final Bitmap imgframe = BitmapFactory.decodeResource(res, R.drawable.group_mask);
		final float density = App.DENSITY;

		final Bitmap full = Bitmap.createBitmap(imgframe.getWidth(), imgframe.getHeight(), Config.ARGB_8888);
		final Canvas canvas = new Canvas(full);
		final Paint p = new Paint();
		
		canvas.drawBitmap(imgframe, 0, 0, p);
		imgframe.recycle();
		
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		p.setFilterBitmap(true);
		
		if (bmp != null && !bmp.isRecycled()) {
			final int width = bmp.getWidth();
			final int height = bmp.getHeight();
			final Rect src = new Rect(0, 0, width, height);
			
			final RectF dst = new RectF(2 * density, 2 * density, 148 * density, 72 * density);

			canvas.drawBitmap(bmp, src, dst, p);
			bmp.recycle();
		}
		
		final Bitmap imgicon = BitmapFactory.decodeResource(res, R.drawable.group_border);
		canvas.drawBitmap(imgicon, 0, 0, new Paint());
		imgicon.recycle();
	
		return full;
	}

	/**
	 * cancel(false) lets a running download finish. After the view's task is dropped, the first
	 * PENDING task found is started. HashMap iteration order decides which one that is, not
	 * request order. Each task that finishes or is replaced can therefore release one waiting
	 * task.
	 */
	private void _removeTask(ImageView viewImage) {
		synchronized(mImageTasks) {
			if (mImageTasks.containsKey(viewImage)) {
				GetImageTask task = mImageTasks.get(viewImage);
				// cancel(false) lets a running download finish. onCancelled then runs instead of
				// onPostExecute, so the view is skipped.
				task.cancel(false);
				mImageTasks.remove(viewImage);
			}
			if (!mImageTasks.isEmpty()) {
				Collection<GetImageTask> download_tasks = mImageTasks.values();
				for (GetImageTask downloadTask : download_tasks) {
					if (downloadTask.getStatus() == Status.PENDING) {
						downloadTask.execute();
						break;
					}
				}
			}
		}
	}

	/**
	 * Loads one image for one view, first from disk and then from the network, depending on the
	 * action. The result is applied only if the task is still the view's entry in mImageTasks.
	 */
	private class GetImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Each action code selects the placeholder shown while loading and the download path taken
         * in doInBackground.
         */
        public final static int ACTION_LAYER = 2;
        public final static int ACTION_LAYER_ICON = 3;
        public final static int ACTION_CATEGORY = 4;
        public final static int ACTION_FAMILY = 5;
        public final static int ACTION_FLOATICON = 6;
        public final static int ACTION_POI = 1;
        public final static int ACTION_SHARE = 7;
        public final static int ACTION_GROUP = 8;
		public final static int ACTION_REF_IMAGE = 9;

		/**
		 * Soft references let the views be collected while the task runs. onPreExecute cancels the
		 * task when the view is already gone.
		 */
		private final SoftReference<ImageView> viewImageRef;
		private final SoftReference<ProgressBar> viewProgressBarRef;
		private final int mAction;
		private final String mCacheId;
		/**
		 * Read first in doInBackground, and the file that most actions download into. The POI
		 * action recomputes the same file from the URL.
		 */
		private File mCacheFile;
		private String mUrl;

		public GetImageTask(int action, String url, File cacheFile, String cacheId, ImageView viewImage, ProgressBar viewProgressBar) {
			viewImageRef = new SoftReference<ImageView>(viewImage);
			viewProgressBarRef = new SoftReference<ProgressBar>(viewProgressBar);
			mAction = action;
			mCacheFile = cacheFile;
			mUrl = url;
			mCacheId = cacheId;
		}

		/**
		 * Counts the task as running before it checks the view, so a cancel made here is balanced
		 * by onCancelled.
		 */
		@Override
		protected void onPreExecute() {
			synchronized(mImageTasks) {
				mImageTaskExecuted++;
			}
			
			ImageView viewImage = viewImageRef.get();
			ProgressBar viewProgressBar = viewProgressBarRef.get();
			if (viewProgressBar != null) {
				viewProgressBar.setVisibility(View.VISIBLE);
			}
			if (viewImage != null) {
				if (mAction == ACTION_LAYER_ICON) {
					viewImage.setImageBitmap(prepareLayerIcon(null));
				} else if (mAction == ACTION_GROUP) {
					viewImage.setImageBitmap(prepareGroupIcon(null));
				} else if (mAction == ACTION_POI) {
					viewImage.setImageBitmap(getRoundedCornerBitmap(null, CORNER_ALL, POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT, POI_IMAGE_ROUNDS));
				}
			} else {
				// The status is already RUNNING during onPreExecute, so onCancelled later lowers
				// the count that was raised above.
				cancel(true);
			}
			super.onPreExecute();
		}

		/**
		 * A task cancelled before it ever started is still PENDING and was never counted, so the
		 * RUNNING check keeps it from lowering the count.
		 */
		@Override
		protected void onCancelled() {
			synchronized(mImageTasks) {
				// A started task that is cancelled never reaches onPostExecute, so its slot is
				// released here.
				if (getStatus() == Status.RUNNING) {
					mImageTaskExecuted--;
				}
			}
		}

		/**
		 * Returns null at once when already cancelled. Otherwise a disk hit skips the network
		 * entirely.
		 */
		@Override
		protected Bitmap doInBackground(Void... v) {
			if (isCancelled()) { return null; }
			Bitmap bmp = readImage(mCacheFile);
			if (bmp == null) {
				switch (mAction) {
				case ACTION_LAYER:
				case ACTION_FAMILY:
				case ACTION_FLOATICON:
				case ACTION_SHARE:
					bmp = downloadImage(mUrl, mCacheFile);
					break;
				case ACTION_CATEGORY:
					bmp = downloadImage(mUrl, mCacheFile);
					break;
				case ACTION_POI:
					// downloadPoiImage rebuilds poi/<hash> from the URL, which is the same file
					// setPoiImageBitmap put in mCacheFile.
					bmp = downloadPoiImage(mUrl);
					break;
				case ACTION_LAYER_ICON:
					bmp = downloadLayerIconImage(mUrl, mCacheFile);
					break;
				case ACTION_GROUP:
					bmp = downloadImage(mUrl, mCacheFile);
					// The raw download is saved before framing, and the framed result is not
					// saved. A failed download still returns an empty frame.
					bmp = prepareGroupIcon(bmp);
					break;
				case ACTION_REF_IMAGE:
					bmp = readCache(mCacheId);
					if (bmp == null) {
						bmp = downloadImage(mUrl, mCacheFile);
					}
					break;
				}
			}
			// Rounding runs off the main thread. Only the rounded copy is returned and the decoded
			// source is recycled.
			if (mAction == ACTION_POI && bmp != null) {
				Bitmap redmap = getRoundedCornerBitmap(bmp, CORNER_ALL, POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT, POI_IMAGE_ROUNDS);
				bmp.recycle();
				bmp = redmap;
			}
			return bmp;
		}

		/**
		 * Always lowers the running count. When the task is not cancelled, it stores the result in
		 * mCache if it has a cache id. It then updates the view only if mImageTasks still maps
		 * that view to this task, so an older task for a reused view changes nothing. A null
		 * layer-icon result keeps the placeholder, while other actions clear the image.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			synchronized(mImageTasks) {
				mImageTaskExecuted--;
				if (!isCancelled()) {
					if (result != null && mCacheId != null) {
						mCache.put(mCacheId, new SoftReference<Bitmap>(result));
					}
					ImageView viewImage = viewImageRef.get();
					ProgressBar viewProgressBar = viewProgressBarRef.get();
					// The image view must still be alive. The progress bar is optional and is
					// only hidden when present.
					if (viewImage != null) {
						if (mImageTasks.containsKey(viewImage)) {
							GetImageTask task = mImageTasks.get(viewImage);
							if (task == this) {
								if (mAction != ACTION_LAYER_ICON) {
									viewImage.setImageBitmap(result);
								} else {
									if (result != null) {
										viewImage.setImageBitmap(result);
									}
								}
								viewImage.setVisibility(View.VISIBLE);
								if (viewProgressBar != null) {
									viewProgressBar.setVisibility(View.GONE);
								}

								// removing complete task
								_removeTask(viewImage);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns null for a null image. Example: w=80, h=60 and padding 50 give a 130×85 output, the
	 * shadow drawn in (0,35,130,85) and the image in (25,0,105,60). The input bitmap is recycled.
	 */
	public static Bitmap createShadowedImage(Bitmap image, int shaddowed_padding){
		Bitmap shaddowed_image = null;
		if (image == null) {
			return shaddowed_image;
		}
		final App app = App.getInstance();
		Drawable shadow = app
				.getApplicationContext()
				.getResources()
				.getDrawable(R.drawable.shadow_clue_gallery);

		final int w = image.getWidth();
		final int h = image.getHeight();

		shaddowed_image = Bitmap.createBitmap(w + shaddowed_padding, h + shaddowed_padding/2, Bitmap.Config.ARGB_8888);
		Paint pen = new Paint();
		Canvas canvas = new Canvas(shaddowed_image);

		Rect shaddow_rect = new Rect(0, h - shaddowed_padding/2, w + shaddowed_padding, h + shaddowed_padding/2);
		shadow.setBounds(shaddow_rect);
		shadow.draw(canvas);

		Rect image_rect = new Rect(shaddowed_padding/2,0,w+shaddowed_padding/2, h);
		canvas.drawBitmap(image, null, image_rect, pen);
		image.recycle();
		return shaddowed_image;
	}
    /**
     * An empty thumbnail URL does nothing. Otherwise each call pushes the memory-cache purge back
     * by the full delay.
     */
    public void setRefImageBitmap(
    		final ImageView view, final ReferenceImage refImage, ProgressBar progress, int maxStock) {
    	if(!TextUtils.isEmpty(refImage.thumbnailUrl)) {
			resetPurgeTimer();
			FtImageDownloader.setRefImageBitmap(view, refImage, progress, maxStock);
    	}
    }

	/**
	 * Reads reference thumbnails from the refimage disk cache only and never downloads;
	 * createFtLoader is what fills those files. The static queue and threadCount are shared by all
	 * loaders, and each view's tag holds a weak reference to its current loader so that a reused
	 * view can cancel it.
	 */
	private static class FtImageDownloader extends AsyncTask<Void, Void, Bitmap> {
		final static String TAG = "FtImageDownloader";
		final static boolean TRACE_THREADS = false;
		private final WeakReference<ImageView> _imageViewReference;
		private ProgressBar progressBar;
		private ReferenceImage _image;
		private static LinkedList<FtImageDownloader> queue = new LinkedList<FtImageDownloader>();
		private static int threadCount = 0;

		/**
		 * Holds the view weakly so that a queued loader does not keep it alive.
		 */
		private FtImageDownloader(ImageView view, ProgressBar progress, ReferenceImage image) {
			
			_imageViewReference = new WeakReference<ImageView>(view);
			this.progressBar = progress;
			this._image = image;
		}
		
		/**
		 * A loader taken from the queue is bound to its view when it starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ImageView view = _imageViewReference.get();
			if (view != null) {
				view.setTag(new WeakReference<FtImageDownloader>(this));
			}
		}
		
		/**
		 * Builds the same refimage/<hash> file name as createFtLoader.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
	    	File Ft_CacheFile = new File(getCacheDir(), REF_IMAGE_DIRECTORY + getUrlHash(_image.thumbnailUrl));

			return readImage(Ft_CacheFile);
		}
			
		/**
		 * A decoded bitmap is added to the memory cache even when the loader was cancelled, so the
		 * disk read is not wasted. It is shown only when the loader is not cancelled and the view
		 * still exists. Next, one queued loader is started.
		 */
		@Override
	    protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				getInstance().addFtBitmapToCache(_image.thumbnailUrl, bitmap);
			}
			
	        if (isCancelled()) {
	            bitmap = null;
	        }
	        
	        if (bitmap != null && !bitmap.isRecycled()) {
	            ImageView imageView = _imageViewReference.get();
	            if (imageView != null) {
	            	progressBar.setVisibility(View.GONE);
	        		imageView.setImageBitmap(bitmap);
	            }
	        }
	        
	        FtImageDownloader newLoader = null;
			synchronized (queue) {
				newLoader = queue.poll();
			}
			if (newLoader != null) {
				// Raising the count for the next loader and then lowering it for this one hands
				// the slot on. With an empty queue, the count drops by one.
				threadCount ++;
				newLoader.execute();
			}
			threadCount --;
	    }

        /**
         * Returns null when the tag is not a WeakReference or its loader has been collected. A
         * WeakReference to another type throws ClassCastException on return, which is caught and
         * gives null.
         */
        private static FtImageDownloader getBitmapDownloaderTask(ImageView imageView) {
           if (imageView != null) {
               Object tag = imageView.getTag();
               if (tag instanceof WeakReference) {
            	   try {
            		   return ((WeakReference<FtImageDownloader>)tag).get();
            	   } catch (Exception e) { }
               }
           }
           return null;
        }
        
        /**
         * A memory-cache hit is shown at once, after the view's previous loader is cancelled. On a
         * miss, the oldest queued loaders are dropped until at most maxStock remain, e.g. a queue
         * of 5 with maxStock 3 loses its 2 oldest. The new loader then starts if fewer than
         * MAX_THREADS are running, or joins the queue.
         */
        static void setRefImageBitmap(
        		final ImageView view, final ReferenceImage refImage, ProgressBar progress, int maxStock) {
			Bitmap img = getInstance().getFtBitmapFromCache(refImage.thumbnailUrl);
			
			FtImageDownloader downloader = getBitmapDownloaderTask(view);
			if (downloader != null) {
				// A queued loader is taken out of the queue. A running loader's slot is given back
				// here, as its own onPostExecute is then not expected to run.
				synchronized (queue) {
					// Removing the old loader keeps it from running later and binding a stale
					// image to this view.
					queue.remove(downloader);
				}
				if (downloader.getStatus() == Status.RUNNING) {
					threadCount --;
				}
				downloader.cancel(true);
			}
			if (img == null) {
				synchronized (queue) {
					while(queue.size() > maxStock) {
						queue.poll();
					}
				}
				FtImageDownloader d = new FtImageDownloader(view, progress, refImage);
				view.setTag(new WeakReference<FtImageDownloader>(d));
				if (threadCount < MAX_THREADS) {
					threadCount++;
					d.execute();
				} else {
					queue.add(d);
				}
			} else {
				progress.setVisibility(View.GONE);
				view.setImageBitmap(img);
			}			
        }
	}
	
	/**
	 * Drops both levels without recycling, so views still showing these bitmaps keep working.
	 */
	public synchronized void clearCache() {
		softFtBitmapCache.clear();
		hardFtBitmapCache.clear();
	}

    /**
     * A put can push the oldest entry into the soft map through removeEldestEntry. It locks the
     * instance, as do the lookup and clearCache.
     */
    final synchronized void addFtBitmapToCache(String url, Bitmap bitmap) {
        // Add the bitmap to the cache
        if (bitmap != null) {
            hardFtBitmapCache.put(url, bitmap);
        }
    }
    
    /**
     * Checks the hard map first and then the soft map. A soft hit is not moved back into the hard
     * map, and a cleared soft entry is removed.
     */
    private synchronized Bitmap getFtBitmapFromCache(String url) {
        // Get bitmap from the first cache level (hard cache)
    	Bitmap bitmap = null;
        final Bitmap bmp = hardFtBitmapCache.get(url);
        if (bmp != null) {
        	bitmap = bmp; 
        } else {
            // Get bitmap from the second cache level (soft cache)           
            final SoftReference<Bitmap> bitmapReference = softFtBitmapCache.get(url);
            if (bitmapReference != null) {
            	final Bitmap b = bitmapReference.get();
                if (b != null) {
                    // Bitmap found in soft cache
                    bitmap = b;
                } else {
                    // SoftReference has expired and can be removed
                    softFtBitmapCache.remove(url);
                }
            }
        }
        return bitmap;
    }

    /**
     * 300 × 100 = 30,000 ms, i.e. 30 seconds after the last setRefImageBitmap call.
     */
    private static final int DELAY_BEFORE_PURGE = 300 * 100;
    /**
     * A Handler created with no arguments binds to the constructing thread's Looper and throws if
     * there is none. The first getInstance call must therefore happen on a thread with a Looper.
     */
    private final Handler _purgeHandler = new Handler();
    private final Runnable purger = new Runnable() {
        public void run() {
            clearCache();
        }
    };

    /**
     * Removing the pending purge first leaves only one purge queued, timed from the latest
     * request.
     */
    private void resetPurgeTimer() {
        _purgeHandler.removeCallbacks(purger);
        _purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

	/**
	 * The first job walks the list and queues a download job on the same two-thread pool for each
	 * thumbnail that has no cache file. Each download skips saving the raw image, adds a 50-pixel
	 * shadow, and saves the shadowed version, which is what FtImageDownloader later reads.
	 * adapter.setImage is called on pool threads. Once the returned executor is shut down, further
	 * submissions throw RejectedExecutionException, which is logged.
	 */
	public static ExecutorService createFtLoader(View view, final List<ReferenceImage> images, final RefImagesAdapter adapter) {
		final ExecutorService executor = Executors.newFixedThreadPool(2);
		executor.execute(new Runnable() {
			public void run() {
				for (int i = 0; i < images.size(); i++) {
					final ReferenceImage image = images.get(i);
			    	final File cacheFile = new File(getCacheDir(), REF_IMAGE_DIRECTORY + getUrlHash(image.thumbnailUrl));
					if (!cacheFile.exists()) {
						try {
							executor.execute(new Runnable() {
								public void run() {
									Bitmap bmp = null;

									try {
										bmp = downloadImage(image.thumbnailUrl,
												cacheFile, MAX_IMAGE_SIZE,
												true, false, false);
										if (bmp != null) {
											bmp = createShadowedImage(bmp, REF_THUMBNAIL_SIZE / 2);
											saveBitmap(cacheFile, bmp);
										}
									} catch (OutOfMemoryError e) {
										Log.e(TAG, "Not enough memory to create shadowed bitmap", e);
									}

									if (bmp != null) {
										getInstance().addFtBitmapToCache(image.thumbnailUrl, bmp);
										adapter.setImage(image, bmp);
									}
								}
							});
						} catch (RejectedExecutionException e) {
							Log.e(TAG, "Executor was stopped, exception wqas catched", e);
						}
					}
				}
			}
		});
		return executor;
	}

	/**
	 * Decodes with platform defaults, not the shared options.
	 */
	public static Bitmap readScanedImage() {
		return readImage(new File(SCANED_IMAGE_PATH), false);
	}

	/**
	 * Decodes and rotates, writes a JPEG whose longest side is at most 480, then recycles the
	 * decoded bitmap and asks the runtime to collect garbage.
	 */
	public static boolean saveScanedImage(byte[] data, int orientation, boolean preScale) {
		Bitmap bm = createBitmap(data, orientation, preScale);
		boolean success = scaleImageExactly(bm, SCANED_IMAGE_PATH, SCAN_IMAGE_MAX_SIZE, false);

		bm.recycle();
		System.gc();
		
		return success;
	}

	/**
	 * With preScale, a bounds-only pass reads the size without allocating pixels. The sample size
	 * is the longest side divided by 480, minus one when above 1, and 1 when 0. Example: 2592
	 * gives 5, then 4, and a 648-pixel decode. 1000 gives 2, then 1. 400 gives 0, then 1. The
	 * decoder rounds a non-power-of-two sample size down, so 3 acts as 2.
	 */
	public static Bitmap createBitmap(byte[] data, int orientation, boolean preScale) {
		if (data == null || data.length == 0) return null;
		
		BitmapFactory.Options btm_opt = new BitmapFactory.Options();
		if (preScale) {
			btm_opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, btm_opt);
			int force = (btm_opt.outWidth > btm_opt.outHeight ? btm_opt.outWidth
					: btm_opt.outHeight)
					/ SCAN_IMAGE_MAX_SIZE;
			if (force > 1) {
				force = force - 1;
			} else if (force == 0) {
				force = 1;
			}
			btm_opt.inSampleSize = force;
			btm_opt.inJustDecodeBounds = false;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, btm_opt);

		return applyRotation(bm, orientation);
	}

	/**
	 * Orientation 0 rotates by 90°, 3 by 180° and 2 by 270°; any other value applies no rotation.
	 * The source bitmap is not recycled here.
	 */
	public static Bitmap applyRotation(Bitmap source, int orientation) {
		Matrix m = new Matrix();

		switch (orientation) {
		case 0:
			m.postRotate(90);
			break;
		case 3:
			m.postRotate(180);
			break;
		case 2:
			m.postRotate(270);
			break;
		}

		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, false);
	}


	/**
	 * Writes to the same path as the static overload. scaleImageExactly recycles the passed bitmap
	 * when no scaling was needed.
	 */
	public boolean saveScanedImage(Bitmap bitmap) {
		return scaleImageExactly(bitmap, SCANED_IMAGE_PATH, SCAN_IMAGE_MAX_SIZE, false);
	}

	/**
	 * A bitmap smaller than the maximum on both sides is written as is. Otherwise it is scaled so
	 * that its longest side equals the maximum: 960×720 with 480 gives a factor of 2 and 480×360;
	 * 500×300 gives 480×288. The written bitmap is recycled in finally, and that bitmap is src
	 * itself when no scaling happened. Failure to open the file or an out-of-memory error gives
	 * false.
	 */
	public static boolean scaleImageExactly(Bitmap src,
			String destination_path, int maxDimensionSize, boolean isPng) {
		FileOutputStream out = null;
		Bitmap bm = null;
		try {
			int w = src.getWidth();
			int h = src.getHeight();
			if (w < maxDimensionSize && h < maxDimensionSize) {
				bm = src;
			} else {
				float koef = (w > h ? (float) w / maxDimensionSize
						: (float) h / maxDimensionSize);
				bm = Bitmap.createScaledBitmap(src, (int) (w / koef),
						(int) (h / koef), false);
			}
			File imageFile = new File(destination_path);
			out = new FileOutputStream(imageFile);
			
			final CompressFormat fmt = isPng ? 
					Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bm.compress(fmt, 90, out);
			try {
				out.flush();
			} catch (IOException e2) {
			}
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (OutOfMemoryError e) {
			return false;
		} finally {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
			IOUtilities.closeStream(out);
		}
	}
}
