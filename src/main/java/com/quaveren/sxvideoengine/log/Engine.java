/*
 * Forwards each log message and its priority unchanged to Timber.
 */
package com.quaveren.sxvideoengine.log;

import timber.log.Timber;

class Engine {
    /**
     * Priority uses android.util.Log levels, as Timber expects.
     */
    static void log(int priority, String msg) {
        Timber.log(priority, msg);
    }
}
