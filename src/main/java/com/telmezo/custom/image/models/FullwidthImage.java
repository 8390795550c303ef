package com.telmezo.custom.image.models;

import com.telmezo.custom.image.ImageModel;

/**
 * The whole image, scaled down to the target's width.
 */
public class FullwidthImage extends ImageModel {

    public FullwidthImage(String url) {
        super(url);
    }

    @Override
    protected int _getRequestedSize(int width, int height) {
        return width;
    }

    @Override
    protected String _getTransformation(int size) {
        return "c_limit,w_" + size;
    }
}
