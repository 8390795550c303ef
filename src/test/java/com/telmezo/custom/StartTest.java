/*
 * Boots the app from LoadingActivity the way AppStart does. With the stub running, the app must
 * land on ExpiredActivity for show 7001 and show its two hints. With the backend down, the loading
 * screen must replace its progress with a retry view, and a tap on that view must move on once the
 * stub is up. The get button must send a VIEW intent for the show's web page.
 */
package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.expired.ExpiredActivity;
import com.telmezo.custom.prod.app_52443.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app booted as the start command boots it: the launcher screen, then where it moves on to.
 */
public class StartTest extends TestApp {

    /**
     * Builds and resumes the launcher, then follows it to the activity it starts.
     */
    private static Activity _boot() throws Exception {
        return next(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    /**
     * The id must belong to a TextView, or the cast fails.
     */
    private static String _text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void landsOnTheExpiredScreenWithItsTwoHints() throws Exception {
        Activity shown = _boot();

        assertTrue(String.valueOf(shown), shown instanceof ExpiredActivity);
        // _dataManager is read directly, which works because the test shares BaseActivity's
        // package.
        DataManager data = ((BaseActivity) shown)._dataManager;
        assertEquals(DataManager.State.EXPIRED, data.getState());
        assertEquals(7001, data.getShow().getShowId());
        // The expected text is the string resource rendered from HTML and turned back into plain
        // text, which is what the hint TextView holds.
        assertEquals(Html.fromHtml(shown.getString(R.string.expired_listener_hint)).toString(), _text(shown, R.id.expired_listener_hint));
        assertEquals(Html.fromHtml(shown.getString(R.string.expired_owner_hint)).toString(), _text(shown, R.id.expired_owner_hint));
        // Checks that the owner hint is actually visible, not just filled in.
        assertTrue(shown.findViewById(R.id.expired_owner_hint).isShown());
    }

    @Test
    public void showsTheRetryViewWhenTheBackendIsDownAndATapRetries() throws Exception {
        // Going offline before the build makes the first load fail.
        restartOffline();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        final View retry = loading.findViewById(R.id.loading_error);
        // The load fails asynchronously, so the test polls until the retry view appears.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retry.isShown();
            }
        });
        assertEquals(View.GONE, loading.findViewById(R.id.loading_progress).getVisibility());

        // The stub is started before the tap so the retry's request succeeds.
        BackendStub.start();
        click(retry);
        assertTrue(next(loading) instanceof ExpiredActivity);
    }

    @Test
    public void theGetButtonOpensTheShowOnTheWebSite() throws Exception {
        Activity expired = _boot();
        click(expired.findViewById(R.id.expired_get_button));

        Intent intent = shadowOf(expired).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL is the stub's host followed by /www/show/ and show id 7001.
        assertEquals("http://localhost:8181/www/show/7001", intent.getDataString());
    }
}
