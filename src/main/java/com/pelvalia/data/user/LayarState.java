package com.pelvalia.data.user;

/**
 * In-memory state of the running app: the logged-in user, once read or set.
 */
public class LayarState {

    /**
     * One instance for the whole process; its user stays null until setUser is called.
     */
    private static final LayarState sInstance = new LayarState();

    private User mUser;

    public static LayarState getInstance() {
        return sInstance;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
