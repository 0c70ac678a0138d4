package com.pelvalia.core.content;

import com.pelvalia.core.Core;

/**
 * Video drawn into the camera view by the native media core. Where the core cannot decode video,
 * NonARVideoRenderable plays it instead.
 */
public class CoreVideoRenderable {

    public static boolean isSupported() {
        // Asks the native core on every call. The first call also loads libcore.
        return Core.isVideoSupported();
    }
}
