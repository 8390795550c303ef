/*
 * Tests of chapter-aware player views, the audio-ad banner's bus events, and the chapters
 * manager's time lookup. The UI tests start an episode, wait for its chapters, open the player and
 * poll text with the text helper. The banner test loads an image through the app's DI-provided
 * loader with an impression callback, then fires the click handler, and reads both events from the
 * bus. The lookup test builds an EpisodeChaptersManager over a repository that returns a fixed
 * page, so the boundaries can be checked directly.
 */
package com.telmezo.custom.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.Application;
import com.telmezo.custom.ads.AudioAdBannerOnClick;
import com.telmezo.custom.ads.AudioAdBannerOnImpression;
import com.telmezo.custom.image.ImageLoader;
import com.telmezo.custom.miniplayer.MiniPlayerPresenter;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.AudioAdBannerEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.managers.EpisodeChaptersManager;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.AudioAd;
import com.telmezo.data.models.AudioAdBanner;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.repositories.EpisodeRepository;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayerArtworkTest extends TestApp {

    /** The page shows the chapter at the playing position, or under the seek bar while dragging. */
    @Test
    public void chapterTitle() throws Exception {
        // Seeking to 5000 places playback in the chapter from 4000, so the title settles on "A
        // receita" once it is visible.
        awaitChapters(play(124, false), (EpisodeChaptersManager) di("_chaptersManager"));
        playback.seek(5000);
        PlayerActivity a = open(PlayerActivity.class, null);
        TextView chapter = page(a).findViewById(R.id.player_episode_chapter);
        await(text(chapter, "A receita"));
        // Its link asks first, then opens
        click(chapter);
        // Tapping the chapter asks for confirmation. Confirming starts a view intent for the
        // chapter's link.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("http://localhost:8181/www/receitas/avo", shadowOf(a).getNextStartedActivity().getDataString());

        SeekBar bar = a.findViewById(R.id.player_controls_seekbar);
        // Tracking starts but is never released. Moving to 9500, past the 9000 start, must switch
        // the title to "Despedida" during the drag.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(9500);
        await(text(chapter, "Despedida"));
    }

    /** The banner's impression (once its image shows) and click (which opens its URL) go on the bus. */
    @Test
    public void adBannerEvents() throws Exception {
        // The test subscribes before loading, so the impression, published once the image shows,
        // is captured as event 0.
        final TestObserver<AudioAdBannerEvent> events = bus.queue(EventQueues.AUDIO_AD_BANNER_EVENT).test();
        PlayerActivity a = open(PlayerActivity.class, null);
        AudioAd ad = new AudioAd(7);
        AudioAdBanner banner = new AudioAdBanner().setContent(BackendStub.BASE_URL + "/images/banner-7.png")
                .setClickUrl(BackendStub.BASE_URL + "/www/ad-7");
        // The image view gets fixed 300 by 250 layout params because it isn't attached to any
        // layout.
        ImageView view = new ImageView(a);
        view.setLayoutParams(new ViewGroup.LayoutParams(300, 250));
        // The app's image loader (the mini player's, as DI gives it)
        MiniPlayerPresenter holder = new MiniPlayerPresenter();
        Application.injector().inject(holder);
        ((ImageLoader) get(holder, "_imageLoader")).loadFullwidth(a, banner.getContent(), view,
                new AudioAdBannerOnImpression(bus, ad, banner));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.valueCount() == 1;
            }
        });
        assertEquals(AudioAdBanner.Event.IMPRESSION, events.values().get(0).getEvent());

        // The click event is read right after onClick with no wait, so it is on the bus as event 1
        // by the time the call returns. It also starts a view intent for the click URL.
        new AudioAdBannerOnClick(a, bus, ad, banner).onClick(view);
        assertEquals(AudioAdBanner.Event.CLICK, events.values().get(1).getEvent());
        assertEquals(banner.getClickUrl(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** Rule: the chapter at a time; none in a gap between chapters. */
    @Test
    public void chapterAtTimeWithGaps() throws Exception {
        Episode episode = new Episode(1);
        // Chapter 1 covers 0 to 1000 and chapter 2 starts at 3000 with no end, leaving a gap from
        // 1000 to 3000.
        final ApiPager<EpisodeChapter> page = new ApiPager<EpisodeChapter>().setItems(Arrays.asList(
                new EpisodeChapter(1).setStartsAt(0).setEndsAt(1000), new EpisodeChapter(2).setStartsAt(3000)));
        // The repository gets nulls and overrides only the chapters call, returning the fixed
        // page.
        EpisodeChaptersManager chapters = new EpisodeChaptersManager(new EventBus(), new EpisodeRepository(null, null, null) {
            @Override
            public Observable<ApiPager<EpisodeChapter>> getEpisodeChapters(int episodeId) {
                return Observable.just(page);
            }
        }, episode);
        awaitChapters(episode, chapters);

        // At 500 the lookup gives chapter 1; at 2000, inside the gap, it gives null. At 3000 it
        // gives chapter 2, so a start is inclusive, and at 99000 still chapter 2, so a missing end
        // means open-ended.
        assertEquals(1, chapters.getEpisodeChapterAtTime(episode, 500).getChapterId());
        assertNull(chapters.getEpisodeChapterAtTime(episode, 2000));
        assertEquals(2, chapters.getEpisodeChapterAtTime(episode, 3000).getChapterId());
        assertEquals(2, chapters.getEpisodeChapterAtTime(episode, 99000).getChapterId());
    }

    /**
     * Builds a poll condition that needs the view visible and showing exactly the given text.
     */
    private static Callable<Boolean> text(final TextView view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE && text.equals(view.getText().toString());
            }
        };
    }
}
