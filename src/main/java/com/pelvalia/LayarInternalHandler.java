/*
 * Handles layarinternal URIs: parseInternalUri maps a URI's host and path to one of the RESULT_
 * constants, and onCreate uses that result to mark a Twitter or Facebook account as linked before
 * sending the user on. Social callbacks go to UserSettingsActivity and any other host to Main,
 * both with FLAG_ACTIVITY_CLEAR_TOP. The activity sets no content view; it moves its task back,
 * starts the target and finishes.
 */
package com.pelvalia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvalia.localytics.BaseLocalyticsActivity;
import com.pelvalia.util.Logger;

public class LayarInternalHandler extends BaseLocalyticsActivity {
    
    private static final String TAG = Logger.generateTAG(LayarInternalHandler.class);
    
    /**
     * Result codes returned by parseInternalUri; RESULT_NONE means the scheme, host or path
     * matched nothing.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_PURCHASE_SUCCESS = 1;
    public static final int RESULT_PURCHASE_FAILED = 2;
    public static final int RESULT_PURCHASE_CANCELED = 3;
    public static final int RESULT_FACEBOOK_SUCCESS = 4;
    public static final int RESULT_FACEBOOK_FAILED = 5;
    public static final int RESULT_TWITTER_SUCCESS = 6;
    public static final int RESULT_TWITTER_FAILED = 7;
    
    private static final String SCHEME = "layarinternal";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent sourceIntent = getIntent();
        // A launch without data throws here; the host decides which account is marked as linked,
        // and only a success path marks it.
        String host = sourceIntent.getData().getHost();
        int result = parseInternalUri(sourceIntent.getData());
        Intent toLaunch = null;
        if (TextUtils.equals(host, "twitter_callback")) {
            if (result == RESULT_TWITTER_SUCCESS) {
                App.getSocialManager().setSocialsLinked("twitter", true);
            }
            toLaunch = new Intent(this, UserSettingsActivity.class);
            toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (TextUtils.equals(host, "facebook_callback")) {
            if (result == RESULT_FACEBOOK_SUCCESS) {
                App.getSocialManager().setSocialsLinked("facebook", true);
            }
            toLaunch = new Intent(this, UserSettingsActivity.class);
            toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (toLaunch == null) {
            toLaunch = new Intent(this, Main.class);
            toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
            
        // The task is sent to the back before the target starts, and finish removes this handler
        // so Back does not return to it.
        moveTaskToBack(true);
        startActivity(toLaunch);
        finish();
    }

    /**
     * Parses given internal uri and determines the result it carries.
     */
    public static int parseInternalUri(Uri uri) {
        int result = RESULT_NONE;
        // The scheme check is exact and case-sensitive, so any other scheme returns RESULT_NONE.
        if (uri.getScheme().equals(SCHEME)) {
            String path = uri.getPath();
            String host = uri.getHost();
            if (TextUtils.equals(host, "purchase_result")) {
                if (path.contains("success")) {
                    result = RESULT_PURCHASE_SUCCESS;
                } else if (path.contains("cancel")) {
                    result = RESULT_PURCHASE_CANCELED;
                } else if (path.contains("fail")) {
                    result = RESULT_PURCHASE_FAILED;
                }
            } else if (TextUtils.equals(host, "twitter_callback")) {
                // Social callbacks have no cancel case, so a path holding only cancel yields
                // RESULT_NONE.
                if (path.contains("success")) {
                    result = RESULT_TWITTER_SUCCESS;
                } else if (path.contains("fail")) {
                    result = RESULT_TWITTER_FAILED;
                }
            } else if (TextUtils.equals(host, "facebook_callback")) {
                if (path.contains("success")) {
                    result = RESULT_FACEBOOK_SUCCESS;
                } else if (path.contains("fail")) {
                    result = RESULT_FACEBOOK_FAILED;
                }
            }
        }
        return result;
    }
    
    public static boolean isSuccessResult(int result) {
        return result == RESULT_FACEBOOK_SUCCESS 
                || result == RESULT_PURCHASE_SUCCESS
                || result == RESULT_TWITTER_SUCCESS; 
    }
    public static boolean isFailedResult(int result) {
        return result == RESULT_FACEBOOK_FAILED 
                || result == RESULT_PURCHASE_FAILED
                || result == RESULT_TWITTER_FAILED; 
    }
    /**
     * Only purchases can end in a canceled result.
     */
    public static boolean isCanceledResult(int result) {
        return result == RESULT_PURCHASE_CANCELED; 
    }
}
