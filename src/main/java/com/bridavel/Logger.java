/*
 * Each level method writes the message to logcat at the matching priority and appends a
 * timestamped line such as "12:00:01 (warn) Tag: text" to a shared bounded buffer. The buffer is
 * guarded by its own lock, and getEntries returns a copy so readers can iterate while logging
 * continues.
 */
package com.bridavel;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Application log: every line goes to logcat and to an in-memory buffer of the latest entries,
 * which the log viewer shows (lines that contain "(error)" are shown red).
 */
public class Logger {

    private static final int MAX_ENTRIES = 500;
    private static final ArrayDeque<String> entries = new ArrayDeque<String>();

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        add("debug", tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        add("info", tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        add("warn", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        add("error", tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        add("log", tag, msg);
    }

    public static Collection<String> getEntries(Context context) {
        synchronized (entries) {
            return new ArrayDeque<String>(entries);
        }
    }

    private static void add(String level, String tag, String msg) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and add can run on
        // any thread.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        synchronized (entries) {
            // Drops the oldest entry once 500 are held, so the buffer keeps only the latest 500
            // lines.
            if (entries.size() >= MAX_ENTRIES) entries.removeFirst();
            entries.addLast(time + " (" + level + ") " + tag + ": " + msg);
        }
    }
}
