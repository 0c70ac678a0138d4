/*
 * Builds a vertical menu of POI action buttons in at most two rows of three, each button an icon
 * and a two-line label whose click is sent to the registered listener. constructMenu drops
 * auto-trigger-only actions that are out of range or belong to poiType 4. It then appends optional
 * info and take-me-there entries and fills the rows, giving last-row buttons left, right or
 * left-right backgrounds. When items overflow, the sixth slot shows a "more" entry. The row count
 * is published in GLBiwArrow.BIW_MENU_ROWS_SHOWING, which clear sets back to 0.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.core.GLBiwArrow;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;

public class ActionsMenu extends LinearLayout {
    private static final String TAG = "ActionsMenu";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    private static final int MAX_ITEMS = 6;
    /**
     * These type values are drawable ids that getView passes straight to setBackgroundResource.
     */
    private static final int TYPE_RIGHT = R.drawable.biw_menu_r_x;
    private static final int TYPE_LEFT = R.drawable.biw_menu_l_x;
    private static final int TYPE_NORMAL = R.drawable.biw_menu_n_x;
    private static final int TYPE_LEFT_RIGHT = R.drawable.biw_menu_lr_x;

    private final Context mContext;

    /**
     * Values in dp converted to pixels: with a density of 2.0 the height is 84 px and the icon
     * padding 8 px.
     */
    private final int MENU_HEIGHT;
    private final int MENU_ICON_PADDING;

    private ActionsMenuListener mListener;

    public ActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        final float mScaleFactor = context.getResources().getDisplayMetrics().density;
        MENU_HEIGHT = (int) (42f * mScaleFactor);
        MENU_ICON_PADDING = (int) (4f * mScaleFactor);

        setOrientation(VERTICAL);
    }

    public void setListener(ActionsMenuListener listener) {
        mListener = listener;
    }

    public void clear() {
        removeAllViews();
        setVisibility(GONE);
        GLBiwArrow.BIW_MENU_ROWS_SHOWING = 0;
    }

    /**
     * Old views are removed first. On a null POI or zero items it returns early, so visibility and
     * BIW_MENU_ROWS_SHOWING keep their earlier values.
     */
    public void constructMenu(final POI poi, final Layer20 layer, boolean addInfoAction) {
        removeAllViews();

        if (poi == null) {
            return;
        }

        // Starts true when no info entry is wanted, so the info branch below never fires.
        boolean infoWasAdded = !addInfoAction;
        boolean addTakeMeThere = shouldAddTakeMeThere(poi, layer);
        int specialActionsCount = addInfoAction ? 1 : 0;
        specialActionsCount += addTakeMeThere ? 1 : 0;

        final int actionsLength = poi.actions != null ? poi.actions.length : 0;

        // Iterate through the actions to determine if there are any actions to be ignored
        int ignoreCount = 0;
        for (int index = 0; index < actionsLength; index++) {
            final PoiAction action = poi.actions[index];
            boolean autoTriggerOnly = false;

            // An auto-trigger-only action is hidden when the POI is beyond its trigger range or is
            // poiType 4. The same test is repeated when the rows are filled.
            if (action.autoTriggerOnly
                    && ((poi.translatedGeodistance > action.autoTriggerRange) ||
                            (poi.poiType == 4))) {
                autoTriggerOnly = true;
            }

            if (autoTriggerOnly) {
                ignoreCount ++;
            }
        }

        // For example, 5 actions with 1 hidden, plus info and take-me-there, give 5 + 2 - 1 = 6.
        final int totalItems = actionsLength + specialActionsCount - ignoreCount;

        if(totalItems == 0) {
            return;
        }

        // The rows are ceil(total / 3), capped at 2. For example, 3 items give 1 row, 4 give 2,
        // and 8 would give 3 but get 2.
        final LinearLayout[] children = new LinearLayout[Math.min((totalItems - 1) / 3 + 1, 2)];
        GLBiwArrow.BIW_MENU_ROWS_SHOWING = children.length;
        // Each row fills the slots from start up to, but not including, end.
        int index = 0, row, start = 0, end = Math.min(totalItems, 3);
        int ignoreIndex = 0;

        for (row = 0; row < children.length; row++) {
            final boolean lastRow = children.length - 1 == row;

            final LinearLayout horizontalLayout = new LinearLayout(mContext);
            horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            children[row] = horizontalLayout;

            for (index = start; index < end; index++) {

                if (index - start > 0) {
                    horizontalLayout.addView(getVerticalSeparator()); // the vertical
                    // separators
                }

                int backgroundType = TYPE_NORMAL;

                if (lastRow) {
                    // Only the last row gets edge backgrounds: a lone item gets left-right, the
                    // first gets left and the last gets right. Items in the middle, and every item
                    // in the first row of two, stay normal.
                    if (totalItems == 1 || start == end - 1) {
                        backgroundType = TYPE_LEFT_RIGHT;
                    } else if (index == start) {
                        backgroundType = TYPE_LEFT;
                    } else if (index == end - 1) {
                        backgroundType = TYPE_RIGHT;
                    }
                }

                // if reach max items left' space, we add more button
                if (index == 5 && index < totalItems - 1) {
                    final PoiAction more = PoiAction.getMoreAction();
                    horizontalLayout.addView(getView(poi, more, layer, TYPE_RIGHT));
                    break;
                }

                // Slots below the visible-action count are filled from poi.actions. ignoreIndex
                // persists across slots, so each search resumes past the hidden actions already
                // skipped. For example, with actions [A, hidden B, C], slot 0 gets A and slot 1
                // skips B and gets C.
                if (index < actionsLength - ignoreCount) {
                    // select the next valid action
                    PoiAction orignalAction = null;
                    boolean isValidActionFound = false;

                    while (isValidActionFound == false) {
                        orignalAction = poi.actions[index + ignoreIndex];
                        boolean autoTriggerOnly = false;

                        if (orignalAction.autoTriggerOnly && ((poi.translatedGeodistance > orignalAction.autoTriggerRange)
                                || (poi.poiType == 4))) {
                            autoTriggerOnly = true;
                        }

                        // if the current action is not an 'auto trigger only', process it
                        if (autoTriggerOnly == false) {
                            isValidActionFound = true;
                        } else {
                            // increase ignoreIndex and try again
                            ignoreIndex++;
                        }
                    }
                    horizontalLayout.addView(getView(poi, orignalAction, layer, backgroundType));
                } else if (!infoWasAdded) {
                    horizontalLayout.addView(getView(poi, PoiAction.getInfoAction(), layer, backgroundType));
                    infoWasAdded = true;
                } else if (addTakeMeThere) {
                    // Take-me-there ignores the computed background: it is left-right when alone
                    // in its row and right otherwise.
                    horizontalLayout.addView(getView(poi, PoiAction.getGetThereAction(), layer, index == start ? TYPE_LEFT_RIGHT : TYPE_RIGHT));
                    break;
                }
            }
            start = end;
            // The range moves on by up to 3. For example, 5 items give row 0 slots 0–2 and row 1
            // slots 3–4.
            end += Math.min(totalItems - end, 3);
        }

        // finally, do the adding of views
        for (int i = 0; i < children.length; i++) {
            addView(getHorizontalSeparator());
            addView(children[i]);
        }

        setVisibility(VISIBLE);
    }

    private boolean shouldAddTakeMeThere (POI poi, Layer20 layer) {
        // Shown only for poiType 3, and only when there is no layer or the layer allows it.
        return ((layer == null || layer.showTakeMeThere)
                && poi.poiType == 3);
    }

    private View getVerticalSeparator() {
        final View divider = new View(mContext);
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Color.GRAY);
        return divider;
    }

    private View getHorizontalSeparator() {
        final View divider = new View(mContext);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundResource(R.drawable.divider_horizontal_bright);
        return divider;
    }

    private View getView(final POI poi, final PoiAction item, final Layer20 layer, int type) {
        final LinearLayout layout = new LinearLayout(mContext);
        // A width of 0 with weight 1 makes the buttons in a row share its width equally.
        layout.setLayoutParams(new LinearLayout.LayoutParams(0,
                MENU_HEIGHT, 1));
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundResource(type);
        layout.setClickable(true);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the menu is built still
                // receives clicks.
                if (mListener != null) {
                    mListener.onAction(poi, item, layer);
                }
            }
        });

        final ImageView image = new ImageView(mContext);
        image.setScaleType(ScaleType.CENTER);
        // The icon is looked up in PoiAction.ICONS by the action's activityType.
        image.setImageResource(PoiAction.ICONS[item.activityType]);
        image.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        image.setPadding(MENU_ICON_PADDING, MENU_ICON_PADDING, MENU_ICON_PADDING, MENU_ICON_PADDING);

        final TextView text = new TextView(mContext);
        text.setText(item.label);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        text.setTextColor(Color.BLACK);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);

        layout.addView(image);
        layout.addView(text);
        return layout;
    }

    /**
     * Receives the POI, the clicked action and the layer passed to constructMenu.
     */
    public interface ActionsMenuListener {
        public void onAction(POI poi, PoiAction item, Layer20 layer);
    }
}
