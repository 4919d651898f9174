/*
 * Robolectric tests that drive the pro identification flow end to end. Each test logs in as a
 * producer or a retailer (or opens the pro side with no role), reaches the identification page and
 * simulates tag scans through the rule. It then checks the details page's rows, the scans and
 * references the backend recorded, the confirm dialogs that clear a field or drop a reference
 * group, and the itinerary web page. The helpers are layered: login waits for home_pro,
 * identification opens the reading page, and scanTo or scanToToast waits for the answer. All waits
 * go through the rule, so checks run only after the matching reply has been handled.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static app.bottle.AccountTest.PRODUCER;
import static app.bottle.AccountTest.PRODUCER_PASSWORD;
import static app.bottle.AccountTest.RETAILER;
import static app.bottle.AccountTest.RETAILER_PASSWORD;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 9: the pro identification of a bottle or a case, its references, its itinerary. */
@RunWith(RobolectricTestRunner.class)
public class ProIdentificationTest {

    /**
     * Uids of a bottle and a case the backend's data holds. The tests compare them with the
     * details pages, the backend's bottle record and the uid of the last recorded scan.
     */
    static final String BOTTLE = "E004010000000001", CASE = "E004020000000001";

    /**
     * Every helper goes through this rule: launching, scanning, waiting, idling and reading the
     * last toast.
     */
    @Rule
    public AppRule app = new AppRule();

    /**
     * Set by login, or directly in the test that skips login; view and text read from it, so they
     * need it set first.
     */
    private MainActivity main;

    /** Logs in as the app does (drawer header, role, login form) and lands on home_pro. */
    private void login(boolean producer, String email, String password) {
        // The main activity is launched fresh, then the login runs through the drawer header and
        // the chosen role image.
        main = app.launchMain();
        AccountTest.proLogin(app, main, producer ? R.id.imageViewProducer : R.id.imageViewRetailer, email, password);
        // The wait ends only once home_pro is attached, so later clicks reach the home page and
        // not the login form.
        app.waitFor(() -> main.getFragmentManager().findFragmentByTag("home_pro") != null);
        app.idle();
    }

    /** Logs in, then the home page's identification button. */
    private void identification(boolean producer, String email, String password) {
        login(producer, email, password);
        // The identification button exists only on home_pro, which is why login must have fully
        // landed.
        main.findViewById(R.id.buttonIdentification).performClick();
        app.idle();
        // sessionText names the page on screen; checking it here makes sure the page switch
        // happened before any scan is simulated.
        assertEquals("identification_pro", WidApplication.sessionText);
    }

    private void scanTo(String uid, String page) {
        app.scan(main, uid);
        // Both conditions must hold at once: the fragment with that tag is present and sessionText
        // names the same page. Either alone would let the checks run before the page is both
        // attached and current.
        app.waitFor(() -> main.getFragmentManager().findFragmentByTag(page) != null && page.equals(WidApplication.sessionText));
        app.idle();
    }

    /** Scans a tag that leaves the page as it is, waiting for the answer's toast. */
    private void scanToToast(String uid, int text) {
        // The text is resolved before scanning so the lambda compares against a fixed string. The
        // wait is on the toast, because these scans leave the page where it was.
        String wanted = main.getString(text);
        app.scan(main, uid);
        app.waitFor(() -> wanted.equals(app.lastToast()));
    }

    /**
     * The generic return lets callers assign to a TextView or ExpandableListView without a cast; a
     * wrong type fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private static boolean shown(View v) {
        // Only VISIBLE counts as shown; GONE and INVISIBLE both give false.
        return v.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void answer(int button) {
        // The most recent dialog is used, so answer must follow the click that opened it;
        // assertNotNull fails early when no dialog appeared.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
    }

    @Test
    public void scannedBottleOpensItsDetailsWithExpandableReferenceLists() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        // Counted before the scan so the later check proves exactly one record was added by this
        // read.
        int scansBefore = Backend.scans().length();
        scanTo(BOTTLE, "bottle_details_pro");

        assertEquals(BOTTLE, WidApplication.selectedBottle.uid);
        assertEquals(BOTTLE, text(R.id.textViewUidValue));
        assertEquals("Château Velvaren", text(R.id.textViewPropertyValue));
        assertEquals("2015", text(R.id.textViewVintageValue));
        assertEquals("75 cl", text(R.id.textViewVolumeValue));
        assertEquals("Saint-Émilion Grand Cru", text(R.id.textViewAppellationValue));
        assertEquals("13.5", text(R.id.textViewDegreeValue));
        assertEquals(main.getString(R.string.robe_red), text(R.id.textViewRobeValue));
        assertEquals(main.getString(R.string.crd), text(R.id.textViewCrdValue));
        assertEquals("L15-042", text(R.id.textViewNumLotValue));
        assertEquals("France", text(R.id.textViewCountryValue));
        assertEquals(main.getString(R.string.packaging_wood_box), text(R.id.textViewPackagingValue));
        // The status row is checked for both its text and its green colour.
        TextView status = view(R.id.textViewStatusValue);
        assertEquals(main.getString(R.string.bottle_circulation), status.getText().toString());
        assertEquals(main.getColor(R.color.colorGreen), status.getCurrentTextColor());
        // values the bottle lacks hide their rows
        assertFalse(shown(view(R.id.linearLayoutNewLabelling)));
        assertFalse(shown(view(R.id.linearLayoutNumBox)));
        assertFalse(shown(view(R.id.linearLayoutPreparedAt)));
        assertFalse(shown(view(R.id.linearLayoutImporter)));
        assertFalse(shown(view(R.id.linearLayoutRefCaisse)));
        assertTrue(shown(view(R.id.linearLayoutClient)));
        assertTrue(shown(view(R.id.linearLayoutOrder)));
        assertTrue(shown(view(R.id.linearLayoutRefPalette)));
        // the read was made on the producer path and recorded where the phone was
        JSONObject scan = Backend.scans().getJSONObject(Backend.scans().length() - 1);
        assertEquals(scansBefore + 1, Backend.scans().length());
        assertEquals(BOTTLE, scan.getString("uid"));
        assertEquals("producer", scan.getString("tag"));
        assertEquals("Bordeaux", scan.getString("city"));

        // the client list opens on its dated references and closes again
        ExpandableListView clients = view(R.id.expandableListViewRefClient);
        // Collapsed, the list shows two texts: the group label and the client reference.
        List<String> group = AppRule.visibleTexts(clients);
        assertEquals(main.getString(R.string.client), group.get(0));
        assertEquals("CLI-0042", group.get(1));
        // Clicking the header at position 0 toggles that group; the first click expands it.
        clients.performItemClick(clients.getChildAt(0), 0, 0);
        app.idle();
        assertTrue(clients.isGroupExpanded(0));
        // The list's layout height is kept to prove that collapsing later shrinks it.
        int open = clients.getLayoutParams().height;
        List<String> rows = AppRule.visibleTexts(clients);
        assertTrue(rows.toString(), rows.contains("15/03/21 10:30"));
        // Four texts when open: the two of the group plus two from its child row, one of which is
        // the date and time.
        assertEquals(4, rows.size());
        clients.performItemClick(clients.getChildAt(0), 0, 0);
        app.idle();
        assertFalse(clients.isGroupExpanded(0));
        // A second click collapses the group; the height drops and only the two group texts
        // remain.
        assertTrue(clients.getLayoutParams().height < open);
        assertEquals(2, AppRule.visibleTexts(clients).size());
    }

    @Test
    public void scannedCaseListsItsBottlesAndAnUnknownCaseIsSaidSo() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        // An unknown case uid only raises a toast, and the page stays on identification.
        scanToToast("E004020000000099", R.string.msg_read_box_no_exist);
        assertEquals("identification_pro", WidApplication.sessionText);

        scanTo(CASE, "box_details_pro");
        assertEquals(CASE, text(R.id.textViewUidValue));
        assertEquals("2", text(R.id.textViewNbBottlesValue));
        assertEquals("75 cl", text(R.id.textViewVolumeValue));
        // The details text holds one block per bottle separated by a blank line; trim drops
        // separators at the ends. Two blocks match the count of 2.
        String[] blocks = text(R.id.textViewDetailsBoxValue).trim().split("\n\n");
        assertEquals(2, blocks.length);
        // Fields are joined by " - "; in the second block the volume is followed directly by the
        // lot number, with no CRD field between them.
        assertTrue(blocks[0], blocks[0].startsWith("E004010000000001 - Château Velvaren - Château Velvaren - Saint-Émilion Grand Cru"));
        assertTrue(blocks[0], blocks[0].contains(" - 2015 - Red - 75 cl - CRD - L15-042 - 1042"));
        assertTrue(blocks[1], blocks[1].startsWith("E004010000000002 - "));
        assertTrue(blocks[1], blocks[1].endsWith(" - 75 cl - L15-042 - 1043"));
        // Reading a case is recorded as a scan too, under the case's own uid.
        JSONObject scan = Backend.scans().getJSONObject(Backend.scans().length() - 1);
        assertEquals(CASE, scan.getString("uid"));
    }

    @Test
    public void clearingAReferenceFieldEmptiesItOnTheBackendAndHidesItsRow() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        scanTo(BOTTLE, "bottle_details_pro");
        // The delete button beside the lot number opens a confirm dialog; the negative answer
        // leaves the backend value untouched.
        view(R.id.imageButtonNumLot).performClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_dialog_delete_ref), shadowOf(dialog).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        app.idle();
        assertEquals("L15-042", Backend.bottle(BOTTLE).getJSONObject("refs").getString("numLot"));

        // This time the positive answer clears the field; the wait ends when the row hides, after
        // which only numLot is gone and numBottle remains.
        view(R.id.imageButtonNumLot).performClick();
        app.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitFor(() -> !shown(view(R.id.linearLayoutNumLot)));
        JSONObject refs = Backend.bottle(BOTTLE).getJSONObject("refs");
        assertFalse(refs.toString(), refs.has("numLot"));
        assertEquals("1042", refs.getString("numBottle"));
        assertTrue(shown(view(R.id.linearLayoutNumBottle)));

        // a date row goes the same way
        view(R.id.imageButtonExitAt).performClick();
        app.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        app.waitFor(() -> !shown(view(R.id.linearLayoutExitAt)));
        assertFalse(Backend.bottle(BOTTLE).getJSONObject("refs").has("exitAt"));
    }

    @Test
    public void removingAReferenceGroupDropsItOnTheBackendAndFromTheList() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        scanTo(BOTTLE, "bottle_details_pro");
        ExpandableListView orders = view(R.id.expandableListViewRefOrder);
        // The delete button sits in the first group's header view of the order list.
        orders.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_dialog_delete_refs), shadowOf(dialog).getMessage().toString());
        // The dialog title names the order group being removed.
        assertEquals(main.getString(R.string.title_dialog_delete_order), shadowOf(dialog).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The wait ends once the adapter has no group left, meaning the removal reply was applied.
        app.waitFor(() -> orders.getExpandableListAdapter().getGroupCount() == 0);
        assertFalse(Backend.bottle(BOTTLE).toString().contains("CMD-2021-007"));
        assertFalse(AppRule.visibleTexts(orders).contains("CMD-2021-007"));
        // The history entry still holds its client and palette refs, and the client list keeps its
        // one group: only the order was dropped.
        JSONObject entry = Backend.bottle(BOTTLE).getJSONArray("history").getJSONObject(0);
        assertEquals("CLI-0042", entry.getString("refClient"));
        assertEquals("PAL-12", entry.getString("refPalette"));
        assertEquals(1, ((ExpandableListView) view(R.id.expandableListViewRefClient)).getExpandableListAdapter().getGroupCount());
    }

    /** Issue 20: a deletion the backend refuses leaves its group or row; tasks run one after another. */
    @Test
    public void refusedDeletionsKeepTheirReferences() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        scanTo(BOTTLE, "bottle_details_pro");
        ExpandableListView orders = view(R.id.expandableListViewRefOrder);
        // Removing references now fails with 500, so the order deletion confirmed next is refused.
        Backend.fail("/api/producer/removereferences", 500);
        orders.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        app.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        view(R.id.imageButtonExitAt).performClick();
        app.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The exit-date deletion is queued after the refused one. Once its row hides, the refused
        // reply has been handled too, so the group count can be read without racing.
        app.waitFor(() -> !shown(view(R.id.linearLayoutExitAt)));
        assertEquals(1, orders.getExpandableListAdapter().getGroupCount());

        // With adding references failing, clearing the lot number is refused and its row and value
        // stay.
        Backend.fail("/api/producer/addreferences", 500);
        view(R.id.imageButtonNumLot).performClick();
        app.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        orders.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();
        app.idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The order deletion is queued behind the refused field clear; seeing it done means the
        // refusal was handled before the checks below.
        app.waitFor(() -> orders.getExpandableListAdapter().getGroupCount() == 0);
        assertTrue(shown(view(R.id.linearLayoutNumLot)));
        assertEquals("L15-042", Backend.bottle(BOTTLE).getJSONObject("refs").getString("numLot"));
    }

    /** Issue 20: plain error replies to a read and to the itinerary leave the pages as they are. */
    @Test
    public void errorRepliesLeaveThePagesAsTheyAre() {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        // The bottle read now fails with 500. The case scan that follows still opens its page, so
        // the failed reply left the flow usable.
        Backend.fail("/api/producer/readbottles", 500);
        app.scan(main, BOTTLE);
        app.idle();
        scanTo(CASE, "box_details_pro");
        // Going back returns to the identification page before the bottle is read again.
        main.onBackPressed();
        app.idle();
        // With the itinerary failing, the title ending in (0) marks that the error reply was
        // handled and no entry was listed.
        Backend.fail("/api/producer/getitinerary", 500);
        scanTo(BOTTLE, "bottle_details_pro");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking));
        app.waitFor(() -> main.getSupportActionBar().getTitle().toString().endsWith("(0)"));
    }

    /** Issue 20: the pro side opened by "switch profile" before any role was chosen reads nothing. */
    @Test
    public void readsWithoutAChosenRoleSayNoConnection() {
        // No login happens here: switching profile opens the pro side before any role is chosen.
        main = app.launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_profile));
        app.idle();
        main.findViewById(R.id.buttonIdentification).performClick();
        app.idle();
        scanToToast(BOTTLE, R.string.msg_no_internet);
        // Both scans end in the same toast text, so clearing toasts keeps the second wait from
        // matching the first toast.
        ShadowToast.reset();
        scanToToast(CASE, R.string.msg_no_internet);
        assertEquals("identification_pro", WidApplication.sessionText);
    }

    /** Issue 20: the itinerary left before its answer, or within the second after its refusal. */
    @Test
    public void itineraryLeftEarlyIsLeftOnce() {
        identification(false, "stagiaire@retail.example", "Stage-2021");
        scanTo(BOTTLE, "bottle_details_pro");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking));
        // The pending transaction is run so the itinerary page is really on screen before back
        // leaves it, ahead of its answer.
        main.getFragmentManager().executePendingTransactions();
        main.onBackPressed();
        // A second request is refused for this account. Back is pressed after the refusal toast,
        // and the frame must still hold the bottle details, not a page popped twice.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking));
        String refused = main.getString(R.string.insufficient_rights);
        app.waitFor(() -> refused.equals(app.lastToast()));
        main.onBackPressed();
        app.idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof ProBottleDetailsFragment);
    }

    @Test
    public void itineraryOfTheBottleListsItsRecordedScans() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        scanTo(BOTTLE, "bottle_details_pro");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking));
        // The count in the title follows the recorded scans; here four entries.
        app.waitFor(() -> main.getSupportActionBar().getTitle().toString().endsWith("(4)"));
        assertEquals("bottle_tracking_pro", WidApplication.sessionText);
        assertTrue(main.getFragmentManager().findFragmentByTag("bottle_tracking_pro") instanceof BottleTrackingFragment);
        assertEquals(main.getString(R.string.menu_tracking) + " (4)", main.getSupportActionBar().getTitle().toString());
        // The itinerary is loaded as HTML into the WebView; the places must appear in the order of
        // the scans.
        String page = shadowOf((WebView) view(R.id.webView)).getLastLoadDataWithBaseURL().data;
        int saintEmilion = page.indexOf("Saint-Émilion, France"), paris = page.indexOf("Paris, France");
        int london = page.indexOf("London, United Kingdom"), bordeaux = page.indexOf("Bordeaux, France");
        assertTrue(page, saintEmilion > 0 && paris > saintEmilion && london > paris && bordeaux > london);
        // The first entry carries its date and time and a home icon; other entries use truck and
        // user icons.
        assertTrue(page.contains("15/03/2021 10:30 - <i class=\"fa fa-home\">"));
        assertTrue(page.contains("fa fa-truck") && page.contains("fa fa-user"));
    }

    @Test
    public void tagScannedOnTheProHomeAsksForAMenu() {
        login(true, PRODUCER, PRODUCER_PASSWORD);
        // A scan on the home page asks for a menu choice and records nothing, so the count stays
        // equal.
        int scans = Backend.scans().length();
        scanToToast(BOTTLE, R.string.select_menu_scan);
        assertEquals("home_pro", WidApplication.sessionText);
        assertEquals(scans, Backend.scans().length());
    }

    @Test
    public void retailerReadsOnItsOwnPathsAndHasNoDeleteButtons() throws Exception {
        identification(false, RETAILER, RETAILER_PASSWORD);
        scanTo(BOTTLE, "bottle_details_pro");
        assertEquals(BOTTLE, text(R.id.textViewUidValue));
        JSONObject scan = Backend.scans().getJSONObject(Backend.scans().length() - 1);
        // The retailer's read is recorded under the retailer tag and the account's email.
        assertEquals("retailer", scan.getString("tag"));
        assertEquals(RETAILER, scan.getString("by"));
        // Every field's edit button is hidden for a retailer.
        for (int id : new int[]{R.id.imageButtonCrd, R.id.imageButtonNumBottle, R.id.imageButtonNumLot, R.id.imageButtonNumBox,
                R.id.imageButtonRefInt, R.id.imageButtonGencode, R.id.imageButtonCountry, R.id.imageButtonNumCaisse,
                R.id.imageButtonExitAt, R.id.imageButtonPreparedAt, R.id.imageButtonPackaging})
            assertFalse(shown(view(id)));
        for (int id : new int[]{R.id.expandableListViewRefClient, R.id.expandableListViewRefOrder, R.id.expandableListViewRefPalette}) {
            // The delete button in each reference list's first group header is hidden too.
            View group = ((ExpandableListView) view(id)).getChildAt(0);
            assertFalse(shown(group.findViewById(R.id.imageButtonDelete)));
        }
        // This retailer account may see the itinerary, which lists the same four entries.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking));
        app.waitFor(() -> main.getSupportActionBar().getTitle().toString().endsWith("(4)"));
        assertTrue(shadowOf((WebView) view(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Paris, France"));
    }

    @Test
    public void refusedReadsLeaveThePagesAsTheyAre() throws Exception {
        identification(false, "stagiaire@retail.example", "Stage-2021");
        // a case holding a bottle of a producer that is not a partner: refused, the page stays
        int scans = Backend.scans().length();
        app.scan(main, "E004020000000003");
        app.idle();
        // reads run one after another: once the next one has answered, the refused one has too
        scanTo(BOTTLE, "bottle_details_pro");
        assertEquals(scans + 1, Backend.scans().length());
        // an account without tracking rights gets no itinerary
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_tracking));
        String refused = main.getString(R.string.insufficient_rights);
        app.waitFor(() -> refused.equals(app.lastToast()));
    }

    @Test
    public void bottleRowsFollowItsValuesAndAnUnknownBottleIsSaidSo() throws Exception {
        identification(true, PRODUCER, PRODUCER_PASSWORD);
        // An unknown bottle uid only raises its toast, and the page stays on identification.
        scanToToast("E004010000000099", R.string.msg_read_no_exist);
        assertEquals("identification_pro", WidApplication.sessionText);
        // A second bottle with other values: white robe, smaller volume, the other CRD value and
        // cardboard packaging.
        scanTo("E0163C0000000003", "bottle_details_pro");
        assertEquals("Velvaren Blanc", text(R.id.textViewWineNameValue));
        assertEquals(main.getString(R.string.robe_white), text(R.id.textViewRobeValue));
        assertEquals("37.5 cl", text(R.id.textViewVolumeValue));
        assertEquals(main.getString(R.string.acq), text(R.id.textViewCrdValue));
        assertEquals(main.getString(R.string.packaging_cardboard), text(R.id.textViewPackagingValue));
        // The relabelling row shows its text in red.
        TextView relabelled = view(R.id.textViewNewLabelling);
        assertEquals(main.getString(R.string.repackaged_product), relabelled.getText().toString());
        assertEquals(main.getColor(R.color.colorRed), relabelled.getCurrentTextColor());
        // Rows for values this bottle lacks are all hidden.
        for (int id : new int[]{R.id.linearLayoutCru, R.id.linearLayoutNumBottle, R.id.linearLayoutCountry, R.id.linearLayoutClient,
                R.id.linearLayoutOrder, R.id.linearLayoutRefPalette, R.id.linearLayoutExitAt})
            assertFalse(shown(view(id)));
    }
}
