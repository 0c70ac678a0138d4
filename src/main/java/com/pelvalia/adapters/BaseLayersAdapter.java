/*
 * Backs a list of layers, each wrapped in a ResultLayer, where a wrapper with a null layer at the
 * end stands for a "loading more" row. getView builds each row as a vertical LinearLayout holding
 * a section header and a details row, and keeps a ViewHolder in the root's tag so recycled rows
 * skip inflation. Row icons come from a static bitmap cache keyed by icon URL. On a miss, getIcon
 * asks the ResourceManager for the bitmap and passes an IconResourceListener, which stores the
 * result in the cache and refreshes the holder on the UI thread. Subclasses can take over rows
 * through childGetView, implViewStub and showItem.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.cache.ResourceListener;
import com.pelvalia.data.cache.ResourceManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.layer.ResultLayer;
import com.pelvalia.ui.OurImageView;
import com.pelvalia.util.Cache;
import com.pelvalia.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

public class BaseLayersAdapter extends BaseAdapter {
	private static final String TAG = Logger.generateTAG(BaseLayersAdapter.class);
	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected View.OnClickListener mClickListener;
	protected View.OnLongClickListener mLongClickListener;
	protected final ArrayList<ResultLayer> mItems = new ArrayList<ResultLayer>();
	protected boolean showAddButton = LayerManager.ADD_FAVORITE_MODE;
	/**
	 * Pixel heights read from dimension resources, used as the layout heights of the details row
	 * and the loading row.
	 */
	protected int mRowHeight;
	protected int mLoadingHeight;
	private ResourceManager resourcemanger;

	public BaseLayersAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.mRowHeight = context.getResources().getDimensionPixelSize(R.dimen.layer_item_height);
		this.mLoadingHeight = context.getResources().getDimensionPixelSize(R.dimen.layer_loading_height);
		this.resourcemanger = App.getInstance().getResourceManager();
	}

	@Override
	protected void finalize() throws Throwable {
		this.onPause();
		super.finalize();
	}

	/**
	 * Drops the placeholder bitmap under the adapter lock so the next getEmptyIcon rebuilds it,
	 * and clears the icon cache, which is static and so shared by every instance.
	 */
	public void onPause() {
		synchronized (this) {
			emptyIcon = null;
		}
		cache.clear();
	}

	public void add(Layer20 item) {
		synchronized (this) {
			mItems.add(new ResultLayer(item));
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null for a position past the end and also for the pending loading row, whose layer
	 * is null.
	 */
	public Layer20 get(int position) {
		synchronized (this) {
			return (position >= getCount() ? null : mItems.get(position).layer);
		}
	}

	/**
	 * Matches by name rather than by identity, removes only the first match, and passes over
	 * pending rows because their layer is null.
	 */
	public void remove(Layer20 item) {
		synchronized (this) {
			final int count = getCount();
			for (int i = 0; i < count; i++) {
				final ResultLayer rItem = getItem(i);
				if (rItem.layer != null && rItem.layer.name.equals(item.name)) {
					mItems.remove(rItem);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	/**
	 * Also empties the static icon cache, so icons are reloaded for every instance of this
	 * adapter.
	 */
	public void clear() {
		synchronized (this) {
			cache.clear();
			mItems.clear();
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public ResultLayer getItem(int position) {
		return position >= getCount() ? null : mItems.get(position);
	}

	/**
	 * The id is the position itself, so ids shift when items are added or removed before a row.
	 */
	public long getItemId(int position) {
		return position;
	}

	protected RelativeLayout.LayoutParams getLayoutParams(int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		return params;
	}

	/**
	 * Hook for subclasses: returning true means the subclass has filled root, and getView returns
	 * it without building the standard row.
	 */
	protected boolean childGetView(android.view.ViewGroup parent, ResultLayer rlayer) {
		return false;
	}

	protected void implViewStub(ViewHolder holder, ResultLayer rLayer) {
		// for child adapter
	}

	/**
	 * Returning false hides the row with INVISIBLE, so it still takes up its space in the list.
	 */
	protected boolean showItem(ResultLayer rLayer, View view, ViewHolder holder) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout root;
		// A recycled view is cast to LinearLayout, so it must be a root this adapter created.
		if (convertView == null) {
			root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setGravity(Gravity.CENTER);
			convertView = root;
		} else {
			root = (LinearLayout) convertView;
		}

		ResultLayer rlayer = getItem(position);
		// Pending row: its children are replaced by the loading layout and its tag is cleared, so
		// the next reuse of this root rebuilds the full row.
		if (rlayer.layer == null) {
			View viewLoadingMore = mInflater.inflate(R.layout.loading_more_item, null);
			root.removeAllViews();
			root.addView(viewLoadingMore, getLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mLoadingHeight));

			root.setTag(null);
			return root;
		}
		if (childGetView(root, rlayer)) {
			return root;
		}

		View details;
		ViewHolder holder;

		// The holder is rebuilt for a fresh root or for one last used as a loading row, both of
		// which have a null tag.
		if (convertView == null || convertView.getTag() == null) {
			View category = mInflater.inflate(R.layout.a_section_header, null);
			details = mInflater.inflate(R.layout.layer_list_item, null);
			root.removeAllViews();
			root.addView(category, getLayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			root.addView(details, getLayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, mRowHeight));

			holder = new ViewHolder();
			holder.headerText = (TextView) category;
			holder.detailsRoot = details;
			// convertView is root at this point, so these lookups find views inside the details
			// layout that was just added.
			holder.icon = (OurImageView) convertView.findViewById(R.id.layer_list_icon);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.layer_type_icon);
			holder.publisher = (TextView) convertView.findViewById(R.id.layer_list_publisher);
			holder.title = (TextView) convertView.findViewById(R.id.layer_list_title);
			holder.progress = (ProgressBar) convertView.findViewById(android.R.id.progress);
			holder.editStub = (ViewStub) convertView.findViewById(R.id.stub_edit);

			holder.detailsRoot.setOnClickListener(mClickListener);
			holder.detailsRoot.setOnLongClickListener(mLongClickListener);
			// Runs after the listeners are set because setOnClickListener and
			// setOnLongClickListener mark the view clickable, and these calls clear that again.
			holder.detailsRoot.setFocusable(false);
			holder.detailsRoot.setClickable(false);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		synchronized (this) {
			if (!showItem(rlayer, convertView, holder)) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				implViewStub(holder, rlayer);
				// Identity check: when the holder already shows this same ResultLayer, for example
				// on a redraw after notifyDataSetChanged, text and icon are not bound again.
				if (holder.rlayer != rlayer) {

					final Layer20 item = rlayer.layer;
					holder.rlayer = rlayer;
					if (item.headerText != null) {
						holder.headerText.setText(item.headerText);
						holder.headerText.setVisibility(View.VISIBLE);
					} else {
						holder.headerText.setVisibility(View.GONE);
					}

					holder.publisher.setText(item.publisher);
					holder.title.setText(item.title);
					// The type badge appears only when layerType is 2.
					holder.typeIcon.setVisibility(item.layerType == 2 ? View.VISIBLE : View.GONE);
					// Tags the details row with the Layer20 so the shared click listeners can read
					// the item from the clicked view.
					holder.detailsRoot.setTag(item);

					Bitmap icon = cache.get(rlayer.iconUrl);
					if (icon == null) {
						// URLs whose load failed before are not requested again; the row keeps the
						// placeholder icon and the spinner.
						if (!canceledList.contains(rlayer.iconUrl)) {
							getIcon(convertView);
						}
						holder.icon.setImageBitmap(getEmptyIcon());
						holder.progress.setVisibility(View.VISIBLE);
					} else {
						holder.progress.setVisibility(View.GONE);
						holder.icon.setImageBitmap(icon);
					}
				}
			}
		}

		return convertView;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Only the last slot is checked, since a pending row is only ever appended at the end.
	 */
	public boolean hasPendingItem() {
		int count = getCount();
		if (count != 0) {
			return (getItem(count - 1).layer == null);
		}
		return false;
	}

	/**
	 * Keeps at most one pending row, always last.
	 */
	public void addPendingItem() {
		if (!hasPendingItem()) {
			mItems.add(new ResultLayer(null));
			notifyDataSetChanged();
		}
	}

	public void removePendingItem() {
		if (hasPendingItem()) {
			int count = getCount();
			ResultLayer rItem = getItem(count - 1);
			mItems.remove(rItem);
			notifyDataSetChanged();
		}
	}

	public View.OnClickListener getClickListener() {
		return mClickListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		mClickListener = clickListener;
	}

	public View.OnLongClickListener getLongClickListener() {
		return mLongClickListener;
	}

	public void setLongClickListener(View.OnLongClickListener onLongClickListener) {
		mLongClickListener = onLongClickListener;
	}

	/**
	 * Reads the holder from the view's tag, so it must run after getView has set the tag and
	 * holder.rlayer. The listener is also stored as the icon view's tag.
	 */
	private void getIcon(View view) {
		synchronized (this) {
			ViewHolder holder = ((ViewHolder) view.getTag());
			final ResultLayer rlayer = holder.rlayer;
			if (rlayer.layer != null) {
				IconResourceListener listener = new IconResourceListener(holder, rlayer);
				holder.icon.setTag(listener);
				resourcemanger.getBitmapResource(holder.rlayer.iconUrl, listener,
						ImageManager.ImageModificator.ICON);
			}
		}
	}

	/**
	 * Static: shared by all adapter instances and cleared by any one of them in clear() or
	 * onPause().
	 */
	private static Cache<String, Bitmap> cache = new Cache<String, Bitmap>(30);
	/**
	 * Per instance. Neither clear() nor onPause() empties it, so a failed URL stays skipped for
	 * the adapter's lifetime.
	 */
	private LinkedList<String> canceledList = new LinkedList<String>();

	/**
	 * Captures the holder and layer at request time, so a late result can be checked against what
	 * the holder shows now.
	 */
	private class IconResourceListener implements ResourceListener<Bitmap> {
		private ViewHolder holder;
		private ResultLayer rLayer;
		private boolean canceled = false;

		public IconResourceListener(ViewHolder holder, ResultLayer layer) {
			this.holder = holder;
			this.rLayer = layer;
		}

		@Override
		public void resourceReady(final String url, final Bitmap data) {
			// The bitmap is cached on whatever thread calls back, and the view update is posted to
			// the UI thread. invalidateImage checks the URL again, so a holder recycled for
			// another layer ignores it.
			if (rLayer != null && holder.rlayer != null) {
				Log.e(TAG, " -----  resource ready " + Thread.currentThread().getName() + " ------ ");
				cache.put(url, data);
				App.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						holder.invalidateImage(url);
					}
				});

			}
		}

		@Override
		public void resourceLoadFailed(final String url) {
			// The row is reset only if the holder still shows the layer that made the request, but
			// the URL is recorded as failed in every case.
			if (holder.rlayer == rLayer) {
			
			App.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					holder.progress.setVisibility(View.VISIBLE);
					holder.icon.setImageBitmap(getEmptyIcon());
					notifyDataSetChanged();
				}
			});
			}
			canceledList.add(url);
		}

		public void cancelListening() {
			this.canceled = true;

		}
	}

	/**
	 * Built once under the lock: an ARGB_8888 bitmap sized to the mask, with the mask and then the
	 * overlay drawn at the origin. Both source bitmaps are recycled, and the result is kept until
	 * onPause.
	 */
	private Bitmap getEmptyIcon() {
		synchronized (this) {
			if (emptyIcon == null) {

				final Resources resources = mContext.getResources();

				final Bitmap icon_maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_overlay_alpha);

				emptyIcon = Bitmap.createBitmap(icon_maskBitmap.getWidth(), icon_maskBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				// merge
				final Canvas canvasMaskBitmap = new Canvas(emptyIcon);

				final Paint paint = new Paint();
				canvasMaskBitmap.drawBitmap(icon_maskBitmap, 0, 0, paint);
				icon_maskBitmap.recycle();

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				paint.setFilterBitmap(true);
				final Bitmap icon_overlay = BitmapFactory.decodeResource(resources, R.drawable.icon_overlay);
				canvasMaskBitmap.drawBitmap(icon_overlay, 0, 0, new Paint());
				icon_overlay.recycle();
			}
			return emptyIcon;
		}
	}

	protected Bitmap emptyIcon;

	static class ViewHolder {
		View detailsRoot;
		Object childHolder;
		TextView headerText;
		OurImageView icon;
		ImageView typeIcon;
		TextView publisher;
		TextView title;
		ProgressBar progress;
		ViewStub editStub;
		ResultLayer rlayer;

		/**
		 * Sets the cached bitmap only when the holder still shows a layer with this URL and the
		 * cache still holds it, since a clear may have run in between.
		 */
		public void invalidateImage(String url) {
			if (icon != null && rlayer != null) {
				if (rlayer.iconUrl.equals(url) && cache.get(url) != null) {
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
					icon.setImageBitmap(cache.get(url));
				}
			}
		}
	}
}
