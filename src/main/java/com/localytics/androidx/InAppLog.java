/*
 * Writes every message to android.util.Log under the one InAppLog tag. Diagnostic messages go
 * through log at WARN or ERROR priority. Live log JSON entries go through sendLog at INFO
 * priority, gated by liveLoggingEnabled. Readers tell the two streams apart by priority alone, as
 * the tests do by filtering on INFO.
 */
package com.localytics.androidx;

import android.util.Log;

/**
 * Writes the SDK's messages to Android's log under one tag, and, when live logging is enabled,
 * the live log's JSON entries as well.
 */
class InAppLog {
    static final String TAG = "InAppLog";

    /**
     * The levels a message is written at, each with its Android log priority.
     */
    enum Level {
        /**
         * Each constant carries the android.util.Log priority that Log.println writes at.
         */
        WARN(Log.WARN), ERROR(Log.ERROR);

        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private final boolean liveLoggingEnabled;

    /**
     * The context is the one the SDK evaluates against; writing to the device's log needs
     * nothing from it.
     */
    InAppLog(EvaluationContext context, boolean liveLoggingEnabled) {
        // The flag is fixed at construction, so toggling live logging means building a new
        // InAppLog.
        this.liveLoggingEnabled = liveLoggingEnabled;
    }

    /**
     * Delivers one live log entry to the device's log, where a developer reads the entries as
     * they come. Nothing is sent while live logging is off.
     */
    void sendLog(String entry) {
        if (liveLoggingEnabled) {
            // The INFO priority is what keeps live entries apart from the WARN and ERROR
            // diagnostics that share this tag.
            Log.i(TAG, entry);
        }
    }

    void log(Level level, String message) {
        Log.println(level.priority, TAG, message);
    }

    void log(Level level, String message, Throwable throwable) {
        // Appends a newline and the stack trace, so one log record holds both the message and its
        // cause chain. For example, "broken" plus a cause of IllegalStateException("cause") yields
        // a record containing "IllegalStateException: cause".
        Log.println(level.priority, TAG, message + '\n' + Log.getStackTraceString(throwable));
    }

    void logException(Level level, String message, Exception exception) {
        // Only narrows the parameter type to Exception; the output is identical to log with a
        // Throwable.
        log(level, message, exception);
    }
}
