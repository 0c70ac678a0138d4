package com.pelvalia.core;

/**
 * The native media core (libcore): the video decoder behind TextureVideoPlayer, which is told when
 * the app goes to the background and comes back.
 */
public class Core {

    static {
        // Loaded once, when the class is first used. Every native method below needs the library
        // to be loaded.
        System.loadLibrary("core");
    }

    private static native boolean nativeIsVideoSupported();

    private static native void nativeOnEnterForeground();

    private static native void nativeOnEnterBackground();

    public static boolean isVideoSupported() {
        return nativeIsVideoSupported();
    }

    /**
     * Only forwards to the core, as onEnterBackgroud does when the app leaves.
     */
    public static void onEnterForeground() {
        nativeOnEnterForeground();
    }

    public static void onEnterBackgroud() {
        nativeOnEnterBackground();
    }
}
