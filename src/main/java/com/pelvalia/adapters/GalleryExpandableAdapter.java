/*
 * Feeds an expandable list with two fixed groups: app tabs and a list of categories. Tabs are
 * added as TabListItem objects and can later get a new icon by tag. Categories come in as one list
 * through setItems. getChildView builds a different row layout for each group and caches its views
 * in a holder type local to that branch. The tabs group has no title, so getGroupView gives it no
 * header.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.category.Category;
import com.pelvalia.util.Logger;

import java.util.ArrayList;

public class GalleryExpandableAdapter extends BaseExpandableListAdapter {
	
	public static final int TABS_GROUP = 0;
	public static final int CATEGORIES_GROUP = 1;
	
	private static final String TAG = Logger.generateTAG(GalleryExpandableAdapter.class);
	
	private ArrayList<Category> mItems = new ArrayList<Category>();
	private final Context mContext;
	
	private final ArrayList<TabListItem> mTabs = new ArrayList<TabListItem>();
	
	private final LayoutInflater mInflater;
	
	/**
	 * Titles indexed by TABS_GROUP and CATEGORIES_GROUP; the null entry marks the tabs group as
	 * headerless.
	 */
	private final String[] mGroups;
	
	
	public GalleryExpandableAdapter(Context ctx) {
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		
		String categoriesStr = ctx.getString(R.string.gallery_categories);
		
		mGroups = new String[] { null, categoriesStr };
		
		
	}
	
	
	/**
	 * Replaces the list reference only; no change notification is sent here.
	 */
	public void setItems(ArrayList<Category> items) {
		mItems = items;
	}
	
	public Category getItem(int position) {
		return getChild(CATEGORIES_GROUP, position);
	}

	@Override
	public Category getChild(int groupPosition, int childPosition) {
		// Reads mItems for any group. An index outside 0..size-1 returns null instead of throwing,
		// and getItem relies on this.
		return (childPosition >= 0 && mItems.size() > childPosition) ? mItems.get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Tab ids are their positions and category ids are Category.id, which keeps ids stable as
		// hasStableIds reports, provided category ids are distinct.
		return groupPosition == TABS_GROUP ? childPosition : mItems.get(childPosition).id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rv = convertView;

		if (groupPosition == TABS_GROUP) {
			class TabViewHolder {
				ImageView icon;
				TextView title;
				ImageView rightIcon;
			}
			
			TabViewHolder holder;
			// A recycled view may come from the other group, so the holder type in its tag decides
			// reuse. A category row reaching here is replaced by a freshly inflated tab row.
			if (convertView != null && convertView.getTag() instanceof TabViewHolder) {
				rv = convertView;
				holder = (TabViewHolder) rv.getTag();
			} else {
				rv = mInflater.inflate(R.layout.tab_list_item, null);
				holder = new TabViewHolder();
				
				holder.icon = (ImageView) rv.findViewById(R.id.icon);
				holder.title = (TextView) rv.findViewById(R.id.title);
				holder.rightIcon = (ImageView) rv.findViewById(R.id.right_icon);
				holder.rightIcon.setVisibility(View.VISIBLE);
				
				rv.setBackgroundResource(R.drawable.layer_important_background);
				
				rv.setTag(holder);
			}
			
			TabListItem item = mTabs.get(childPosition);
			 
			// A bitmap, set by updateTab or the second TabListItem constructor, wins over a
			// resource id. With neither, resource 0 clears the image.
			if (item.icon != null) {
				holder.icon.setImageBitmap(item.icon);
			} else if (item.iconId != -1) {
				holder.icon.setImageResource(item.iconId);	
			} else {
				holder.icon.setImageResource(0);	
			}
			
			if (item.title != null) {
				holder.title.setText(item.title);
			} else if (item.titleId != -1) {
				holder.title.setText(item.titleId);
			} else {
				holder.title.setText((String) null);
			}
			
			
		} else if (groupPosition == CATEGORIES_GROUP) {
			class CategoryViewHolder {
				TextView title;
				TextView count;
			}
			
			CategoryViewHolder holder;
			if (convertView != null && convertView.getTag() instanceof CategoryViewHolder) {
				rv = convertView;
				holder = (CategoryViewHolder) rv.getTag();
			} else {
				rv = mInflater.inflate(R.layout.category_child_list_item, null);
				holder = new CategoryViewHolder();
				
				holder.title = (TextView) rv.findViewById(R.id.categoryTitle);
				holder.count = (TextView) rv.findViewById(R.id.categoryCount);
				rv.setTag(holder);
			}
			Category c = mItems.get(childPosition);
			holder.title.setText(c.name);
			// Integer.toString is needed because TextView.setText(int) treats its argument as a
			// string resource id.
			holder.count.setText(Integer.toString(c.count));
			
		}
		
		return rv;
	}

	/**
	 * Only categories are counted, so an adapter with tabs but no categories reports empty.
	 */
	@Override
	public boolean isEmpty() {
		return mItems.isEmpty();
	}
	
	public int getItemsCount() {
		return mItems.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupPosition == TABS_GROUP ? mTabs.size() : getItemsCount();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return mGroups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		View rv = null;
		
		String group = getGroup(groupPosition);
		
		// A null title or a group with no children gets a bare View, so no heading appears above
		// the tabs or above an empty category list.
		if (group == null) {
			rv = new View(mContext);
		} else {
			if (getChildrenCount(groupPosition) == 0) {
				rv = new View(mContext);
			} else {
				TextView headerTextView = (TextView) mInflater.inflate(R.layout.list_expandable_group, null);
				rv = headerTextView;
				headerTextView.setText(getGroup(groupPosition));
			}
		}
		
		return rv;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void addTab(TabListItem tab) {
		mTabs.add(tab);
	}
	
	public void addTab(String tag, int iconId, int title, Class<?> intent) {
		mTabs.add(new TabListItem(tag, iconId, title, intent));
	}
	
	
    public TabListItem getTab(int position) {
    	return mTabs.get(position);
    }
    
    
    /**
     * Sets the icon of the first tab whose tag matches and redraws the list; an unknown tag
     * changes nothing.
     */
    public void updateTab(String tag, Bitmap bm) {
    	int count = mTabs.size();
    	for (int i = 0; i < count; ++i) {
    		TabListItem t = mTabs.get(i);
    		if (t.tag.equals(tag)) {
    			t.icon = bm;
    			notifyDataSetChanged();
    			break;
    		}
    	}
    }
    
    
    public void clearTabs() {
    	mTabs.clear();
    }
    
    
	/**
	 * One tab row. Fields a constructor leaves unset keep -1 or null, and getChildView checks
	 * these values to choose the icon and title source.
	 */
	public static class TabListItem {
		public String tag;
		public Bitmap icon;
		public int iconId = -1;
		public String title;
		public int titleId = -1;
		public Class<?> intentClass;
		public Bundle extrasBundle;
		
		public TabListItem(String pTag, int pIconId, int pTitleId, Class<?> pIntentClass) {
			this.tag = pTag;
			this.iconId = pIconId;
			this.titleId = pTitleId;
			this.intentClass = pIntentClass;
		}
		
		public TabListItem(String pTag, Bitmap pIcon, String pTitle, Class<?> pIntentClass, Bundle pExtras) {
			this.tag = pTag;
			this.icon = pIcon;
			this.title = pTitle;
			this.intentClass = pIntentClass;
			this.extrasBundle = pExtras;
		}
		
	}
}
