/*
 * Keeps per-episode chapter lists in a ten-entry LRU cache, filling them asynchronously from the
 * repository when playback switches episode or when the constructor gets an initial episode.
 * Loaded lists get their missing end times computed and gap-filling chapters with negative IDs
 * inserted, so the timeline is contiguous from zero. Lookups by time binary-search that list and
 * hide the filler chapters. Repository results and bus events are handled on the main thread,
 * which is where the cache and the last-lookup memo are updated.
 */
package com.telmezo.data.managers;

import android.annotation.SuppressLint;

import com.telmezo.data.bus.EventBus;
import com.telmezo.data.events.EpisodeChaptersAvailableEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.events.PlaybackEpisodeChangeEvent;
import com.telmezo.data.models.ApiPager;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.EpisodeChapter;
import com.telmezo.data.repositories.EpisodeRepository;
import com.telmezo.data.rx.DefaultConsumer;
import com.telmezo.data.rx.DefaultObserver;
import com.telmezo.data.rx.RxSchedulers;
import com.telmezo.data.util.LruCache;
import com.telmezo.data.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access and manage episode chapters.
 */
public class EpisodeChaptersManager {

    
    // ------------------------------------------------
    // Attributes
    // ------------------------------------------------
    
    private static final Logger LOGGER = LoggerFactory.getLogger(EpisodeChaptersManager.class);
    
    private final EventBus _bus;
    private final EpisodeRepository _repository;
    /**
     * Maps each episode to its chapter list. An empty list means either that a request is still
     * pending or that the episode has no chapters.
     */
    private final LruCache<Episode, List<EpisodeChapter>> _chapters;

    /**
     * Memo of the last time lookup. It is reused while the same episode is asked for a time inside
     * the cached chapter's [startsAt, endsAt) range.
     */
    private Episode _lastEpisode;
    private EpisodeChapter _lastChapter;
    
    
    // ------------------------------------------------
    // Initialize
    // ------------------------------------------------
    
    @SuppressLint("CheckResult")
    public EpisodeChaptersManager(EventBus bus, EpisodeRepository repository, Episode initialEpisode) {
        _bus = bus;
        _repository = repository;
        _chapters = new LruCache<>(10);
        
        if(initialEpisode != null) {
            _loadChapters(initialEpisode);
        }
        
        // Playback episode changes trigger loading. Events with a null episode are ignored in
        // HandlePlaybackEpisodeChange.
        _bus.queue(EventQueues.PLAYBACK_EPISODE_CHANGE)
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new HandlePlaybackEpisodeChange());
    }
    
    
    // ------------------------------------------------
    // Public interface
    // ------------------------------------------------
    
    public List<EpisodeChapter> getEpisodeChapters(Episode episode) {
        if(episode == null) {
            return new ArrayList<>();
        }
        
        List<EpisodeChapter> chapters = _chapters.get(episode);

        // Filler chapters are stripped on every call, so callers get a fresh list. While loading,
        // this is an empty list.
        return chapters != null ? _filterFillingChapters(chapters) : new ArrayList<EpisodeChapter>();
    }

    public EpisodeChapter getEpisodeChapterAtTime(Episode episode, long time) {
        if(episode == null) {
            return null;
        }
    
        List<EpisodeChapter> chapters = _chapters.get(episode);
    
        if(chapters == null) {
            return null;
        }
    
        // Optimization: first of all check if we're seeking in the same
        // episode. For example it may be true each time the progress bar
        // is moved and the chapter changed (chapter time marks updated)
        if(!ObjectUtil.safeEquals(episode, _lastEpisode) || _lastChapter == null
            || time < _lastChapter.getStartsAt() || time >= _lastChapter.getEndsAt()) {
            _lastEpisode = episode;
            // The cached chapter may be a filler chapter. It is still memoized here so that nearby
            // times skip the search, but the filter below reports it as null.
            _lastChapter = _binarySearch(chapters, time);
        }
    
        return _filterFillingChapter(_lastChapter);
    }
    
    
    // ------------------------------------------------
    // Internals
    // ------------------------------------------------
    
    private void _loadChapters(final Episode episode) {
        // Check not already requested
        if(_chapters.get(episode) != null) {
            // Any cached list, including the empty in-progress placeholder, blocks a duplicate
            // request. An episode that loaded with no chapters is not requested again until the
            // LRU evicts it.
            return;
        }
        
        // Mark as processing
        _chapters.put(episode, new ArrayList<EpisodeChapter>());

        LOGGER.debug("Loading chapters for episode " + episode.getEpisodeId());

        _repository.getEpisodeChapters(episode.getEpisodeId())
            .subscribeOn(RxSchedulers.io())
            .observeOn(RxSchedulers.mainThread())
            .subscribe(new DefaultObserver<ApiPager<EpisodeChapter>>() {
                @Override
                protected void _onNext(ApiPager<EpisodeChapter> value) {
                    _onChaptersLoaded(episode, value.getItems());
                }

                @Override
                protected void _onError(Throwable e) {
                    LOGGER.warn("Unable to load chapters for episode " + episode.getEpisodeId() + ": " + e.getMessage());
                    // Dropping the placeholder lets a later episode change event retry the
                    // request.
                    _chapters.remove(episode);
                }
            });
    }

    /**
     * For an empty result, the empty list is cached and no availability event is published.
     */
    private void _onChaptersLoaded(Episode episode, List<EpisodeChapter> chapters) {
        // If no chapters available, then let's stop here
        if(chapters.size() == 0) {
            // Update internals
            _chapters.put(episode, chapters);
            return;
        }

        // Compute missing endsAt
        {
            EpisodeChapter lastChapter = null;

            for (EpisodeChapter chapter : chapters) {
                // A zero endsAt means "unset" and is replaced by the next chapter's start. For
                // example, A(0, 0) followed by B(120, 300) gives A an endsAt of 120.
                if (lastChapter != null && lastChapter.getEndsAt() == 0) {
                    lastChapter.setEndsAt(chapter.getStartsAt());
                }

                lastChapter = chapter;
            }

            // The last chapter always runs to Long.MAX_VALUE, overwriting any end it had, so every
            // time after the last start matches a chapter.
            lastChapter.setEndsAt(Long.MAX_VALUE);
        }

        // Convert the chapters list to a one adding filling chapters and
        // tracking the running time. The exposed chapters do not contain
        // negative chapter IDs
        {
            int fillingChaptersCount = 1;
            long runningTime = 0;
            // The capacity assumes at most one gap, but ArrayList grows if there are more.
            List<EpisodeChapter> newChapters = new ArrayList<>(chapters.size() + 1);

            for (EpisodeChapter originalChapter : chapters) {
                // One we've found a gap in the timeline, let's append a filling
                // chapter
                if (originalChapter.getStartsAt() > runningTime) {
                    // Example: B ends at 300 and C starts at 400, so filler -1 spans [300, 400)
                    // and is added before C. A first chapter starting after 0 likewise gets a
                    // filler from 0.
                    newChapters.add(_fillingChapter(fillingChaptersCount, runningTime, originalChapter.getStartsAt()));
                    fillingChaptersCount++;
                }

                newChapters.add(originalChapter);

                runningTime = originalChapter.getEndsAt();
            }

            // Update internals
            _chapters.put(episode, newChapters);
        }

        // Notify operations completed
        //
        // NB: we publish the original chapters, without the ones inserted by
        // the manager (the ones with negative ID)
        _bus.publish(EventQueues.EPISODE_CHAPTERS_AVAILABLE, EpisodeChaptersAvailableEvent.create(episode, chapters));
    }
    
    private EpisodeChapter _fillingChapter(int number, long startsAt, long endsAt) {
        // Negating the 1-based counter gives IDs -1, -2 and so on. These never collide with real
        // IDs, which the filters treat as >= 0.
        return new EpisodeChapter(-number).setStartsAt(startsAt).setEndsAt(endsAt);
    }
    
    private EpisodeChapter _filterFillingChapter(EpisodeChapter chapter) {
        if(chapter == null || chapter.getChapterId() < 0) {
            return null;
        }
        
        return chapter;
    }
    
    private List<EpisodeChapter> _filterFillingChapters(List<EpisodeChapter> chapters) {
        List<EpisodeChapter> out = new ArrayList<EpisodeChapter>(chapters.size());

        for (EpisodeChapter chapter : chapters) {
            if(chapter.getChapterId() >= 0) {
                out.add(chapter);
            }
        }
        
        return out;
    }
    
    private EpisodeChapter _binarySearch(List<EpisodeChapter> chapters, long time) {
        if(chapters.size() == 0) {
            return null;
        }
        
        List<EpisodeChapter> range = chapters;
        
        while(range.size() > 1) {
            int right = range.size();
            int middle = range.size() / 2;
            
            // This keeps the half whose first chapter starts at or before time. The loop therefore
            // converges on the last chapter with startsAt <= time, assuming the list is sorted by
            // start. For starts [0, 120, 300, 400] and time 350, it narrows to [300, 400] and then
            // to [300].
            if(time >= range.get(middle).getStartsAt()) {
                range = range.subList(middle, right);
            }
            else {
                range = range.subList(0, middle);
            }
        }
        
        // A time before the first chapter's start finds no chapter and yields null. endsAt is not
        // checked here, because the filled timeline leaves no gaps.
        if(range.size() > 0 && range.get(0).getStartsAt() <= time) {
            return range.get(0);
        }
        
        return null;
    }
    
    
    // ------------------------------------------------
    // Events
    // ------------------------------------------------
    
    private class HandlePlaybackEpisodeChange extends DefaultConsumer<PlaybackEpisodeChangeEvent> {
        @Override
        protected void _accept(PlaybackEpisodeChangeEvent event) {
            if(event.getEpisode() != null) {
                _loadChapters(event.getEpisode());
            }
        }
    }
}
