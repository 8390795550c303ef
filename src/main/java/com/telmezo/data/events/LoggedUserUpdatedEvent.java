/*
 * Carries the logged user's new User object after an update, stored by reference exactly as given
 * to create().
 */
package com.telmezo.data.events;

import com.telmezo.data.models.User;

public class LoggedUserUpdatedEvent {

    private final User _user;

    private LoggedUserUpdatedEvent(User user) {
        _user = user;
    }

    public static LoggedUserUpdatedEvent create(User user) {
        return new LoggedUserUpdatedEvent(user);
    }

    public User getUser() {
        return _user;
    }
}
