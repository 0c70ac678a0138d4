/*
 * Shows a list of entries, each with an icon, a title and the activity it opens. Subclasses fill
 * it in onPrepareTabList, which runs after the adapter is made and before it is attached, and can
 * change an entry later with update. A click starts the entry's activity through helper.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.adapters.GalleryExpandableAdapter.TabListItem;

/**
 * A list of entries, each opening a screen; subclasses add them in onPrepareTabList.
 */
public abstract class TabListActivity extends OurListActivity {

    private ArrayAdapter<TabListItem> mTabs;

    protected abstract void onPrepareTabList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layer_list);
        // Rows are inflated only when the list offers no view to reuse; the icon and title are set
        // again on each bind.
        mTabs = new ArrayAdapter<TabListItem>(this, R.layout.tab_list_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.tab_list_item, parent, false);
                TabListItem item = getItem(position);
                ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.iconId);
                ((TextView) view.findViewById(R.id.title)).setText(item.titleId);
                // The right icon is made visible on every row.
                view.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
                return view;
            }
        };
        // Must come after mTabs is made, because add writes to it.
        onPrepareTabList();
        setListAdapter(mTabs);
    }

    protected void add(String tag, int iconId, int titleId, Class<?> intentClass) {
        mTabs.add(new TabListItem(tag, iconId, titleId, intentClass));
    }

    /** Replaces the entry with that tag. */
    protected void update(String tag, int iconId, int titleId, Class<?> intentClass) {
        // Every entry whose tag matches is changed; if none matches, nothing changes, though the
        // list is still redrawn.
        for (int i = 0; i < mTabs.getCount(); i++) {
            if (mTabs.getItem(i).tag.equals(tag)) {
                TabListItem item = mTabs.getItem(i);
                item.iconId = iconId;
                item.titleId = titleId;
                item.intentClass = intentClass;
            }
        }
        mTabs.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Header rows are subtracted from the position: with one header, a click at position 1
        // opens entry 0.
        helper.startActivity(new Intent(this, mTabs.getItem(position - list.getHeaderViewsCount()).intentClass));
    }
}
