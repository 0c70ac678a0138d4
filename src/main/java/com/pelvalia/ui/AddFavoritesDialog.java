/*
 * Shows a themed yes/no dialog that adds the current layer to the bookmarks, or removes it if it
 * is already there. The constructor inflates the shared auto-trigger layout, hides its checkbox
 * and calls setLayer with the handler's current layer. setLayer records the bookmark state, tints
 * the three background strips with the layer's colors and starts a logo download. That recorded
 * state then picks the message text and what the Yes button does. Stopping the dialog clears the
 * handler's auto-trigger flag, and the dialog handles volume keys itself.
 */
package com.pelvalia.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.cache.AbstractImageLoader;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerManager;

public class AddFavoritesDialog extends Dialog {

	/**
	 * Layer shown in the dialog, set by setLayer and passed to addBookmark or removeBookmark when
	 * Yes is clicked.
	 */
	private Layer20 mLayer;
	private LayerManager mLayerManager = LayerManager.getLayerManager();
	/**
	 * The constructor reads the current layer from this handler, and onStop resets its
	 * auto-trigger flag.
	 */
	private LayerHandler mLayerHandler = mLayerManager.layerHandler;
	
    /** Root layout of the add favorites dialog.
     */
    private RotateLayout mLayout;
    private View titleBar;
    private ImageView layerLogo;
    private TextView layerTitle;
    private View poiBlock;
    private TextView message;
    private LinearLayout buttonBar;
    private View bottomBar;
    /**
     * Bookmark state captured in setLayer; it chooses both the message and the Yes action, and it
     * is not re-read at click time.
     */
    private boolean layerInFavorites;

    public AddFavoritesDialog(final Context context, boolean supportsRotation) {
        super(context, R.style.BiwDialogTheme);
        setContentView(R.layout.auto_trigger_dialog);
        mLayout = (RotateLayout)findViewById(R.id.auto_trigger_root);
        mLayout.useNewImplementation(true);
        this.titleBar = findViewById(R.id.titleBar);
        this.layerLogo = (ImageView) findViewById(R.id.layerLogo);
        this.layerTitle = (TextView) findViewById(R.id.layerTitle);
        this.poiBlock = findViewById(R.id.poiBlock);
        this.message = (TextView) findViewById(R.id.message);
        this.buttonBar = (LinearLayout) findViewById(R.id.buttonBar);
        this.bottomBar = findViewById(R.id.bottomBar);
        
        // hide the auto trigger checkbox
        View checkbox = findViewById(R.id.auto_trigger_checkbox);
        checkbox.setVisibility(View.GONE);
        
        // Must run before the message is chosen below, because it sets layerInFavorites.
        setLayer(this.mLayerHandler.getCurrentLayer());
        
        // message depends on whether the layer is already bookmarked
        if (layerInFavorites) {
        	this.message.setText(getContext().getText(R.string.favorites_dialog_remove));
        } else {
        	this.message.setText(getContext().getText(R.string.favorites_dialog_add));	
        }

        /** 
         * "Yes" button click listener
         */
        View.OnClickListener yesClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is cancelled before the bookmark change, so it closes whichever
                // branch runs.
                cancel();
                if (layerInFavorites) {
	            	// remove Layer from list of bookmarks
	                mLayerManager.removeBookmark(mLayer);
	            } else {
	            	// add Layer to list of bookmarks
	                mLayerManager.addBookmark(mLayer);
	            }
            }
        };

        View.OnClickListener noClick = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancel();
            }
        };

        /**
         * Layout params of the "Yes" and "No" buttons holder view.
         */
        final LinearLayout.LayoutParams twoButtons = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Centres the horizontal Yes/No row inside the button bar.
        twoButtons.gravity = Gravity.CENTER_HORIZONTAL;

        final LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.setMargins(5, 5, 5, 5);

        final LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Yes is added first, so it sits to the left of No.
        buttons.addView(createButton(getContext().getText(R.string.yes), yesClick), buttonLayout);
        buttons.addView(createButton(getContext().getText(R.string.no), noClick), buttonLayout);

        buttonBar.addView(buttons, twoButtons);
        
    }

    /**
     * Helper method to create buttons
     * @param buttonText Text of the button.
     * @param listener Button click listener.
     * @return Button view object.
     */
    private View createButton(final CharSequence buttonText, final View.OnClickListener listener) {
        // Inflated with no parent, so the LayoutParams given to addView decide its size and
        // margins.
        final Button button = (Button) getLayoutInflater().inflate(R.layout.dialog_button, null);
        button.setText(buttonText);
        button.setOnClickListener(listener);
        return button;
    }
    
    public void setLogo(Bitmap logo) {
        // A null bitmap hides the logo with INVISIBLE rather than GONE, so the view keeps its
        // space in the layout.
        if (logo == null) {
            this.layerLogo.setVisibility(View.INVISIBLE);
        } else {
            this.layerLogo.setImageBitmap(logo);
            this.layerLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of the three strips is built the same way. A mask image is drawn through a SRC_ATOP
     * filter, which paints the layer color over the mask's opaque pixels while keeping the mask's
     * alpha. A border image is then drawn on top through a DST filter, which leaves the border's
     * own pixels unchanged. The top strip uses bannerBgColor, and the center and bottom strips use
     * biwBgColor.
     */
    public void setLayer(Layer20 layer) {
        this.mLayer = layer;
        this.layerInFavorites = this.mLayerManager.isBookmarked(layer);
    	
        this.layerTitle.setTextColor(layer.bannerTxtColor);
    	this.layerTitle.setText(layer.title);    	
        this.message.setTextColor(layer.titleColor);
        
    	// update top background color
        Bitmap unscaledOriginalBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_mask);
        // BitmapFactory returns an immutable bitmap by default, so a new mutable ARGB bitmap of
        // the mask's size is created as the drawing target.
        Bitmap originalBitmap = Bitmap.createBitmap(unscaledOriginalBitmap.getWidth(), unscaledOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas originalBitmapCanvas = new Canvas(originalBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(layer.bannerBgColor, PorterDuff.Mode.SRC_ATOP));        
        originalBitmapCanvas.drawBitmap(unscaledOriginalBitmap, 0, 0, paint);
        // The mask has been drawn into originalBitmap, so it is recycled right away;
        // originalBitmap stays alive as the strip's background.
        unscaledOriginalBitmap.recycle();
        
        Bitmap border = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_top_border);
        // The same Paint is reused, so the tint filter must be replaced before the border is
        // drawn, or the border would be tinted too.
        paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
        originalBitmapCanvas.drawBitmap(border, 0, 0, paint);
        border.recycle();

        this.titleBar.setBackgroundDrawable(new BitmapDrawable(originalBitmap));
        
        // update center background color
        unscaledOriginalBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_mask);
        originalBitmap = Bitmap.createBitmap(unscaledOriginalBitmap.getWidth(), unscaledOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        originalBitmapCanvas = new Canvas(originalBitmap);
        paint.setColorFilter(new PorterDuffColorFilter(layer.biwBgColor, PorterDuff.Mode.SRC_ATOP));        
        originalBitmapCanvas.drawBitmap(unscaledOriginalBitmap, 0, 0, paint);
        unscaledOriginalBitmap.recycle();

        border = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_center_border);
        paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
        originalBitmapCanvas.drawBitmap(border, 0, 0, paint);
        border.recycle();

        this.poiBlock.setBackgroundDrawable(new BitmapDrawable(originalBitmap));

        // update bottom background color
        unscaledOriginalBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_mask);
        originalBitmap = Bitmap.createBitmap(unscaledOriginalBitmap.getWidth(), unscaledOriginalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        originalBitmapCanvas = new Canvas(originalBitmap);
        paint.setColorFilter(new PorterDuffColorFilter(layer.biwBgColor, PorterDuff.Mode.SRC_ATOP));        
        originalBitmapCanvas.drawBitmap(unscaledOriginalBitmap, 0, 0, paint);
        unscaledOriginalBitmap.recycle();

        border = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.biw_popup_bottom_border);
        paint.setColorFilter(new PorterDuffColorFilter(0, PorterDuff.Mode.DST));
        originalBitmapCanvas.drawBitmap(border, 0, 0, paint);
        border.recycle();

        this.bottomBar.setBackgroundDrawable(new BitmapDrawable(originalBitmap));

        // Hides any logo from a previous layer until the download for this one delivers a bitmap.
        this.setLogo(null);
        
        // start download of image
    	(new GetLogoTask()).loadLayer(layer.name);
    }
    
	// ----------------------------------------------------------- //
	// --------- Getting the icon image for the biw --------------- //
	// ----------------------------------------------------------- //    

    private class GetLogoTask extends AbstractImageLoader {

        /**
         * Layer name kept so a failed load can rebuild the same image URL for its retry.
         */
        private String layername;
        /**
         * Reset to true by each loadLayer call, so each layer gets at most one retry.
         */
        private boolean retryOnFail;

        public void loadLayer(String name) {
            this.layername = name;
            this.retryOnFail = true;
            load(ImageManager.getLayerImageUrl(name));
        }

        @Override
        protected void imageReady(Bitmap bitmap) {
            // Hands the downloaded bitmap to the logo view through the base loader's
            // setBitmapInUiThread.
            setBitmapInUiThread(layerLogo, bitmap);
        }

        @Override
        protected void loadingFailed() {
            if (retryOnFail) {
                // The flag is cleared before retrying, so a second failure ends the attempts
                // without another load.
                retryOnFail = false;
                // retry once
                load(ImageManager.getLayerImageUrl(this.layername));
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Clears the auto-trigger flag on the shared layer handler once the dialog stops.
        this.mLayerManager.layerHandler.setShowingAutoTrigger(false);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Volume key presses are consumed here without acting, so the volume changes only in
        // onKeyUp, once per press.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;        
    }
    
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handled = true;
            AudioManager audio = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
            // Lowers or raises the volume by one step, depending on the key, and plays a sound and
            // vibrates as feedback.
            audio.adjustVolume((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
        
    }
    
    
}
