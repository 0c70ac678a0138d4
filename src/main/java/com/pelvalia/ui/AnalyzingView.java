/*
 * Overlay with two circles that spin in opposite directions and a progress text, hidden when
 * created. Its children come from its layout and are looked up only after it is attached. Until
 * then startAnimation just records the request, and onAttachedToWindow replays it. The caller
 * shows and hides the view itself.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.R;

public class AnalyzingView extends RelativeLayout {
    private View viewCircleRotateRight;
    private View viewCircleRotateLeft;
    private TextView viewProgressText;

    /**
     * Remembers whether the animation is wanted, so a request made before attach can be started on
     * attach.
     */
    private boolean isAnimating = false;

    public AnalyzingView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // The other constructors chain here, so every instance starts GONE.
        this.setVisibility(GONE);
    }

    public AnalyzingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AnalyzingView(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.viewCircleRotateRight = findViewById(R.id.circleRotateRight);
        this.viewCircleRotateLeft = findViewById(R.id.circleRotateLeft);
        this.viewProgressText = (TextView) findViewById(R.id.progress);

        if (this.isAnimating) {
            startAnimation();
        }
    }

    public void startAnimation() {
        this.isAnimating = true;

        // Null until attach; in that case only the flag is set.
        if (this.viewCircleRotateRight != null) {
            Context context = getContext();
            final Animation circleRotateRightAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_right);
            final Animation circleRotateLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_left);
            this.viewCircleRotateRight.startAnimation(circleRotateRightAnimation);
            this.viewCircleRotateLeft.startAnimation(circleRotateLeftAnimation);
        }
    }

    public void stopAnimation() {
        this.isAnimating = false;
        
        // Before attach the child fields are null and there is no running animation to clear.
        if (this.viewCircleRotateRight != null) {
            this.viewCircleRotateRight.clearAnimation();
            this.viewCircleRotateRight.setAnimation(null);

            this.viewCircleRotateLeft.clearAnimation();
            this.viewCircleRotateLeft.setAnimation(null);
        }
    }

    public void setText(CharSequence text) {
        // The view must be attached first, because viewProgressText is assigned in
        // onAttachedToWindow.
        this.viewProgressText.setText(text);
    }
}
