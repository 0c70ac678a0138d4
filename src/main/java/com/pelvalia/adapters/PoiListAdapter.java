/*
 * Binds point-of-interest objects to list rows, reusing each inflated row through a ViewHolder
 * kept in the row's tag. getView fills the text fields, hands the image load to the shared
 * ImageManager, and stores the POI in the holder and on the two clickable areas. It then calls
 * fitLines, which reads that stored POI to pick layout params for the second line and the
 * attribution. The two click listeners come from the constructor and are attached once per
 * inflated row, so the current POI is only reachable through the clicked view's tag, not through
 * the position.
 */
package com.pelvalia.adapters;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.LayarListActivity;
import com.pelvalia.R;
import com.pelvalia.data.POI;
import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.util.Util;

/**
 * List view adapter for points of interest.
 *
 */
public class PoiListAdapter extends ArrayAdapter<POI> {

    /**
     * Caches a row's child views so that recycled rows skip findViewById; poi is the item last
     * bound to the row, and it must be set before fitLines runs.
     */
    private static class ViewHolder {
        TextView  line2;
        TextView  distance;
        ViewGroup details;
        ViewGroup launchArea;
        ImageView image;
        ProgressBar progress;
        TextView  title;
        TextView  attribution;
        POI poi;
    }

    private final LayoutInflater mLayoutInflater;
    private final ImageManager   mImageCache;
    /**
     * Every row shares these two params objects, and fitLines swaps between them instead of
     * allocating new ones on each bind.
     */
    private LinearLayout.LayoutParams singleLineTitleParams;
    private LinearLayout.LayoutParams multiLineTitleParams;
    private View.OnClickListener clickListner;
    private View.OnLongClickListener longClickListner;

    public PoiListAdapter(LayarListActivity activity, View.OnClickListener clickListner, View.OnLongClickListener longClickListner) {
        super(activity, 0);

        this.mLayoutInflater = LayoutInflater.from(activity);
        this.mImageCache     = ImageManager.getInstance();

        this.clickListner = clickListner;
        this.longClickListner = longClickListner;

        this.singleLineTitleParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
        singleLineTitleParams.setMargins(0, 0, 0, 0);

        this.multiLineTitleParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT);
        // The wrapped variant differs from the single-line one only by its -2 bottom margin.
        multiLineTitleParams.setMargins(0, 0, 0, -2);
    }

    /**
     * Measures the title in pixels with the title view's own Paint and compares that width with a
     * fixed limit of 265, reduced by 80 when the POI has a non-empty image URL. Example: a title
     * 200 wide on a POI with an image exceeds 185 and gets the wrapped params; without an image it
     * stays under 265 and gets the single-line params. Both holder.poi and its title must be
     * non-null.
     */
    public void fitLines(ViewHolder holder) {
        Paint p = holder.title.getPaint();
        Rect bounds = new Rect();
        p.getTextBounds(holder.poi.title, 0, holder.poi.title.length(), bounds);

        int textWidth = bounds.right - bounds.left;

        int MAX_TEXT_WIDTH = 265;

        // if there is an image for this POI, then we have less room for text
        boolean hasImage = holder.poi.imageURL != null && !"".equals(holder.poi.imageURL);
        if (hasImage)
            MAX_TEXT_WIDTH = MAX_TEXT_WIDTH - 80;

        if (textWidth > MAX_TEXT_WIDTH) {
            // want to wrap
            holder.line2.setLayoutParams(multiLineTitleParams);
            holder.attribution.setLayoutParams(multiLineTitleParams);
        } else {
            // want no wrapping
            holder.line2.setLayoutParams(singleLineTitleParams);
            holder.attribution.setLayoutParams(singleLineTitleParams);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so the row is inflated, its
        // children are looked up once and its listeners are wired; otherwise the holder is read
        // back from the tag.
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.layar_list_item, parent, false);
            holder = new ViewHolder();

            holder.details    = (ViewGroup) convertView.findViewById(R.id.poiInfo);
            holder.launchArea = (ViewGroup) convertView.findViewById(R.id.launchArea);
            holder.image      = (ImageView) convertView.findViewById(R.id.poiImage);
            holder.progress   = (ProgressBar) convertView.findViewById(R.id.imageThrobber);
            holder.distance   = (TextView)  convertView.findViewById(R.id.distanceString);
            holder.title      = (TextView)  convertView.findViewById(R.id.poiTitle);
            holder.line2      = (TextView)  convertView.findViewById(R.id.poiLine2);
            holder.attribution= (TextView)  convertView.findViewById(R.id.poiAttribution);

            // Only the details area takes long clicks; the launch area gets plain clicks only.
            holder.launchArea.setLongClickable(false);
            holder.launchArea.setOnClickListener(clickListner);
            holder.details.setOnClickListener(clickListner);
            holder.details.setOnLongClickListener(longClickListner);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final POI poi = getItem(position);
        mImageCache.setPoiImageBitmap(poi.imageURL, holder.image, holder.progress);

        // The row itself takes no clicks or focus, which leaves touch handling to the details and
        // launch areas.
        convertView.setClickable(false);
        convertView.setFocusable(false);
        convertView.setLongClickable(false);

        // Each text passes through Util.formatText together with the POI's translated distance.
        holder.title.setText(Util.formatText(poi.title, poi.translatedGeodistance));
        holder.line2.setText(Util.formatText(poi.description, poi.translatedGeodistance));
        holder.attribution.setText(Util.formatText(poi.footnote, poi.translatedGeodistance));
        holder.distance.setText(Util.getDistanceTextLong(poi.translatedGeodistance));

        holder.poi = poi;
        // These tags are refreshed on every bind because a recycled row's listeners were attached
        // while it showed an earlier POI.
        holder.details.setTag(poi);
        holder.launchArea.setTag(poi);

        // This call must come after holder.poi is assigned, since fitLines measures that POI's
        // title.
        fitLines(holder);

        return convertView;
    }
}
