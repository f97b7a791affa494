/*
 * Timber debug tree that prefixes each generated log tag with "[VESdk] " and cuts it to 23
 * characters only before Android N, where the platform limits tag length.
 */
package com.quaveren.sxvideoengine.log;

import android.os.Build;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class DebugTree extends Timber.DebugTree {
    private static final int MAX_TAG_LENGTH = 23;

    @Nullable
    @Override
    protected String createStackElementTag(@NotNull StackTraceElement element) {
        String tag = super.createStackElementTag(element);
        tag = "[VESdk] " + tag;
        // "VideoRenderer" becomes "[VESdk] VideoRenderer" (21 characters) and is kept whole.
        if (tag.length() > MAX_TAG_LENGTH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return tag;
            } else {
                return tag.substring(0, MAX_TAG_LENGTH);
            }
        }
        return tag;
    }
}
