/*
 * Robolectric tests of the main screen's collapsing header and its toolbar options menu. setUp
 * opens the screen into _main, and every helper reads views and menu items from whatever _main
 * currently holds, so a test that builds its own screen reassigns _main. Menu actions go through
 * _select, which insists the item is visible before calling onOptionsItemSelected. _login and
 * _waitVisible poll the menu until sign-in or sign-out has updated it. _drag feeds raw touch
 * events to the list container to collapse or expand the header.
 */
package com.telmezo.custom.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.telmezo.TestApp;
import com.telmezo.custom.auth.AuthActivity;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.prod.app_52443.R;

import io.reactivex.observers.TestObserver;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-2: the header and the options menu. */
public class MainHeaderMenuTest extends TestApp {
    /**
     * The screen under test. Helpers always read from it, so reassigning it redirects them to a
     * recreated instance.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        _main = openMain();
    }

    private <T extends View> T _view(int id) {
        return _main.findViewById(id);
    }

    /**
     * Menu items are looked up on the toolbar's menu on each call, so visibility reflects the
     * latest menu state.
     */
    private MenuItem _item(int id) {
        return ((Toolbar) _view(R.id.main_toolbar)).getMenu().findItem(id);
    }

    @Test
    public void headerShowsTheShowInTheAppColoursAndCollapsesWithTheDrag() {
        Toolbar toolbar = _view(R.id.main_toolbar);
        View header = _view(R.id.main_header);
        assertEquals("Conversas na Cozinha", toolbar.getTitle().toString());
        assertEquals("Conversas na Cozinha", ((TextView) _view(R.id.main_data_title)).getText().toString());
        // The app's primary colour must fill both the title block and the tab bar.
        int primary = Color.parseColor("#C2185B");
        assertEquals(primary, ((ColorDrawable) _view(R.id.main_data).getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) _view(R.id.main_tabbar).getBackground()).getColor());
        // The toolbar starts fully transparent over the expanded header.
        assertEquals(0, toolbar.getBackground().getAlpha());
        // The screen view went to analytics
        Map<String, String> hit = ((Tracker) get(get(_main, "_analyticsManager"), "_tracker")).getHits().get(0);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("/", hit.get("&cd"));

        // Up: the header collapses down to the toolbar, which turns opaque; down: back again
        _drag(-2000);
        // Fully collapsed means the header's top margin equals toolbar height minus header height.
        // For example, a 300px header under a 56px toolbar gives -244, leaving just the toolbar's
        // height visible.
        assertEquals(toolbar.getHeight() - header.getHeight(), ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
        assertEquals(255, toolbar.getBackground().getAlpha());
        _drag(2000);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
        assertEquals(0, toolbar.getBackground().getAlpha());
    }

    /** Rule: the header's transition state survives the screen's recreation (saved by BaseActivity). */
    @Test
    public void aRecreatedScreenKeepsTheHeaderCollapsed() {
        // The test builds its own controller because recreate needs it; setUp's screen is not
        // reused here.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        _main = screen.get();
        advance(10);
        _drag(-2000);
        // recreate destroys and rebuilds the activity through saved state, so _main must point at
        // the new instance before views are read.
        _main = screen.recreate().get();
        advance(10);
        View header = _view(R.id.main_header);
        assertEquals(_view(R.id.main_toolbar).getHeight() - header.getHeight(), ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
    }

    @Test
    public void loginOpensTheLoginScreenLogoutAsksFirstRefreshIsTheAuthorsAndSyncs() throws Exception {
        _select(R.id.action_login);
        assertEquals(AuthActivity.class.getName(), nextStarted(_main).getComponent().getClassName());

        _login("lia@example.com", "lia-pass-2");
        // With the first account signed in, the refresh item stays hidden. The second account
        // later shows it, and only then is refresh exercised.
        assertFalse(_item(R.id.action_refresh).isVisible());
        _select(R.id.action_logout);
        // Logout asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _waitVisible(R.id.action_login);
        assertFalse(users.isUserLogged());

        _login("ana@example.com", "ana-pass-1");
        _waitVisible(R.id.action_refresh);
        // The observer subscribes before refresh is selected, so the single data-updated event it
        // waits for can't be missed. The cast lets one TestObserver<Object> take the queue's
        // events.
        final TestObserver<Object> updates = new TestObserver<>();
        bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED).cast(Object.class).subscribe(updates);
        _select(R.id.action_refresh);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return updates.valueCount() == 1;
            }
        });
    }

    @Test
    public void helpMailsTheZippedLogsAndShareOffersTheShowsUrl() throws Exception {
        _select(R.id.action_help);
        Intent email = _chooser();
        // Help opens a chooser around a mail intent. The intent is addressed to the show's help
        // address and carries the logs as a zip shared through the app's file provider.
        assertEquals("ajuda@conversas-na-cozinha.example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telmezo.custom.prod.app_52443.fileprovider", logs.getAuthority());
        assertTrue(logs.getPath(), logs.getPath().endsWith(".zip"));

        _select(R.id.action_share);
        assertEquals("http://localhost:8181/www/show/7001", _chooser().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Asserts that the next started activity is a chooser and returns the intent it wraps.
     */
    private Intent _chooser() throws Exception {
        Intent chooser = nextStarted(_main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Selection is refused, by a failed assertion, for a hidden item, so a test can't trigger an
     * action the user couldn't reach.
     */
    private void _select(int id) {
        assertTrue(_item(id).isVisible());
        _main.onOptionsItemSelected(_item(id));
    }

    /**
     * Sign-in is complete once the logout item has become visible.
     */
    private void _login(String email, String password) throws Exception {
        users.authenticateWithCredentials(email, password);
        _waitVisible(R.id.action_logout);
    }

    private void _waitVisible(final int id) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return _item(id).isVisible();
            }
        });
    }

    /** A vertical drag over the list: down, a move past the touch slop, the rest, up. */
    private void _drag(int dy) {
        View container = _view(R.id.main_container);
        float y = container.getHeight() - 10f;
        float[] ys = {y, y + Math.signum(dy) * 30, y + dy, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 100, ys[i], 0));
        }
    }
}
