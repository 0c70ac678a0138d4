/*
 * A full-width translucent dialog that shows the direct children of a Menu tree as icon-and-text
 * rows, starting at a given screen y, with a dimmed strip below them. Callers build a root Menu,
 * add items, pass it to the constructor, set both listeners and call show. Picking a row reports
 * its id to the click listener and then cancels. Cancelling from a row, the back key or the dim
 * strip first tells the state listener that the menu is hiding. Touches outside the window go to
 * the state listener's out-click method.
 */
package com.pelvalia.ui.popupmenu;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;

import java.util.ArrayList;

public class PopupMenu extends Dialog {
    public interface PopupMenuClickListener {
        public void onPopupMenuItem(int id);
    }

    public interface PopupMenuStateListener {
        public void onPopupMenuOutClick(MotionEvent event);
        public void onPopupMenuHide();
    }
    
    /**
     * A menu node holding the id reported on click, an icon given as either a resource id or a
     * bitmap, a label and its child items. The int constructor leaves mIcon null and the bitmap
     * constructor sets mIconRes to -1; assingIcon relies on that to tell which icon is set.
     */
    public static class Menu {
        private final String mText;
        private final ArrayList<Menu> mSubMenu;
        private final int mId;
        private final int mIconRes;
        private final Bitmap mIcon;
        
        public Menu(int id, int icon, String text) {
            mId = id;
            mIconRes = icon;
            mIcon = null;
            mText = text;
                    
            mSubMenu = new ArrayList<PopupMenu.Menu>();
        }
        
        public Menu(int id, Bitmap icon, String text) {
            mId = id;
            mIconRes = -1;
            mIcon = icon;
            mText = text;
                    
            mSubMenu = new ArrayList<PopupMenu.Menu>();
        }
        
        /**
         * Creates the child, appends it in display order and returns it, so callers can add items
         * under it in turn.
         */
        public Menu add(int id,  int icon, String text) {
            final Menu result = new Menu(id, icon, text);
            mSubMenu.add(result);
            return result;
        }
        
        public Menu add(int id,  Bitmap icon, String text) {
            final Menu result = new Menu(id, icon, text);
            mSubMenu.add(result);
            return result;
        }
        
        public void assingIcon(ImageView viewIcon) {
            // A bitmap node has mIconRes -1. If its bitmap is also null, the view keeps whatever
            // image it already had.
            if (mIconRes != -1) {
                viewIcon.setImageResource(mIconRes);
            } else if (mIcon != null) {
                viewIcon.setImageBitmap(mIcon);
            }
        }
    }

    /**
     * Icon edge in pixels, 32 scaled by App.DENSITY; for example, a density of 1.5 gives 48.
     */
    private static final int MENU_ICON_SIZE = (int) (32 * App.DENSITY); // 32x32
    
    private final ColorStateList mTextColor;
    
    private PopupMenuClickListener mClickListener;
    private PopupMenuStateListener mStateListener;
    
    public PopupMenu(Context context, Menu menu, int bottom) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        // One color state list shared by every row label, so text color can change with the row's
        // pressed or focused state.
        mTextColor = context.getResources().getColorStateList(R.color.popup_menu_item_text);
        
        final LinearLayout viewNew = new LinearLayout(context);
        viewNew.setOrientation(LinearLayout.VERTICAL);
        viewNew.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        final LinearLayout viewContent = _createContentView(context);
        final View viewBottom = _createBottomView(context);
        viewNew.addView(viewContent);
        viewNew.addView(viewBottom);
        
        // Only the root's direct children become rows; deeper levels are not rendered. The first
        // row gets its own background so the top edge can be drawn differently.
        for (int i=0;i < menu.mSubMenu.size();i++) {
            final Menu menuItem = menu.mSubMenu.get(i);
            final View v = _createMenuRow(context, menuItem);
            
            v.setBackgroundResource(i == 0 ? R.drawable.navigation_bar_menu_first : R.drawable.navigation_bar_menu_item);
            
            viewContent.addView(v);
        }
        
        
        // The status bar height is subtracted from the screen-space bottom edge to get the window
        // y. For example, bottom 120 and a height of 25 give y 95.
        _applyParams(viewNew, 0, bottom - _getStatusBarHeight(context));
    }
    
    @Override
    public void cancel() {
        if (mStateListener != null) {
            mStateListener.onPopupMenuHide();
        }
        
        super.cancel();
    }
    
    /**
     * Approximates the status bar height by the intrinsic height of a system status-bar icon.
     */
    private int _getStatusBarHeight(Context context) {
        final Drawable phoneCallIcon = context.getResources().getDrawable(android.R.drawable.stat_sys_phone_call);
        return phoneCallIcon.getIntrinsicHeight();
    }
    
    /**
     * Installs the content, then anchors the window at the top-left (x, y), full width and
     * wrapping its height. FLAG_NOT_TOUCH_MODAL lets outside touches reach the windows behind, and
     * FLAG_WATCH_OUTSIDE_TOUCH also delivers them here as ACTION_OUTSIDE.
     */
    private void _applyParams(View v, int x, int y) {
        setContentView(v);

        setCanceledOnTouchOutside(true);
        setCancelable(true);

        WindowManager.LayoutParams mParams = getWindow().getAttributes();
        mParams.height = LayoutParams.WRAP_CONTENT;
        mParams.width = LayoutParams.FILL_PARENT;
        // Assigning rather than or-ing replaces any flags the theme had set.
        mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mParams.format = PixelFormat.TRANSLUCENT;
        mParams.windowAnimations = android.R.style.Animation_Toast;
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mParams.x = x;
        mParams.y = y;

        getWindow().setAttributes((android.view.WindowManager.LayoutParams) mParams);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        
        // Outside touches are consumed and handed to the state listener. Because super is skipped,
        // Dialog's own handling of these events does not run, and closing is left to the listener.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (mStateListener != null) {
                mStateListener.onPopupMenuOutClick(ev);
            }
            
            result = true;
        } else {
            result = super.dispatchTouchEvent(ev);
        }
        
        return result;
    }

    private LinearLayout _createContentView(Context context) {
        final LinearLayout viewContent = new LinearLayout(context);
        viewContent.setOrientation(LinearLayout.VERTICAL);
        viewContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        return viewContent;
    }
    
    /**
     * Fills the window below the rows with a dim color. Any touch on it cancels the menu and is
     * consumed.
     */
    private View _createBottomView(Context context) {
        final View viewBottom = new View(context);
        viewBottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        viewBottom.setBackgroundResource(R.color.dimmer_black);
        viewBottom.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cancel();
                return true;
            }
        });
        
        return viewBottom;
    }
    
    
    /**
     * Builds one clickable, focusable row: an icon of fixed size with side margins of 5 scaled by
     * density, a bold label in the shared text colors, and the same padding all round.
     */
    private LinearLayout _createMenuRow(Context context, final Menu menu) {
        final LinearLayout result = new LinearLayout(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        result.setBackgroundResource(android.R.drawable.list_selector_background);
        result.setOrientation(LinearLayout.HORIZONTAL);

        final ImageView icon = new ImageView(context);
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(MENU_ICON_SIZE,MENU_ICON_SIZE);
        iconParams.leftMargin = iconParams.rightMargin = (int) (5 * App.DENSITY);
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ScaleType.FIT_CENTER);
        menu.assingIcon(icon);
        
        final TextView text = new TextView(context);
        text.setTextColor(mTextColor);
        text.setText(menu.mText);
        text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        final int padding = (int) (5 * App.DENSITY);
        textParams.leftMargin = padding;
        text.setLayoutParams(textParams);

        result.addView(icon);
        result.addView(text);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(padding, padding, padding, padding);
        result.setClickable(true);
        result.setFocusable(true);
        
        result.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                
                // Back on a focused row cancels, so the hide callback runs; other keys are left
                // unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancel();
                    result = true;
                }
                
                return result;
            }
        });
        
        result.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The id is reported before cancel, so the listener sees the choice before the
                // hide notification.
                if (mClickListener != null) {
                    mClickListener.onPopupMenuItem(menu.mId);
                }
                cancel();
            }
        });
        
        return result;
        
    }

    /**
     * Listener told of outside touches and of every cancel.
     */
    public PopupMenuStateListener getStateListener() {
        return mStateListener;
    }

    public void setStateListener(PopupMenuStateListener stateListener) {
        mStateListener = stateListener;
    }

    public PopupMenuClickListener getClickListener() {
        return mClickListener;
    }

    public void setClickListener(PopupMenuClickListener clickListener) {
        mClickListener = clickListener;
    }
    
}
