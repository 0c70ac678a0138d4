/*
 * Builds a Toast whose view is R.layout.toast with the message in its R.id.text, through makeText
 * factories shaped like Toast.makeText.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.R;

/**
 * A Toast in the app's own look (R.layout.toast).
 */
public class SmartToast extends Toast {

    public SmartToast(Context context) {
        super(context);
    }

    public static SmartToast makeText(Context context, int resId, int duration) {
        // Resolves the resource with getText, keeping any styled text, and builds the toast
        // through the other factory.
        return makeText(context, context.getText(resId), duration);
    }

    public static SmartToast makeText(Context context, CharSequence text, int duration) {
        SmartToast toast = new SmartToast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        ((TextView) view.findViewById(R.id.text)).setText(text);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
