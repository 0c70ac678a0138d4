/*
 * Keeps per-network social settings in the default shared preferences and forwards associate and
 * disassociate requests to a SocialCommunicator. Each key is built as "settings.social.<setting>."
 * followed by the network type. The linked flag gates the post and comment flags: their setters do
 * nothing for an unlinked network, and unlinking a network clears both flags before storing
 * linked=false. Each write is committed synchronously.
 */
package com.pelvalia.data.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class SocialManager
{
    private SharedPreferences preferences;
    private SocialCommunicator communicator;
    private final Context context;

    public SocialManager(Context context)
    {
        this.context = context;
        communicator = new SocialCommunicator();
        // Marks the ALL pseudo-type as linked on every construction, so isSocialLinked(ALL)
        // returns true.
        getPreferences().edit().putBoolean("settings.social.linked." + SocialTypes.ALL, true).commit();
    }

    private SharedPreferences getPreferences()
    {
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences;
    }

    /**
     * True only when the network is linked and its post flag is set; both default to false.
     */
    public boolean shouldPost(String type)
    {
        return isSocialLinked(type) && getPreferences().getBoolean("settings.social.post." + type, false);
    }

    public void setShouldPost(String type, Boolean doPost)
    {
        if (isSocialLinked(type))
        {
                getPreferences().edit().putBoolean("settings.social.post." + type, doPost).commit();
        }

    }

    /**
     * Unlike shouldPost, this reads the comment flag alone, without checking the linked flag.
     */
    public boolean shouldComment(String type)
    {
        return getPreferences().getBoolean("settings.social.comment." + type, false);
    }

    public void setShouldComment(String type, boolean doComment)
    {
        if (isSocialLinked(type))
        {
            getPreferences().edit().putBoolean("settings.social.comment." + type, doComment).commit();
        }
    }

    public void setAllSocialsUnlinked()
    {
        setSocialsLinked(SocialTypes.FACEBOOK, false);
        setSocialsLinked(SocialTypes.TWITTER, false);
    }

    /**
     * Only facebook and twitter are accepted; any other type, ALL included, is ignored. The post
     * and comment flags are cleared first, while the network still counts as linked, because their
     * setters skip unlinked networks.
     */
    public void setSocialsLinked(String type, boolean linked)
    {
        if (SocialTypes.FACEBOOK.equals(type) || SocialTypes.TWITTER.equals(type))
        {
            if (linked == false)
            {
                setShouldComment(type, false);
                setShouldPost(type, false);
            }

            getPreferences().edit().putBoolean("settings.social.linked." + type, linked).commit();
        }
    }
    
    public void setSocialsPrefered(String type, boolean prefered)
    {
        if (!TextUtils.isEmpty(type)) {
            getPreferences().edit().putBoolean("settings.social.prefered." + type, prefered).commit();
        }
    }

    /**
     * Email never counts as linked, and other types default to false unless a linked flag was
     * stored. type must not be null, because equals is called on it.
     */
    public boolean isSocialLinked(String type)
    {
        if (!type.equals(SocialTypes.EMAIL))
        {
            return getPreferences().getBoolean("settings.social.linked." + type, false);
        } else return false;

    }
    
    /**
     * Defaults to true, so a network with no stored choice counts as preferred.
     */
    public boolean isSocialPrefered(String type) {
    	return getPreferences().getBoolean("settings.social.prefered." + type, true);
    }

    public boolean getRememberMyChoiceOnComment()
    {
        return getPreferences().getBoolean("settings.social.remember.comment", false);
    }

    public void setRememberMyChoiceOnComment(Boolean value)
    {
        getPreferences().edit().putBoolean("settings.social.remember.comment", value).commit();
    }

    public void associate(final String service, final SocialCommunicator.SocialAssociateHandler handler)
    {
         communicator.getAssociateURL(service, handler);
    }
    
    public void unAssociate(final String service, final SocialCommunicator.SocialDisassociateHandler handler)
    {
        communicator.disassociate(service, handler);
    }
}
