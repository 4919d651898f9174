/*
 * Tests the cellar page: listing, search, sorting, opening a row and deleting a bottle. Before
 * each test, fillTheCellar scans three tags through IdentificationTest.scanBottle, about a second
 * apart, so their stored times differ. The helpers openCellar, search and sortBy drive the
 * fragment directly and run the looper. uids reads the static BottleAdapter.bottles, the rows as
 * currently filtered and ordered. Sort choices are kept in the settings preferences, so a reopened
 * fragment keeps the order chosen before.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import app.bottle.store.Bottle;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 6: the cellar list (vinotheque) and deleting a bottle from its page. */
@RunWith(RobolectricTestRunner.class)
public class VinothequeTest {

    /**
     * UIDs of the three tags scanned; the tests refer to bottles only by these strings and compare
     * them in display order.
     */
    static final String RED = "E004010000000001", WHITE = "E0163C0000000003", ROSE = "E002230000000004";

    @Rule
    public AppRule app = new AppRule();

    MainActivity main;

    /** The cellar as scans fill it: a red and a white Velvaren, then a rosé from Domaine des Amandiers. */
    @Before
    public void fillTheCellar() {
        // A fresh main screen for each test; the rule has already reset the backend, so the cellar
        // holds only these scans.
        main = app.launchMain();
        for (String uid : new String[]{RED, WHITE, ROSE}) {
            IdentificationTest.scanBottle(app, main, uid);
            try {
                // With stored times at least a second apart, the default newest-first order is
                // always rose, white, red; equal times could tie.
                Thread.sleep(1100); // the next one is stored a second later
            } catch (InterruptedException e) {
                // An interrupt is turned into a failure instead of being swallowed, so a shortened
                // wait cannot pass unnoticed.
                throw new AssertionError(e);
            }
        }
    }

    VinothequeFragment openCellar() {
        // Calls the selection listener directly, without opening the drawer, so no slide animation
        // needs to settle.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_vinotheque));
        app.idle();
        // Looked up by its tag, not its container, so the helper returns null when another page is
        // shown.
        return (VinothequeFragment) main.getFragmentManager().findFragmentByTag("vinotheque");
    }

    android.view.Menu toolbarMenu() {
        return ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * BottleAdapter.bottles is static and follows both the search and the sort; after searching
     * "EMILION" it holds only RED.
     */
    static List<String> uids() {
        List<String> uids = new ArrayList<>();
        for (Bottle b : BottleAdapter.bottles) {
            uids.add(b.uid);
        }
        return uids;
    }

    void search(VinothequeFragment cellar, String text, int rows) {
        cellar.searchField.setText(text);
        // Polls the adapter's count instead of idling once, and fails after waitFor's 300 rounds
        // if rows is never reached.
        app.waitFor(() -> cellar.adapter.getCount() == rows);
    }

    /**
     * column is the order spinner position (0 date, 1 producer, 2 vintage, 3 volume, 4 region, 5
     * robe, as eachSortChoiceIsStoredAndOrdersByItsColumn maps them); direction 0 is ascending and
     * 1 descending.
     */
    void sortBy(VinothequeFragment cellar, int column, int direction) {
        cellar.orderSpinner.setSelection(column);
        cellar.orderBySpinner.setSelection(direction);
        app.idle();
    }

    @Test
    public void drawerOpensTheCellarWithTheScannedBottles() {
        VinothequeFragment cellar = openCellar();
        // The toolbar title and the drawer's second item both carry the bottle count, here 3.
        assertEquals(" My cellar (3)", main.getSupportActionBar().getTitle().toString());
        assertEquals("My cellar (3)", main.navigationView.getMenu().getItem(1).getTitle().toString());
        assertEquals(3, cellar.adapter.getCount());
        // newest first by default
        assertEquals(Arrays.asList(ROSE, WHITE, RED), uids());

        // Child 1 is WHITE because the default order is ROSE, WHITE, RED.
        View white = cellar.wineList.getChildAt(1);
        assertEquals("Château Velvaren\nVelvaren Blanc\nBordeaux Blanc\nLe Plateau\n2019 - 37.5 cl - White",
                ((TextView) white.findViewById(R.id.textViewInfos)).getText().toString());
        // Only the date's shape is checked, two digits for day and month, four for the year, then
        // hours and minutes, because the stored time depends on when the test ran.
        assertTrue(((TextView) white.findViewById(R.id.textViewDate)).getText().toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        ImageView label = white.findViewById(R.id.imageViewLabel);
        // The label bitmap arrives later than the row, so the test waits for a drawable before
        // reading it.
        app.waitFor(() -> label.getDrawable() != null);
        assertNotNull(((BitmapDrawable) label.getDrawable()).getBitmap());
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndClearingKeepsTheSortOrder() {
        VinothequeFragment cellar = openCellar();
        // Opens the filters panel so the spinners are shown before sortBy uses them.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        app.idle();
        // Vintage ascending is set before searching, so the final check can show that clearing the
        // search kept this order.
        sortBy(cellar, 2 /* vintage */, 0 /* ascending */);

        search(cellar, "EMILION", 1);
        assertEquals(Arrays.asList(RED), uids());
        // Zero matches shows the empty-list text instead of an empty list.
        search(cellar, "zzz", 0);
        assertEquals(View.VISIBLE, cellar.getView().findViewById(R.id.textViewEmpty).getVisibility());
        // The query has an accent and the stored text differs in case, yet it matches ROSE.
        search(cellar, "bourgógne", 1);
        assertEquals(Arrays.asList(ROSE), uids());

        // An empty search restores all three rows in vintage order: RED, WHITE, ROSE.
        search(cellar, "", 3);
        assertEquals(Arrays.asList(RED, WHITE, ROSE), uids());
    }

    @Test
    public void sortSpinnersReorderAndAreKeptForTheNextOpening() {
        VinothequeFragment cellar = openCellar();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        app.idle();
        sortBy(cellar, 3 /* volume */, 0 /* ascending */);

        // Leaving for identification and reopening builds a new fragment, which reads the stored
        // sort back.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_identification));
        app.idle();
        cellar = openCellar();
        assertEquals(3, cellar.orderSpinner.getSelectedItemPosition());
        assertEquals(0, cellar.orderBySpinner.getSelectedItemPosition());
        // WHITE is the 37.5 cl bottle and comes first under volume ascending.
        assertEquals(WHITE, uids().get(0));
        // The sort is kept on reopening but the filters panel starts hidden.
        assertEquals(View.GONE, cellar.filtersLayout.getVisibility());
    }

    @Test
    public void aSortChangeKeepsTheSearch() {
        VinothequeFragment cellar = openCellar();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        app.idle();
        // "velvaren" matches the two bottles of that producer, RED and WHITE.
        search(cellar, "velvaren", 2);
        sortBy(cellar, 3 /* volume */, 0 /* ascending */);
        // Re-sorting must reorder only the two rows found; waitFor polls because the new order may
        // not be ready after one idle.
        app.waitFor(() -> uids().equals(Arrays.asList(WHITE, RED)));
        assertEquals(2, cellar.adapter.getCount());
    }

    @Test
    public void aSearchBeforeTheLabelsLoadShowsTheRowsFound() {
        // From here on, background tasks are queued in held, so the labels cannot load before the
        // search.
        List<Runnable> held = app.holdTasks();
        VinothequeFragment cellar = openCellar(); // the rows' labels wait
        search(cellar, "plateau", 1);
        app.idle();
        // Label tasks run in the order they were held, so the three first rows' loads finish
        // before the found row's load.
        app.release(held); // the labels of the three rows first shown, then of the one found
        ImageView label = cellar.wineList.getChildAt(0).findViewById(R.id.imageViewLabel);
        // The single remaining row still gets its label, even though the earlier loads targeted
        // rows that the search had replaced.
        assertNotNull(label.getDrawable());
    }

    @Test
    public void filterActionShowsAndHidesThePanel() {
        VinothequeFragment cellar = openCellar();
        assertNotNull(toolbarMenu().findItem(R.id.action_filter));
        assertEquals(View.GONE, cellar.filtersLayout.getVisibility());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        assertEquals(View.VISIBLE, cellar.filtersLayout.getVisibility());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        assertEquals(View.GONE, cellar.filtersLayout.getVisibility());
    }

    @Test
    public void tappingARowOpensThatBottleEvenAfterASearch() {
        VinothequeFragment cellar = openCellar();
        search(cellar, "plateau", 1);
        app.idle();
        // Position 0 of the filtered list must open WHITE, not ROSE, which is position 0
        // unfiltered.
        cellar.wineList.performItemClick(cellar.wineList.getChildAt(0), 0, 0);
        app.idle();
        BottleFragment page = (BottleFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals(WHITE, page.uid);
        assertTrue(page.infosText.getText().toString().contains("Bordeaux Blanc"));
    }

    /**
     * Shared with other tests: it taps delete in the toolbar, checks the confirmation's title and
     * presses button on the latest dialog.
     */
    static void delete(MainActivity main, int button) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete bottle", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
    }

    @Test
    public void deleteRemovesTheBottleShownAndCancelKeepsIt() {
        VinothequeFragment cellar = openCellar();
        // Row 2 in newest-first order is RED.
        cellar.wineList.performItemClick(cellar.wineList.getChildAt(2), 2, 0);
        app.idle();
        assertNotNull(toolbarMenu().findItem(R.id.action_delete));
        // Cancelling leaves the bottle page on RED and the drawer count at 3.
        delete(main, DialogInterface.BUTTON_NEGATIVE);
        app.idle();
        assertEquals(RED, ((BottleFragment) main.getFragmentManager().findFragmentById(R.id.frame_container)).uid);
        assertEquals("My cellar (3)", main.navigationView.getMenu().getItem(1).getTitle().toString());

        // Confirming removes RED and returns to the cellar, with the count dropping to 2 in both
        // the title and the drawer.
        delete(main, DialogInterface.BUTTON_POSITIVE);
        app.idle();
        cellar = (VinothequeFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals(Arrays.asList(ROSE, WHITE), uids());
        assertEquals(" My cellar (2)", main.getSupportActionBar().getTitle().toString());
        assertEquals("My cellar (2)", main.navigationView.getMenu().getItem(1).getTitle().toString());

        // a bottle page opened by a scan deletes its own bottle
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_identification));
        app.idle();
        // Scanning WHITE again opens its bottle page from the identification flow, and deleting
        // from there removes it too.
        app.scan(main, WHITE);
        app.waitFor(() -> main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof BottleFragment);
        delete(main, DialogInterface.BUTTON_POSITIVE);
        app.idle();
        assertEquals("My cellar (1)", main.navigationView.getMenu().getItem(1).getTitle().toString());
        // Reopening refreshes BottleAdapter.bottles, which would otherwise still list the rows
        // shown before.
        openCellar();
        assertEquals(Arrays.asList(ROSE), uids());
    }

    @Test
    public void eachSortChoiceIsStoredAndOrdersByItsColumn() {
        VinothequeFragment cellar = openCellar();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        app.idle();
        // The column names stored in settings, indexed by spinner position.
        String[] columns = {"Bottle.date_updated", "Producer.name", "Bottle_Profile.vintage", "Bottle.volume",
                "Bottle_Profile.region", "Bottle_Profile.robe"};
        // For each position, the Bottle field that the order must follow, used to check adjacent
        // rows.
        List<Function<Bottle, Comparable>> keys = Arrays.asList(b -> b.date, b -> b.producerName, b -> b.vintage, b -> b.volume,
                b -> b.region, b -> b.robe);
        // Direction 0 must store "ASC" and 1 "DESC", for every column.
        for (int direction = 0; direction < 2; direction++) {
            for (int column = 0; column < columns.length; column++) {
                sortBy(cellar, column, direction);
                assertEquals(columns[column], app.settings().getString("wineLibraryOrder", ""));
                assertEquals(direction == 0 ? "ASC" : "DESC", app.settings().getString("wineLibraryOrderBy", ""));
                // Checks each adjacent pair; ties are allowed, so c is 0 for equal keys in either
                // direction.
                for (int i = 1; i < BottleAdapter.bottles.size(); i++) {
                    @SuppressWarnings("unchecked")
                    int c = keys.get(column).apply(BottleAdapter.bottles.get(i - 1)).compareTo(keys.get(column).apply(BottleAdapter.bottles.get(i)));
                    // On failure, the message names the column, the direction and the current uid
                    // order.
                    assertTrue(columns[column] + " " + direction + " " + uids(), direction == 0 ? c <= 0 : c >= 0);
                }
            }
        }
    }
}
