/*
 * Robolectric tests of the pro pages that change bottles on the test backend: adding a bottle,
 * adding references to a bottle or to every bottle of a case, and deleting a bottle. Each test
 * logs in through the drawer as producer or retailer, opens a page by tapping its button on the
 * pro home, fills fields or scans UIDs and saves from the menu. It then waits for the toast the
 * reply leads to and reads the stored bottle, its last history entry or the scan log from Backend.
 * Settings written before a page opens choose which fields the page shows, requires, sends and
 * keeps. requestOnly and saveAndTurn split a request from its reply, so server errors and activity
 * recreation can come in between.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.bottle.AccountTest.PRODUCER;
import static app.bottle.AccountTest.PRODUCER_PASSWORD;
import static app.bottle.AccountTest.RETAILER;
import static app.bottle.AccountTest.RETAILER_PASSWORD;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.bottle.store.WineProfileDao;
import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Pro pages that change the backend's bottles: add a bottle, add references to a bottle or a case, delete a bottle. */
@RunWith(RobolectricTestRunner.class)
public class ProAddTest {

    /**
     * NEW_BOTTLE is a UID the backend holds only once a test has added it; CASE is the case whose
     * bottles the case page updates.
     */
    static final String NEW_BOTTLE = "E004010000000010", CASE = "E004020000000001";

    @Rule
    public AppRule app = new AppRule();

    /** Logs in as the app does (drawer header, producer or retailer, the login form); a producer's profiles are synced. */
    private MainActivity login(boolean producer, String email, String password) {
        MainActivity main = app.launchMain();
        // Producer or retailer is chosen by which header image is tapped.
        AccountTest.proLogin(app, main, producer ? R.id.imageViewProducer : R.id.imageViewRetailer, email, password);
        // For a producer, login waits until the pro home is shown and the profile sync has written
        // at least one row, since the add page builds its spinners from those rows.
        app.waitFor(() -> main.getFragmentManager().findFragmentByTag("home_pro") != null && (!producer || profiles(main) > 0));
        app.idle();
        return main;
    }

    private static int profiles(MainActivity main) {
        // Opens the app's DAO on the activity and counts WineProfile rows with plain SQL; the
        // cursor and helper are closed so that each poll opens a fresh connection.
        WineProfileDao dao = new WineProfileDao(main);
        dao.open();
        Cursor c = dao.database.rawQuery("SELECT COUNT(*) FROM WineProfile", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        dao.helper.close();
        return n;
    }

    /** Taps a home_pro button and returns the page it opens. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T open(MainActivity main, int button, String tag) {
        main.findViewById(button).performClick();
        app.idle();
        // Looked up after idle so the transaction has committed; a missing page fails with its tag
        // as message.
        T page = (T) main.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, page);
        return page;
    }

    private void menu(MainActivity main, int item) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
    }

    /** Runs an action and waits for the toast it leads to. */
    private void expectToast(MainActivity main, int text, Runnable action) {
        // The count is taken first so that an earlier toast with the same text cannot satisfy the
        // wait: both a new toast and the expected text are needed.
        int before = ShadowToast.shownToastCount();
        action.run();
        String want = main.getString(text);
        app.waitFor(() -> ShadowToast.shownToastCount() > before && want.equals(app.lastToast()));
        app.idle();
    }

    private void scan(MainActivity main, String uid) {
        app.scan(main, uid);
        app.idle();
    }

    private static String text(EditText field) {
        return field.getText().toString();
    }

    private static void select(Spinner spinner, String label) {
        // Selects the first item whose toString equals the label; an absent label fails the test
        // with that label as message.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(label);
    }

    /** Runs an action and its page's request to the end; the reply waits for the next idle. */
    private static void requestOnly(Runnable action) {
        // A paused executor replaces AsyncTask's, so the request the action starts is queued
        // rather than run. runAll then runs its background part to the end, and the main-thread
        // reply waits for the next idle. Resetting the override to null lets later tasks run
        // normally.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        action.run();
        background.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Saves the form, then the phone is turned before the reply comes: the page is made anew. Returns the new screen. */
    private MainActivity saveAndTurn(MainActivity main, Fragment page) {
        // Save and recreate both run inside requestOnly, so the activity is rebuilt after the
        // request has left but before its reply is handled.
        requestOnly(() -> {
            menu(main, R.id.action_save);
            main.recreate();
        });
        app.idle();
        // The old page has lost its activity, and its reply must cope with that.
        assertNull(page.getActivity());
        // recreate makes a new instance, found as the resumed MainActivity through the lifecycle
        // monitor.
        return (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).stream()
                .filter(a -> a instanceof MainActivity).findFirst().get();
    }

    private static void home(MainActivity main) {
        // Goes back to the pro home through the drawer's home item.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_home));
    }

    private static JSONObject lastHistory(String uid) throws Exception {
        // The last history entry holds the references of the latest save.
        JSONArray h = Backend.bottle(uid).getJSONArray("history");
        return h.getJSONObject(h.length() - 1);
    }

    // ------------------------------------------------------------ job 1: add a bottle

    @Test
    public void addsABottleFromItsQrCodeAndTags() throws Exception {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        // With this setting on, a successful save advances the bottle number, from 41 to 42 below.
        app.settings().edit().putBoolean("add_increment_num_bottle", true).commit();
        AddBottleFragment page = open(main, R.id.buttonAdding, "add_pro");
        // the spinners are chained from the synced profiles
        assertEquals("Château Velvaren", page.propertySpinner.getSelectedItem());
        // The vintages of the synced profiles, newest first.
        assertEquals(Arrays.asList(2019, 2016, 2015), page.vintages);

        // The QR URL in the gencode field is parsed: the year, the letter after it and the number
        // after the dash fill the vintage, volume and bottle number, and the matching profile is
        // chosen. The field is then emptied, as the last check shows.
        page.gencodeInput.setText("http://m.winery.example/2016M-41.html");
        app.idle();
        assertEquals("150 cl", page.volumeSpinner.getSelectedItem());
        assertEquals("41", text(page.numBottleInput));
        assertEquals(2016, page.vintageSpinner.getSelectedItem());
        assertEquals("Saint-Émilion Grand Cru", page.appellationSpinner.getSelectedItem());
        assertEquals("2016", page.wineProfileSpinner.getSelectedItem());
        assertEquals("", text(page.gencodeInput));

        scan(main, NEW_BOTTLE);
        // The second scan, a different UID, goes into the case reference field instead of the UID.
        scan(main, "E004020000000003");
        assertEquals(NEW_BOTTLE, text(page.uidInput));
        assertEquals("E004020000000003", text(page.refCaseInput));
        page.numLotInput.setText("L16-001");
        // Index 2 of the crd spinner is saved as true; index 1, in the test with a second producer
        // account, is saved as false.
        page.crdSpinner.setSelection(2);
        app.idle();

        expectToast(main, R.string.msg_add_ok, () -> menu(main, R.id.action_save));
        JSONObject bottle = Backend.bottle(NEW_BOTTLE);
        // 10 is the profile the chosen spinners resolve to for this producer.
        assertEquals(10, bottle.getInt("profileId"));
        assertEquals(150, bottle.getDouble("volume"), 0);
        JSONObject refs = bottle.getJSONObject("refs");
        assertEquals("41", refs.getString("numBottle"));
        assertEquals("L16-001", refs.getString("numLot"));
        assertTrue(refs.getBoolean("crd"));
        assertEquals("E004020000000003", lastHistory(NEW_BOTTLE).getString("refCaisse"));
        // The save also logs a scan of the new UID tagged "producer".
        JSONArray scans = Backend.scans();
        JSONObject scanned = scans.getJSONObject(scans.length() - 1);
        assertEquals(NEW_BOTTLE, scanned.getString("uid"));
        assertEquals("producer", scanned.getString("tag"));
        // ready for the next bottle
        assertEquals("", text(page.uidInput));
        assertEquals("42", text(page.numBottleInput));
        assertEquals("L16-001", text(page.numLotInput));

        page.uidInput.setText(NEW_BOTTLE);
        // Saving the same UID again gives the already-exists message; a UID the backend has never
        // issued gives the no-exist one.
        expectToast(main, R.string.msg_add_exist, () -> menu(main, R.id.action_save));
        page.uidInput.setText("E004990000000001");
        expectToast(main, R.string.msg_add_no_exist, () -> menu(main, R.id.action_save));

        // Reset clears every reference field and puts the crd spinner back to index 0.
        menu(main, R.id.action_reset);
        assertEquals("", text(page.numBottleInput));
        assertEquals("", text(page.numLotInput));
        assertEquals("", text(page.refCaseInput));
        assertEquals(0, page.crdSpinner.getSelectedItemPosition());
    }

    @Test
    public void readsTheGencodeQrUrl() throws Exception {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        AddBottleFragment page = open(main, R.id.buttonAdding, "add_pro");
        // A URL with another host and no ".html" suffix is read the same way.
        page.gencodeInput.setText("http://www.winery.example/2016D-7");
        app.idle();
        assertEquals("37.5 cl", page.volumeSpinner.getSelectedItem());
        assertEquals("7", text(page.numBottleInput));
        assertEquals("2016", page.wineProfileSpinner.getSelectedItem());

        // A year with no synced profile still fills the volume and number, but the unknown-profile
        // toast is shown and the field is emptied anyway.
        expectToast(main, R.string.error_unknown_profile, () -> page.gencodeInput.setText("http://m.winery.example/1999J-3.html"));
        assertEquals("500 cl", page.volumeSpinner.getSelectedItem());
        assertEquals("3", text(page.numBottleInput));
        assertEquals("", text(page.gencodeInput));

        // any other text is a plain gencode, sent as typed
        page.gencodeInput.setText("3760000000024");
        page.uidInput.setText(NEW_BOTTLE);
        expectToast(main, R.string.msg_add_ok, () -> menu(main, R.id.action_save));
        assertEquals("3760000000024", Backend.bottle(NEW_BOTTLE).getJSONObject("refs").getString("gencode"));
        assertEquals(500, Backend.bottle(NEW_BOTTLE).getDouble("volume"), 0);
    }

    @Test
    public void theSettingsChooseTheFieldsShownSentAndKept() throws Exception {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        // Hides the lot, shows the exit date, erases the case reference after a save and returns
        // home after a save.
        app.settings().edit().putBoolean("add_num_lot", false).putBoolean("add_exit_at", true)
                .putBoolean("add_erase_ref_case", true).putBoolean("add_home", true).commit();
        AddBottleFragment page = open(main, R.id.buttonAdding, "add_pro");
        assertEquals(View.GONE, page.numLotLayout.getVisibility());
        assertEquals(View.VISIBLE, page.exitAtLayout.getVisibility());
        assertEquals(View.GONE, page.preparedAtLayout.getVisibility());

        // no UID: nothing is sent
        expectToast(main, R.string.fill_fields, () -> menu(main, R.id.action_save));

        page.uidInput.setText(NEW_BOTTLE);
        // Typed into the hidden lot field, which must not be sent.
        page.numLotInput.setText("L-HIDDEN");
        page.exitAtInput.setText("2021-05-04 09:30");
        page.refCaseInput.setText("E004020000000003");
        expectToast(main, R.string.msg_add_ok, () -> menu(main, R.id.action_save));
        JSONObject refs = Backend.bottle(NEW_BOTTLE).getJSONObject("refs");
        assertFalse(refs.has("numLot"));
        // The exit date is typed with a space and sent with a T; only the start is checked, so any
        // zone suffix is allowed.
        assertTrue(refs.getString("exitAt").startsWith("2021-05-04T09:30"));
        assertEquals("", text(page.refCaseInput));
        assertNotNull(main.getFragmentManager().findFragmentByTag("home_pro"));
        // sessionText holds the tag of the page last shown.
        assertEquals("home_pro", WidApplication.sessionText);
    }

    @Test
    public void aWinerymailAccountAlsoGivesBottleLotAndTax() throws Exception {
        // For this account the lot and the crd choice are also required: each missing one gives
        // fill_fields, and nothing is stored.
        MainActivity main = login(true, "chai@winerymail.example", "Chai-2018");
        AddBottleFragment page = open(main, R.id.buttonAdding, "add_pro");
        page.uidInput.setText(NEW_BOTTLE);
        page.numBottleInput.setText("12");
        expectToast(main, R.string.fill_fields, () -> menu(main, R.id.action_save));
        page.numLotInput.setText("A20-4");
        expectToast(main, R.string.fill_fields, () -> menu(main, R.id.action_save));
        assertNull(Backend.bottle(NEW_BOTTLE));
        page.crdSpinner.setSelection(1);
        expectToast(main, R.string.msg_add_ok, () -> menu(main, R.id.action_save));
        JSONObject bottle = Backend.bottle(NEW_BOTTLE);
        // 8 is the profile used for this account.
        assertEquals(8, bottle.getInt("profileId"));
        assertFalse(bottle.getJSONObject("refs").getBoolean("crd"));
    }

    @Test
    public void anEstateCustomerAccountAddsTheBottleAsItIsScanned() throws Exception {
        MainActivity main = login(true, "cave@estate-customer.example", "Estate-2020");
        open(main, R.id.buttonAdding, "add_pro");
        // For this account a scan alone saves the bottle, with no save from the menu.
        expectToast(main, R.string.msg_add_ok, () -> app.scan(main, NEW_BOTTLE));
        assertEquals(8, Backend.bottle(NEW_BOTTLE).getInt("profileId"));
    }

    @Test
    public void withNoProfileSyncedTheFormAsksToFillItsFields() {
        // The profiles request fails, so nothing is synced; the test waits only for home_pro,
        // since login() would wait for profile rows that never come.
        Backend.fail("/api/producer/bottleprofiles", 500); // a plain error reply: no total, no data
        MainActivity main = app.launchMain();
        AccountTest.proLogin(app, main, R.id.imageViewProducer, PRODUCER, PRODUCER_PASSWORD);
        app.waitFor(() -> main.getFragmentManager().findFragmentByTag("home_pro") != null);
        AddBottleFragment page = open(main, R.id.buttonAdding, "add_pro");
        page.uidInput.setText(NEW_BOTTLE);
        // With no profile the save is refused even though a UID is set.
        expectToast(main, R.string.fill_fields, () -> menu(main, R.id.action_save));
    }

    // ------------------------------------------------------------ jobs 1 to 3: replies the forms must bear

    @Test
    public void aServerErrorReplyLeavesEachFormAsItWas() {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        Backend.fail("/api/producer/add", 500);
        AddBottleFragment add = open(main, R.id.buttonAdding, "add_pro");
        add.uidInput.setText(NEW_BOTTLE);
        // The request runs, the following idle handles the error reply, and the field must still
        // hold its text afterwards.
        requestOnly(() -> menu(main, R.id.action_save));
        app.idle();
        assertEquals(NEW_BOTTLE, text(add.uidInput));

        home(main);
        AddRefsFragment refs = open(main, R.id.buttonAddingRefsBottle, "add_refs_pro");
        refs.uidField.setText("E004010000000002");
        requestOnly(() -> menu(main, R.id.action_save));
        app.idle();
        assertEquals("E004010000000002", text(refs.uidField));

        home(main);
        AddRefBoxFragment box = open(main, R.id.buttonAddingRefsBox, "add_refs_box_pro");
        box.uidField.setText(CASE);
        requestOnly(() -> menu(main, R.id.action_save));
        app.idle();
        assertEquals(CASE, text(box.uidField));
    }

    @Test
    public void turningThePhoneBeforeTheReplyIsNoCrash() {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        AddBottleFragment add = open(main, R.id.buttonAdding, "add_pro");
        add.uidInput.setText(NEW_BOTTLE);
        // Each of the three pages is saved and the activity recreated before its reply; the test
        // passes if no late reply crashes, and the add request still stores the bottle.
        MainActivity turned = saveAndTurn(main, add);
        assertNotNull(Backend.bottle(NEW_BOTTLE));

        AddRefsFragment refs = open(turned, R.id.buttonAddingRefsBottle, "add_refs_pro");
        refs.uidField.setText("E004010000000077");
        turned = saveAndTurn(turned, refs);

        AddRefBoxFragment box = open(turned, R.id.buttonAddingRefsBox, "add_refs_box_pro");
        box.uidField.setText("E004020000000099");
        saveAndTurn(turned, box);
    }

    @Test
    public void withNoProProfileChosenTheReferenceFormsReportNoConnection() {
        MainActivity main = app.launchMain();
        // Switching profile without logging in leaves no pro session, so saving on either
        // reference page reports no connection.
        menu(main, R.id.action_switch_profile);
        app.idle();
        AddRefsFragment refs = open(main, R.id.buttonAddingRefsBottle, "add_refs_pro");
        refs.uidField.setText("E004010000000002");
        expectToast(main, R.string.msg_no_internet, () -> menu(main, R.id.action_save));

        home(main);
        app.idle();
        AddRefBoxFragment box = open(main, R.id.buttonAddingRefsBox, "add_refs_box_pro");
        box.uidField.setText(CASE);
        expectToast(main, R.string.msg_no_internet, () -> menu(main, R.id.action_save));
    }

    // ------------------------------------------------------------ job 2: references to a bottle

    @Test
    public void addsReferencesToAScannedBottle() throws Exception {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        AddRefsFragment page = open(main, R.id.buttonAddingRefsBottle, "add_refs_pro");
        // On an empty page the save is refused.
        expectToast(main, R.string.fill_fields, () -> menu(main, R.id.action_save));

        scan(main, "E004010000000002");
        scan(main, CASE);
        assertEquals("E004010000000002", text(page.uidField));
        assertEquals(CASE, text(page.refCaseField));
        page.refClientField.setText("CLI-0077");
        page.numLotField.setText("L15-043");
        // The consumed status is stored as bottleStatus 1, and the code in brackets in the country
        // label is what is sent.
        select(page.statusSpinner, main.getString(R.string.bottle_consumed));
        select(page.countrySpinner, "Japan [JP]");
        app.idle();
        expectToast(main, R.string.msg_add_refs_ok, () -> menu(main, R.id.action_save));
        JSONObject bottle = Backend.bottle("E004010000000002");
        assertEquals("L15-043", bottle.getJSONObject("refs").getString("numLot"));
        assertEquals(1, bottle.getInt("bottleStatus"));
        assertEquals("JP", bottle.getJSONObject("refs").getString("country"));
        assertEquals("CLI-0077", lastHistory("E004010000000002").getString("refClient"));
        assertEquals(CASE, lastHistory("E004010000000002").getString("refCaisse"));
        assertEquals("", text(page.uidField));

        page.uidField.setText("E004010000000077");
        expectToast(main, R.string.msg_add_refs_no_exist, () -> menu(main, R.id.action_save));
        menu(main, R.id.action_reset);
        assertEquals("", text(page.refClientField));
        assertEquals("", text(page.refCaseField));
    }

    @Test
    public void aRetailerAddsOnlyItsReferencesToItsPartnersBottlesAndCases() throws Exception {
        MainActivity main = login(false, RETAILER, RETAILER_PASSWORD);
        // The add and delete sections are hidden for a retailer.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutAdd).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutDelete).getVisibility());
        // With case association off, scanning a case on the bottle page is refused with
        // tag_not_bottle and the case field stays empty.
        app.settings().edit().putBoolean("associate_ref_case", false).commit();
        AddRefsFragment page = open(main, R.id.buttonAddingRefsBottle, "add_refs_pro");
        assertEquals(View.GONE, page.statusLayout.getVisibility());
        expectToast(main, R.string.tag_not_bottle, () -> scan(main, CASE));
        assertEquals("", text(page.refCaseField));

        scan(main, "E004010000000001");
        page.refClientField.setText("CAV-1");
        expectToast(main, R.string.msg_add_refs_ok, () -> menu(main, R.id.action_save));
        assertEquals("CAV-1", lastHistory("E004010000000001").getString("refClient"));
        assertEquals(RETAILER, lastHistory("E004010000000001").getString("by"));

        // A retailer may add only its client reference: a lot gives no-rights, and a bottle
        // outside its partners' gives not-own.
        scan(main, "E004010000000001");
        page.numLotField.setText("L-RET");
        expectToast(main, R.string.msg_add_refs_no_rights, () -> menu(main, R.id.action_save));
        page.numLotField.setText("");
        scan(main, "E002230000000004");
        expectToast(main, R.string.msg_add_refs_not_own, () -> menu(main, R.id.action_save));

        home(main);
        app.idle();
        AddRefBoxFragment box = open(main, R.id.buttonAddingRefsBox, "add_refs_box_pro");
        // On the case page the client reference is added to every bottle of the case, the two
        // checked below.
        scan(main, CASE);
        box.refClientInput.setText("CAV-2");
        expectToast(main, R.string.msg_add_refs_ok, () -> menu(main, R.id.action_save));
        assertEquals("CAV-2", lastHistory("E004010000000001").getString("refClient"));
        assertEquals("CAV-2", lastHistory("E004010000000002").getString("refClient"));
    }

    // ------------------------------------------------------------ job 3: references to a case

    @Test
    public void addsReferencesToTheBottlesOfAScannedCase() throws Exception {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        // the case page's status follows its own setting, not the bottle page's
        app.settings().edit().putBoolean("associate_status", false).commit();
        AddRefBoxFragment page = open(main, R.id.buttonAddingRefsBox, "add_refs_box_pro");
        assertEquals(View.VISIBLE, page.statusLayout.getVisibility());
        // A bottle UID scanned on the case page is refused and not kept.
        expectToast(main, R.string.tag_not_box, () -> scan(main, "E004010000000002"));
        assertEquals("", text(page.uidField));
        expectToast(main, R.string.fill_fields, () -> menu(main, R.id.action_save));

        scan(main, CASE);
        assertEquals(CASE, text(page.uidField));
        page.numLotInput.setText("L15-050");
        page.refPalletInput.setText("PAL-99");
        select(page.statusSpinner, main.getString(R.string.bottle_consumed));
        app.idle();
        expectToast(main, R.string.msg_add_refs_ok, () -> menu(main, R.id.action_save));
        // Both bottles of CASE get the lot, the status and the pallet reference.
        for (String uid : new String[]{"E004010000000001", "E004010000000002"}) {
            JSONObject bottle = Backend.bottle(uid);
            assertEquals("L15-050", bottle.getJSONObject("refs").getString("numLot"));
            assertEquals(1, bottle.getInt("bottleStatus"));
            assertEquals("PAL-99", lastHistory(uid).getString("refPalette"));
        }
        assertEquals("", text(page.uidField));

        page.uidField.setText("E004020000000099");
        expectToast(main, R.string.msg_add_refs_no_exist, () -> menu(main, R.id.action_save));
    }

    // ------------------------------------------------------------ job 4: delete a bottle

    @Test
    public void deletesAScannedBottleOnceConfirmed() throws Exception {
        MainActivity main = login(true, PRODUCER, PRODUCER_PASSWORD);
        open(main, R.id.buttonDeleting, "delete_pro");
        scan(main, "E004010000000002");
        // A scan on the delete page opens a confirmation whose message starts with the UID; the
        // negative button closes it and keeps the bottle.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        String message = shadowOf(ask).getMessage().toString();
        assertTrue(message, message.startsWith("UID: E004010000000002"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        assertFalse(ask.isShowing());
        assertNotNull(Backend.bottle("E004010000000002"));

        scan(main, "E004010000000002");
        AlertDialog yes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        expectToast(main, R.string.msg_delete_ok, () -> yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertNull(Backend.bottle("E004010000000002"));
        // Without delete_home the delete page stays shown after a delete.
        assertEquals("delete_pro", WidApplication.sessionText);

        scan(main, "E004010000000002");
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming again for the deleted UID gives no-exist.
        expectToast(main, R.string.msg_delete_no_exist, () -> again.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        // With delete_home on, a successful delete returns to the pro home.
        app.settings().edit().putBoolean("delete_home", true).commit();
        scan(main, "E004010000000001");
        AlertDialog home = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        expectToast(main, R.string.msg_delete_ok, () -> home.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertNull(Backend.bottle("E004010000000001"));
        assertEquals("home_pro", WidApplication.sessionText);
        assertNotNull(main.getFragmentManager().findFragmentByTag("home_pro"));
    }
}
