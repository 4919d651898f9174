/*
 * Tests the main screen's surroundings under AppRule: failed registration through StartActivity,
 * drawer navigation for visitors and logged-in producers, back handling, and leftovers from
 * location lookups, launch tags and location updates. The static helpers drawer and settle are
 * shared with other test classes. drawer opens the drawer, taps an item, and uses settle to idle
 * the looper and draw frames until the slide ends. assertPage checks in one place the fragment
 * shown, its tag, WidApplication.sessionText and the exact toolbar menu.
 */
package fr.velvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.bottle.AboutUsFragment;
import app.bottle.HomeFragment;
import app.bottle.IdentificationFragment;
import app.bottle.NonAuthenticFragment;
import app.bottle.ProProfileFragment;
import app.bottle.ProSettingsFragment;
import app.bottle.ProfileFragment;
import app.bottle.TutorialFragment;
import app.bottle.VinothequeFragment;
import app.bottle.WidApplication;
import backend.Backend;

/** Issue 3: the registration's error paths, the drawer, the toolbar menu and back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void registrationWithoutAnAnswerOrWithAServerErrorTellsTheUserAndCloses() {
        // Devices registered before; none of the failed attempts may add one.
        int known = Backend.devices().length();
        // With the server stopped, registration gets no answer at all.
        Backend.stop();
        assertClosedWith(register(), R.string.no_internet_first, Toast.LENGTH_SHORT);
        Backend.start();
        // A 500 and then a 400 both give the retry message, but only the 400 gives a long toast,
        // so the duration tells the two apart.
        Backend.fail("/api/client/device", 500);
        assertClosedWith(register(), R.string.server_error_retry, Toast.LENGTH_SHORT);
        Backend.fail("/api/client/device", 400);
        assertClosedWith(register(), R.string.server_error_retry, Toast.LENGTH_LONG);
        assertEquals(known, Backend.devices().length());
        // The token stays empty, so the next launch tries to register again.
        assertEquals("", app.settings().getString("deviceToken", ""));
    }

    @Test
    public void drawerItemsAndHeaderOpenTheirPagesWithTheirToolbarMenus() {
        MainActivity main = app.launchMain();
        // items lists only visible entries, so a visitor sees four and a producer three.
        assertEquals(Arrays.asList(R.id.nav_identification, R.id.nav_vinotheque, R.id.nav_tutorial, R.id.nav_about_us), items(main));
        // The header's text when nobody is logged in.
        assertEquals("PROFESSIONAL AREA", main.userProfileText.getText().toString());
        drawer(app, main, R.id.nav_vinotheque);
        assertPage(main, "vinotheque", VinothequeFragment.class, R.id.action_filter);
        // the drawer button, not cleared by the icon the page set
        assertTrue(toolbar(main).getNavigationIcon() instanceof DrawerArrowDrawable);
        drawer(app, main, R.id.nav_tutorial);
        assertPage(main, "tutorial", TutorialFragment.class);
        drawer(app, main, R.id.nav_about_us);
        assertPage(main, "about_us", AboutUsFragment.class);
        drawer(app, main, R.id.nav_identification);
        assertPage(main, "identification", IdentificationFragment.class, R.id.action_non_authentic, R.id.action_switch_profile);
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_identification).isChecked());
        drawer(app, main, R.id.linearLayoutUserProfile);
        assertPage(main, "social_pro", ProProfileFragment.class);

        // a producer who logged in earlier starts on the pro home page
        app.settings().edit().putInt("profile", 1).putBoolean("connectedPro", true).putInt("profilePro", 1)
                .putString("tokenPro", "token").putString("firstNamePro", "Claire").putString("lastNamePro", "Martin").commit();
        main = app.launchMain();
        assertPage(main, "home_pro", HomeFragment.class);
        assertEquals(Arrays.asList(R.id.nav_home, R.id.nav_settings, R.id.nav_about_us), items(main));
        assertEquals("Claire Martin", main.userProfileText.getText().toString());
        drawer(app, main, R.id.nav_settings);
        assertPage(main, "settings_pro", ProSettingsFragment.class, R.id.action_sync);
        drawer(app, main, R.id.nav_home);
        assertPage(main, "home_pro", HomeFragment.class);
        drawer(app, main, R.id.linearLayoutUserProfile);
        assertPage(main, "user_profile", ProfileFragment.class, R.id.action_logout, R.id.action_switch_profile);
    }

    @Test
    public void backClosesTheDrawerGoesBackFromAPageAndAsksBeforeLeavingAMainPage() {
        MainActivity main = app.launchMain();
        // (AppRule turns NFC on after the first resume, which showed the NFC settings dialog)
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.drawerLayout.openDrawer(GravityCompat.START);
        settle(app, main);
        main.onBackPressed();
        settle(app, main);
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open only closes it and never shows the exit dialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        toolbar(main).getMenu().performIdentifierAction(R.id.action_non_authentic, 0);
        app.idle();
        assertPage(main, "bottle_non_authentic", NonAuthenticFragment.class, R.id.action_send);
        // the toolbar's back arrow
        for (int i = 0; i < toolbar(main).getChildCount(); i++) {
            if (toolbar(main).getChildAt(i) instanceof ImageButton) {
                toolbar(main).getChildAt(i).performClick();
            }
        }
        app.idle();
        // Going back from a sub-page returns to identification without finishing the activity.
        assertFalse(main.isFinishing());
        assertPage(main, "identification", IdentificationFragment.class, R.id.action_non_authentic, R.id.action_switch_profile);
        // the drawer button, not cleared by the icon the page set
        assertTrue(toolbar(main).getNavigationIcon() instanceof DrawerArrowDrawable);

        // On a main page, back shows a confirmation; cancel keeps the app open and confirm
        // finishes it.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_content), ((TextView) exit.findViewById(R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aLocationLookupFailingAfterTheUserLeftTheIdentificationPageIsDropped() {
        MainActivity main = app.launchMain();
        // background work runs at once; its answer waits for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The geocode lookup that the scan starts fails, and its answer arrives after the cellar
        // has replaced identification; the cellar must stay shown.
        Backend.fail("/maps/api/geocode", 500);
        app.scan(main, "E004010000000001");
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_vinotheque));
        app.idle();
        assertPage(main, "vinotheque", VinothequeFragment.class, R.id.action_filter);
    }

    @Test
    public void aTagThatOpenedTheAppIsReadOnceNotOnEachReturn() {
        // Registered beforehand, so the launch intent reaches MainActivity without registration.
        app.settings().edit().putString("deviceToken", AppRule.DEVICE_TOKEN).commit();
        // a case tag: its bottles are toasted and the identification page stays
        Tag tag = Tag.createMockTag(AppRule.tagId("E004020000000001"), new int[]{1 /* NFC-A */}, new Bundle[]{new Bundle()}, 0L);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).setup();
        MainActivity main = screen.get();
        // String.valueOf turns a missing toast into "null", which keeps the check from throwing.
        app.waitFor(() -> String.valueOf(app.lastToast()).startsWith("This case holds"));
        IdentificationFragment page = (IdentificationFragment) main.getFragmentManager().findFragmentByTag("identification");
        String shown = shadowOf(page.webView).getLastLoadedUrl();
        int scans = Backend.scans().length();
        // A full pause, stop, restart and resume must not process the launch intent again: the
        // page keeps its url and no scan is added.
        screen.pause().stop().restart().resume();
        assertEquals(shown, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(scans, Backend.scans().length());
    }

    @Test
    public void locationUpdatesStopWhenTheirHolderIsReplacedAndWhenTheScreenCloses() {
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup registers a single network location request.
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // a scan asks for a new holder
        app.scan(screen.get(), "E004010000000001");
        // Still one after the scan: the holder replaced by the scan's new one has stopped its
        // updates.
        assertEquals(1, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        screen.pause().stop().destroy();
        // Destroying the screen removes the last request.
        assertEquals(0, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    /** Opens the drawer, taps an item (or the header), and checks the drawer closed. */
    public static void drawer(AppRule app, MainActivity main, int item) {
        main.drawerLayout.openDrawer(GravityCompat.START);
        settle(app, main);
        assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The header is a layout, not a menu item, so it is clicked directly.
        if (item == R.id.linearLayoutUserProfile) {
            main.userProfileLayout.performClick();
        } else {
            main.navigationView.getMenu().performIdentifierAction(item, 0);
        }
        // The tap starts the closing slide, and settle must run it to the end before the drawer
        // counts as closed.
        settle(app, main);
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /** Runs the looper and draws the window: the drawer slides as frames are drawn. */
    public static void settle(AppRule app, MainActivity main) {
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Three rounds of idling and drawing let the slide animation reach its end.
        for (int i = 0; i < 3; i++) {
            app.idle();
            root.draw(canvas);
        }
    }

    private static Toolbar toolbar(MainActivity main) {
        return (Toolbar) main.findViewById(R.id.toolbar);
    }

    private static void assertPage(MainActivity main, String tag, Class<?> page, Integer... menu) {
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(tag + ": " + shown, page.isInstance(shown));
        assertEquals(tag, shown.getTag());
        // WidApplication.sessionText must follow the page shown, matching its fragment tag.
        assertEquals(tag, WidApplication.sessionText);
        List<Integer> items = new ArrayList<>();
        Menu toolbarMenu = toolbar(main).getMenu();
        for (int i = 0; i < toolbarMenu.size(); i++) {
            items.add(toolbarMenu.getItem(i).getItemId());
        }
        // The toolbar menu must match exactly, in order; an empty menu argument means no items at
        // all.
        assertEquals(tag, Arrays.asList(menu), items);
    }

    private static List<Integer> items(MainActivity main) {
        List<Integer> visible = new ArrayList<>();
        Menu menu = main.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                visible.add(menu.getItem(i).getItemId());
            }
        }
        return visible;
    }

    /** A fresh install started from its launcher: the splash, then the registration. */
    private StartActivity register() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Gets past the splash's 3.1 s delay, then waits for StartActivity to finish itself after
        // the failed registration.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        app.waitFor(start::isFinishing);
        return start;
    }

    private void assertClosedWith(StartActivity start, int message, int duration) {
        assertEquals(start.getString(message), app.lastToast());
        assertEquals(duration, ShadowToast.getLatestToast().getDuration());
        // A failed registration closes without starting any other activity.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
