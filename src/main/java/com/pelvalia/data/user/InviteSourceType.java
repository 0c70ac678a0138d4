/*
 * Numbers the three invite sources from 0, with SOURCES_COUNT equal to their count.
 */
package com.pelvalia.data.user;

public interface InviteSourceType
{
    int SOURCE_FACEBOOK = 0;
    int SOURCE_TWITTER = 1;
    int SOURCE_PHONE = 2;

    int SOURCES_COUNT = 3;
}
