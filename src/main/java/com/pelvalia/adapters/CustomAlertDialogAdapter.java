/*
 * Shows a fixed list of dialog entries, each with a label and an icon given as resource ids, and
 * reuses rows through a tagged holder.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.R;

import java.util.ArrayList;

public class CustomAlertDialogAdapter extends BaseAdapter
{
    private ArrayList<CustomAlertDialogItem> mItems;

    private LayoutInflater mInflater;

    public CustomAlertDialogAdapter(final Context context, final ArrayList<CustomAlertDialogItem> items)
    {
        this.mItems = items;
        this.mInflater = LayoutInflater.from(context);
    }

    public View getView(final int position, View view, final ViewGroup parent)
    {
        final ItemViewHolder itemViewHolder;
        if (view == null || view.getTag() == null)
        {
            view = mInflater.inflate(R.layout.custom_alert_dialog_layout, parent, false);
            itemViewHolder = new ItemViewHolder();
            itemViewHolder.itemLabel = (TextView) view.findViewById(R.id.text_item);
            itemViewHolder.itemIcon = (ImageView) view.findViewById(R.id.icon_item);
            view.setTag(itemViewHolder);
        }
        else
        {
            itemViewHolder = (ItemViewHolder) view.getTag();
        }

        // The label and icon are set on every call, so a recycled row never keeps the previous
        // entry's content.
        final CustomAlertDialogItem item = getItem(position);
        itemViewHolder.itemLabel.setText(item.nameResId);
        itemViewHolder.itemIcon.setImageResource(item.drawableResId);

        return view;
    }

    public int getCount()
    {
        return mItems.size();
    }

    public CustomAlertDialogItem getItem(final int position)
    {
        return mItems.get(position);
    }

    /**
     * Returns the item's own id rather than its position, so ids stay with their items.
     */
    public long getItemId(final int position)
    {
        return getItem(position).id;
    }

    private static class ItemViewHolder
    {
        public TextView itemLabel;
        public ImageView itemIcon;
    }

    /**
     * nameResId and drawableResId are resource ids, passed to setText and setImageResource.
     */
    public static class CustomAlertDialogItem
    {
        public int id;
        public int nameResId;
        public int drawableResId;

        public CustomAlertDialogItem(final int id, final int nameResId, final int drawableResId)
        {
            this.id = id;
            this.nameResId = nameResId;
            this.drawableResId = drawableResId;
        }
    }
}
