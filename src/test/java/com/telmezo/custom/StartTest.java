package com.telmezo.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.expired.ExpiredActivity;
import com.telmezo.custom.prod.app_52443.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app booted as the start command boots it: the launcher screen, then where it moves on to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final BackendStub _backend = BackendStub.start();

    private static Activity _boot() throws Exception {
        return AppStart.next(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    private static String _text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void landsOnTheExpiredScreenWithItsTwoHints() throws Exception {
        Activity shown = _boot();

        assertTrue(String.valueOf(shown), shown instanceof ExpiredActivity);
        DataManager data = ((BaseActivity) shown)._dataManager;
        assertEquals(DataManager.State.EXPIRED, data.getState());
        assertEquals(7001, data.getShow().getShowId());
        assertEquals(Html.fromHtml(shown.getString(R.string.expired_listener_hint)).toString(), _text(shown, R.id.expired_listener_hint));
        assertEquals(Html.fromHtml(shown.getString(R.string.expired_owner_hint)).toString(), _text(shown, R.id.expired_owner_hint));
        assertTrue(shown.findViewById(R.id.expired_owner_hint).isShown());
    }

    @Test
    public void showsTheRetryViewWhenTheBackendIsDownAndATapRetries() throws Exception {
        _backend.stop();
        try {
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            final View retry = loading.findViewById(R.id.loading_error);
            assertTrue(AppStart.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return retry.isShown();
                }
            }));
            assertEquals(View.GONE, loading.findViewById(R.id.loading_progress).getVisibility());

            BackendStub.start();
            retry.performClick();
            assertTrue(AppStart.next(loading) instanceof ExpiredActivity);
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void theGetButtonOpensTheShowOnTheWebSite() throws Exception {
        Activity expired = _boot();
        expired.findViewById(R.id.expired_get_button).performClick();

        Intent intent = shadowOf(expired).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8181/www/show/7001", intent.getDataString());
    }
}
