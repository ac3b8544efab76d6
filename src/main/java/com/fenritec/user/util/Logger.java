/*
 * Debug logging that tags each line with the calling file and prefixes the calling method's name;
 * because isEnabled returns false, every call returns immediately.
 */
package com.fenritec.user.util;

import android.util.Log;

public class Logger {


    /**
     * Static state that captureCaller writes and buildMessage reads right after, within the same
     * log call.
     */
    static String tag;
    static String methodName;


    /**
     * For a call from onConnected with "x", this yields "[onConnected] x", tagged
     * "LocationHelper.java".
     */
    private static String buildMessage(String msg) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(methodName);
        buffer.append("] ");
        buffer.append(msg);

        return buffer.toString();
    }

    // Element 1 of the trace is the method that called the logging method.
    private static void captureCaller(StackTraceElement[] stackTrace) {
        tag = stackTrace[1].getFileName();
        methodName = stackTrace[1].getMethodName();
    }

    public static void logError(String msg) {
        if(!isEnabled()) {
            return;
        }
        // A new Throwable captures the stack at this point without being thrown.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        captureCaller(stackTrace);
        Log.e(tag, buildMessage(msg));
    }

    public static void logDebug(String msg) {
        if(!isEnabled()) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        captureCaller(stackTrace);
        Log.d(tag, buildMessage(msg));
    }

    public static void logWarning(String msg) {
        if(!isEnabled()) {
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        captureCaller(stackTrace);
        Log.w(tag, buildMessage(msg));
    }

    // Logging is switched off.
    public static boolean isEnabled() {
        return false;
    }
}
