/*
 * Checks EpisodeJsonParser's encoder and decoder, which produce the JSON form episodes take
 * between screens. One test fills every episode field, including a nested author, show and
 * audio-ad segments, and compares the encoded top-level keys with a fixed list. It then decodes
 * and re-encodes, requiring identical JSON, and spot-checks nested values. The other test decodes
 * a minimal object to show which fields stay null and which defaults the encoder writes back.
 */
package com.telmezo.data.parsers;

import static org.junit.Assert.*;

import com.telmezo.data.models.*;
import com.telmezo.data.util.JsonUtil;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;

public class EpisodeJsonParserTest {

    /**
     * The encoded top-level keys in the form TreeSet.toString prints them; adding or renaming an
     * encoded field means updating this string.
     */
    private static final String KEYS = "[author, author_id, auto_download_at, auto_published_at, bookmarked_at, description, "
        + "download_enabled, duration, encoding_status, episode_id, explicit, image_original_url, is_live247, is_on_air, "
        + "liked_at, likes_count, media_url, messages_count, offline_at, offline_filepath, offline_status, offline_url, "
        + "played_at, played_last_position, published_at, segments, show, show_id, site_url, tags, title, type, visibility]";

    /**
     * Builds an ISO-8601 UTC timestamp whose day of month is 10 plus the argument; arguments 1 to
     * 9 give distinct two-digit days, so each date field can be told apart.
     */
    private static String d(int day) {
        return "2019-06-" + (10 + day) + "T10:00:00Z";
    }

    /**
     * Sets each field the encoder writes to a value that differs from its default, so a field lost
     * in the round trip changes the JSON.
     */
    private static Episode fullEpisode() {
        // The author carries nested features and permissions that must survive through both the
        // episode's author and the show's author.
        User author = new User(7).setFullname("Ann").setPlan("pro").setOccupationId(3).setFeatures(new UserFeatures(true))
            .setEpidemicSound(new EpidemicSound(true)).setFacebookPermissions(new String[] {"email"});
        author.setFollowersCount(12);
        Show show = new Show(5).setTitle("Show").setAuthor(author).setAuthorId(7).setEmail("s@x.org")
            .setCategory(new ShowCategory(2, "News")).setFavoritedAt(d(1)).setEpisodesSorting("newest");
        HashMap<String, String> target = new HashMap<>();
        target.put("slot", "mid");
        target.put("show_id", "5");
        // One impression tracking URL, read back below through getEventTrackings.
        HashMap<AudioAd.Event, List<AudioAdEventTracking>> trackings = new HashMap<>();
        trackings.put(AudioAd.Event.IMPRESSION, Collections.singletonList(new AudioAdEventTracking("http://t/i")));
        AudioAd ad = new AudioAd(9).setAudio(new AudioAdAudio("http://a/9")).setEventTrackings(trackings)
            .setBanners(Collections.singletonList(new AudioAdBanner().setSize(AudioAdBanner.Size.MEDIUM_RECT).setContent("http://b/9")));
        // The second segment is an ad slot with a target map and an ad, the deepest nesting the
        // parser has to carry.
        Episode e = new Episode(42).setType(Episode.Type.RECORDED).setTitle("Ep").setVisibility(Episode.Visibility.PUBLIC)
            .setPublishedAt(d(2)).setDescription("D").setDuration(60000).setSiteUrl("http://s").setTags(new String[] {"a", "b"})
            .setImageOriginalUrl("http://i").setNonStopLive(true).setOnAir(true).setMediaUrl("http://m").setExplicit(true)
            .setEncodingStatus(Episode.EncodingStatus.READY).setAuthorId(7).setAuthor(author).setShowId(5).setShow(show)
            .setLikesCount(3).setMessagesCount(4).setLikedAt(d(3)).setBookmarkedAt(d(4)).setPlayedAt(d(5))
            .setPlayedLastPosition(1500).setOfflineAt(d(6)).setOfflineStatus(Episode.OfflineStatus.DOWNLOADED)
            .setOfflineUrl("http://o").setOfflineFilepath("/f/42").setAutoDownloadedAt(d(7))
            .setSegments(Arrays.asList(
                new AudioSegment().setType(AudioSegment.Type.PREROLL).setHttpUrl("http://p").setExpiresAt(d(8)),
                new AudioSegment().setType(AudioSegment.Type.AUDIO_AD_SLOT).setTarget(target).setAudioAd(ad)));
        e.setAutoPublishedAt(d(9));
        return e;
    }

    @Test
    public void roundTripKeepsEveryField() throws Exception {
        JSONObject json = EpisodeJsonParser.ENCODER.encode(fullEpisode());
        Set<String> keys = new TreeSet<>();
        // JSONObject.keys gives no fixed order, so the keys go into a TreeSet before being
        // compared with KEYS.
        for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        assertEquals(KEYS, keys.toString());

        // Episodes travel between screens as this JSON string; re-encoding the decoded episode
        // gives the same JSON, so every encoded field came back
        Episode e = JsonUtil.safeJsonDecode(json.toString(), EpisodeJsonParser.DECODER);
        // Both strings come from the same encoder over the same keys, so any field the decoder
        // dropped or altered shows up as a difference.
        assertEquals(json.toString(), EpisodeJsonParser.ENCODER.encode(e).toString());

        assertEquals(42, e.getEpisodeId());
        assertNotNull(e.getPublishedAtDate());
        assertArrayEquals(new String[] {"a", "b"}, e.getTags());
        assertTrue(e.isNonStopLive() && e.isOnAir() && e.isExplicit() && e.isLiked() && e.isBookmarked() && e.isPlayed());
        assertEquals(Episode.OfflineStatus.DOWNLOADED, e.getOfflineStatus());
        assertEquals("News", e.getShow().getCategory().getName());
        assertEquals("Ann", e.getShow().getAuthor().getFullname());
        assertEquals(Integer.valueOf(3), e.getAuthor().getOccupationId());
        assertTrue(e.getAuthor().isIhrTalent() && e.getAuthor().isEpidemicSoundEnabled() && e.getAuthor().isPro());

        // Index 1 is the ad slot; index 0 is the preroll.
        AudioSegment slot = e.getSegments().get(1);
        assertEquals(AudioSegment.Type.AUDIO_AD_SLOT, slot.getType());
        assertEquals("mid", slot.getTarget().get("slot"));
        assertEquals("http://a/9", slot.getAudioAd().getAudio().getUrl());
        assertEquals("http://t/i", slot.getAudioAd().getEventTrackings(AudioAd.Event.IMPRESSION).get(0).getUrl());
        assertEquals("http://b/9", slot.getAudioAd().getBanner(AudioAdBanner.Size.MEDIUM_RECT).getContent());
    }

    @Test
    public void absentOptionalKeysLeaveDefaults() throws Exception {
        // Only episode_id is given, and title is an explicit null that must decode as absent.
        Episode e = EpisodeJsonParser.DECODER.decode(new JSONObject("{\"episode_id\": 1, \"title\": null}"));
        assertNull(e.getTitle());
        assertNull(e.getType());
        assertNull(e.getPublishedAt());
        assertNull(e.getShow());
        assertNull(e.getSegments());
        // Downloading stays enabled when its key is absent.
        assertTrue(e.isDownloadEnabled());
        // The null fields are left out of the encoding, while the numbers, booleans,
        // offline_status (none) and download_enabled are written with their defaults.
        assertEquals("{\"episode_id\":1,\"duration\":0,\"is_live247\":false,\"is_on_air\":false,\"explicit\":false,"
            + "\"author_id\":0,\"show_id\":0,\"likes_count\":0,\"messages_count\":0,\"played_last_position\":0,"
            + "\"offline_status\":\"none\",\"download_enabled\":true}", EpisodeJsonParser.ENCODER.encode(e).toString());
    }
}
