/*
 * Covers the screen that asks a logged-in user to accept updated terms. The first test opens the
 * main screen, follows it to the terms screen, and then acts as the browser. It fetches the loaded
 * page, posts the form's sso value to accept, and feeds the redirect to the web view client. The
 * screen then finishes and the user no longer carries a terms URL. The second test finishes the
 * screen from its logout menu item.
 */
package com.telmezo.custom.tos;

import android.content.Intent;
import android.webkit.WebView;

import com.telmezo.TestApp;
import com.telmezo.custom.main.MainActivity;
import com.telmezo.custom.prod.app_52443.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AcceptTosUpdateTest extends TestApp {

    @Test
    public void updatedTermsPageFlowSyncsTheUserAndCloses() throws Exception {
        login("teo@example.com", "teo-pass-4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For this user the main screen starts the terms screen at once.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AcceptTosUpdateActivity.class.getName(), next.getComponent().getClassName());

        AcceptTosUpdateActivity tos = Robolectric.buildActivity(AcceptTosUpdateActivity.class, next).setup().get();
        final WebView web = tos.findViewById(R.id.tos_webview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });

        // The test is the browser: the signed-in link leads to the terms page, whose form accepts
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // The \A delimiter makes the scanner read the whole page as one token, and the regex pulls
        // out the hidden sso value.
        Matcher sso = Pattern.compile("name=\"sso\" value=\"(\\w+)\"").matcher(new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(sso.find());
        HttpURLConnection accept = (HttpURLConnection) new URL(page.getURL(), "accept").openConnection();
        // Redirects are not followed, so the 302 Location can be handed to onPageStarted, which
        // leads the screen to finish.
        accept.setInstanceFollowRedirects(false);
        accept.setDoOutput(true);
        accept.getOutputStream().write(("sso=" + sso.group(1)).getBytes("UTF-8"));
        assertEquals(302, accept.getResponseCode());
        shadowOf(web).getWebViewClient().onPageStarted(web, accept.getHeaderField("Location"), null);

        await(finishing(tos));
        assertNull(users.getLoggedUser().getAcceptLatestTosUrl());
    }

    @Test
    public void logoutFromTheMenuCloses() throws Exception {
        login("lia@example.com", "lia-pass-2");
        AcceptTosUpdateActivity tos = Robolectric.buildActivity(AcceptTosUpdateActivity.class).setup().get();
        assertTrue(shadowOf(tos).clickMenuItem(R.id.action_logout));
        await(finishing(tos));
        assertFalse(users.isUserLogged());
    }
}
