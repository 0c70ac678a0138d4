package com.pelvalia.data.social;

/**
 * Represents the social networks supported by the application. 
 */
public interface SocialNetwork
{
    /**
     * Same values as SocialTypes.FACEBOOK and TWITTER.
     */
    String TWITTER = "twitter";
    String FACEBOOK = "facebook";
}
