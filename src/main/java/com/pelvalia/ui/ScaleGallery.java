package com.pelvalia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelvalia.R;

/**
 * A Gallery whose items are scaled and faded based on their distance to the
 * center.
 * 
 */
public class ScaleGallery extends Gallery {

    private static final int DEFAULT_SELECTED_WIDTH = 100;
    private static final int DEFAULT_SELECTED_HEIGHT = 100;
    private static final int DEFAULT_UNSELECTED_ALPHA = 255;

    /**
     * These fields are overwritten by the XML attributes in the constructor. The defaults apply
     * only when an attribute is absent.
     */
    private int mSelectedHeight = DEFAULT_SELECTED_HEIGHT;
    private int mSelectedWidth = DEFAULT_SELECTED_WIDTH;
    private int mUnselectedAlpha = DEFAULT_UNSELECTED_ALPHA;

    private final Rect viewRect = new Rect();
    private final Point viewOffset = new Point();

    public ScaleGallery(Context context) {
        this(context, null);
    }

    public ScaleGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Let's check if there are any other options set in the XML file (image
        // size for the selected image and alpha value for the unselected ones)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaleGallery,
                defStyle, 0);

        // index 0: selected height
        mSelectedHeight = a.getDimensionPixelSize(
                0,
                DEFAULT_SELECTED_HEIGHT);

        // index 1: selected width
        mSelectedWidth = a.getDimensionPixelSize(
                1,
                DEFAULT_SELECTED_WIDTH);

        // index 2: unselected alpha
        mUnselectedAlpha = a.getInt(2,
                DEFAULT_UNSELECTED_ALPHA);

        // The TypedArray must be recycled once all reads are finished. Reading from it after this
        // call is not allowed.
        a.recycle();
    }

    /**
     * Sets the size to use for the selected item. These values will be used as
     * the basis for determining the image size for the children.
     * 
     * @param width
     *            the width of the selected item
     * @param height
     *            the height of the selected item
     */
    public void setSelectedSize(int width, int height) {
        // The minimum size also follows the selected size, so the gallery cannot be laid out
        // smaller than one full-size item.
        setMinimumHeight(height);
        setMinimumWidth(width);
        mSelectedWidth = width;
        mSelectedHeight = height;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Child indices are relative to the first visible adapter position, hence the subtraction
        // in getChildAt.
        final int firstVisiblePosition = getFirstVisiblePosition();
        final int lastVisiblePosition = getLastVisiblePosition();

        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            // Assumes every child is an ImageView. Any other child type throws ClassCastException.
            ImageView child = (ImageView) getChildAt(i - firstVisiblePosition);

            if (child != null) {
                Drawable d = child.getDrawable();
                if (d != null) {

                    // Both outputs are reset because getChildVisibleRect fills them in and they
                    // are reused across children.
                    viewRect.setEmpty();
					viewOffset.set(0, 0);
                    
                    // Drawables are painted directly onto this canvas and super.dispatchDraw is
                    // never called, so children are shown only through this loop.
                    getChildVisibleRect(child, viewRect, viewOffset);

                    // Must run before the visibility check. It overwrites viewRect with the scaled
                    // rect centred at x, and that check tests the new rect.
                    int alphaToSet = _getOffsetValues(viewOffset.x + (mSelectedWidth / 2), viewRect);

                    if (viewRect.height() <= 0 || viewRect.right <= 0
                            || viewRect.left >= getWidth()
                            || viewRect.width() <= 0) {
                        // Viewport clipped by parents positions
                        // top, left, right can be negative.
                        // scrolling/animation in progress
                        continue;
                    }

                    d.setAlpha(alphaToSet);
                    d.setBounds(viewRect);
                    d.draw(canvas);
                }
            }
        }
    }

    /**
     * Writes the scaled item rect into rect and returns the alpha for horizontal position x. Items
     * are centred vertically. The distance ratio is not clamped, so x beyond an edge gives a scale
     * below 0.75 and an alpha below mUnselectedAlpha. A zero width gives a non-finite ratio.
     */
    private int _getOffsetValues(int x, Rect rect) {
        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;

        // Get distance to the center
        int centerDistance = Math.abs(x - halfWidth);
        float percentageFromCenter = centerDistance / (float) halfWidth;

        // Get scale from 1.0 to 0.75 (from center to edge)
        float scale = getScale(percentageFromCenter);

        // The shift by 1 halves the value, giving a half-extent. For example, width 100 at scale
        // 0.875 gives 87, which shifts to 43.
        int newWidth = ((int) (mSelectedWidth * scale)) >> 1;
        int newHeight = ((int) (mSelectedHeight * scale)) >> 1;

        if (rect == null) {
            rect = new Rect();
        }
        
        rect.set(x - newWidth, halfHeight - newHeight, x + newWidth, halfHeight + newHeight);

        // Get additional alpha from (255 - unselected alpha) to 0 (center to edge)
        int alpha = getAlpha(percentageFromCenter);

        // Return the alpha value for the current position
        int finalAlpha = (int) (mUnselectedAlpha + alpha);

        return finalAlpha;
    }

    /**
     * Gets the scale value for the given percentage to the center
     * 
     * @param percentageToCenter
     *            the percentage from the center of the Gallery. 0.0 being in
     *            the center, 1.0 being at the side of the Gallery.
     * @return a value between 1.0 (no scale) and 0.75 (75% scale)
     */
    protected float getScale(float percentageToCenter) {
        return 1.0f - 0.25f * percentageToCenter;
    }

    /**
     * Gets the alpha value added to the unselected alpha for the given
     * percentage to the center
     * 
     * @param percentageToCenter
     *            the percentage from the center of the Gallery. 0.0 being in
     *            the center, 1.0 being at the side of the Gallery.
     * @return a value between (255 - unselected alpha) at the center and 0 at
     *         the side
     */
    protected int getAlpha(float percentageToCenter) {
        return (int) ((255 - mUnselectedAlpha) * (1.0f - percentageToCenter));
    }
}
