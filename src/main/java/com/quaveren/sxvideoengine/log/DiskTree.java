package com.quaveren.sxvideoengine.log;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Appends every log line to sxvideoengine.log in the given folder, which is created if missing.
 * The tag is the calling class, as in logcat; Timber has already added a throwable's stack trace to
 * the message.
 */
public class DiskTree extends Timber.DebugTree {
    private static final String LOG_FILE = "sxvideoengine.log";
    private static final String PRIORITIES = "VDIWEA";
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final File mFile;

    public DiskTree(String fileDir) {
        File dir = new File(fileDir);
        dir.mkdirs();
        mFile = new File(dir, LOG_FILE);
    }

    @Override
    protected synchronized void log(int priority, @Nullable String tag, @NotNull String message, @Nullable Throwable t) {
        // Priorities run from Log.VERBOSE (2) to Log.ASSERT (7).
        char level = priority >= Log.VERBOSE && priority <= Log.ASSERT ? PRIORITIES.charAt(priority - Log.VERBOSE) : '?';
        try (FileWriter writer = new FileWriter(mFile, true)) {
            writer.write(mTimeFormat.format(new Date()) + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("DiskTree", "cannot write " + mFile, e);
        }
    }
}
