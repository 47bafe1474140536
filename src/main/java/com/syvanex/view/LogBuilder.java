package com.syvanex.view;

/**
 * Builds a debug message piece by piece, and logs a message with one value appended.
 */
public final class LogBuilder {

    public final StringBuilder message;

    private LogBuilder(String text) {
        this.message = new StringBuilder(text);
    }

    public static LogBuilder create(String text) {
        return new LogBuilder(text);
    }

    public LogBuilder append(Object value) {
        message.append(value);
        return this;
    }

    @Override
    public String toString() {
        return message.toString();
    }

    public static void log(String text, Object value) {
        SDAVSource.native_debug_msg("TIF", create(text).append(value).toString());
    }
}
