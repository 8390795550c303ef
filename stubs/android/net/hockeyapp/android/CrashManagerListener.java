/* Stand-in for the HockeyApp SDK (crash reports), which is not served here: what the app tells about a report. */
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }
}
