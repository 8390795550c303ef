package com.telmezo.custom.tos;

import com.telmezo.data.managers.UserManager;
import com.telmezo.data.models.User;

/**
 * Tells whether the logged user has yet to accept the latest Terms of Service.
 */
public class TosManager {

    private final UserManager _userManager;

    public TosManager(UserManager userManager) {
        _userManager = userManager;
    }

    public boolean shouldPromptAcceptLatestTos() {
        User user = _userManager.getLoggedUser();
        return user != null && user.shouldAcceptLatestTos();
    }
}
