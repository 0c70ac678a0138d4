/*
 * Shows the places friends can be invited from as rows of an icon and a text. The text of a source
 * can be changed in place, and the row shows it the next time the list binds that row.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.R;

/**
 * The places friends can be invited from, each with what was done there so far.
 */
public class InviteSourcesAdapter extends ArrayAdapter<InviteSourcesAdapter.InviteSource> {

    /**
     * Only text and icon are used here; id is left for the caller to tell the sources apart.
     */
    public static class InviteSource {
        public final int id;
        public String text;
        public final int icon;

        public InviteSource(int id, String text, int icon) {
            this.id = id;
            this.text = text;
            this.icon = icon;
        }
    }

    public InviteSourcesAdapter(Context context, InviteSource[] sources) {
        // ArrayAdapter wraps the array in a fixed-size list, so this adapter cannot add or remove
        // items; it can only show the sources it was given.
        super(context, R.layout.user_invite_source_row, sources);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.user_invite_source_row, parent, false);
        InviteSource source = getItem(position);
        ((TextView) view.findViewById(R.id.text)).setText(source.text);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(source.icon);
        return view;
    }
}
