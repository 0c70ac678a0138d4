/*
 * Loads images through the app's resource manager, reshapes decoded bitmaps into layer icons,
 * group icons, rounded POI pictures or shadowed images, and shows them in ImageView widgets. The
 * public setters show a placeholder and a progress bar, request the URL with an ImageModificator,
 * and on callback wrap view, bitmap and flags in a SetImageTask posted to the singleton's Handler,
 * which sets the picture and hides the spinner. A static BitmapFactory.Options, configured in
 * getInstance, is shared by readImage and performModification. Scanned camera images are scaled
 * and stored under a fixed path in a cache directory picked from external or internal storage.
 */
package com.pelvalia.data.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.user.PaymentProvider;
import com.pelvalia.util.IOUtilities;
import com.pelvalia.util.ImageUtils;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageManager {
    /**
     * Labels returned by getIconsSize, one for each icon suffix below.
     */
    public static final String HIGH_RES_IMAGE = "high";
    public static final String MID_RES_IMAGE = "medium";
    public static final String LOW_RES_IMAGE = "low";

    private static final String TAG = Logger.generateTAG(ImageManager.class);

    //***************************************
    //              Settings
    //***************************************
    private static final String LAYER_IMAGE_PATH = "/images/";
    private static final String LAYER_CIW_IMAGE_PATH = "/ciw/";

    private static final String ICON_LOW_SUFFIX    = "_low";
    private static final String ICON_NORMAL_SUFFIX = "_medium";
    private static final String ICON_HIGH_SUFFIX   = "_high";
    /**
     * Current suffix for layer icon file names; setIconSize only ever assigns one of the three
     * constants above, and getIconsSize depends on that because it compares references.
     */
    private static String ICON_SIZE_SUFFIX = "_medium";

    private static final int REF_THUMBNAIL_SIZE = 100;

    /**
     * Message code for a posted SetImageTask; handleMessage ignores every other code.
     */
    private static final int MSG_SET_IMAGE = 1;

    //***************************************
    //              Dynamic data
    //***************************************
    private static ImageManager instance;

    /**
     * Runs SetImageTask instances on the thread that created this instance.
     */
    private Handler handler;

    private static final int MAX_MODEL_SIZE = 1000000;
    private static final int MAX_IMAGE_SIZE = 100000;
    public static final int SCAN_IMAGE_MAX_SIZE = 480;
    /**
     * Grows with screen density, e.g. a density of 2.0 gives 200 pixels.
     */
    public static final int SCAN_IMAGE_MAX_SIZE_PREVIEW = (int) (100 * App.DENSITY);


    /**
     * Resolved once when the class loads, so later changes in storage state do not move it.
     */
    public static final String SCANED_IMAGE_PATH = new File(getCacheDir(), "scan").getAbsolutePath();

    /**
     * Shared decode options: getInstance mutates them, and readImage and performModification pass
     * them to BitmapFactory.
     */
    private static final BitmapFactory.Options options = new BitmapFactory.Options();

    //***************************************************
    //                 Creation
    //***************************************************

    public static ImageManager getInstance() {
        // Lazily creates the single instance; because the constructor builds the Handler, the
        // first caller's thread is the one that later applies images to views.
        if (instance == null) {
            instance = new ImageManager();
        }  
        // Reapplied on every call: sets the decode density and, through reflection, turns on
        // inPurgeable where the field exists; where it is missing the exception is ignored and
        // decoding keeps its defaults.
        if (MyConfig.getSdkVersion() > 3) {
            options.inDensity = 160;
            try {
                BitmapFactory.Options.class.getField("inPurgeable").set(options, true);
            } catch (Exception e) {
                // The field wasn't found, so purgeable must not be available. That's okay we're done here.
            }
        }
        return instance;
    }

    /**
     * Maps screen density to a suffix: 1.0 gives "_low", 1.5 gives "_medium" because it is not
     * below 1.5, and 2.0 or more gives "_high".
     */
    public static void setIconSize(float density) {
        if (density < 1.5f) {
            ICON_SIZE_SUFFIX = ICON_LOW_SUFFIX;
        } else if (density < 2) {
            ICON_SIZE_SUFFIX = ICON_NORMAL_SUFFIX;
        } else {
            ICON_SIZE_SUFFIX = ICON_HIGH_SUFFIX;
        }
    }

    public static String getIconsSize() {
        // Reference comparison works because the initial "_medium" literal and ICON_NORMAL_SUFFIX
        // are the same interned string.
        return (ICON_SIZE_SUFFIX == ICON_LOW_SUFFIX) ? LOW_RES_IMAGE : (ICON_SIZE_SUFFIX == ICON_NORMAL_SUFFIX) ? MID_RES_IMAGE
                : HIGH_RES_IMAGE;
    }

    private ImageManager() {
        final File cache = getCacheDir();

        // The .nomedia marker keeps the media scanner from listing cached images in galleries.
        final File noMediaFile = new File(cache, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                // The cache still works without the marker file.
            }
        }

        // A Handler built without a Looper binds to the constructing thread's looper, so
        // getInstance must first be called on the main thread for view updates to run there.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_IMAGE:
                        ((SetImageTask)msg.obj).execute();
                        break;
                }
            }
        };

    }

    public static Context getContext() {
        return App.getInstance();
    }

    private static File getCacheDir() {
        File cache;

        // Prefers a folder on mounted external storage, using it if it exists or can be created; a
        // failed mkdirs or a SecurityException falls back to the app's internal cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cache = new File(Environment.getExternalStorageDirectory(), "layar/cache");

            if (cache.exists()) {
                return cache;
            } else {
                try {
                    if (cache.mkdirs()) {
                        return cache;
                    }
                } catch(SecurityException se) {
                    // Fall through to internal storage
                }
            }
        }

        cache = getContext().getCacheDir();
        return cache;
    }

    /**
     * Packs the result into a SetImageTask and posts it, so the view is touched on the handler's
     * thread whatever thread delivered the callback.
     */
    private void setBitmapInUiThread(final ImageView imageView, final Bitmap bitmap, final boolean setForce, final ProgressBar progressBar) {
        SetImageTask setImageTask = new SetImageTask(imageView, bitmap, setForce, progressBar);
        Message message = handler.obtainMessage(MSG_SET_IMAGE, setImageTask);
        handler.removeMessages(MSG_SET_IMAGE, setImageTask);
        handler.sendMessage(message);
    }

    public static void clearCache() {
        App.getInstance().getResourceManager().clearCache();
    }

    public void clearMemoryCache() {
    }

    public static String getImageUrl(String filename) {
        return "http://dev.example/images/" + filename;
    }

    private static String getLayerImagePath(String layerName, String type, boolean isFallback) {
        // For layer "city" and type "icon" with suffix "_medium" this gives
        // "city/icon_medium.png"; with isFallback it gives "city/icon.png".
        return layerName + "/" + type + (isFallback ? "" : ICON_SIZE_SUFFIX) + ".png";
    }

    public static String getLayerImageUrl(String layerName) {
        String filename = getLayerImagePath(layerName, "banner_icon", false);

        return getImageUrl(filename);
    }

    public static Bitmap downloadImageFAKE() {
        return null;
    }

    public static void downloadPoiImage(String urlString, ImageView imgView) {
        getImage(urlString, ImageModificator.RESIZE, imgView);
    }

    public static String getLayerIconUrl(String layerName, String type, boolean isFallback) {
        String filename = getLayerImagePath(layerName, type, isFallback);
        String urlString = getImageUrl(filename);
        return urlString;
    }

    public static void downloadPaymentIcon(String baseUrl, String name, ImageView imgView) {
        int size;
        // Density 2.0 picks 556, 1.5 picks 417 since it is not above 1.5, and 1.0 picks 278.
        if (App.DENSITY > 1.5f) {
            size = 556;
        } else if (App.DENSITY > 1.0f) {
            size = 417;
        } else {
            size = 278;
        }
        String filename = PaymentProvider.getPaymentIconFilename(size);
        String urlString;
        if (baseUrl.endsWith("/")) {
            urlString = baseUrl + "Android/" + filename;
        } else {
            urlString = baseUrl + "/Android/" + filename;
        }

        getImage(urlString, App.IS_HIGH_DENSITY ? ImageModificator.NONE : ImageModificator.RESIZE, imgView);
    }

    private static void getImage(final String urlString, final ImageModificator modifiedImageAction, final ImageView imgView) {
        // When offline, nothing is requested and the view keeps what it shows.
        if (!App.isOnline())
            return;

        if (urlString != null) {
            // Holds the view only weakly, so a pending download does not keep a discarded view
            // alive; if it was collected, the result is dropped, and failures are ignored.
            class Listener implements ResourceListener<Bitmap> {
                WeakReference<ImageView> imgViewReference;

                public Listener(ImageView imgImageView, ImageView imgView) {
                    this.imgViewReference = new WeakReference<ImageView>(imgView);
                }

                @Override
                public void resourceReady(String url, Bitmap data) {
                    if (imgViewReference != null && imgViewReference.get() != null)
                        getInstance().setBitmapInUiThread(imgViewReference.get(), data, true, null);
                }

                @Override
                public void resourceLoadFailed(String url) {
                }
            }

            Listener listener = new Listener(imgView, imgView);

            App.getInstance().getResourceManager().getBitmapResource(urlString, listener, modifiedImageAction);
        }

    }

    /**
     * Creates missing parent folders, deletes the file when the bitmap is null, and otherwise
     * writes it as PNG; an IOException leaves whatever was written and returns quietly.
     */
    private static void saveBitmap(File cacheFile, final Bitmap image) {
        File cacheDir = cacheFile.getParentFile();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        if (image == null && cacheFile.exists()) {
            cacheFile.delete();
        } else if (image != null) {
            FileOutputStream fos = null;
            try {
                if (!cacheFile.exists())
                    cacheFile.createNewFile();
                fos = new FileOutputStream(cacheFile);
                // PNG is lossless, so the quality value has no effect.
                image.compress(Bitmap.CompressFormat.PNG, 90, fos);

                fos.flush();
                // Flushing and syncing the descriptor pushes the bytes to disk before the stream
                // is closed.
                fos.getFD().sync();
            } catch (IOException e) {
                return;
            } finally {
                IOUtilities.closeStream(fos);
            }
        }
    }

    public static void saveScanImg(final Bitmap image) {
        // Uses the same "scan" name in the cache directory that SCANED_IMAGE_PATH points at, and
        // asks for it to be removed when the VM exits.
        File cacheFile = new File(getCacheDir(), "scan");
        cacheFile.deleteOnExit();

        saveBitmap(cacheFile, image);
        // The bitmap is recycled here, so the caller must not draw it afterwards.
        image.recycle();
    }

    public void setCategoryImageBitmap(int categoryId, int levelOfDetail, ImageView imageView, ProgressBar progressBar) {
        String iconUrl = App.getCategoryManager().iconURLFor(categoryId, levelOfDetail);
        setImageBitmap(ImageModificator.RESIZE, iconUrl, imageView, progressBar);
    }
    public void setPoiImageBitmap(String iconUrl, ImageView imageViewLarge, ProgressBar progressBar) {
        // With no URL, the bundled placeholder drawable is rounded and set at once, without any
        // download.
        if (TextUtils.isEmpty(iconUrl)) {
            Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.no_poi_image);
            setImageBitmap(modifyImage(bmp, ImageModificator.ROUNDED_CORNER), imageViewLarge, progressBar);
        } else {
            setImageBitmap(ImageModificator.ROUNDED_CORNER, iconUrl, imageViewLarge, progressBar);
        }
    }

    public void setLayerImageBitmap(String theLayerName, String iconType, ImageView imageViewIcon, ProgressBar progressBar) {
        if (TextUtils.isEmpty(theLayerName) || TextUtils.isEmpty(iconType))
            return;

        // Only the "icon" type gets the layer icon treatment; other types are just resized.
        boolean isIcon = "icon".equals(iconType);
        String filename = getLayerImagePath(theLayerName, iconType, false);
        String urlString = getImageUrl(filename);
        setImageBitmap(isIcon ? ImageModificator.ICON : ImageModificator.RESIZE, urlString, imageViewIcon, progressBar);
    }

    public void setActionImageBitmap(String iconUrl, ImageView imageViewSmall, ProgressBar progressBar) {
        if (TextUtils.isEmpty(iconUrl))
            return;

        setImageBitmap(ImageModificator.RESIZE, iconUrl, imageViewSmall, progressBar);
    }

    public void setGroupImageBitmap(String iconPath, ImageView imageView, ProgressBar progressBar) {
        if (TextUtils.isEmpty(iconPath))
            return;

        setImageBitmap(ImageModificator.GROUP_ICON, iconPath, imageView, progressBar);
    }

    /**
     * Synchronous variant: must be called on the UI thread, and hides the progress bar if one is
     * given.
     */
    public  void setImageBitmap(Bitmap bitmap, final ImageView imageView, ProgressBar progressBar) {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner, sets a placeholder from modifyImage with no source (null for RESIZE,
     * which clears the view), then requests the URL with the same modification.
     */
    private void setImageBitmap(final ImageModificator action, final String url, final ImageView imageView, final ProgressBar progressBar) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        imageView.setImageBitmap(modifyImage(null, action));
        App.getInstance().getResourceManager().getBitmapResource(url, new ResourceListener<Bitmap>() {
            @Override
            public void resourceReady(String _url, Bitmap data) {
                // Callbacks for other URLs are ignored.
                if (url.equals(_url)) {
                    // ICON tasks are not forced, so a null result leaves the placeholder icon in
                    // place; other modes replace the view's image even with null.
                    getInstance().setBitmapInUiThread(imageView, data, action != ImageModificator.ICON, progressBar);
                }
            }

            @Override
            public void resourceLoadFailed(String _url) {
                if (url.equals(_url)) {
                    getInstance().setBitmapInUiThread(imageView, null, action != ImageModificator.ICON, progressBar);
                }
            }
        }, action);
    }

    public static Bitmap readScanedImage() {
        return readImage(new File(SCANED_IMAGE_PATH), false);
    }

    /**
     * Returns null when the file is missing, cannot be opened or is too large to decode; the
     * shared options apply only when resize is true.
     */
    private static Bitmap readImage(File cacheFile, boolean resize) {
        if (!cacheFile.exists()) {
            return null;
        }

        InputStream stream = null;
        Bitmap cachedImage = null;
        try {
            stream = new FileInputStream(cacheFile);
            cachedImage = BitmapFactory.decodeStream(stream, null, resize ? options : null);
        } catch (FileNotFoundException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            IOUtilities.closeStream(stream);
        }
        return cachedImage;
    }


    /**
     * Decodes and rotates the camera bytes, scales the result to at most SCAN_IMAGE_MAX_SIZE into
     * SCANED_IMAGE_PATH, then recycles the temporary bitmap and requests garbage collection to
     * free its memory quickly.
     */
    public static boolean saveScanedImage(final byte[] data, int rotation, boolean preScale) {
        final Bitmap bm = ImageUtils.createBitmap(data, rotation, preScale);

        final boolean saved = ImageUtils.scaleImageExactly(bm, SCANED_IMAGE_PATH, SCAN_IMAGE_MAX_SIZE, false);

        bm.recycle();

        System.gc();
        return saved;
    }

    /**
     * Unlike the byte-array overload, leaves the bitmap for the caller to recycle.
     */
    public boolean saveScanedImage(final Bitmap bm) {
        return ImageUtils.scaleImageExactly(bm, SCANED_IMAGE_PATH, SCAN_IMAGE_MAX_SIZE, false);
    }

    /**
     * Modes that can be applied to images when they are downloaded and decoded.
     */
    public enum ImageModificator {
        NONE,
        GROUP_ICON,
        REF_IMAGE,
        RESIZE,
        ICON,
        ROUNDED_CORNER
    };

    /**
     * Synchronized on the class, so decodes that go through here run one at a time while they use
     * the shared options.
     */
    public static synchronized Bitmap performModification(InputStream stream, final ImageModificator modifiedImageAction) {
        Bitmap icon = null;
        Bitmap srcBitmap = null;
        switch (modifiedImageAction) {
            case RESIZE: {
                icon = BitmapFactory.decodeStream(stream, null, options);
            }
            break;
            case REF_IMAGE:
                // REF_IMAGE decodes with default options, builds the shadowed copy and recycles
                // the source, which is no longer needed.
                srcBitmap = BitmapFactory.decodeStream(stream);
                if (srcBitmap != null) {
                    icon = ImageUtils.createShadowedImage(srcBitmap, 50, getContext().getResources());
                    srcBitmap.recycle();
                }
                break;
            case ICON:
            case GROUP_ICON:
            case ROUNDED_CORNER:
                srcBitmap = BitmapFactory.decodeStream(stream, null, options);
                // These three modes decode with the shared options, then reshape the bitmap
                // through modifyImage.
                icon = modifyImage(srcBitmap, modifiedImageAction);
                break;
            case NONE:
            default:
                icon = BitmapFactory.decodeStream(stream);
                break;
        }

        return icon;
    }


    /**
     * Target size and corner radius for rounded POI pictures, read from resources when the class
     * loads, so App resources must already be available then.
     */
    private static final int POI_IMAGE_WIDTH;
    private static final int POI_IMAGE_HEIGHT;
    private static final int POI_IMAGE_ROUNDS;
    static {
        Resources r = App.getAppResources();
        POI_IMAGE_WIDTH = r.getDimensionPixelSize(R.dimen.poi_image_width);
        POI_IMAGE_HEIGHT = r.getDimensionPixelSize(R.dimen.poi_image_height);
        POI_IMAGE_ROUNDS = r.getDimensionPixelSize(R.dimen.poi_image_rounds);
    }

    /**
     * Returns null for NONE and RESIZE, and also for REF_IMAGE, which has no case here; only the
     * three shaping modes produce a bitmap.
     */
    private static Bitmap modifyImage(Bitmap bmp, final ImageModificator modifiedImageAction) {
        Bitmap result = null;

        switch (modifiedImageAction) {
            case NONE:
            case RESIZE:
                break;
            case GROUP_ICON:
                result = ImageUtils.prepareGroupIcon(bmp, getContext().getResources());
                break;
            case ICON:
                result = ImageUtils.prepareLayerIcon(bmp, getContext().getResources());
                break;
            case ROUNDED_CORNER: {
                result = ImageUtils.getRoundedCornerBitmap(bmp, ImageUtils.CORNER_ALL, POI_IMAGE_WIDTH, POI_IMAGE_HEIGHT, POI_IMAGE_ROUNDS);
                break;
            }
        }
        return result;
    }

    /**
     * Immutable bundle of view, bitmap and flags that the handler applies in one step.
     */
    static class SetImageTask {
        final ImageView imageView;
        final Bitmap bitmap;
        final boolean setForce;
        final ProgressBar progressBar;


        public SetImageTask(ImageView imageView, Bitmap bitmap, boolean setForce, ProgressBar progressBar) {
            this.imageView = imageView;
            this.bitmap = bitmap;
            this.setForce = setForce;
            this.progressBar = progressBar;
        }

        public void execute() {
            if (imageView != null) {
                // A null bitmap replaces the image only when forced; the view becomes visible and
                // the spinner is hidden either way.
                if (setForce || bitmap != null)
                    imageView.setImageBitmap(bitmap);

                imageView.setVisibility(View.VISIBLE);
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }

        /**
         * Two tasks are equal when they target the same ImageView instance, whatever their bitmaps
         * or flags.
         */
        @Override
        public boolean equals(Object o) {
            boolean ret = true;
            if (this != o) {
                if (o == null) {
                    ret = false;
                } else if (getClass() != o.getClass()) {
                    ret = false;
                } else {
                    SetImageTask osit = (SetImageTask)o;
                    if (imageView != osit.imageView) {
                        ret = false;
                    }
                }
            }
            return ret;

        }

    }

}
