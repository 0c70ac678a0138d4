/*
 * Holds the string keys that name social networks and maps the facebook, twitter and email keys to
 * display strings through parallel resource arrays indexed by the private *_ID constants.
 */
package com.pelvalia.data.social;

import android.content.Context;

import com.pelvalia.R;

public class SocialTypes
{
    public final static String ALL = "ALL";
    public final static String FACEBOOK = "facebook";
    public final static String TWITTER = "twitter";
    public final static String EMAIL = "email";
    public final static String DEVELOPER = "developer";

    private final static int FACEBOOK_ID = 0;
    private final static int TWITTER_ID = 1;
    private final static int EMAIL_ID = 2;

    /**
     * resource ids order has to be same as social ids
     */
    public static final int SOCIAL_TITLE_IDS[] = new int[]{R.string.facebook, R.string.twitter, R.string.email};

    public final static int SOCIAL_IMAGE_IDS[] = new int[]{R.drawable.facebook, R.drawable.twitter,
            R.drawable.email_icon};

    public final static String SOCIALS[] = new String[]{FACEBOOK, TWITTER};
    
    public final static String SOCIALS_TO_SHARE[] = new String[] {FACEBOOK, TWITTER};

    /**
     * Picks the title index by comparing against the three known keys; for example, "twitter"
     * reads SOCIAL_TITLE_IDS[1]. Any other key, ALL and developer included, returns null, and a
     * null key throws NullPointerException.
     */
    public static String getSocialName(Context context, String socialType)
    {
        return socialType.equals(FACEBOOK) ? context.getString(SOCIAL_TITLE_IDS[FACEBOOK_ID])
                : (socialType.equals(TWITTER) ? context.getString(SOCIAL_TITLE_IDS[TWITTER_ID])
                : (socialType.equals(EMAIL) ? context.getString(SOCIAL_TITLE_IDS[EMAIL_ID]) : null));
    }

}
