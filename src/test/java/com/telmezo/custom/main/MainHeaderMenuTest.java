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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.custom.auth.AuthActivity;
import com.telmezo.custom.events.AppEventQueues;
import com.telmezo.custom.prod.app_52443.R;

import io.reactivex.observers.TestObserver;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-2: the header and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainHeaderMenuTest {
    private MainScreen _screen;

    @Before
    public void setUp() throws Exception {
        _screen = new MainScreen().start();
    }

    @Test
    public void headerShowsTheShowInTheAppColoursAndCollapsesWithTheDrag() {
        Toolbar toolbar = _screen.view(R.id.main_toolbar);
        View header = _screen.view(R.id.main_header);
        assertEquals("Conversas na Cozinha", toolbar.getTitle().toString());
        assertEquals("Conversas na Cozinha", ((TextView) _screen.view(R.id.main_data_title)).getText().toString());
        int primary = Color.parseColor("#C2185B");
        assertEquals(primary, ((ColorDrawable) _screen.view(R.id.main_data).getBackground()).getColor());
        assertEquals(primary, ((ColorDrawable) _screen.view(R.id.main_tabbar).getBackground()).getColor());
        assertEquals(0, toolbar.getBackground().getAlpha());

        // Up: the header collapses down to the toolbar, which turns opaque; down: back again
        _drag(-2000);
        assertEquals(toolbar.getHeight() - header.getHeight(), ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
        assertEquals(255, toolbar.getBackground().getAlpha());
        _drag(2000);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin);
        assertEquals(0, toolbar.getBackground().getAlpha());
    }

    @Test
    public void loginOpensTheLoginScreenLogoutAsksFirstRefreshIsTheAuthorsAndSyncs() throws Exception {
        _select(R.id.action_login);
        assertEquals(AuthActivity.class.getName(), _screen.nextStarted().getComponent().getClassName());

        _login("lia@example.com", "lia-pass-2");
        assertFalse(_screen.item(R.id.action_refresh).isVisible());
        _select(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _waitVisible(R.id.action_login);
        assertFalse(_screen.app._userManager.isUserLogged());

        _login("ana@example.com", "ana-pass-1");
        _waitVisible(R.id.action_refresh);
        final TestObserver<Object> updates = new TestObserver<>();
        _screen.app._bus.queue(AppEventQueues.USER_APPLICATION_DATA_UPDATED).cast(Object.class).subscribe(updates);
        _select(R.id.action_refresh);
        MainScreen.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return updates.valueCount() == 1;
            }
        });
    }

    @Test
    public void helpMailsTheZippedLogsAndShareOffersTheShowsUrl() throws Exception {
        _select(R.id.action_help);
        Intent email = _chooser();
        assertEquals("ajuda@conversas-na-cozinha.example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telmezo.custom.prod.app_52443.fileprovider", logs.getAuthority());
        assertTrue(logs.getPath(), logs.getPath().endsWith(".zip"));

        _select(R.id.action_share);
        assertEquals("http://localhost:8181/www/show/7001", _chooser().getStringExtra(Intent.EXTRA_TEXT));
    }

    private Intent _chooser() throws Exception {
        Intent chooser = _screen.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void _select(int id) {
        assertTrue(_screen.item(id).isVisible());
        _screen.activity.onOptionsItemSelected(_screen.item(id));
    }

    private void _login(String email, String password) throws Exception {
        _screen.app._userManager.authenticateWithCredentials(email, password);
        _waitVisible(R.id.action_logout);
    }

    private void _waitVisible(final int id) throws Exception {
        MainScreen.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return _screen.item(id).isVisible();
            }
        });
    }

    /** A vertical drag over the list: down, a move past the touch slop, the rest, up. */
    private void _drag(int dy) {
        View container = _screen.view(R.id.main_container);
        float y = container.getHeight() - 10f;
        float[] ys = {y, y + Math.signum(dy) * 30, y + dy, y + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 100, ys[i], 0));
        }
    }
}
