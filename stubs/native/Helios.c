/*
 * Stand-in for libHelios (outside code): the tracker's vision library. The app only loads it; it
 * calls nothing in it.
 */
