package com.telmezo.custom.image;

/**
 * An image to load, by its original URL. CDN URLs (ImageLoader.CLOUDINARY_PATTERN) are loaded
 * through a transformation inserted after the host, e.g. https://host/c_limit,w_800/images...;
 * sizes are rounded up to a few steps so that requests share cache entries.
 */
public abstract class ImageModel {

    private static final int[] SIZES = {100, 200, 400, 800, 1600};

    private final String _originalUrl;

    protected ImageModel(String originalUrl) {
        _originalUrl = originalUrl;
    }

    public String getOriginalUrl() {
        return _originalUrl;
    }

    /**
     * The size to ask the CDN for, in pixels, for a target of width x height (either may be
     * non-positive when unknown).
     */
    protected abstract int _getRequestedSize(int width, int height);

    /**
     * The CDN transformation for a size step, e.g. "c_fill,h_200,w_200".
     */
    protected abstract String _getTransformation(int size);

    ImageLoader.UrlTransformation getTransformedUrl(int width, int height) {
        int requested = _getRequestedSize(width, height);
        int size = SIZES[SIZES.length - 1];

        if (requested > 0) {
            for (int step : SIZES) {
                if (step >= requested) {
                    size = step;
                    break;
                }
            }
        }

        int pathStart = _originalUrl.indexOf('/', _originalUrl.indexOf("://") + 3);
        String url = _originalUrl.substring(0, pathStart) + "/" + _getTransformation(size) + _originalUrl.substring(pathStart);

        return new ImageLoader.UrlTransformation(size, url);
    }
}
