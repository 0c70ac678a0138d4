/*
 * Stacks a tab strip above a subsection panel in one vertical layout, with the panel hidden at
 * first. After each child draw pass, if the panel holds any child views, its background drawable
 * takes the drawable state of the selected tab view, so that tab's styling carries over to the
 * panel. Subsection change listeners go straight to the panel.
 */
package com.pelvalia.ui.smarttab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvalia.ui.SubsectionWidget;

import java.util.ArrayList;

public class SmartTabSubsectionWidget extends LinearLayout {
    
    private SmartTabWidget mTabWidget;
    private SubsectionWidget mSubSection;
    private ArrayList<Integer> mSubSectionLists;
    
    public SmartTabSubsectionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setOrientation(LinearLayout.VERTICAL);

        mTabWidget = new SmartTabWidget(context, attrs);
        mSubSection = new SubsectionWidget(context);
        
        // Don't show the subsection at the beginning
        mSubSection.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, so the panel is pulled up two pixels to overlap the bottom edge
        // of the tab strip.
        params.topMargin = -2;
        
        addView(mTabWidget);
        addView(mSubSection, params);
    }
    
    public SmartTabSubsectionWidget(Context context) {
        this(context, null);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        if (hasSubSection()) {
            Drawable d = mSubSection.getBackground();
            if (d != null) {
                // Assumes getCurrentTab names an existing child; otherwise currentTabView is null
                // here.
                View currentTabView = mTabWidget.getChildAt(mTabWidget.getCurrentTab());
                d.setState(currentTabView.getDrawableState());
            }
        }
    }
    
    /** Returns true if this widget is displaying a subsection. */
    public boolean hasSubSection() {
        // Checks children rather than visibility, so a panel still GONE but holding children
        // counts as present.
        return mSubSection.getChildCount() > 0;
    }
    
    public SmartTabWidget getTabWidget() {
        return mTabWidget;
    }
    
    public SubsectionWidget getSubsectionWidget() {
        return mSubSection;
    }
    
    public ArrayList<Integer> getSubsectionList() {
        return mSubSectionLists;
    }
    
    public void setOnSubsectionChangeListener(SubsectionWidget.OnSubsectionChangeListener l) {
        mSubSection.setListener(l);
    }
}
