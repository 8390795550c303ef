/*
 * Signals that one kind of user collection, named by its UserCollection.Type, was reloaded. It
 * carries only the type, not the items.
 */
package com.telmezo.data.events;

import com.telmezo.data.models.UserCollection;

public class UserCollectionReloadedEvent {

    private final UserCollection.Type _type;

    private UserCollectionReloadedEvent(UserCollection.Type type) {
        _type = type;
    }

    public static UserCollectionReloadedEvent create(UserCollection.Type type) {
        return new UserCollectionReloadedEvent(type);
    }

    public UserCollection.Type getType() {
        return _type;
    }
}
