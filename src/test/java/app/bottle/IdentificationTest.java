/*
 * Robolectric tests of scanning on the identification page: a mock NFC tag is delivered to
 * MainActivity.onNewIntent. The tests then read the javascript: URLs the page's web view receives,
 * the fragment filling frame_container, the cellar count in the drawer, rows of the wine database,
 * files downloaded under the producer's folder and the scans recorded by Backend. The static
 * helpers take the activity explicitly so each test works on the one it launched. ShadowNdef lets
 * the app read the NDEF message packed into a mock tag without real tag I/O. Some tests hold
 * background tasks with app.holdTasks and release them batch by batch to change page between the
 * location lookup, the profile reply and the downloads.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.File;
import java.util.Date;
import java.util.List;

import app.bottle.store.BottleProfileDao;
import app.bottle.store.ProducerDao;
import app.bottle.store.WineDatabaseHelper;
import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 4: identifying a bottle or a case by scanning its tag on the identification page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IdentificationTest.ShadowNdef.class)
public class IdentificationTest {

    /**
     * Supplies launching, scanning, waiting, toasts and task holding for every test.
     */
    @Rule
    public AppRule app = new AppRule();

    /** The tag's NDEF content as the phone reads it: the message the tag holds. */
    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowBasicTagTechnology {
        /**
         * The Ndef instance this shadow stands behind, whose cached message comes from the tag's
         * extras.
         */
        @RealObject
        Ndef ndef;

        /**
         * Replaces the read from the tag with the message cached when the Ndef object was built,
         * so what hold packs into the tag is exactly what the app reads.
         */
        @Implementation
        protected NdefMessage getNdefMessage() {
            return ndef.getCachedNdefMessage();
        }
    }

    static IdentificationFragment page(MainActivity main) {
        return (IdentificationFragment) main.getFragmentManager().findFragmentByTag("identification");
    }

    static String js(MainActivity main) {
        // The page reports its state by loading javascript: URLs, so the last loaded URL names the
        // state and its message.
        return shadowOf(page(main).webView).getLastLoadedUrl();
    }

    static Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    static String cellarItem(MainActivity main) {
        // The drawer's second item is the cellar, whose title carries the stored bottle count in
        // parentheses.
        return main.navigationView.getMenu().getItem(1).getTitle().toString();
    }

    /** Holds a tag with these raw id bytes (and, when message is not null, this NDEF content) against the phone. */
    static void hold(MainActivity main, byte[] id, NdefMessage message) {
        Tag tag;
        // Without a message the tag offers only NFC-A, so the app finds no NDEF content on it.
        if (message == null) {
            tag = Tag.createMockTag(id, new int[]{1 /* NFC-A */}, new Bundle[]{new Bundle()}, 0L);
        } else {
            // The extras bundle carries the keys Ndef reads when it is built: the message, its
            // maximum length, card state and type.
            Bundle ndef = new Bundle();
            ndef.putParcelable("ndefmsg", message);
            ndef.putInt("ndefmaxlength", 137);
            ndef.putInt("ndefcardstate", 1 /* read-only */);
            ndef.putInt("ndeftype", 2 /* Type 2 */);
            tag = Tag.createMockTag(id, new int[]{1, 6 /* NDEF */}, new Bundle[]{new Bundle(), ndef}, 0L);
        }
        // Delivered the way the system dispatches a discovered tag to the running activity.
        main.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    static String one(String sql) {
        // Opens a fresh helper on each call and returns the first column of the first row, or null
        // when the query matches nothing, which tests use to prove nothing was stored.
        SQLiteDatabase db = new WineDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static JSONObject lastScan() throws Exception {
        // Fails with a JSONException when no scan was recorded, since index -1 is then requested.
        JSONArray scans = Backend.scans();
        return scans.getJSONObject(scans.length() - 1);
    }

    /** Scans a bottle and waits for its page; the identification page is then open again from the drawer. */
    static void scanBottle(AppRule app, MainActivity main, String uid) {
        app.scan(main, uid);
        app.waitFor(() -> shown(main) instanceof BottleFragment);
        // Selecting the identification item again leaves the activity ready for the next scan.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_identification));
        app.idle();
    }

    static void openCellar(AppRule app, MainActivity main) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_vinotheque));
        app.idle();
    }

    @Test
    public void bottleTagIsStoredAndOpensItsPage() throws Exception {
        MainActivity main = app.launchMain();
        // The cellar starts empty.
        assertEquals("My cellar (0)", cellarItem(main));

        // raw id bytes as the reader gives them: the UID is their reverse, two hex digits each
        hold(main, new byte[]{0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x04, (byte) 0xE0}, null);
        // The checking message is set at once, before any reply.
        assertEquals("javascript:identification('Checking authenticity');", js(main));
        // String.valueOf turns a still-null URL into "null", so the wait keeps polling instead of
        // throwing.
        app.waitFor(() -> String.valueOf(js(main)).startsWith("javascript:status_ok('Authentic'"));
        app.waitFor(() -> shown(main) instanceof BottleFragment);

        BottleFragment bottle = (BottleFragment) shown(main);
        assertEquals("E004010000000001", bottle.uid);
        assertTrue(bottle.infosText.getText().toString().contains("Saint-Émilion Grand Cru"));
        assertEquals("My cellar (1)", cellarItem(main));

        // The stored rows link the bottle to profile 5 and that profile to producer 7.
        assertEquals("5", one("SELECT id_profile FROM Bottle WHERE uid = 'E004010000000001'"));
        assertEquals("Saint-Émilion Grand Cru", one("SELECT appellation FROM Bottle_Profile WHERE id = 5"));
        assertEquals("Château Velvaren", one("SELECT name FROM Producer WHERE id = 7"));
        File producer = new File(main.getFilesDir(), "producer/7");
        // All of the producer's images, PDFs and maps for this profile are on disk once the page
        // shows.
        for (String f : new String[]{"images/velvaren-chai.jpg", "images/velvaren-vignes.png", "images/bottle-5.png",
                "images/label-5.jpg", "pdf/fiche-5-en.pdf", "pdf/certificat-5.pdf", "cartography/carto-5-1.png",
                "cartography/carto-5-2.png"}) {
            assertTrue(f, new File(producer, f).length() > 0);
        }
        // The label is drawn from a decoded bitmap.
        assertNotNull(((android.graphics.drawable.BitmapDrawable) bottle.labelImage.getDrawable()).getBitmap());

        // The scan sent to the backend carries the UID, the customer tag and the location AppRule
        // supplies.
        JSONObject scan = lastScan();
        assertEquals("E004010000000001", scan.getString("uid"));
        assertEquals("customer", scan.getString("tag"));
        assertEquals("Bordeaux", scan.getString("city"));
        assertEquals("France", scan.getString("country"));
        assertEquals(AppRule.LATITUDE, scan.getDouble("lat"), 1e-6);
    }

    @Test
    public void caseTagToastsItsBottlesThenResets() throws Exception {
        MainActivity main = app.launchMain();
        app.scan(main, "E004020000000001");
        app.waitFor(() -> String.valueOf(app.lastToast()).startsWith("This case holds"));
        // A case tag shows a toast naming its bottle count and producer, then puts the page back
        // to its prompt and stays on it; the scan is recorded, but the cellar stays empty.
        assertEquals("This case holds 2 bottles from Château Velvaren. Scan a bottle to see its details.", app.lastToast());
        assertEquals("javascript:load('Hold your phone against the tag');", js(main));
        assertTrue(shown(main) instanceof IdentificationFragment);
        assertEquals("E004020000000001", lastScan().getString("uid"));
        assertEquals("My cellar (0)", cellarItem(main));
    }

    @Test
    public void rejectedTagShowsKoWithItsTwoButtons() {
        MainActivity main = app.launchMain();
        int scans = Backend.scans().length();
        // An unknown prefix ends in status_ko with both buttons visible, and no scan is recorded,
        // since the backend count does not change.
        app.scan(main, "E00499000000ABCD");
        app.waitFor(() -> String.valueOf(js(main)).startsWith("javascript:status_ko("));
        assertEquals("javascript:status_ko('Not authentic');", js(main));
        assertEquals(View.VISIBLE, page(main).formButton.getVisibility());
        assertEquals(View.VISIBLE, page(main).homeButton.getVisibility());
        assertEquals(scans, Backend.scans().length());

        // Home resets the page to its prompt and hides both buttons again, leaving them INVISIBLE
        // rather than GONE.
        page(main).homeButton.performClick();
        assertEquals("javascript:load('Hold your phone against the tag');", js(main));
        assertEquals(View.INVISIBLE, page(main).formButton.getVisibility());
        assertEquals(View.INVISIBLE, page(main).homeButton.getVisibility());

        // a bottle prefix whose tag holds another site's address
        hold(main, AppRule.tagId("E004010000000001"), new NdefMessage(NdefRecord.createUri("https://other.example/get/app")));
        app.waitFor(() -> String.valueOf(js(main)).startsWith("javascript:status_ko("));
        assertEquals(scans, Backend.scans().length());
        // The form button of a rejected scan opens the non-authentic report page.
        page(main).formButton.performClick();
        app.idle();
        assertTrue(shown(main) instanceof NonAuthenticFragment);
    }

    @Test
    public void serverErrorShowsTheAlert() {
        MainActivity main = app.launchMain();
        // A 500 reply to the profile request ends in the alert status with only the home button
        // shown, and no bottle is stored.
        Backend.fail("/api/bottle/profile/", 500);
        app.scan(main, "E004010000000001");
        app.waitFor(() -> String.valueOf(js(main)).startsWith("javascript:status_alert("));
        assertEquals("javascript:status_alert('No internet connection or location');", js(main));
        assertEquals(View.VISIBLE, page(main).homeButton.getVisibility());
        assertEquals(View.INVISIBLE, page(main).formButton.getVisibility());
        assertNull(one("SELECT uid FROM Bottle"));
    }

    @Test
    public void withoutNetworkAStoredBottleOpensFromLocalData() {
        MainActivity main = app.launchMain();
        app.scan(main, "E004010000000001");
        app.waitFor(() -> shown(main) instanceof BottleFragment);
        // back to the same identification page, whose last request was answered
        main.onBackPressed();
        app.idle();
        // From here on the backend fails every profile request.
        Backend.fail("/api/bottle/profile/", 0);

        // not stored: the alert
        app.scan(main, "E0163C0000000003");
        app.waitFor(() -> String.valueOf(js(main)).startsWith("javascript:status_alert("));

        // Home resets the page before the next scan.
        page(main).homeButton.performClick();
        // The stored bottle still opens from the database, with its infos and an unchanged cellar
        // count of one.
        app.scan(main, "E004010000000001");
        app.waitFor(() -> shown(main) instanceof BottleFragment);
        assertEquals("E004010000000001", ((BottleFragment) shown(main)).uid);
        assertTrue(((BottleFragment) shown(main)).infosText.getText().toString().contains("Saint-Émilion Grand Cru"));
        assertEquals("My cellar (1)", cellarItem(main));
    }

    @Test
    public void tagCheckSortsBottleCaseAndAppAddressTags() throws Exception {
        MainActivity main = app.launchMain();
        // the other bottle prefixes, one of them holding the app's address with its UID
        scanBottle(app, main, "E0163C0000000003");
        // An NDEF address carrying the UID is accepted, and this second bottle brings the cellar
        // to two.
        hold(main, AppRule.tagId("E002230000000004"),
                new NdefMessage(NdefRecord.createUri("https://www.cellartag.example/get/app?uid=E002230000000004")));
        app.waitFor(() -> shown(main) instanceof BottleFragment);
        assertEquals("E002230000000004", ((BottleFragment) shown(main)).uid);
        assertEquals("My cellar (2)", cellarItem(main));

        // the other case prefix, holding the app's address
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_identification));
        app.idle();
        // The case is accepted with the app's address and no UID, and the toast uses the singular
        // for one bottle.
        hold(main, AppRule.tagId("E0165C0000000002"), new NdefMessage(NdefRecord.createUri("https://cellartag.example/get/app")));
        app.waitFor(() -> String.valueOf(app.lastToast()).startsWith("This case holds"));
        assertEquals("This case holds 1 bottle from Château Velvaren. Scan a bottle to see its details.", app.lastToast());
        assertEquals("E0165C0000000002", lastScan().getString("uid"));
    }

    @Test
    public void aScanElsewhereOrWithoutLocationIsRefused() {
        MainActivity main = app.launchMain();
        // A scan made while the cellar page shows only brings up a toast and stays there.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_vinotheque));
        app.idle();
        int scans = Backend.scans().length();
        app.scan(main, "E004010000000001");
        app.idle();
        assertEquals("Go to the identification page to scan", app.lastToast());
        assertTrue(shown(main) instanceof VinothequeFragment);

        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_identification));
        app.idle();
        // With location denied, the scan asks for the permission with request code 0, leaves the
        // page on its loading HTML and records nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.scan(main, "E004010000000001");
        app.idle();
        assertEquals("Location permission is needed to scan", app.lastToast());
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("file:///android_asset/www/auth_loading.html", js(main));
        assertEquals(scans, Backend.scans().length());
        assertEquals("My cellar (0)", cellarItem(main));
    }

    @Test
    public void aProfileAnsweredAfterLeavingThePageIsNotStored() {
        MainActivity main = app.launchMain();
        // Background tasks are held from here on; each release runs those queued so far, so the
        // test can act between steps.
        List<Runnable> held = app.holdTasks();
        app.scan(main, "E004010000000001");
        app.release(held); // the location lookup, which sends the profile request
        // Leaving for the cellar before the profile's reply makes the app drop that reply, so no
        // bottle is stored.
        openCellar(app, main);
        app.release(held); // the profile's reply
        assertTrue(shown(main) instanceof VinothequeFragment);
        assertNull(one("SELECT uid FROM Bottle"));
    }

    @Test
    public void filesStillDownloadAfterLeavingThePage() {
        MainActivity main = app.launchMain();
        List<Runnable> held = app.holdTasks();
        app.scan(main, "E004010000000001");
        app.release(held); // the location lookup
        app.release(held); // the profile, which is stored and queues its files
        // Leaving after the profile was stored does not stop its queued downloads.
        openCellar(app, main);
        app.release(held); // the downloads
        assertTrue(new File(main.getFilesDir(), "producer/7/images/label-5.jpg").length() > 0);
        assertTrue(shown(main) instanceof VinothequeFragment);
    }

    @Test
    public void aFileThatFailsToDownloadStillLetsThePageOpen() {
        MainActivity main = app.launchMain();
        // A 404 for the producer's PDFs leaves those files absent, while the images and the page
        // still arrive.
        Backend.fail("/uploads/producer/7/pdf/", 404);
        app.scan(main, "E004010000000001");
        app.waitFor(() -> shown(main) instanceof BottleFragment);
        assertFalse(new File(main.getFilesDir(), "producer/7/pdf/fiche-5-en.pdf").exists());
        assertTrue(new File(main.getFilesDir(), "producer/7/images/label-5.jpg").length() > 0);
    }

    @Test
    public void updatingAStoredProfileOrProducerReturnsThatOne() {
        MainActivity main = app.launchMain();
        scanBottle(app, main, "E004010000000001"); // profile 5 of producer 7, stored first
        scanBottle(app, main, "E002230000000004"); // profile 8 of producer 14
        // Each update must return the record with the id it was given, rather than the profile or
        // producer stored first.
        Date now = new Date();
        BottleProfileDao profiles = new BottleProfileDao(main);
        profiles.open();
        assertEquals(8, profiles.updateBottle(8, 14, "Bourgogne", "Bourgogne", "", "Rouge", 2018, "", "", 13f, null, null, null,
                "nfc", null, null, null, null, null, null, null, null, null, null, null, null, null, null, 0, 0, now, now).id);
        ProducerDao producers = new ProducerDao(main);
        producers.open();
        assertEquals(14, producers.updateProducer(14, "Domaine des Amandiers", null, null, null, null, null, null, null, null,
                null, 0f, 0f, null, null, null, 0, null, now, now).id);
    }
}
