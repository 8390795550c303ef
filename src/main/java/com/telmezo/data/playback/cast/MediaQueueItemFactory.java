/*
 * Converts episodes into Cast queue items and back again. encode asks the abstract
 * generateMediaInfoForEpisode hook for the media description, attaches the whole episode as JSON
 * custom data, and sets the start time from the last played position. decode rebuilds the episode
 * from that custom data alone. The list variants keep input order and drop any item that fails to
 * convert. The Android subclass fills music-track metadata and builds a play URL from the API base
 * URL, the episode id and the app id.
 */
package com.telmezo.data.playback.cast;

import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.images.WebImage;
import com.telmezo.data.config.AppConfig;
import com.telmezo.data.models.Episode;
import com.telmezo.data.parsers.EpisodeJsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaQueueItemFactory {
  /**
   * Handed unchanged to the hook on every encode call.
   */
  private final AppConfig _appConfig;

  public MediaQueueItemFactory(AppConfig appConfig) {
    _appConfig = appConfig;
  }

  /**
   * Create a new MediaQueueItem from a Episode
   */
  public MediaQueueItem encode(Episode episode) {
    MediaInfo mediaInfo = generateMediaInfoForEpisode(episode, _appConfig);
    // A null from the hook means the episode cannot be cast, so no item is built.
    if (mediaInfo == null) {
      return null;
    }

    try {
      // Encode the episode as JSON object
      JSONObject json = EpisodeJsonParser.ENCODER.encode(episode);
      // The full episode travels as custom data so that decode can restore it without reading the
      // Cast metadata.
      MediaQueueItem.Builder mediaQueueItemBuilder = new MediaQueueItem.Builder(mediaInfo).setCustomData(json);

      // Set the queue item start time
      double startTime = (episode.getPlayedLastPosition() <= 0) ? 0 : episode.getPlayedLastPosition() / (double) 1000;
      // The last position is divided by 1000 above, so 90500 becomes 90.5; zero or negative
      // positions start at 0.
      return mediaQueueItemBuilder.setStartTime(startTime).build();

    } catch(JSONException e) {
      // A JSON failure is logged and turned into null, never thrown.
      e.printStackTrace();
      return null;
    }
  }

  public List<MediaQueueItem> encode(List<Episode> episodes) {
    // A null list throws at size(); the result can be shorter than the input, because items that
    // encode to null are skipped.
    List<MediaQueueItem> mediaQueueItems = new ArrayList<MediaQueueItem>(episodes.size());

    for (Episode episode : episodes) {
      MediaQueueItem item = encode(episode);
      if (item != null) {
        mediaQueueItems.add(item);
      }
    }

    return mediaQueueItems;
  }


  /**
   * Create a new Episode from a MediaQueueItem
   */
  public Episode decode(MediaQueueItem mediaQueueItem) {
    // If the queue item element is invalid, skip it
    if (mediaQueueItem == null || mediaQueueItem.getCustomData() == null) {
      // Items built elsewhere without custom data cannot be decoded, so they yield null.
      return null;

    } else {
      try {
        return EpisodeJsonParser.DECODER.decode(mediaQueueItem.getCustomData());

      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  public List<Episode> decode(List<MediaQueueItem> mediaQueueItems) {
    // This mirrors the encode list: order is kept and items that decode to null are dropped.
    List<Episode> episodes = new ArrayList<Episode>(mediaQueueItems.size());

    for (MediaQueueItem item : mediaQueueItems) {
      Episode episode = decode(item);
      if (episode != null) {
        episodes.add(episode);
      }
    }

    return episodes;
  }

  /**
   * The returned object becomes the item's media; returning null makes encode return null.
   */
  protected abstract MediaInfo generateMediaInfoForEpisode(Episode episode, AppConfig appConfig);

  public static class Android extends MediaQueueItemFactory {
    public Android(AppConfig appConfig) {
      super(appConfig);
    }

    @Override
    protected MediaInfo generateMediaInfoForEpisode(Episode episode, AppConfig appConfig) {
      // Generate media metadata
      MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
      mediaMetadata.putString(MediaMetadata.KEY_TITLE, episode.getTitle());

      if (episode.getAuthor() != null) {
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, episode.getAuthor().getFullname());
      }

      if (episode.getShow() != null) {
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, episode.getShow().getTitle());
      }

      if (episode.getPublishedAtDate() != null) {
        // putDate takes a Calendar, so the Date is wrapped in one built for the default time zone
        // and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(episode.getPublishedAtDate());
        mediaMetadata.putDate(MediaMetadata.KEY_RELEASE_DATE, cal);
      }

      if (episode.getImageOriginalUrl() != null) {
        mediaMetadata.addImage(new WebImage(Uri.parse(episode.getImageOriginalUrl())));
      }

      // Generate the media url
      String mediaUrl = appConfig.getApiBaseUrl() + "/v2/episodes/" + episode.getEpisodeId() + "/play?application_id=" + appConfig.getApiAppId();

      // Generate the media info
      return new MediaInfo.Builder(mediaUrl)
          .setStreamType(episode.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
          .setContentType("audio/mpeg")
          .setMetadata(mediaMetadata)
          .build();
    }
  }
}
