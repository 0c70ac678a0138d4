/*
 * Runs a location-tuning request as a background task and reports the outcome through its
 * TuneLocationCallback. run passes the stored authentication and WPSLocation to the inherited
 * service's tune call. WPS_OK leads to handleSuccess, and any other code to handleError with that
 * code. A Throwable from the service or from either handler is logged and reported through
 * CallbackNotifier as WPS_ERROR. Only the path that throws nothing ends with a done notification.
 */
package com.fenbetia.wps;

import com.fenbetia.Logger2;

class TuneLocationTask extends BaseTask {
    private static final String logMessage;
    private final Logger2 logger;
    private final WPSAuthentication authentication;
    private final WPSLocation location;
    private final TuneLocationCallback callback;

    // Decodes the log message.
    static {
        int index = 0;
        char[] chars = "".toCharArray();
        int length = chars.length;
        if (length <= 1 || length > index) {
            for (;;) {
                int position = index;
                char[] buffer = chars;

                while (true) {
                    char current = buffer[index];
                    int key;
                    switch (position % 5) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 32;
                        break;
                    case 2:
                        key = 55;
                        break;
                    case 3:
                        key = 35;
                        break;
                    default:
                        key = 24;
                    }

                    buffer[index] = (char) (current ^ key);
                    index = position + 1;
                    if (length != 0) {
                        break;
                    }

                    buffer = chars;
                    position = index;
                    index = length;
                }

                if (length <= index) {
                    break;
                }
            }
        }

        logMessage = new String(chars).intern();
    }

    private TuneLocationTask(WPSAuthentication authentication,
            WPSLocation location, TuneLocationCallback callback) {
        this.logger = Logger2.forClass(TuneLocationTask.class);

        this.authentication = authentication;
        this.location = location;
        this.callback = callback;
    }

    /**
     * The AccessMarker is neither stored nor used; the private constructor does all the setup.
     */
    TuneLocationTask(WPSAuthentication authentication, WPSLocation location,
            TuneLocationCallback callback, AccessMarker marker) {
        this(authentication, location, callback);
    }

    @Override
    public void run() {
        try {
            WPSReturnCode code = this.service.tune(this.authentication,
                    this.location);

            if (code == WPSReturnCode.WPS_OK) {
                this.callback.handleSuccess();

                if (Location.debugLevel != 0) {
                    this.callback.handleError(code);
                }
            } else {
                this.callback.handleError(code);
            }
        } catch (Throwable ex) {
            // Catching Throwable means errors raised inside handleSuccess or handleError are also
            // reported here. The return keeps notifyDone from following the error notification.
            this.logger.error(logMessage, ex);
            CallbackNotifier.notifyError(this.callback, WPSReturnCode.WPS_ERROR);
            return;
        }

        CallbackNotifier.notifyDone(this.callback);
    }
}
