/* Stand-in for the HockeyApp SDK (crash reports), which is not served here: a crash is written to
   files/hockeyapp/<time>.stacktrace, then passed to the previous handler; execute "sends" (no server) each report
   when the listener auto-uploads: user id and description appended, moved to files/hockeyapp/sent/. */
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

/**
 * initialize installs a crash-file writer as the default handler unless one is already set,
 * chaining the handler it replaces; a repeat call only updates the folder and header the writer
 * uses. execute skips all reports while the listener declines auto-upload, and keeps any report
 * whose append fails.
 */
public final class CrashManager {
    private static final String SUFFIX = ".stacktrace";
    private static volatile File _dir;
    private static volatile String _header;

    private CrashManager() {
    }

    public static synchronized void initialize(Context context, String appId, CrashManagerListener listener) {
        _dir = new File(context.getFilesDir(), "hockeyapp");
        _header = "Package: " + context.getPackageName() + "\nApp: " + appId + "\n";
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashWriter) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashWriter() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                _dir.mkdirs();
                try (PrintWriter out = new PrintWriter(new File(_dir, System.currentTimeMillis() + SUFFIX))) {
                    out.print(_header + "Thread: " + thread.getName() + "\nDate: " + new Date() + "\n\n");
                    error.printStackTrace(out);
                } catch (IOException e) {
                    // Nothing more can be done while the process dies.
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    public static void execute(Context context, CrashManagerListener listener) {
        File dir = new File(context.getFilesDir(), "hockeyapp");
        File[] reports = dir.listFiles();
        if (reports == null || listener == null) {
            return;
        }
        for (File report : reports) {
            if (!report.getName().endsWith(SUFFIX) || !listener.shouldAutoUploadCrashes()) {
                continue;
            }
            try (Writer out = new FileWriter(report, true)) {
                out.write("\nUser: " + listener.getUserID() + "\nDescription:\n" + listener.getDescription() + "\n");
            } catch (IOException e) {
                continue;
            }
            File sent = new File(dir, "sent");
            sent.mkdirs();
            report.renameTo(new File(sent, report.getName()));
        }
    }

    private abstract static class CrashWriter implements Thread.UncaughtExceptionHandler {
    }
}
