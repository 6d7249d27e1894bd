/*
 * Static logging front end backed by one LogRepository. Every level method funnels through
 * writeEntry into the singleton's writeToRepository. That method builds a LogEntity holding the
 * level, the tag, the message with an optional stack trace, and two timestamps, then passes it to
 * the repository. init must run first, because each write checks the repository and throws
 * IllegalStateException otherwise. init replaces any earlier repository with a new
 * LogcatRepository, and the TagProvider overloads only read the tag from the provider.
 */
package com.valvanix.dac_core.log;

import android.content.Context;
import android.util.Log;

import com.valvanix.dac_core.common.callback.TagProvider;
import com.valvanix.dac_core.log.core.LogEntity;
import com.valvanix.dac_core.log.core.LogRepository;
import com.valvanix.dac_core.log.impl.LogcatRepository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.Date;

public enum Logger {
    INSTANCE;

    private static final String TAG = Logger.class.getSimpleName();
    private LogRepository repository;

    /**
     * Maps android.util.Log priorities to the one-letter codes shown by LogEntity.toString; an
     * unknown value yields an empty string.
     */
    public static String levelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "";
        }
    }

    /**
     * Returns the printed stack trace. It returns an empty string for null, or when any throwable
     * in the cause chain is an UnknownHostException, such as an IOException caused by one.
     */
    public static String stackTraceToString(Throwable ex) {
        if (ex != null) {
            Throwable cause = ex;
            while (cause != null) {
                if (cause instanceof UnknownHostException) {
                    return "";
                }
                cause = cause.getCause();
            }
            Writer stackTrace = new StringWriter();
            PrintWriter w = new PrintWriter(stackTrace);
            ex.printStackTrace(w);
            w.flush();
            return stackTrace.toString();
        } else {
            return "";
        }
    }

    private static void writeEntry(int level, String tag, String message, Throwable tx) {
        INSTANCE.writeToRepository(level, tag, message, tx);
    }

    public static void debug(TagProvider tagProvider, String message) {
        debug(tagProvider.getTag(), message);
    }

    public static void verbose(String tag, String message) {
        writeEntry(Log.VERBOSE, tag, message, null);
    }

    public static void verbose(TagProvider tagProvider, String message) {
        verbose(tagProvider.getTag(), message);
    }

    public static void verbose(String tag, Throwable tx) {
        writeEntry(Log.VERBOSE, tag, tx != null ? tx.getMessage() : "", tx);
    }

    public static void info(String tag, String message, Throwable tx) {
        writeEntry(Log.INFO, tag, message, tx);
    }

    public static void warn(String tag, Throwable tx) {
        warn(tag, tx != null ? tx.getMessage() : "", tx);
    }

    /**
     * Fails when init has not run or when the repository reports that it is not initialized.
     */
    private void ensureInitialized() {
        if(repository == null || !repository.isInitialized()) {
            throw new IllegalStateException("Log repo was not inited.");
        }
    }

    private void writeToRepository(int level, String tag, String message, Throwable tx) {
        ensureInitialized();
        LogEntity entity = new LogEntity();
        entity.level = level;
        entity.tag = tag;

        if (message == null) {
            message = tx != null ? tx.getMessage() : "";
        }

        // A non-null throwable always adds a newline before its trace. So error(tag, "Sync
        // failed", e), where e's cause is an UnknownHostException, stores "Sync failed\n" with no
        // trace.
        entity.message = message + (tx == null ? "" : "\n" + stackTraceToString(tx));
        // time is wall-clock milliseconds used for display; nanoTime serves as the id in
        // LogEntity's fallback text.
        entity.time = new Date().getTime();
        entity.nanoTime = System.nanoTime();
        repository.write(entity);
    }

    public static void debug(String tag, String message) {
        writeEntry(Log.DEBUG, tag, message, null);
    }

    public static void debug(String tag, String message, Throwable tx) {
        writeEntry(Log.DEBUG, tag, message, tx);
    }

    public static void warn(String tag, String message, Throwable tx) {
        writeEntry(Log.WARN, tag, message, tx);
    }

    public static void error(String tag, Throwable tx) {
        error(tag, tx != null ? tx.getMessage() : "", tx);
    }

    public static void info(TagProvider tagProvider, String message) {
        info(tagProvider.getTag(), message);
    }

    public static void info(String tag, String message) {
        writeEntry(Log.INFO, tag, message, null);
    }

    public static void error(String tag, String message, Throwable tx) {
        writeEntry(Log.ERROR, tag, message, tx);
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void warn(TagProvider tagProvider, String message) {
        warn(tagProvider.getTag(), message);
    }

    public static void warn(String tag, String message) {
        warn(tag, message, null);
    }

    public LogRepository getRepository() {
        return repository;
    }

    /**
     * CommonsSdk.start calls this, and the level set here is the threshold that isLoggable
     * compares against.
     */
    public void init(Context ctx, int loggerLevel, boolean printToStd) {
        repository = new LogcatRepository();
        repository.init(ctx, printToStd);
        repository.setLevel(loggerLevel);
    }
}
