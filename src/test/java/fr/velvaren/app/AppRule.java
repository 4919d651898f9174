/*
 * Sets up the app's surroundings for every test: before() starts and resets the Backend, turns on
 * NFC support, grants permissions and sets a last known network location. launchMain goes through
 * StartActivity as a registered device would and builds MainActivity from the intent it started.
 * scan and tagId deliver tags as NFC intents. waitFor, idle, holdTasks and release control when
 * the main looper and background tasks run, and the remaining helpers read toasts, visible texts
 * and screenshots.
 */
package fr.velvaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Runs the app as its user does, under Robolectric (the host): the backend stand-in is up and
 * reset, the device has NFC and a GPS fix in Bordeaux, and scans come in as NFC intents.
 */
public class AppRule extends ExternalResource {

    /**
     * Written to settings by launchMain so StartActivity skips registration; MainActivityTest
     * expects this key to stay empty after a failed registration.
     */
    public static final String DEVICE_TOKEN = "test-device-token-0001";
    /**
     * Coordinates of the location fix given to the network provider.
     */
    public static final double LATITUDE = 44.8378, LONGITUDE = -0.5792;

    @Override
    protected void before() {
        // Reset after start so no devices, scans or failures carry over from an earlier test.
        Backend.start();
        Backend.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Declares the NFC feature here; launchMain also switches the adapter on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        // Stamped with the current time, so the fix looks fresh when the app reads it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    public SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The app started from its launcher on a device already registered: the main screen. */
    public MainActivity launchMain() {
        // commit writes synchronously, so the token is in place before StartActivity reads it.
        settings().edit().putString("deviceToken", DEVICE_TOKEN).commit();
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advances the looper 3.1 s, past the splash delay, so StartActivity starts the next
        // activity.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // The intent StartActivity started becomes MainActivity's launch intent, carrying whatever
        // it passed along.
        Intent next = shadowOf(start).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Holds a tag whose UID (as the app shows it) is {@code uid} against the phone. */
    public void scan(MainActivity main, String uid) {
        Tag tag = Tag.createMockTag(tagId(uid), new int[]{1 /* NFC-A */}, new Bundle[]{new Bundle()}, 0L);
        // Delivered through onNewIntent, as for a tag read while the main screen is in front.
        main.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /** The raw id bytes of a tag whose UID is {@code uid}: the app reads them in reverse order. */
    public static byte[] tagId(String uid) {
        // Two hex characters per byte, written from the end: "0A1B" gives {0x1B, 0x0A}. A trailing
        // odd character is ignored, and non-hex text throws NumberFormatException.
        byte[] id = new byte[uid.length() / 2];
        for (int i = 0; i < id.length; i++) {
            // The cast wraps values above 127, so "FF" is stored as -1.
            id[id.length - 1 - i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        return id;
    }

    /** Runs the main looper (timers included) and waits for background tasks until done holds. */
    public void waitFor(BooleanSupplier done) {
        // The condition is checked before each step, so a condition already true returns without
        // running the looper; at most 300 rounds give 30 s of looper time and about 6 s of real
        // sleep.
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // The short real sleep gives work off the main thread time to post its results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and goes on polling, so only the timeout ends the wait.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Background tasks started from now on wait in the list returned, until release runs them. */
    public List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        // Replaces the executor of Robolectric's paused AsyncTask, so tasks queue in held and
        // never run on their own.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the tasks held so far and then their results; the tasks these start are held in turn. */
    public void release(List<Runnable> held) {
        // Works on a copy and clears held first, so tasks started while this batch runs are held
        // for a later release.
        List<Runnable> now = new ArrayList<>(held);
        held.clear();
        now.forEach(Runnable::run);
        idle();
    }

    /** Runs pending work on the main looper, and lets short timers and animations end. */
    public void idle() {
        // 1.5 s of looper time is enough for the drawer slides and delayed posts these tests wait
        // on.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts shown on screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped with all its children, even if they are visible
        // themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out, so the list holds only text actually shown.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs native graphics) and returns the file. */
    public static File screenshot(android.app.Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window that was never laid out gives a
        // 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
