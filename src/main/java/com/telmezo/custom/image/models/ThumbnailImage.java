package com.telmezo.custom.image.models;

import com.telmezo.custom.image.ImageModel;

/**
 * A square crop, sized for the larger side of the target.
 */
public class ThumbnailImage extends ImageModel {

    public ThumbnailImage(String url) {
        super(url);
    }

    @Override
    protected int _getRequestedSize(int width, int height) {
        return Math.max(width, height);
    }

    @Override
    protected String _getTransformation(int size) {
        return "c_fill,h_" + size + ",w_" + size;
    }
}
