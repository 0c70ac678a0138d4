/*
 * List adapter that shows each Layer20 as a row with publisher, title, short description and an
 * icon loaded through the LayerManager image cache. Rows are inflated once and reused through a
 * ViewHolder kept in the view tag. Only the info area of a row is clickable, and it carries that
 * row's layer as its tag, so one shared listener can tell which layer was tapped.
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

import com.pelvalia.R;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.util.Util;

/**
 * Dedicated adapter for shortcut dialog
 *
 */
public class ShortcutDialogAdapter extends ArrayAdapter<Layer20> {
    LayerManager mLayerManager = null;

  private static class ViewHolder {
    ImageView icon;
    TextView shortDesc;
    TextView publisher, title;
    ProgressBar progress;
    /**
     * Needed for click listener
     */
    View infoArea;
  }

  private final LayoutInflater mLayoutInflater;
  private View.OnClickListener mListener;



  public ShortcutDialogAdapter(Context context) {
    // Resource id 0, because getView inflates its own layout.
    super(context, 0);
    mLayoutInflater = LayoutInflater.from(context);
    mLayerManager  = LayerManager.getLayerManager(context);
  }


  /**
   * The listener is attached only when a row is first inflated, so it must be set before rows are
   * created; reused rows keep the listener they got at that time.
   */
  public void setListner(View.OnClickListener listner){
      this.mListener = listner;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder = null;
    if(convertView != null){
      holder = (ViewHolder) convertView.getTag();
    }
    if (holder == null) {

      holder = new ViewHolder();
      convertView = mLayoutInflater.inflate(R.layout.shortcut_dialog_item, parent, false);

      holder.icon = (ImageView) convertView.findViewById(R.id.layer_list_icon);
      holder.publisher = (TextView) convertView.findViewById(R.id.layer_list_publisher);
      holder.title = (TextView) convertView.findViewById(R.id.layer_list_title);
      holder.shortDesc = (TextView) convertView.findViewById(R.id.layer_list_desc);
      holder.progress = (ProgressBar) convertView.findViewById(android.R.id.progress);
      holder.infoArea = convertView.findViewById(R.id.info_area);
      holder.infoArea.setOnClickListener(mListener);
      holder.infoArea.setFocusable(false);
      holder.infoArea.setClickable(true);
      // The row itself is not clickable and the info area is not focusable, so taps go to the info
      // area alone.
      convertView.setClickable(false);
      convertView.setTag(holder);
    }
    convertView.setVisibility(View.VISIBLE);
    Layer20 layer = getItem(position);
    // When the item is null, a reused row keeps showing its previous content.
    if (layer != null) {
        holder.publisher.setText(layer.publisher);
        holder.title.setText(layer.title);
        holder.shortDesc.setText(layer.shortDescription);
        Util.debug("LayerGallery", "LayerResultsAdapter.getView - "+layer.title);
        holder.infoArea.setTag(layer);
        // The icon is looked up by layer name and "icon.png", and the progress bar is handed to
        // the cache together with the image view.
        mLayerManager.mImageCache.setLayerImageBitmap(layer.name, "icon.png", holder.icon,holder.progress );
    }
    
    
    return convertView;
  }
}
