/*
 * Sets up HockeyApp crash reporting when the app config enables it, and gives the SDK a listener
 * that names the logged-in user and builds a crash description from support details plus the tail
 * of the logs. The constructor registers this listener with CrashManager straight away.
 * checkForCrashes later runs the SDK's crash check with that same listener. Both steps are skipped
 * when reporting is disabled.
 */
package com.telmezo.custom.support;

import android.content.Context;

import com.telmezo.data.config.AppConfig;
import com.telmezo.data.managers.SupportManager;
import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.User;
import com.telmezo.data.util.FileUtil;

import java.io.File;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HockeyAppClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(HockeyAppClient.class);
	
	private final Context _context;
	private final AppConfig _config;
	private final SupportManager _supportManager;
	private final UserManager _userManager;
	/**
	 * Read once in the constructor, so a later change to the config flag has no effect on this
	 * instance.
	 */
	private final boolean _crashEnabled;
	/**
	 * Stays null when reporting is disabled; checkForCrashes tests the same flag, so this listener
	 * is only handed on after it has been built.
	 */
	private CrashManagerListener _crashListener;
	
	public HockeyAppClient(Context context, AppConfig config, UserManager userManager, SupportManager supportManager) {
		_context = context;
		_config = config;
		_userManager = userManager;
		_supportManager = supportManager;
		_crashEnabled = config.isCrashReportingEnabled();
		
		_init();
	}
	
	/**
	 * Init client.
	 */
	private void _init() {
        if (!_crashEnabled) {
            return;
        }

        // Setup the listener to get user details and crash logs
        _crashListener = new CrashManagerListener() {
            @Override public boolean shouldAutoUploadCrashes() {
                // Returning true lets pending crash reports upload without asking the user first.
                return true;
            }

            @Override public String getUserID() {
                User user = _userManager.getLoggedUser();
                // Appending "" turns the id into a string; null means no user is logged in.
                return user != null ? user.getUserId() + "" : null;
            }

            @Override public String getDescription() {
                String desc = "";

                File logsFile = null;

                try {
                    // Add the support details collected by the support manager
                    desc = _supportManager.getSupportDetails() + "\n\n\n\n";

                    // Add the content of the last few lines of the logs
                    logsFile = _supportManager.getUncompressedLogs();
                    if (logsFile != null) {
                        // 1000 is the limit passed to tailFile, so only the end of a long log goes
                        // into the report; a null result adds nothing.
                        String logsContent = FileUtil.tailFile(logsFile, 1000);
                        desc += (logsContent != null ? logsContent : "");
                    }
                } catch (Exception e) {
                    LOGGER.warn("Unexpected expection while preparing details/logs for hockeyapp: " + e.getMessage(), e);
                } finally {
                    // The uncompressed logs file is deleted whether or not reading it succeeded.
                    if (logsFile != null) {
                        logsFile.delete();
                    }
                }

                return desc;
            }
        };

        // Setup crash manager listener
        CrashManager.initialize(_context, _config.getHockeyAppId(), _crashListener);
    }
	
	/**
	 * Check for crashes.
	 */
	public void checkForCrashes() {
		if (!_crashEnabled) {
			return;
		}
		
		CrashManager.execute(_context, _crashListener);
	}
}
