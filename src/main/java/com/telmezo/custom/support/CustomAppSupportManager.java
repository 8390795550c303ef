package com.telmezo.custom.support;

import android.content.Context;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.models.UserApplication;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.config.AppEnvironment;
import com.telmezo.data.managers.SupportManager;
import com.telmezo.data.managers.UserManager;

import java.io.File;

/**
 * Support of this app: the help email goes to the address of the application data, none while
 * that isn't loaded or has no address.
 */
public class CustomAppSupportManager extends SupportManager {

    private final DataManager _dataManager;

    public CustomAppSupportManager(Context context, AppEnvironment env, AppConfig config, UserManager userManager,
                                   File logsDir, DataManager dataManager) {
        super(context, env, config, userManager, logsDir);
        _dataManager = dataManager;
    }

    @Override
    protected String _getSupportEmailAddress() {
        UserApplication application = _dataManager.getApplication();
        return application != null ? application.getHelpEmail() : null;
    }
}
