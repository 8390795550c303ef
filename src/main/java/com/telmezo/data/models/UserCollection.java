/*
 * Value object naming one collection of one user by collection kind and user id. It implements
 * Serializable, and equals and hashCode both compare exactly these two fields, so it can serve as
 * a map or set key.
 */
package com.telmezo.data.models;

import java.io.Serializable;

/**
 * A user's collection of episodes. Identity is type and user.
 */
public class UserCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        PLAYED_EPISODES,
        LIKED_EPISODES
    }

    private final Type _type;
    private final int _userId;

    public UserCollection(Type type, int userId) {
        _type = type;
        _userId = userId;
    }

    public Type getType() {
        return _type;
    }

    public int getUserId() {
        return _userId;
    }

    @Override
    public boolean equals(Object o) {
        // Also rejects null, because instanceof is false for null; a subclass instance still
        // passes this check.
        if (!(o instanceof UserCollection)) {
            return false;
        }
        UserCollection c = (UserCollection) o;
        return c._type == _type && c._userId == _userId;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, and a null type adds 0, so a null-typed collection of user
        // 7 hashes to 31 * 7 = 217.
        return 31 * _userId + (_type != null ? _type.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "{ UserCollection " + _type + " of user #" + _userId + " }";
    }
}
