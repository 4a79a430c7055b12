/*
 * Thin wrappers over android.util.Log in which each call carries its own on/off flag, so a caller
 * can gate logging at each call site without a global switch.
 */
package util;

import android.util.Log;

/**
 * Writes to android.util.Log when the first argument is true; false silences the call.
 */
public class Logger {

    public static void log(boolean enabled, String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void debug(boolean enabled, String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logWarn(boolean enabled, String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void logError(boolean enabled, String tag, Throwable e) {
        if (enabled) {
            // The throwable's string form becomes the message and its stack trace is attached as
            // well.
            Log.e(tag, String.valueOf(e), e);
        }
    }

    public static void logException(boolean enabled, String tag, Throwable e) {
        // logException and error simply forward to logError and behave exactly like it.
        logError(enabled, tag, e);
    }

    public static void error(boolean enabled, String tag, Throwable e) {
        logError(enabled, tag, e);
    }
}
