/*
 * Shows a titled list of the activities PackageManager finds for an Intent, each with its label
 * and icon. A tap starts a copy of that Intent aimed explicitly at the chosen activity, then
 * closes the dialog. The list is queried once, when the dialog is created.
 */
package com.pelvalia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalia.R;

import java.util.List;

/**
 * Lists the activities that can take an Intent; picking one starts the Intent there.
 */
public class ResolverDialog extends Dialog {

    private final Intent mIntent;
    private final int mTitleId;

    public ResolverDialog(Context context, Intent intent, int titleId) {
        super(context);
        mIntent = intent;
        mTitleId = titleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mTitleId);
        setContentView(R.layout.resolver_dialog);
        final PackageManager pm = getContext().getPackageManager();
        // An Intent that no activity takes gives an empty list, and so an empty dialog.
        final List<ResolveInfo> targets = pm.queryIntentActivities(mIntent, 0);
        ListView list = (ListView) findViewById(R.id.resolver_list);
        list.setAdapter(new ArrayAdapter<ResolveInfo>(getContext(), R.layout.resolve_list_item, R.id.text, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills R.id.text with the ResolveInfo's toString, so the label
                // is set over it below.
                View view = super.getView(position, convertView, parent);
                ResolveInfo info = getItem(position);
                ((TextView) view.findViewById(R.id.text)).setText(info.loadLabel(pm));
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(pm));
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same list as the adapter's, so the click position indexes the shown row.
                ResolveInfo info = targets.get(position);
                // A copy with an explicit class, so the stored Intent stays unchanged and the
                // system opens that one activity.
                Intent intent = new Intent(mIntent);
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                getContext().startActivity(intent);
                dismiss();
            }
        });
    }
}
