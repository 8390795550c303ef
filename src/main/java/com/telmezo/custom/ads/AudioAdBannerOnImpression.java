/*
 * An image-loader callback tied to one ad and one banner. When the banner image loads, onSuccess
 * publishes an IMPRESSION event for that pair on the audio-ad banner queue. Only a successful load
 * publishes anything from this class.
 */
package com.telmezo.custom.ads;

import com.telmezo.custom.image.ImageLoader;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AudioAdBannerEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;

/**
 * Reports the banner's impression once its image is shown (AdsManager tracks it, once per banner).
 */
public class AudioAdBannerOnImpression implements ImageLoader.ImageLoaderCallback {

    private final EventBus _bus;
    private final AudioAd _ad;
    private final AudioAdBanner _banner;

    public AudioAdBannerOnImpression(EventBus bus, AudioAd ad, AudioAdBanner banner) {
        _bus = bus;
        _ad = ad;
        _banner = banner;
    }

    @Override
    public void onSuccess() {
        _bus.publish(EventQueues.AUDIO_AD_BANNER_EVENT, AudioAdBannerEvent.create(_ad, _banner, AudioAdBanner.Event.IMPRESSION));
    }
}
