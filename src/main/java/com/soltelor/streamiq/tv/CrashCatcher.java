/*
 * Installs a process-wide default uncaught-exception handler. It logs the crash, stores a
 * timestamped, truncated stack trace in private preferences "crash" under key "last", and then
 * passes the exception on to the handler that was set before.
 */
package com.soltelor.streamiq.tv;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Saves the last crash locally, then hands it on to the previous handler. */
final class CrashCatcher {
    private CrashCatcher() {}

    static void install(final Context ctx) {
        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        // The anonymous handler's class name starts with this class's name, so calling install
        // again finds its own handler and returns rather than chaining a second copy.
        if (prev != null && prev.getClass().getName()
                .startsWith(CrashCatcher.class.getName())) return; // installed already
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Each step is wrapped in its own catch so that a failure while logging or saving
                // still reaches the previous handler.
                try { MaqLog.add("crash", t.getName() + ": " + e); } catch (Throwable ignored) {}
                try {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String stamp = new SimpleDateFormat("d MMM HH:mm", Locale.UK).format(new Date());
                    String text = stamp + " - " + t.getName() + System.lineSeparator() + sw;
                    if (text.length() > 4000) text = text.substring(0, 4000);
                    // commit() writes synchronously, so the text is saved before the process goes
                    // down.
                    ctx.getSharedPreferences("crash", Context.MODE_PRIVATE)
                            .edit().putString("last", text).commit();
                } catch (Throwable ignored) {}
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }
}
