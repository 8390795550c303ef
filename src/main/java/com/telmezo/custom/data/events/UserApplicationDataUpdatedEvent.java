/*
 * Immutable event carrying the latest UserApplicationData; it is built only through create and
 * read by listeners of USER_APPLICATION_DATA_UPDATED.
 */
package com.telmezo.custom.data.events;

import com.telmezo.custom.models.UserApplicationData;

public class UserApplicationDataUpdatedEvent {

    private final UserApplicationData _data;

    private UserApplicationDataUpdatedEvent(UserApplicationData data) {
        _data = data;
    }

    public static UserApplicationDataUpdatedEvent create(UserApplicationData data) {
        return new UserApplicationDataUpdatedEvent(data);
    }

    public UserApplicationData getData() {
        return _data;
    }
}
