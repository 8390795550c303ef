package com.telmezo.custom.image;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.telmezo.custom.image.models.FullwidthImage;
import com.telmezo.custom.image.models.ThumbnailImage;
import com.telmezo.data.network.NetworkService;
import com.telmezo.data.util.LruCache;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines methods to load a thumbnail or fullwidth image from a specific url.
 * <p/>
 * This class also uses the method {@link #getUrl(ImageModel, int, int)} to know exactly which url will be
 * used to download the resource. The field _urlCache maps an originalUrl to the biggest
 * transformation requested so far.
 *
 */
public class ImageLoader extends BaseGlideUrlLoader<ImageModel>
{
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageLoader.class);

    /**
     * Unique pattern that indicates the image url is a cloudinary url.
     */
    private static final Pattern CLOUDINARY_PATTERN = Pattern.compile("https?://(?:d3wo5wojvuv7l|d1botjg6upurv)\\.cloudfront\\.net/(?:images|explore)\\.spreaker(?:-beta)?\\.com/.+");

    /**
     * NetworkService
     */
    private final NetworkService _network;

    /**
     * Maps an original url to the biggest transformation requested while online.
     * When the network is offline, the cached transformation url is used instead of the wanted one.
     */
    private final LruCache<String, UrlTransformation> _urlCache;

    /**
     * Constructors
     */
    public ImageLoader(Context context, NetworkService network)
    {
        // No model cache is given, so getUrl is called for every load and can react to the network
        // state.
        super(context, null);

        this._network = network;
        // Holds at most 500 original urls; the least recently used entry is dropped beyond that.
        this._urlCache = new LruCache<>(500);
    }

    /**
     * Load a thumbnail bitmap into an image view with default placeholder.
     */
    public void loadThumbnail(Context context, String url, ImageView into)
    {
        // A placeholder of 0 means no placeholder drawable.
        this._loadImage(context, new ThumbnailImage(url), into, 0, null);
    }

    /**
     * Load a thumbnail bitmap into an image view with custom placeholder.
     */
    public void loadThumbnail(Context context, String url, ImageView into, int placeholder)
    {
        this._loadImage(context, new ThumbnailImage(url), into, placeholder, null);
    }

    /**
     * Load a thumbnail bitmap into a target with default placeholder.
     */
    public void loadThumbnailBitmap(Context context, String url, Target into)
    {
        this._loadImageBitmap(context, new ThumbnailImage(url), 0, into);
    }

    /**
     * Load a thumbnail bitmap into a target with custom placeholder.
     */
    public void loadThumbnailBitmap(Context context, String url, int placeholder, Target into)
    {
        this._loadImageBitmap(context, new ThumbnailImage(url), placeholder, into);
    }

    /**
     * Load a fullwidth bitmap into an image view with default placeholder.
     */
    public void loadFullwidth(Context context, String url, ImageView into)
    {
        this._loadImage(context, new FullwidthImage(url), into, 0, null);
    }

    /**
     * Load a fullwidth bitmap into an image view with default placeholder and callback on load end.
     */
    public void loadFullwidth(Context context, String url, ImageView into, ImageLoaderCallback callback)
    {
        this._loadImage(context, new FullwidthImage(url), into, 0, callback);
    }

    /**
     * Load a fullwidth bitmap into two image views : first one is staying loaded until the second
     * one has been totally loaded and faded in. A null url fades the current image out.
     */
    public void loadFullWidthAnimated(Context context, String url, final ImageView imageViewStatic, final ImageView imageViewAnimated)
    {
        if (url != null) {
            // The new image loads into the animated view and fades in over the static one.
            this.loadFullwidth(context, url, imageViewAnimated, new ImageLoaderCallback()
            {
                @Override
                public void onSuccess()
                {
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            // The drawable is copied before it is cleared, so the static view
                            // holds the image and the animated view is free for the next load.
                            imageViewStatic.setImageDrawable(imageViewAnimated.getDrawable());
                            imageViewAnimated.setImageDrawable(null);
                        }
                    });

                    imageViewAnimated.startAnimation(animation);
                }
            });
        }
        else {
            // With a null url, the current image is moved to the animated view and faded out
            // there; the static view is emptied at once.
            imageViewAnimated.setImageDrawable(imageViewStatic.getDrawable());
            imageViewStatic.setImageDrawable(null);

            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(300);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    imageViewAnimated.setImageDrawable(null);
                }
            });

            imageViewAnimated.startAnimation(animation);
        }
    }

    /**
     * Clears the image view from memory (and glide).
     */
    public void clear(ImageView into)
    {
        if (into == null) {
            return;
        }

        // Cancels any pending request for this view before the drawable is removed, so a late
        // result cannot appear again.
        Glide.clear(into);
        into.setImageDrawable(null);
    }

    /**
     * Clears the target from glide.
     */
    public void clear(Target into)
    {
        if (into == null) {
            return;
        }

        Glide.clear(into);
    }

    @Override
    protected String getUrl(ImageModel model, int width, int height)
    {
        String originalUrl = model.getOriginalUrl();
        // A model without a url yields no url to load.
        if (originalUrl == null) {
            return null;
        }

        // If not a cloudinary (or compatible) url, there is no transformation to apply:
        // we simply return the url.
        if (!CLOUDINARY_PATTERN.matcher(originalUrl).find()) {
            return originalUrl;
        }

        UrlTransformation currentTransformation = this._urlCache.get(originalUrl);
        UrlTransformation wantedTransformation = model.getTransformedUrl(width, height);

        // If the network is offline, prefer the cached transformation.
        if (this._network.getState() == NetworkService.State.NONE) {
            // If we have something in the cache, use that guy.
            if (currentTransformation != null) {
                return currentTransformation.url;
            }

            return wantedTransformation.url;
        }

        // Keep the biggest transformation requested for this url
        if (currentTransformation == null || wantedTransformation.dimension > currentTransformation.dimension) {
            this._urlCache.put(originalUrl, wantedTransformation);
        }

        return wantedTransformation.url;
    }

    /**
     * Load Image with {@link Glide}
     */
    private void _loadImage(Context context, ImageModel model, final ImageView into, int placeholder, final ImageLoaderCallback callback)
    {
        // using(this) sends url resolution through getUrl above.
        DrawableRequestBuilder<ImageModel> request = Glide.with(context)
                .using(this)
                .load(model)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(placeholder)
                .crossFade();

        // Keep the image view center crop scale type
        if (into.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
            request.centerCrop();
        }

        request.into(new GlideDrawableImageViewTarget(into) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation)
            {
                // The drawable is set before the callback, so loadFullWidthAnimated can fade in an
                // image that is already in place.
                super.onResourceReady(resource, animation);

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            protected void setResource(GlideDrawable resource)
            {
                // If image is clickable, apply ripple effect
                if (this.view.hasOnClickListeners() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.view.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(this.view.getResources().getColor(com.telmezo.custom.prod.app_52443.R.color.material_white_opacity_54)), resource, null));
                }
                else {
                    this.view.setImageDrawable(resource);
                }
            }
        });
    }

    /**
     * Load an image bitmap into target with Glide
     */
    private void _loadImageBitmap(Context context, ImageModel model, int placeholder, Target target)
    {
        // Bitmap loads get no cross fade, crop or ripple; the target handles the result.
        Glide.with(context)
                .using(this)
                .load(model)
                .asBitmap()
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(target);
    }


    /**
     * Called only on success; nothing is called when a load fails.
     */
    public interface ImageLoaderCallback
    {
        void onSuccess();
    }

    /**
     * Links a transformed url to its dimension
     */
    static class UrlTransformation implements Serializable
    {
        public final int dimension;
        public final String url;

        public UrlTransformation(int dimension, String url)
        {
            this.dimension = dimension;
            this.url = url;
        }
    }
}
