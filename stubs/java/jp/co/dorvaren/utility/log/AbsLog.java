// Stands in for the OHQ library's jp.co.dorvaren.utility.log.AbsLog (outside code): the base of
// OHQLog, writing to android.util.Log.
package jp.co.dorvaren.utility.log;

import android.util.Log;

public abstract class AbsLog {
    /** In rising order; Verbose first. */
    public enum LogLevel {
        Verbose, Debug, Info, Warn, Error
    }

    /** The method at the depth-th frame (counted from 1) of the current thread's stack. */
    protected static String methodNameString(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement e = stack[Math.min(depth, stack.length) - 1];
        return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "#" + e.getMethodName();
    }

    protected static void outputLog(String tag, LogLevel level, boolean threadName, String message) {
        String text = threadName ? "[" + Thread.currentThread().getName() + "] " + message : message;
        Log.println(Log.VERBOSE + level.ordinal(), tag, text);
    }
}
