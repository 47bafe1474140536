package com.syvanex.view;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into log text.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    // The exception, its stack and its causes, as printStackTrace would print them.
    public static String stackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void log(Throwable e) {
        SDAVSource.native_debug_msg("SDError", stackTrace(e));
    }
}
