package com.pelvalia;

/**
 * Our interface for navbar reasons.
 *
 */
public interface OurInterface {

    /**
     * Subclasses return false to use the plain platform content view instead of the helper's.
     */
    public boolean useNavigationBar();
}
