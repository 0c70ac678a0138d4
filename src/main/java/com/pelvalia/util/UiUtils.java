/*
 * Builds small pieces of UI: yes/no confirmation dialogs for removing all items and for
 * disconnecting a social account, a Twitter e-mail notice, list-style buttons with a trailing
 * icon, relative day labels, and an orientation lock chosen from the display's unrotated width and
 * height.
 */
package com.pelvalia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.Button;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.social.SocialTypes;

/**
 * Utility class containing some ui tools.
 * 
 */
public class UiUtils
{
    private static final String TAG = Logger.generateTAG(UiUtils.class);
	
    public static void showRemoveAllDialog(Context c, int messageId, DialogInterface.OnClickListener listener)
    {
        // A messageId of zero or less falls back to the default remove-all message; the negative
        // button only dismisses.
        AlertDialog alert = new AlertDialog.Builder(c)
            .setTitle(R.string.dialog_remove_all_title)
            .setMessage(messageId > 0 ? messageId : R.string.dialog_remove_all_message)
            .setCancelable(true)
            .setPositiveButton(R.string.yes, listener)
            .setNegativeButton(R.string.no, null)
            .create();

        alert.show();
    }
    
    public static void dissconnectPromtDialog(Context c, String socialType, DialogInterface.OnClickListener listener){
        // A null or empty social type shows no dialog and never calls the listener.
        if (!TextUtils.isEmpty(socialType)) {
            // Every %type% placeholder in the localized message becomes the network's display name
            // from SocialTypes.
            final String message = c.getString(R.string.social_disconnect_message);
            AlertDialog alert = new AlertDialog.Builder(c)
                .setTitle(R.string.social_disconnect_title)
                .setMessage(message.replaceAll("%type%", SocialTypes.getSocialName(c, socialType)))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null).create();
            alert.show();
        }
    }
    
    
    public static void showTwitterLoginByEmailDialog(Context context,DialogInterface.OnClickListener positiveButton) {
        // Cancel has no listener, so it only closes the dialog; the dialog is shown immediately.
        new AlertDialog.Builder(context).setTitle(R.string.user_email_exists)
                .setMessage(R.string.user_twitter_email_exists_message)
                .setPositiveButton(R.string.ok, positiveButton)
                .setNegativeButton(R.string.cancel, null).show();
    }
    
    public static View getButtonRow(Context context, int resourceId, Drawable drawable, View.OnClickListener listener)
    {
        return getButtonRow(context, context.getString(resourceId), drawable, listener);
    }

    public static View getButtonRow(Context context, String title, Drawable drawable, 
            View.OnClickListener listener)
    {

        if(drawable==null){
            // Without a drawable the row uses the default more icon.
            drawable = context.getResources().getDrawable(R.drawable.more_icon);
        }
        Button button = new Button(context);
        button.setBackgroundResource(R.drawable.list_cell_background_x);
        button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        // setCompoundDrawables draws with the drawable's existing bounds, so empty bounds are set
        // to its intrinsic size or the icon would not appear.
        if (drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        button.setCompoundDrawables(null, null, drawable, null);
        button.setText(title);
        // Horizontal padding of 10 density units; at a density of 2.0 this is 20 pixels.
        int padding = (int)(10 * App.DENSITY);
        button.setPadding(padding, 0, padding, 0);
        button.setOnClickListener(listener);
        return button;
    }

    // Returns the day string (e.g. "Today","Yesterday" or "Monday, July 30")
    public static String getDateString(Context context, int currentYear, int currentYearDay, Time day){
        String result = null; // returned result
        int yearDay = day.yearDay;
        int year = day.year;

        // The year check comes first, so 31 December seen on 1 January gets a full date rather
        // than Yesterday.
        if (year != currentYear){ // different year -> full date
            result = day.format("%A, %B %d");
        } else if (yearDay == currentYearDay){ // Today
        	result = context.getString(R.string.today);
        } else if (yearDay == (currentYearDay - 1)){ // Yesterday
        	result = context.getString(R.string.yesterday);
        } else {
            result = day.format("%A, %B %d");
        }
        return result;
    }
    
    public static void setDefaultOrientation(Activity context){
        // Orientation is first set to ignore the sensor; the final choice below replaces it.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        
        Display display = context.getWindow().getWindowManager().getDefaultDisplay();
        
        int width = 0, height = 0;
        
        // Swapping width and height at 90 and 270 degrees recovers the unrotated size: an 800x1280
        // portrait panel reported as 1280x800 at ROTATION_90 becomes 800 by 1280 and gets
        // portrait.
        switch (display.getRotation()){
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                width = display.getWidth();
                height = display.getHeight();
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                width = display.getHeight();
                height = display.getWidth();
                break;
        }
        
        
        // Square sizes, or a rotation value no case matches (leaving both at zero), choose
        // portrait.
        if (width > height){
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
