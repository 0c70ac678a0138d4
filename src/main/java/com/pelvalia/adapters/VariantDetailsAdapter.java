/*
 * Shows VariantItem entries as list rows, each row being either one variant's details or a
 * load-more row. An item whose name is null stands for the load-more row; addPendingItem,
 * removePendingItem and hasPendingItem manage that row by looking only at the last item. getView
 * reuses recycled rows through a ViewHolder tag and switches between the two layouts. It also tags
 * the click areas with the item, so the shared listeners can find which variant was chosen, and
 * icons come from the app's image cache.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.variants.VariantItem;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class VariantDetailsAdapter extends ArrayAdapter<VariantItem> {
    
    private static final String TAG = Logger.generateTAG(VariantDetailsAdapter.class);
    
    private ImageCache mImageCache;
    private LayoutInflater mInflater;
    
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    
    private static class ViewHolder {
        View loadMoreLayout;
        View detailsLayout;
        
        ImageView icon;
        ImageView actionIcon;
        TextView publisher;
        TextView title;
        TextView shortDesc;
        View infoArea;
        View actionArea;
        ProgressBar progress;

        /**
         * Shows the given view and hides whichever of the two layouts it is not.
         */
        public void setVisibility(View visibleView) {
            if (visibleView != loadMoreLayout) {
                loadMoreLayout.setVisibility(View.GONE);
            }
            if (visibleView != detailsLayout) {
                detailsLayout.setVisibility(View.GONE);
            }
            visibleView.setVisibility(View.VISIBLE);
        }
    }

    public VariantDetailsAdapter(Context context) {
        // Resource id 0 and an empty list, because getView inflates its own layout and items
        // arrive later through add.
        super(context, 0, new ArrayList<VariantItem>());
        
        mInflater = LayoutInflater.from(context);
        mImageCache = App.getImageCache();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row without a ViewHolder tag is discarded and a fresh layout is inflated.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.variant_list_item, null);
        
            holder = new ViewHolder();
            holder.loadMoreLayout = convertView.findViewById(R.id.loadMoreLayout);
            holder.detailsLayout = convertView.findViewById(R.id.detailsLayout);
            holder.icon = (ImageView) convertView.findViewById(R.id.layer_list_icon);
            holder.actionIcon = (ImageView) convertView.findViewById(R.id.launchAction);
            holder.publisher = (TextView) convertView.findViewById(R.id.layer_list_publisher);
            holder.title = (TextView) convertView.findViewById(R.id.layer_list_title);
            holder.shortDesc = (TextView) convertView.findViewById(R.id.layer_list_desc);
            holder.progress = (ProgressBar) convertView.findViewById(android.R.id.progress);
            holder.infoArea = convertView.findViewById(R.id.info_area);
            holder.actionArea = convertView.findViewById(R.id.launchArea);
        	holder.actionIcon.setImageResource(R.drawable.action_launch);

            // Listeners are read only when a row is created, so they must be set before the list
            // first asks for views; earlier rows keep whatever was set then, including null.
            holder.infoArea.setOnClickListener(mClickListener);
            holder.infoArea.setOnLongClickListener(mLongClickListener);
            holder.actionArea.setOnClickListener(mClickListener);
            holder.actionArea.setFocusable(false);
            holder.infoArea.setFocusable(false);
            holder.actionArea.setClickable(false);
            holder.infoArea.setClickable(false);
            convertView.setClickable(false);
            convertView.setOnClickListener(mClickListener);
            convertView.setTag(holder);
        }
        
        VariantItem item = getItem(position);
        // Clearing the tags lets a listener see that no variant is attached to the load-more row.
        if (item.name == null) {
            holder.setVisibility(holder.loadMoreLayout);
            holder.infoArea.setTag(null);
            holder.actionArea.setTag(null);
        } else {
            holder.infoArea.setTag(item);
            holder.actionArea.setTag(item);
            
            holder.setVisibility(holder.detailsLayout);
            holder.publisher.setText(item.publisher);
            holder.title.setText(item.title);
            holder.shortDesc.setText(item.shortDescription);
            // The cache is asked for the variant's icon.png by item name, with the progress bar
            // passed along with the image view.
            mImageCache.setLayerImageBitmap(item.name, "icon.png", holder.icon, holder.progress);
        }
        
        return convertView;
    }
    
    /**
     * An empty list returns false; otherwise only the last item's name is tested for null.
     */
    public boolean hasPendingItem() {
        int count = getCount();
        if (count == 0) {
            return false;
        } else {
            VariantItem item = getItem(count - 1);
            return item.name == null;
        }
    }
    
    /**
     * Appends a load-more item only when the last item is not already one, so repeated calls add
     * at most one.
     */
    public void addPendingItem() {
        if (!hasPendingItem()) {
            add(new VariantItem());
        }
    }
    
    /**
     * Does nothing unless the last item has a null name, and then removes only that last item.
     */
    public void removePendingItem() {
        if (hasPendingItem()) {
            VariantItem item = getItem(getCount() - 1);
            remove(item);
        }
    }

    public View.OnClickListener getClickListener() {
        return mClickListener;
    }

    public void setClickListener(final View.OnClickListener listener) {
        mClickListener = listener;
    }

    public View.OnLongClickListener getLongClickListener() {
        return mLongClickListener;
    }

    public void setLongClickListener(final View.OnLongClickListener listener) {
        mLongClickListener = listener;
    }
}
