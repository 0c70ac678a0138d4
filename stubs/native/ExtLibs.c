/*
 * Stand-in for libExtLibs (outside code): the tracker's support libraries. The app only loads it;
 * it calls nothing in it.
 */
