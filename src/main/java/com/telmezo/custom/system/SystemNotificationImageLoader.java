package com.telmezo.custom.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.util.ObjectUtil;

/**
 * A target to load notification images and update
 * notification image when loaded.
 */
public class SystemNotificationImageLoader extends SimpleTarget<Bitmap> {

    private final Context _context;
    private final NotificationManagerCompat _manager;
    private final int _notificationId;
    private final ImageLoader _imageLoader;
    private final Bitmap _defaultImage;
    private String _lastImageUrl;
    private Bitmap _lastImage;
    private NotificationCompat.Builder _builder;
    private boolean _loading;

    public SystemNotificationImageLoader(Context context, ImageLoader imageLoader, NotificationManagerCompat manager, int notificationId, Bitmap defaultImage) {
        // Asks for a square bitmap sized to notification_image_size on both sides.
        super(
                context.getResources().getDimensionPixelSize(R.dimen.notification_image_size),
                context.getResources().getDimensionPixelSize(R.dimen.notification_image_size)
        );

        _context = context;
        _imageLoader = imageLoader;
        _manager = manager;
        _notificationId = notificationId;
        _defaultImage = defaultImage;
        _lastImage = _defaultImage;
        _lastImageUrl = null;
        _loading = false;
    }

    /**
     * Load an image for an URL.
     *
     * @param imageUrl
     * @param builder
     */
    public void load(String imageUrl, NotificationCompat.Builder builder) {
        // Skip if URL is still the same
        if (ObjectUtil.safeEquals(_lastImageUrl, imageUrl)) {
            // If the same URL is still loading, only the builder is swapped so the result lands on
            // the newest notification. If it has already loaded, nothing is done and callers read
            // getLastImage().
            if (_loading) {
                _builder = builder;
            }
            return;
        }

        // Cancels any request still pending for a previous URL so its result can't overwrite the
        // new one.
        _imageLoader.clear(this);

        _loading = true;
        _lastImageUrl = imageUrl;
        _builder = builder;

        _imageLoader.loadThumbnailBitmap(_context, _lastImageUrl, this);
    }

    /**
     * Cancel current image loading (if any).
     */
    public void cancel() {
        // Clearing the builder works only because _loading is reset too. Both callbacks return
        // before touching the builder. Forgetting the URL lets the next load() of it fetch again.
        _builder = null;
        _loading = false;
        _lastImageUrl = null;
        _imageLoader.clear(this);
    }

    /**
     * Return the last loaded image, or the default one if
     * the last image has been recycled.
     *
     * @return
     */
    public Bitmap getLastImage() {
        if (_lastImage != null && _lastImage.isRecycled()) {
            _lastImage = _defaultImage;
            // Forgetting the URL makes the next load() of the same URL fetch it again instead of
            // being skipped.
            _lastImageUrl = null;
        }

        return _lastImage;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // Set even when cancelled, so getLastImage() falls back to the default after any failure.
        _lastImage = _defaultImage;

        // Just return if the image loading has been canceled
        if (!_loading) {
            return;
        }

        _loading = false;
        _builder.setLargeIcon(_lastImage);
        _manager.notify(_notificationId, _builder.build());
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        // Kept even when cancelled, so getLastImage() can still return it later.
        _lastImage = resource;

        // If the loading has been canceled in the meanwhile, we won't update
        // the notification with the loaded image
        if (!_loading) {
            return;
        }

        _loading = false;
        _builder.setLargeIcon(_lastImage);
        _manager.notify(_notificationId, _builder.build());
    }
}
