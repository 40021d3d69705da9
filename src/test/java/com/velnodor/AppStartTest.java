/*
 * Drives the app's first screens under Robolectric. One test launches Splash, answers the Dexter
 * permission prompt, accepts Terms, lands on Main and checks the settings that accepting writes.
 * Another follows each Terms link into WebBrowser, and a third denies every permission and checks
 * that Splash stays up with a settings snackbar. launch is shared by the tests, and each call
 * returns only the activity that Splash opened during that call.
 */
package com.velnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * These are granted on the shadow application before the prompt activity is set up.
     */
    static final String[] PERMISSIONS = {
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};

    /** Launches Splash as a user does, grants what Dexter asks for, and returns what opens next. */
    static Intent launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Runs the work Splash posted on the main looper, so any prompt it starts is queued before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dexter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null when Splash starts no prompt; then only the wait below remains.
        if (dexter != null) {
            assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        }
        // Advances the main looper by one second, so delayed work can start the next screen before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughTermsToMain() {
        Intent next = launch();
        assertEquals(Terms.class.getName(), next.getComponent().getClassName());

        Terms terms = Robolectric.buildActivity(Terms.class, next).setup().get();
        terms.findViewById(R.id.accept_btn).performClick();
        Intent main = shadowOf(terms).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // Accepting must also finish Terms, so going back does not return to it.
        assertTrue(terms.isFinishing());

        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Accepting turns on all three of these settings.
        assertTrue(settings.getBoolean("showUserMatches", false));
        assertTrue(settings.getBoolean("showPins", false));
        assertTrue(settings.getBoolean("notify", false));
        // The coordinates are stored as strings, which Main later parses with Double.parseDouble.
        assertEquals("40.706867", settings.getString("latitude", ""));
        // The stored searches string must parse to zero searches.
        assertEquals(0, new SearchContainer(settings.getString("searches", "")).count);

        // the next launch goes straight to Main
        assertEquals(Main.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void termsLinksOpenTheirPagesInWebBrowser() {
        Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
        TextView statement = terms.findViewById(R.id.statement_view);
        ClickableSpan[] links = ((Spanned) statement.getText())
                .getSpans(0, statement.getText().length(), ClickableSpan.class);
        // The expected title and URL for each link, in the order the spans are returned.
        String[][] pages = {{"Terms of Service", "file:///android_asset/terms.html"},
                {"Privacy Policy", "file:///android_asset/privacy.html"}};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(statement);
            Intent intent = shadowOf(terms).getNextStartedActivity();
            WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, intent).setup().get();
            Toolbar toolbar = browser.findViewById(R.id.web_browser_toolbar);
            assertEquals(pages[i][0], toolbar.getTitle().toString());
            WebView webView = browser.findViewById(R.id.web_view);
            assertEquals(pages[i][1], shadowOf(webView).getLastLoadedUrl());
        }
        // Checked after the loop: a missing link fails here, while an extra link fails earlier by
        // running past the end of pages.
        assertEquals(2, links.length);
    }

    @Test
    public void permanentlyDeniedPermissionsStayOnSplashWithTheSettingsPrompt() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DexterActivity prompt = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission is refused.
        java.util.Arrays.fill(denied, -1);
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Runs two seconds of main looper time, so any screen change would have happened before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertFalse(splash.isFinishing());
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The snackbar is added as the last child of the content view.
        Snackbar.SnackbarLayout snackbar = (Snackbar.SnackbarLayout) content.getChildAt(content.getChildCount() - 1);
        TextView action = snackbar.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(splash.getString(R.string.settings), action.getText().toString());
    }
}
