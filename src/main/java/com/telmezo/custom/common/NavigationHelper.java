/*
 * Every method builds an Intent and funnels it through _start, which logs instead of throwing when
 * no app can handle it. In-app screens start by class, and chapters and chat also carry the
 * episode as JSON text under one extra. Outside actions use standard URI schemes such as mailto,
 * tel and smsto. Web links are the config's base URL plus a path.
 */
package com.telmezo.custom.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.expired.ExpiredActivity;
import com.telmezo.custom.main.MainActivity;
import com.telmezo.custom.player.PlayerActivity;
import com.telmezo.custom.player.chapters.PlayerChaptersActivity;
import com.telmezo.custom.player.chat.ChatActivity;
import com.telmezo.custom.tos.AcceptTosUpdateActivity;
import com.telmezo.data.models.Episode;
import com.telmezo.data.models.Show;
import com.telmezo.data.parsers.EpisodeJsonParser;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the app's screens and the outside apps (browser, mail, phone, share sheet).
 * A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK.
 */
public final class NavigationHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(NavigationHelper.class);

    /**
     * The key under which _startWithEpisode stores the episode's JSON text; the receiving screens
     * read the episode from this extra.
     */
    private static final String EXTRA_EPISODE = "episode";

    private NavigationHelper() {}

    public static void openMain(Context context) {
        _start(context, new Intent(context, MainActivity.class));
    }

    public static void openExpired(Context context) {
        _start(context, new Intent(context, ExpiredActivity.class));
    }

    public static void openAcceptLatestTos(Context context) {
        _start(context, new Intent(context, AcceptTosUpdateActivity.class));
    }

    public static void openPlayer(Context context) {
        _start(context, new Intent(context, PlayerActivity.class));
    }

    public static void openChapters(Context context, Episode episode) {
        _startWithEpisode(context, new Intent(context, PlayerChaptersActivity.class), episode);
    }

    public static void openChat(Context context, Episode episode) {
        _startWithEpisode(context, new Intent(context, ChatActivity.class), episode);
    }

    public static void openUrl(Context context, String url) {
        // A null URL is ignored, so a caller with no link, such as a banner without a click URL,
        // opens nothing.
        if (url != null) {
            _start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void openMail(Context context, String email) {
        _start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
    }

    public static void openTwitterUserPage(Context context, String name) {
        // A leading @ is dropped, so "@name" and "name" open the same profile path.
        openUrl(context, "https://twitter.com/" + (name.startsWith("@") ? name.substring(1) : name));
    }

    public static void openTelephoneCall(Context context, String number) {
        _start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void openTelephoneSms(Context context, String number) {
        _start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    public static void openSkypeCall(Context context, String name) {
        _start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("skype:" + name + "?call")));
    }

    /**
     * The web site's URL for a path such as "/show/12".
     */
    public static Uri generateTelmezoWebUrl(Context context, CustomAppConfig config, String path) {
        // A null path gives the bare base URL. The path is appended as is, for example the base
        // plus "/show/12", so it carries its own leading slash.
        return Uri.parse(config.getWwwBaseUrl() + (path != null ? path : ""));
    }

    public static void openTelmezoUrl(Context context, CustomAppConfig config, String path) {
        openTelmezoUrl(context, config, path, false, false);
    }

    /**
     * Opens a web site page. newTask starts the browser in a new task even from an Activity;
     * withReferrer adds the query parameter ref=config.getReferrer() so the site sees where the
     * visit comes from (used by the promo button).
     */
    public static void openTelmezoUrl(Context context, CustomAppConfig config, String path, boolean newTask, boolean withReferrer) {
        Uri uri = generateTelmezoWebUrl(context, config, path);

        // With no referrer in the config, the URL is left unchanged even when withReferrer is
        // true.
        if (withReferrer && config.getReferrer() != null) {
            uri = uri.buildUpon().appendQueryParameter("ref", config.getReferrer()).build();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // _start adds the same flag for a non-Activity context, so newTask only changes calls made
        // from an Activity.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        _start(context, intent);
    }

    /**
     * The "get the app" button of the Expired screen: the show's page on the web site (the site's
     * home without a show).
     */
    public static void openTelmezoRadioApp(Context context, CustomAppConfig config, Show show) {
        // A null show yields an empty path, which is the base URL itself.
        openTelmezoUrl(context, config, show != null ? "/show/" + show.getShowId() : "");
    }

    public static void shareShow(Context context, CustomAppConfig config, Show show) {
        // Same URL rule as openTelmezoRadioApp; a null show shares the base URL with no subject.
        String url = generateTelmezoWebUrl(context, config, show != null ? "/show/" + show.getShowId() : "").toString();

        _share(context, show != null ? show.getTitle() : null, url);
    }

    public static void shareEpisode(Context context, CustomAppConfig config, Episode episode) {
        // The episode's own site URL wins. Only without one is a URL built from its id, for
        // example the base plus "/episode/7".
        String url = episode.getSiteUrl() != null
                ? episode.getSiteUrl()
                : generateTelmezoWebUrl(context, config, "/episode/" + episode.getEpisodeId()).toString();

        _share(context, episode.getTitle(), url);
    }

    private static void _share(Context context, String subject, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url);

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Wrapped in a chooser so the user picks the target app; a null title gives the chooser no
        // heading.
        _start(context, Intent.createChooser(intent, null));
    }

    private static void _startWithEpisode(Context context, Intent intent, Episode episode) {
        // Encoding happens before any start, so an episode that fails to encode logs an error and
        // opens no screen.
        try {
            intent.putExtra(EXTRA_EPISODE, EpisodeJsonParser.ENCODER.encode(episode).toString());
        } catch (JSONException e) {
            LOGGER.error("Unable to encode episode " + episode.getEpisodeId() + ": " + e.getMessage());
            return;
        }

        _start(context, intent);
    }

    private static void _start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Catching ActivityNotFoundException keeps callers from crashing when, for example, no
        // mail or dialer app is installed; the attempt is only logged.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOGGER.warn("No activity for " + intent + ": " + e.getMessage());
        }
    }
}
