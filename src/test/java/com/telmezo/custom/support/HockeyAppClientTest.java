/*
 * Checks the crash-report path. An uncaught exception on a background thread is written as a file
 * under the app's hockeyapp folder. The next start sends that file, moving it into hockeyapp/sent
 * with the user and the log tail added.
 */
package com.telmezo.custom.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmezo.TestApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Crash reports through the HockeyApp stand-in, as the Application wires HockeyAppClient.
 */
public class HockeyAppClientTest extends TestApp {

    @Test
    public void anUncaughtExceptionIsSentAtTheNextStartWithUserAndLogs() throws Exception {
        login("lia@example.com", "lia-pass-2");
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("Crash for the report");
            }
        }, "crashing");
        crashing.start();
        crashing.join();
        // Exactly one report file is expected right after join, with no waiting.
        File[] written = new File(app.getFilesDir(), "hockeyapp").listFiles();
        assertEquals(1, written.length);
        assertTrue(_read(written[0]).contains("IllegalStateException: Crash for the report"));

        restart();
        // After the restart the report leaves the pending folder and reappears under sent with the
        // same name, and the cached log file is removed.
        assertFalse(written[0].exists());
        String sent = _read(new File(app.getFilesDir(), "hockeyapp/sent/" + written[0].getName()));
        assertTrue(sent, sent.contains("Thread: crashing"));
        assertTrue(sent, sent.contains("\nUser: 2\nDescription:\n--- Info: do NOT touch please ---\nApp:      customapp 5.4.3 (19003)"));
        assertTrue(sent, sent.contains("User:     2 - VERIFIED"));
        assertTrue(sent, sent.contains("--- APPLICATION STARTUP ---")); // the log tail
        assertFalse(new File(app.getCacheDir(), "logs.txt").exists());
    }

    private static String _read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
