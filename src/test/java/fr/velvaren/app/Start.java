package fr.velvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/**
 * The start command (README, "Start"): the app started from its launcher the way its user does,
 * on a fresh install and then again. Not a *Test, so the normal test run skips it:
 * {@code mvn -B -q verify -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        System.out.println("== first start (fresh install): splash, device registration");
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Moves the main looper 3.1 s ahead so the splash's delayed step runs; both passes use
        // this figure.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // Only the first pass waits, because registering is a round trip to the backend; the
        // second pass asserts at once.
        app.waitFor(splash::isFinishing);
        JSONArray devices = Backend.devices();
        String token = app.settings().getString("deviceToken", "");
        // The newest registration is the array's last entry.
        System.out.println("backend registered device: " + devices.getJSONObject(devices.length() - 1));
        System.out.println("token stored by the app: " + token);
        MainActivity main = open(splash);
        show(main, new File("target/start/main.png"));

        System.out.println("== second start (token stored)");
        splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        // The device count from the first pass must not grow, which shows the stored token skipped
        // registration.
        assertEquals(devices.length(), Backend.devices().length());
        System.out.println("no new registration (" + Backend.devices().length() + " devices), straight to the main screen");
        show(open(splash), new File("target/start/main-again.png"));
    }

    private MainActivity open(StartActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the splash's own intent, so whatever extras it carries reach
        // the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        app.idle();
        return main;
    }

    private static void show(MainActivity main, File png) throws Exception {
        assertTrue(main.getFragmentManager().findFragmentByTag("identification") != null);
        System.out.println("screen: " + main.getClass().getSimpleName() + ", page " + main.getFragmentManager()
                .findFragmentById(R.id.frame_container).getClass().getSimpleName());
        System.out.println("toolbar title: '" + main.getSupportActionBar().getTitle() + "'");
        System.out.println("visible texts: " + AppRule.visibleTexts(main.getWindow().getDecorView()));
        web(main.findViewById(R.id.frame_container));
        System.out.println("screenshot: " + AppRule.screenshot(main, png).getAbsolutePath());
    }

    /**
     * Robolectric's web view neither loads nor draws a page: print the page each web view was given,
     * then tell its client the page finished loading, as the device's web view does, and print the
     * script the app then runs in it (the message it shows).
     */
    private static void web(View view) {
        // Walks the view tree depth first; only WebViews are acted on.
        if (view instanceof WebView) {
            String page = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("web view: " + page);
            // After onPageFinished, getLastLoadedUrl reports whatever the client loaded last,
            // which may differ from the page printed above.
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, page);
            System.out.println("web view then runs: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                web(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
