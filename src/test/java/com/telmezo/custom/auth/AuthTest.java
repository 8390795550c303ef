/*
 * Drives AuthActivity and the app's user handling under Robolectric. Gate, a BaseActivity
 * subclass, records what ensureLogin reports back. The helpers open the auth screen through a wall
 * button, type into form fields by id and submit. The tests cover email login, sign-up, the form
 * validators, Facebook and Twitter tokens, logout after a revoked token, and when the logged user
 * is refreshed. The shown, logged and count callables are conditions for TestApp's await.
 */
package com.telmezo.custom.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.telmezo.TestApp;
import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.prod.app_52443.R;
import com.telmezo.custom.view.ViewUtil;
import com.telmezo.data.appstate.AppStateManager;
import com.telmezo.data.events.AppStateChangeEvent;
import com.telmezo.data.events.EventQueues;
import com.telmezo.data.fcm.FcmManager;
import com.telmezo.data.models.User;
import com.telmezo.data.util.ObjectUtil;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AuthTest extends TestApp {

    /** A screen with a login-gated action. */
    public static class Gate extends BaseActivity {
        /**
         * Set by onEnsureLoginResult and read by the test after the result is delivered.
         */
        int _id;
        User _user;
        Bundle _payload;

        @Override
        protected void onEnsureLoginResult(int id, Bundle payload, boolean logged, User user) {
            _id = id;
            // A user is kept only on a successful login, so a failed login leaves null.
            _user = logged ? user : null;
            _payload = payload;
        }
    }

    /**
     * The intent may be null when no caller is needed. The wall button chooses the path taken:
     * login, sign-up or Facebook.
     */
    private static AuthActivity open(Intent intent, int wallButton) {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        a.findViewById(wallButton).performClick();
        return a;
    }

    /**
     * Each field id names a form view, and the text field inside it is found by a shared inner id.
     */
    private static void type(Activity a, int field, String text) {
        ((TextView) a.findViewById(field).findViewById(R.id.form_edit_text_field)).setText(text);
    }

    private static String error(Activity a, int field) {
        return ((TextView) a.findViewById(field).findViewById(R.id.form_edit_text_error)).getText().toString();
    }

    private static void submit(Activity a, String... emailUsernamePasswordRepeat) {
        int[] fields = {R.id.auth_email, R.id.auth_username, R.id.auth_password, R.id.auth_password_repeat};
        for (int i = 0; i < emailUsernamePasswordRepeat.length; i++) {
            type(a, fields[i], emailUsernamePasswordRepeat[i]);
        }
        a.findViewById(R.id.auth_form_submit).performClick();
    }

    @Test
    public void loginClosesWithTheResultAndTheGatedActionGoesOn() throws Exception {
        Gate gate = Robolectric.buildActivity(Gate.class).setup().get();
        Bundle payload = new Bundle();
        payload.putString("like", "101");
        // With nobody logged in, ensureLogin starts AuthActivity for a result, which the next line
        // reads.
        gate.ensureLogin(7, payload);
        Intent auth = shadowOf(gate).getNextStartedActivityForResult().intent;

        // The auth screen is opened with the very intent the gate sent, so the request reaches it.
        AuthActivity a = open(auth, R.id.auth_wall_login);
        // The password is typed first because submit with one value fills only the email.
        type(a, R.id.auth_password, "lia-pass-2");
        submit(a, "lia@example.com");
        await(finishing(a));
        // 2 is the result code the auth screen sets after a login, and it is passed to the gate
        // unchanged.
        assertEquals(2, shadowOf(a).getResultCode());
        // Delivering the result to the gate makes BaseActivity call onEnsureLoginResult with the
        // original id and payload.
        shadowOf(gate).receiveResult(auth, 2, shadowOf(a).getResultIntent());
        assertEquals(7, gate._id);
        assertEquals(2, gate._user.getUserId());
        assertEquals("101", gate._payload.getString("like"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStopsTheProgress() throws Exception {
        AuthActivity a = open(null, R.id.auth_wall_login);
        type(a, R.id.auth_password, "not-her-password");
        submit(a, "ana@example.com");
        View progress = a.findViewById(R.id.auth_progress);
        // The request runs asynchronously, so the progress view is still showing right after
        // submit.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Back is ignored while the request is in flight, so the screen stays open.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        TextView error = a.findViewById(R.id.auth_form_error);
        await(shown(error));
        assertEquals("Wrong email or password", error.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(users.isUserLogged());
    }

    @Test
    public void eachValidatorShowsItsMessage() throws Exception {
        AuthActivity a = open(null, R.id.auth_wall_signup);
        // An empty submit triggers the required-field error on email.
        submit(a);
        assertEquals(a.getString(R.string.form_validator_required_error), error(a, R.id.auth_email));
        // A failed field re-validates as it is typed in
        type(a, R.id.auth_email, "ana-at-example");
        assertEquals(a.getString(R.string.form_validator_email_error), error(a, R.id.auth_email));

        // Each value breaks a different rule: the username has a space (pattern), "curta" is 5
        // characters against a minimum of 8, and "outra" differs from the password. The unchecked
        // terms box shows its error, and nothing is sent, so progress stays hidden.
        submit(a, "ana-at-example", "com espaço", "curta", "outra");
        assertEquals(a.getString(R.string.form_validator_pattern_error), error(a, R.id.auth_username));
        assertEquals(a.getString(R.string.form_validator_min_length, 8), error(a, R.id.auth_password));
        assertEquals(a.getString(R.string.form_validator_password_repeat), error(a, R.id.auth_password_repeat));
        assertEquals(View.VISIBLE, a.findViewById(R.id.terms_inner_error).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.auth_progress).getVisibility());
        // The terms box wears the app's accent
        CheckBox box = a.findViewById(R.id.terms_inner_checkbox);
        // The accent is derived from the application that the data manager holds.
        assertEquals(ViewUtil.getAccentColor(a, a._dataManager.getApplication()), box.getButtonTintList().getDefaultColor());
    }

    @Test
    public void signUpRefusesATakenEmailThenSignsUp() throws Exception {
        AuthActivity a = open(null, R.id.auth_wall_signup);
        ((TermsCheckBox) a.findViewById(R.id.auth_terms)).setChecked(true);
        submit(a, "ana@example.com", "novo_ouvinte", "segredo-123", "segredo-123");
        TextView error = a.findViewById(R.id.auth_form_error);
        await(shown(error));
        assertEquals("This email is already registered", error.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.auth_progress).getVisibility());

        // Only the email changes; the username and both password fields keep their earlier values.
        submit(a, "novo.ouvinte@example.com");
        await(finishing(a));
        assertEquals(2, shadowOf(a).getResultCode());
        // The new account's full name is the username given at sign-up.
        assertEquals("novo_ouvinte", users.getLoggedUser().getFullname());
    }

    @Test
    public void facebookResultOfTheSdkLogsIn() throws Exception {
        AuthActivity a = open(null, R.id.auth_wall_facebook);
        // The Facebook button starts the SDK's activity for a result, and its login request is
        // read from that intent's extras.
        ShadowActivity.IntentForResult sdk = shadowOf(a).getNextStartedActivityForResult();
        Parcelable request = sdk.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");

        // What FacebookActivity answers once the user allowed the app
        AccessToken token = new AccessToken("fb-token-lia", "524430000000001", "1002",
                Arrays.asList(User.FB_PERMISSION_PUBLIC_PROFILE, User.FB_PERMISSION_EMAIL), null, null, null, null, null);
        // createTokenResult is not public, so it is made accessible and invoked as a static method
        // with a null target.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Delivering RESULT_OK with the SDK's result extra mimics the SDK screen returning, so the
        // app logs in with the token.
        shadowOf(a).receiveResult(sdk.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        await(finishing(a));
        // The backend resolves this token to user 2, the same user as the email login.
        assertEquals(2, shadowOf(a).getResultCode());
        assertEquals(2, users.getLoggedUserId());
    }

    @Test
    public void twitterTokenLogsIn() throws Exception {
        users.authenticateWithTwitter("tw-token-rui", "52443003", false);
        await(logged(true));
        assertEquals(3, users.getLoggedUserId());
    }

    @Test
    public void aRefusedTokenLogsOut() throws Exception {
        login("lia@example.com", "lia-pass-2");
        // After the backend revokes the token, the next syncUser is refused and the app logs out.
        backend.revokeToken(users.getApiToken().getAccessToken());
        users.syncUser();
        await(logged(false));
    }

    @Test
    public void userIsRefreshedOnSyncOnPushAndWeekly() throws Exception {
        login("ana@example.com", "ana-pass-1");
        final List<Object> updates = new ArrayList<>();
        bus.queue(EventQueues.LOGGED_USER_UPDATE).subscribe(new Consumer<Object>() {
            public void accept(Object update) {
                updates.add(update);
            }
        });
        // An explicit sync produces the first update.
        users.syncUser();
        await(count(updates, 1));
        FcmManager push = get(app, "_fcmManager");
        // A push for plays must not refresh the user, while a push for the user must. Because
        // count fails once the list grows past its size, an update from the plays push would fail
        // this wait.
        push.onMessageReceived(ObjectUtil.mapStrings("action", "sync", "what", "plays"));
        push.onMessageReceived(ObjectUtil.mapStrings("action", "sync", "what", "user"));
        await(count(updates, 2));

        // Becoming active syncs only a week after the last sync
        AppStateChangeEvent active = AppStateChangeEvent.create(AppStateManager.State.FOREGROUND, AppStateManager.State.INACTIVE);
        bus.publish(EventQueues.APP_STATE_CHANGE, active);
        // This is a check for absence: after 300 ms the count must still be 2, because the last
        // sync was just now.
        Thread.sleep(300);
        await(count(updates, 2));
        // The main-thread scheduler's clock is moved 8 days ahead, more than a week, while its
        // workers stay the same, so the foreground check treats the last sync as due.
        RxAndroidPlugins.setMainThreadSchedulerHandler(new Function<Scheduler, Scheduler>() {
            public Scheduler apply(final Scheduler main) {
                return new Scheduler() {
                    public Worker createWorker() {
                        return main.createWorker();
                    }

                    public long now(TimeUnit unit) {
                        return main.now(unit) + unit.convert(8, TimeUnit.DAYS);
                    }
                };
            }
        });
        try {
            bus.publish(EventQueues.APP_STATE_CHANGE, active);
            await(count(updates, 3));
        } finally {
            // Reset in finally so that later tests get the normal main-thread scheduler even if
            // the wait fails.
            RxAndroidPlugins.reset();
        }
    }

    /**
     * A text counts as shown as soon as it is non-empty, whatever its visibility.
     */
    private static Callable<Boolean> shown(final TextView text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.length() > 0;
            }
        };
    }

    private Callable<Boolean> logged(final boolean logged) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return users.isUserLogged() == logged;
            }
        };
    }

    /**
     * An assertion fails at once if more items arrive than expected, so surplus events are not
     * hidden by waiting. For example, 3 updates against a size of 2 raise an AssertionError.
     */
    private static Callable<Boolean> count(final List<Object> list, final int size) {
        return new Callable<Boolean>() {
            public Boolean call() {
                assertTrue(list.size() <= size);
                return list.size() == size;
            }
        };
    }
}
