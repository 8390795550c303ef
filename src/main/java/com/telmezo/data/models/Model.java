package com.telmezo.data.models;

import java.io.Serializable;

/**
 * Common superclass of the API models (Episode, Show). It holds no state.
 */
public abstract class Model<T> implements Serializable {

    private static final long serialVersionUID = 1L;
}
