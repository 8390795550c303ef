/*
 * A click listener bound to one ad and one of its banners. Each click first publishes a CLICK
 * event for that pair on the audio-ad banner queue. It then asks NavigationHelper to open the
 * banner's click URL.
 */
package com.telmezo.custom.ads;

import android.content.Context;
import android.view.View;

import com.telmezo.custom.common.NavigationHelper;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AudioAdBannerEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;

/**
 * Reports the banner's click and opens its click-through URL (if it has one).
 */
public class AudioAdBannerOnClick implements View.OnClickListener {

    private final Context _context;
    private final EventBus _bus;
    private final AudioAd _ad;
    private final AudioAdBanner _banner;

    public AudioAdBannerOnClick(Context context, EventBus bus, AudioAd ad, AudioAdBanner banner) {
        _context = context;
        _bus = bus;
        _ad = ad;
        _banner = banner;
    }

    @Override
    public void onClick(View view) {
        // The click is reported even when the banner has no URL and nothing opens.
        _bus.publish(EventQueues.AUDIO_AD_BANNER_EVENT, AudioAdBannerEvent.create(_ad, _banner, AudioAdBanner.Event.CLICK));
        NavigationHelper.openUrl(_context, _banner.getClickUrl());
    }
}
