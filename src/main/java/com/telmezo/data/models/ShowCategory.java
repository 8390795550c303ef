package com.telmezo.data.models;

import java.io.Serializable;

public class ShowCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int _categoryId;
    private final String _name;

    public ShowCategory(int categoryId, String name) {
        _categoryId = categoryId;
        _name = name;
    }

    public int getCategoryId() {
        return _categoryId;
    }

    public String getName() {
        return _name;
    }
}
