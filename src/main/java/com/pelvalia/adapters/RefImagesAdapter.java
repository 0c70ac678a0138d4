/*
 * Shows reference-image thumbnails in a gallery, where each row is an image view plus a progress
 * spinner held in a ViewHolder. getView binds the row to its item, records a weak holder-to-image
 * entry in viewsList and requests the thumbnail from the app resource manager. The reply is posted
 * to the UI thread and applied only if the row still shows that item. setImage uses the same
 * registry to push a bitmap to every live row bound to a given image.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RefImagesAdapter extends BaseAdapter {
	/**
	 * Holds a copy of the list passed in; a null list leaves the adapter empty.
	 */
	private final ArrayList<ReferenceImage> mItems = new ArrayList<ReferenceImage>();
	private final LayoutInflater mInflater;
	/**
	 * Entries hold weak references so that rows the gallery drops can be garbage-collected; both
	 * getView and setImage lock this list while walking it.
	 */
	private LinkedList<ViewEntry> viewsList = new LinkedList<ViewEntry>();
	ImageManager imgCache;
	private final static String TAG = "RefImagesAdapter";
	private static final boolean DEBUG = true;

	private class ViewEntry {
		WeakReference<ViewHolder> holder;
		ReferenceImage image;

		public ViewEntry(WeakReference<ViewHolder> holder, ReferenceImage img) {
			this.holder = holder;
			image = img;
		}
	}

	private class ViewHolder {
		public ImageView viewRefImage;
		ProgressBar progress;
		ReferenceImage boundImage;
	}

	public RefImagesAdapter(Context context, List<ReferenceImage> refImages) {
		mInflater = LayoutInflater.from(context);
		if (refImages != null) {
			mItems.addAll(refImages);
		}
		imgCache = App.getImageCache();
	}

	public int getCount() {
		return mItems.size();
	}

	public ReferenceImage getItem(int i) {
		return mItems.get(i);
	}

	/**
	 * The id is simply the position.
	 */
	public long getItemId(int i) {
		return i;
	}

	public View getView(int i, View view, ViewGroup viewgroup) {
		final ReferenceImage item = getItem(i);

		final ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.gallery_ref_item, null);

			viewHolder.viewRefImage = (ImageView) view.findViewById(R.id.refImageView);
			viewHolder.progress = (ProgressBar) view.findViewById(R.id.throbberRefImage);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Recorded before the request so that the callback can tell whether the row was rebound in
		// the meantime.
		viewHolder.boundImage = item;
		viewHolder.progress.setVisibility(View.VISIBLE);

		// Each image keeps at most one registered row: earlier entries for this item or this holder
		// are dropped before the current holder is added.
		synchronized (viewsList) {
			Iterator<ViewEntry> iterator = viewsList.iterator();
			while (iterator.hasNext()) {
				ViewEntry entry = iterator.next();
				if (entry.holder == null || entry.holder.get() == viewHolder || item.equals(entry.image)) {
					iterator.remove();
				}
			}
			viewsList.add(new ViewEntry(new WeakReference<ViewHolder>(
					viewHolder), item));
		}
		// The thumbnail is fetched with the REF_IMAGE modifier; resourceReady may arrive off the
		// UI thread, so the view updates are posted to it.
		App.getInstance().getResourceManager().getBitmapResource(item.thumbnailUrl, new ResourceListener<Bitmap>() {
			@Override
			public void resourceReady(String url, final Bitmap data) {
				App.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A recycled row that now shows another image ignores this late result.
						if (!item.equals(viewHolder.boundImage)) {
							return;
						}
						viewHolder.progress.setVisibility(View.GONE);
						viewHolder.viewRefImage.setImageBitmap(data);
					}
				});
			}

			// Nothing happens on failure, so the spinner stays visible.
			@Override
			public void resourceLoadFailed(String url) {
			}
		}, ImageManager.ImageModificator.REF_IMAGE);
		return view;
	}

	/**
	 * Entries whose holder has been collected are removed as they are met; every remaining entry
	 * equal to the image gets the bitmap and hides its spinner.
	 */
	public void setImage(ReferenceImage image, final Bitmap bitmap) {
		synchronized (viewsList) {
			Iterator<ViewEntry> iterator = viewsList.iterator();
			while (iterator.hasNext()) {
				ViewEntry entry = iterator.next();
				final ViewHolder holder = entry.holder.get();
				if (holder == null) {
					iterator.remove();
					continue;
				}
				if (image.equals(entry.image)) {
					holder.progress.setVisibility(View.GONE);
					holder.viewRefImage.setImageBitmap(bitmap);
				}
			}
		}
	}
}
