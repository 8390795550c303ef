package com.telmezo.custom.auth;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.telmezo.backend.BackendStub;
import com.telmezo.custom.Application;
import com.telmezo.custom.data.DataManager;
import com.telmezo.data.managers.UserManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app booted as it runs (Application, DI, DataManager loaded from the stand-in and EXPIRED by
 * the licence check); the tests start the screens they need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void backend() {
        BackendStub.start();
    }

    @Before
    public void settle() throws Exception {
        final DataManager data = app("_dataManager");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return data.getState() == DataManager.State.EXPIRED;
            }
        });
    }

    /** One of the Application's injected singletons. */
    @SuppressWarnings("unchecked")
    public static <T> T app(String field) throws Exception {
        Field f = Application.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(RuntimeEnvironment.getApplication());
    }

    public static UserManager users() throws Exception {
        return app("_userManager");
    }

    /** Runs the main looper (the stand-in answers on other threads) until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    public static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    public static Callable<Boolean> shown(final TextView text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.length() > 0;
            }
        };
    }

    public static Callable<Boolean> logged(final boolean logged) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return users().isUserLogged() == logged;
            }
        };
    }

    public static void login(String email, String password) throws Exception {
        users().authenticateWithCredentials(email, password);
        until(logged(true));
    }
}
