/*
 * A navigation-bar button that opens a popup menu below itself and closes it again on the next
 * click, but only once a handler is set. On opening, the handler fills a fresh root menu, and the
 * button registers itself as that menu's click and state listener. It then forwards chosen item
 * ids and hide events back to the handler. mMenu holds the open menu and the selected state
 * mirrors it; every hide path clears mMenu so the next click builds a new one.
 */
package com.pelvalia.ui.popupmenu;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalia.R;
import com.pelvalia.ui.navigationbar.NavigationBarButton;

public class PopupButton extends NavigationBarButton implements PopupMenu.PopupMenuClickListener,
                                                                PopupMenu.PopupMenuStateListener,
                                                                View.OnClickListener {
    public interface PopupMenuHandler {
        public void preparePopupMenu(PopupButton v, PopupMenu.Menu menu);
        public void onPopupMenuClick(PopupButton button, int id);
        public void onHidePopupMenu(PopupButton v);
    }
    
    /**
     * Screen rectangle of the button, captured on each open. Its bottom positions the menu, and it
     * is later tested against outside touches.
     */
    private Rect mViewRect = new Rect();

    private PopupMenuHandler mHandler;
    private PopupMenu mMenu;
    
    public PopupButton(final Context context, int image, int text, int bgImage) {
        super(context, image, text, bgImage);
        
        setOnClickListener(this);
        
        setFocusable(true);
        
        // -1 means no background image was given, so the popup-button background is used instead.
        if (bgImage == -1) {
            setBackgroundResource(R.drawable.navigation_bar_popup_button_x);
        }
    }


    public PopupMenuHandler getPopupMenuHandler() {
        return mHandler;
    }


    public void setPopupMenuHandler(PopupMenuHandler handler) {
        mHandler = handler;
    }

    @Override
    protected void onDetachedFromWindow() {
        // cancel goes through the menu's state listener, this button, before the reference is
        // dropped, so the dialog does not outlive the button's window.
        if (mMenu != null) {
            mMenu.cancel();
            mMenu = null;
        }
        
        super.onDetachedFromWindow();
    }

    @Override
    public void onPopupMenuItem(int id) {
        if (mHandler != null) {
            mHandler.onPopupMenuClick(this, id);
        }
    }

    @Override
    public void onClick(View v) {
        if (mHandler != null) {
            
            // dismiss, unlike the overridden cancel, skips onPopupMenuHide, so the handler is told
            // about the hide directly here.
            if (mMenu != null) {
                mMenu.dismiss();
                mMenu = null;
                
                setSelected(false);
                
                mHandler.onHidePopupMenu(this);
                
            } else {
                
                getGlobalVisibleRect(mViewRect);

                // The root node itself is never shown; only the children the handler adds become
                // rows.
                final PopupMenu.Menu menuRoot = new PopupMenu.Menu(-1, 0, "root");
                
                mHandler.preparePopupMenu(this, menuRoot);
                mMenu = new PopupMenu(getContext(), menuRoot, mViewRect.bottom);
                mMenu.setClickListener(this);
                mMenu.setStateListener(this);
                mMenu.show();
                
                setSelected(true);
                
            }
        }
    }

    @Override
    public void onPopupMenuHide() {
        setSelected(false);
        
        mHandler.onHidePopupMenu(this);
        mMenu = null;
    }

    @Override
    public void onPopupMenuOutClick(MotionEvent event) {
        setSelected(false);
        
        if (mMenu != null) {
            mMenu.dismiss();
        }
        
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // When the outside touch lands on the button itself, mMenu is kept and nothing is
        // reported. The click that follows then takes the close branch, reports the hide once and
        // does not reopen the menu.
        if (!mViewRect.contains(x, y)) {
            mHandler.onHidePopupMenu(this);
            mMenu = null;
        }
    }
    
}
