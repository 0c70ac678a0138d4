/*
 * Backs a list of layer search results, one row per ResultLayer, where an entry whose layer is
 * null is a "loading more" row kept at the end of the list. getView reuses a RelativeLayout root
 * per row and keeps a ViewHolder in its tag. It binds the texts and price, then takes the icon
 * from the entry's soft reference, the disk cache, or an AsyncTask. At most two icon tasks run at
 * once. Further requests wait on a stack in ViewHolderHelper, and each finished task starts the
 * next one.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.ImageCache;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.ResultLayer;
import com.pelvalia.util.CurrencyUtil;
import com.pelvalia.util.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

public class LayersAdapter extends ArrayAdapter<ResultLayer>{
	
    private final static String TAG=Logger.generateTAG(LayersAdapter.class);    
    
    /**
     * Cap on icon tasks started and not yet finished; a third request while two run is pushed onto
     * the pending stack instead.
     */
    private final static int MAX_ICON_TASKS=2;

    private LayoutInflater mInflater;
    private ViewHolderHelper helper=new ViewHolderHelper();
    private Bitmap emptyIcon;
    /**
     * Raised when a task starts and lowered in onPostExecute or onCancelled; clear() resets it to
     * zero.
     */
    private int iconTaskCount=0;
    /**
     * Most recently started task; getIcon compares its layer name to avoid starting a second fetch
     * for the same layer.
     */
    private GetIconTask mIconLoadTask=null;
    private int mRowHeight;
    private int mLoadingHeight;
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    
    public LayersAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layouts and never uses the
        // ArrayAdapter default. Both row heights are read once, in pixels.
        super(context, 0, new ArrayList<ResultLayer>());
        mInflater=LayoutInflater.from(context);
        mRowHeight=context.getResources().getDimensionPixelSize(R.dimen.layer_item_height);
        mLoadingHeight=context.getResources().getDimensionPixelSize(R.dimen.layer_loading_height);
    }
    
    /**
     * The field is cleared, so getEmptyIcon builds a fresh bitmap on the next use. The old one is
     * not recycled, since rows that are not rebound may still display it.
     */
    public void onPause() {
        if(emptyIcon!=null) {
            emptyIcon=null;
        }
    }
    
    public void add(Layer20 layer) {
        add(new ResultLayer(layer));
    }
    
    /**
     * Matches by reference, not by equals, and removes only the first matching entry; an unknown
     * layer leaves the list unchanged.
     */
    public void remove(Layer20 layer) {
        int count=getCount();
        for(int i=0;i<count;i++) {
            ResultLayer rlayer=getItem(i);
            if(rlayer.layer==layer) {
                remove(rlayer);
                break;
            }
        }
    }

    @Override
    public void clear() {
        // Besides the items, the holder maps, fetching set and pending stack are emptied and the
        // task count reset, so new rows start with fresh icon bookkeeping.
        super.clear();
        synchronized(this) {
        	helper.clearAll();
        	iconTaskCount=0;
        }
    }
    private RelativeLayout.LayoutParams getLayoutParams(int width,int height) {
        RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(width, height);
        // Rows are centred horizontally inside the RelativeLayout root.
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return rl;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout root;
        if(convertView==null) {
            root=new RelativeLayout(getContext());
            convertView=root;
        } else {
            // Every view this adapter returns is a RelativeLayout it built, so the cast holds for
            // recycled views.
            root=(RelativeLayout)convertView;
        }
        ResultLayer rlayer=(ResultLayer)getItem(position);
        
        if(rlayer.layer==null) {
        	// placeholder row shown while more items are loading
            View viewLoadingMore = mInflater.inflate(R.layout.loading_more_item, null);
            root.removeAllViews();
            root.addView(viewLoadingMore,getLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mLoadingHeight));
            // Clearing the tag makes the next reuse of this view as a detail row rebuild its
            // holder, because the check below treats a null tag as a new view.
            root.setTag(null);
        } else {
        	ViewHolder holder=null;
        	// Inflation and view lookups happen only for new views or ones last used as the
        	// loading row; other recycled views keep their holder.
        	if((convertView==null)||(convertView.getTag()==null)) {
	            View detailsView=mInflater.inflate(R.layout.layer_list_item, null);
	            root.removeAllViews();
	            root.addView(detailsView, getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRowHeight));
	
                holder=new ViewHolder();
                holder.icon=(ImageView)convertView.findViewById(R.id.layer_list_icon);
                holder.typeIcon=(ImageView)convertView.findViewById(R.id.layer_type_icon);
                holder.actionIcon=(ImageView)convertView.findViewById(R.id.launchAction);
                holder.publisher=(TextView)convertView.findViewById(R.id.layer_list_publisher);
                holder.title=(TextView)convertView.findViewById(R.id.layer_list_title);
                holder.shortDesc=(TextView)convertView.findViewById(R.id.layer_list_desc);
                holder.progress=(ProgressBar)convertView.findViewById(android.R.id.progress);
                holder.premium=(TextView)convertView.findViewById(R.id.launchPrice);
                holder.infoArea=convertView.findViewById(R.id.info_area);
                holder.actionArea=convertView.findViewById(R.id.launchArea);

                // add click listeners
                holder.infoArea.setOnClickListener(mClickListener);
                holder.infoArea.setOnLongClickListener(mLongClickListener);
                // setOnClickListener and setOnLongClickListener mark a view clickable, so these
                // setClickable(false) calls must come after them; in the other order the areas
                // would stay clickable.
                holder.infoArea.setFocusable(false);
                holder.infoArea.setClickable(false);

                holder.actionArea.setOnClickListener(mClickListener);
                holder.actionArea.setFocusable(false);
                holder.actionArea.setClickable(false);


	            detailsView.setClickable(true);
	            // Listeners are attached only when a row is built, so a listener set later through
	            // setClickListener reaches only rows built after that call.
	            detailsView.setOnClickListener(mClickListener);

	            // associate holder to view
	            convertView.setTag(holder);
        	} else {
        		holder=(ViewHolder)convertView.getTag();
        	}
        	// Rebinding is skipped when the holder already shows this entry, so repeated getView
        	// calls do not reset the icon or restart a fetch.
        	if(holder.rlayer!=rlayer) {
        		Layer20 layer=(Layer20)rlayer.layer;
        		holder.rlayer=rlayer;
        		// Maps the layer name to this holder, overwriting any older holder for that name,
        		// so a queued fetch can later find the row showing the layer.
        		helper.associate(rlayer.layer.name,holder);

                // set the texts
                holder.publisher.setText(layer.publisher);
                holder.title.setText(layer.title);
                holder.shortDesc.setText(layer.shortDescription);
                
                // No premium data shows the launch label; purchased shows the "yours" label with
                // the launch icon; otherwise the price string and the icon for its currency.
                if (layer.premium != null) {
                	if (layer.premium.purchased) {
                		holder.premium.setText(R.string.menu_yours);
                		holder.actionIcon.setImageResource(R.drawable.action_launch);
	                } else {
	                	holder.premium.setText(CurrencyUtil.getCurrencyString(layer.premium));
	                	holder.actionIcon.setImageResource(CurrencyUtil.getCurrencyActionResource(layer.premium.currency));
	                }
                } else {
                	holder.premium.setText(R.string.gallery_launch);
                	holder.actionIcon.setImageResource(R.drawable.action_launch);
                }

                // The type badge is shown only for layerType 2 and removed from layout otherwise.
                holder.typeIcon.setVisibility(layer.layerType == 2 ? View.VISIBLE : View.GONE);
                
                // The tags carry the Layer20 so a shared click listener can tell which layer was
                // tapped.
                holder.infoArea.setTag(layer);
                holder.actionArea.setTag(layer);

                // get icon
                Bitmap icon=null;
                if(rlayer.icon!=null) {
                	// The garbage collector may have cleared the soft reference, so get() can
                	// return null and the disk cache is tried next.
                	icon=(Bitmap)rlayer.icon.get();
                }
                if(icon==null) {
                	icon=ImageCache.readLayerImage(rlayer.layer.name, "icon.png");
                	if(icon!=null) {
                		rlayer.icon=new SoftReference<Bitmap>(icon);
                	}
                }
                if(icon==null) {
                    rlayer.initialized=false;
                    // getIcon reads the holder from the view's tag, which is set by this point for
                    // both new and recycled rows.
                    getIcon(convertView);
                    holder.icon.setImageBitmap(getEmptyIcon());
                    holder.progress.setVisibility(View.VISIBLE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                    holder.icon.setImageBitmap(icon);
                }
        	}
        }
        return convertView;
    }
    
    @Override
    public boolean isEmpty() {
        // The loading row counts as an item, so a list holding only that row is not empty.
        return getCount()==0;
    }
    
    /**
     * Only the last entry is checked, since addPendingItem appends the loading row at the end.
     */
    public boolean hasPendingItem() {
        int count=getCount();
        if(count==0) {
            return false;
        } else {
            ResultLayer item=getItem(count-1);
            return item.layer==null;
        }
    }
    
    public void addPendingItem() {
        // Keeps at most one loading row at the end.
        if(!hasPendingItem()) {
            add(new ResultLayer(null));
        }
    }
    
    public void removePendingItem() {
        if(hasPendingItem()) {
            ResultLayer item=getItem(getCount()-1);
            remove(item);
        }
    }
    
    public View.OnClickListener getClickListener() {
        return mClickListener;
    }
    
    public void setClickListener(View.OnClickListener listener) {
        mClickListener=listener;
    }
    
    public View.OnLongClickListener getLongClickListener() {
        return mLongClickListener;
    }
    
    public void setLongClickListener(View.OnLongClickListener listener) {
        mLongClickListener=listener;
    }
    
    /* icon code */
    private class GetIconTask extends AsyncTask<Void, Void, Bitmap> {

        final ViewHolder holder;
        final ResultLayer rlayer;
        
        public GetIconTask(ViewHolder holder) {
            this.holder=holder;
            this.rlayer=holder.rlayer;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Bitmap doInBackground(Void... params) {
            // The disk cache is read again before downloading, since the icon may have been saved
            // after the row was bound. Either call may yield null.
            Bitmap bm=ImageCache.readLayerImage(rlayer.layer.name, "icon.png");
        	if(bm!=null) return bm;
            bm=ImageCache.downloadLayerImage(rlayer.layer.name, "icon.png");
            return bm;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
        	// A reference is stored and initialized set even when result is null, so the entry
        	// counts as loaded either way.
        	rlayer.icon=new SoftReference<Bitmap>(result);
            rlayer.initialized=true;
            // Views are touched only if the holder still shows this entry; otherwise the icon
            // waits in the soft reference for the next bind.
            if(holder.rlayer==rlayer) {
            	 holder.progress.setVisibility(View.GONE);
                 if(result!=null) {
                     holder.icon.setImageBitmap(result);
                 }
            }
            synchronized (this) {
            	// This goes through the layer this task fetched, not holder.rlayer, which may by
            	// now be a different row.
            	helper.setNotFetchingIcon(rlayer.layer.name);
            	iconTaskCount--;
                // The freed slot goes to the most recently pushed name, since the pending list is
                // a stack. The holder looked up is the one last associated with that name, and the
                // new task fetches for whatever entry that holder shows at that moment.
                if(helper.anyIconsPending()) {
                    iconTaskCount++;
                    String name=helper.popPendingIcon();
                    ViewHolder holder=helper.getViewHolder(name);
                    mIconLoadTask=new GetIconTask(holder);
                    mIconLoadTask.execute();
                } else {
                    mIconLoadTask=null;
                }
            }
        }
        /**
         * Releases the task slot and the fetching mark without starting a pending fetch.
         */
        @Override
        protected void onCancelled() {
        	synchronized (this) {
        		helper.setNotFetchingIcon(rlayer.layer.name);
        		iconTaskCount--;
        	}
        }
    }
    
    /**
     * Starts or queues an icon fetch for the row in view. It returns early if the layer is already
     * marked fetching or is the layer of the latest task. It queues the name when two tasks are
     * running, and otherwise starts a task, counts it and marks the layer fetching.
     */
    private void getIcon(View view) {
        synchronized(LayersAdapter.this) {
            ViewHolder holder=(ViewHolder)view.getTag();
            ResultLayer rlayer=holder.rlayer;
            if(((rlayer.layer!=null)&&(helper.isFetching(rlayer.layer.name)))||
            	((mIconLoadTask!=null)&&(mIconLoadTask.rlayer.layer.name.equals(rlayer.layer.name)))) {
                return;
            }
            
            if(iconTaskCount>=MAX_ICON_TASKS) {
            	helper.pushPendingIcon(rlayer.layer.name);
            } else {
	            mIconLoadTask=new GetIconTask(holder);
	            mIconLoadTask.execute();
	            iconTaskCount++;
	            helper.setFetchingIcon(holder.rlayer.layer.name);
            }
        }
    }

    /**
     * Builds the placeholder once and reuses it until onPause clears the field. The canvas is the
     * size of the alpha mask. The mask is drawn first, then the overlay with SRC_ATOP, which
     * paints overlay colour only where the mask has alpha and keeps the mask's alpha. A fully
     * transparent mask pixel stays transparent in the result.
     */
    private Bitmap getEmptyIcon() {
        if (emptyIcon == null) {
            Context mContext=getContext();
            Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.icon_overlay_alpha);
            Bitmap overlay = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_overlay);

            emptyIcon = Bitmap.createBitmap(icon.getWidth(),icon.getHeight(),Bitmap.Config.ARGB_8888);
            Canvas emptyCanvas = new Canvas(emptyIcon);

            Paint cutOutPaint = new Paint();
            emptyCanvas.drawBitmap(icon, 0, 0, cutOutPaint);

            // draw the overlay only where the mask is opaque
            cutOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            cutOutPaint.setFilterBitmap(true);

            emptyCanvas.drawBitmap(overlay,0,0,cutOutPaint);
            
        }
        return emptyIcon;
    }
    
    /**
     * Views of one detail row plus the entry it currently shows; getView compares that entry to
     * decide whether to rebind.
     */
    private static class ViewHolder {
        ResultLayer rlayer;
        ImageView icon;
        ImageView typeIcon;
        ImageView actionIcon;
        TextView publisher;
        TextView title;
        TextView shortDesc;
        ProgressBar progress;
        TextView premium;
        View infoArea;
        View actionArea;
    }
    
    /**
     * Icon bookkeeping keyed by layer name. It does no locking of its own, so callers hold a lock
     * around it.
     */
    private static class ViewHolderHelper {
    	/**
    	 * Pushed when the task cap is reached and popped last-in first-out as tasks finish.
    	 */
    	private Stack<String> iconsPending=new Stack<String>();
    	private HashMap<String,ViewHolder> layersViewHolders=new HashMap<String, ViewHolder>();
    	private HashMap<ViewHolder,String> viewHoldersLayers=new HashMap<ViewHolder, String>();
    	private HashSet<String> iconsFetching=new HashSet<String>();
    	
    	private void setFetchingIcon(String layerName) {
    		iconsFetching.add(layerName);
    	}
    	
    	private void associate(String layerName,ViewHolder viewHolder) {
    		layersViewHolders.put(layerName, viewHolder);
    		if(viewHoldersLayers.containsKey(viewHolder)) {
    			viewHoldersLayers.remove(viewHolder);
    		}
    		viewHoldersLayers.put(viewHolder, layerName);
    	}
    	
    	private void pushPendingIcon(String layerName) {
    		iconsPending.push(layerName);
    	}
    	private String popPendingIcon() {
    		String layerName=iconsPending.pop();
    		return layerName;
    	}
    	private boolean anyIconsPending() {
    		return !iconsPending.isEmpty();
    	}
    	
    	private void setNotFetchingIcon(String layerName) {
    		iconsFetching.remove(layerName);
    	}
    	
    	/**
    	 * Drops the name-to-holder maps along with the fetching set; the pending stack is left to
    	 * clearAll.
    	 */
    	private void clearFetching() {
    		layersViewHolders.clear();
    		viewHoldersLayers.clear();
    		iconsFetching.clear();
    	}
    	
    	private void clearAll() {
    		iconsPending.clear();
    		clearFetching();
    	}
    	
    	private boolean isFetching(String layerName) {
    		return iconsFetching.contains(layerName);
    	}
    	
    	private ViewHolder getViewHolder(String layerName) {
    		return layersViewHolders.get(layerName);
    	}
    }
}
