/*
 * Android logging helpers that all do nothing until the static enabled flag is set true; one of
 * them tags errors with the calling class and method, read from the current stack.
 */
package app.util;

import android.util.Log;

public class AppLog {
    protected static boolean enabled = false;

    protected static String buildLogMessage(String message) {
        final Throwable dummyException = new Throwable();
        final StackTraceElement[] stackTraceElements = dummyException.fillInStackTrace().getStackTrace();
        // Element 0 is buildLogMessage and element 1 is logErrorWithCaller, so element 2 is the
        // code that called the logger; calling this from any other depth names the wrong method.
        final StackTraceElement caller = stackTraceElements[2];
        return caller.getClassName() + "." + caller.getMethodName() + "(): " + message;
    }

    public static void logDebug(String tag, String msg) {
        if (AppLog.enabled) {
            Log.d(tag, msg);
        }
    }

    public static void logErrorWithCaller(String msg) {
        if (AppLog.enabled) {
            Log.e("App Locker", buildLogMessage(msg));
        }
    }

    public static void logError(String tag, String msg) {
        if (AppLog.enabled) {
            Log.e(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (AppLog.enabled) {
            Log.i(tag, msg);
        }
    }

    public static void logWarning(String tag, String msg) {
        if (AppLog.enabled) {
            Log.w(tag, msg);
        }
    }
}
