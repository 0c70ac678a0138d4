/*
 * Image view that wraps bitmaps in FastBitmapDrawable, suppresses layout requests while an image
 * is swapped, and recycles the old bitmap on reset. A null bitmap resets the view. Its flags are
 * read and written under the view's own lock.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvalia.util.FastBitmapDrawable;
import com.pelvalia.util.Logger;

public class OurImageView extends ImageView {
	public static final String TAG = Logger.generateTAG(OurImageView.class);
	private boolean isRequestLayoutBlocked = false;
	private boolean isActive = true;

	public OurImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OurImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OurImageView(Context context) {
		this(context, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			// Nothing is drawn while isActive is false.
			if (!isActive) return;
		}
		super.onDraw(canvas);
	}

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            reset();
        } else {
            setImageDrawable(new FastBitmapDrawable(bm));
        }
    }

	@Override
	public void setImageDrawable(Drawable drawable) {
		synchronized (this) {
			// Blocks any layout request the base setter issues, so swapping an image skips a
			// layout pass; as a result the view keeps its size even when the new image has other
			// dimensions.
			isRequestLayoutBlocked = true;
		}
		super.setImageDrawable(drawable);
		synchronized (this) {
			isRequestLayoutBlocked = false;
		}
	}

	@Override
	public void requestLayout() {
		boolean ok;
		synchronized (this) {
			ok = !isRequestLayoutBlocked;
		}
		if (ok) {
			super.requestLayout();
		}
	}

	/**
	 * Detaches and recycles the current bitmap, so callers must not use that bitmap anywhere
	 * afterwards. Other drawable types are only detached.
	 */
	public void reset() {
		synchronized (this) {
			Drawable drawable = getDrawable();
			if (drawable != null) {
				setImageDrawable(null);
				drawable.setCallback(null);
				Bitmap bm = null;
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					bm = bd.getBitmap();
				} else if (drawable instanceof FastBitmapDrawable) {
					FastBitmapDrawable fbd = (FastBitmapDrawable) drawable;
					bm = fbd.getBitmap();
				}
				if (bm != null) bm.recycle();
			}
		}
	}

	public interface ImageStatusListener {
		public void onImageStatusChanged();
	}
}
