/*
 * Robolectric tests for the pro settings page and the sync of the producer's wine profiles. The
 * page's switches are driven by real touch events and accessibility clicks, each of which must
 * write exactly one boolean key of its own. Dependent rows show or hide with their switch, and
 * some switches clear each other. The add pages then follow those keys. Syncing upserts the
 * server's profiles into the local WineProfile table while keeping rows the server no longer
 * lists, and a session the server has forgotten is refused without touching that table.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.bottle.store.WineProfileDao;
import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 8, jobs 5 and 6: the pro settings page, and the sync of the producer's wine profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProSettingsTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * Logs in as the producer and waits on sessionText until home_pro is current.
     */
    private MainActivity producer() {
        MainActivity main = app.launchMain();
        AccountTest.proLogin(app, main, R.id.imageViewProducer, AccountTest.PRODUCER, AccountTest.PRODUCER_PASSWORD);
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        return main;
    }

    /** Drawer item 4. */
    private void openSettings(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Item 4 of the drawer menu opens settings; the tests use item 3 to reach the page holding
        // the add buttons.
        main.onNavigationItemSelected(drawer.getMenu().getItem(4));
        app.idle();
        assertEquals("settings_pro", WidApplication.sessionText);
    }

    /** A finger on the switch and off again. */
    private void touch(View view) {
        // Down and up at the view's centre, 80 ms apart, form a tap. The events are recycled once
        // dispatched, and idling lets the save run.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        app.idle();
    }

    private Switch sw(MainActivity main, int id) {
        return main.findViewById(id);
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveEachTouch() throws Exception {
        // The keys are written before login, so the page shows them when it opens; commit writes
        // them synchronously.
        app.settings().edit().putBoolean("add_num_lot", false).putBoolean("add_exit_at", true)
                .putBoolean("associate_box_erase_gencode", true).putBoolean("delete_home", true).commit();
        MainActivity main = producer();
        openSettings(main);
        assertTrue(AccountTest.toolbarMenu(main).findItem(R.id.action_sync) != null);
        assertFalse(sw(main, R.id.switchDisplayNumLot).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutEraseNumLot).getVisibility());
        assertTrue(sw(main, R.id.switchDisplayExitAt).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutEraseExitAt).getVisibility());
        assertTrue(sw(main, R.id.switchResetGencodeAssociateBox).isChecked());
        assertTrue(sw(main, R.id.switchDeleteHome).isChecked());
        assertTrue(sw(main, R.id.switchDisplayStatus).isChecked());    // display keys default on
        assertFalse(sw(main, R.id.switchAddHome).isChecked());         // the others off

        touch(sw(main, R.id.switchDisplayNumLot));
        assertTrue(sw(main, R.id.switchDisplayNumLot).isChecked());
        assertTrue(app.settings().getBoolean("add_num_lot", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutEraseNumLot).getVisibility());
        // increment and erase of the bottle number exclude each other
        touch(sw(main, R.id.switchIncrementNumBottle));
        assertTrue(app.settings().getBoolean("add_increment_num_bottle", false));
        touch(sw(main, R.id.switchResetNumBottle));
        assertTrue(app.settings().getBoolean("add_erase_num_bottle", false));
        assertFalse(sw(main, R.id.switchIncrementNumBottle).isChecked());
        assertFalse(app.settings().getBoolean("add_increment_num_bottle", true));

        // every one of the 95 switches, as far as the user reaches it: it saves a key of its own,
        // and the page opened again shows what was saved
        List<Switch> switches = new ArrayList<>();
        // collect walks the tree depth-first in child order, so the list order is the same each
        // time the page is built.
        collect(main.findViewById(R.id.frame_container), switches);
        assertEquals(95, switches.size());
        List<Switch> touched = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // Passes repeat until one touches nothing new, since a touch can reveal switches whose
        // rows were hidden, such as the erase row under a display switch.
        for (boolean progress = true; progress; ) {
            progress = false;
            for (int i = switches.size() - 1; i >= 0; i--) {
                Switch s = switches.get(i);
                // isShown needs the switch and all its ancestors visible; hidden ones wait for a
                // later pass.
                if (touched.contains(s) || !s.isShown()) continue;
                // A key counts as saved when its value changed and now equals the switch's state.
                // A key absent before compares with null and counts. Exactly one must qualify.
                Map<String, ?> before = new HashMap<>(app.settings().getAll());
                boolean was = s.isChecked();
                touch(s);
                assertEquals(!was, s.isChecked());
                List<String> saved = new ArrayList<>();
                for (Map.Entry<String, ?> e : app.settings().getAll().entrySet()) {
                    if (!e.getValue().equals(before.get(e.getKey())) && e.getValue().equals(s.isChecked())) saved.add(e.getKey());
                }
                assertEquals(s.getText() + " " + saved, 1, saved.size());
                keys.add(saved.get(0));
                touched.add(s);
                progress = true;
            }
        }
        // All 95 switches were reached, and their 95 keys are distinct.
        assertEquals(95, touched.size());
        assertEquals(95, keys.size());
        List<Boolean> shown = new ArrayList<>();
        for (Switch s : switches) shown.add(s.isChecked());

        // Leaving for item 3 and reopening rebuilds the page, whose states must match those shown
        // before, in the same order.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(3));
        app.idle();
        openSettings(main);
        List<Switch> again = new ArrayList<>();
        collect(main.findViewById(R.id.frame_container), again);
        List<Boolean> restored = new ArrayList<>();
        for (Switch s : again) restored.add(s.isChecked());
        assertEquals(shown, restored);
    }

    /** Issue 20: a switch saves what it shows, whatever changed it or not. */
    @Test
    public void aScrollSavesNothingAndAnAccessibilityClickSaves() {
        MainActivity main = producer();
        openSettings(main);
        Switch lot = sw(main, R.id.switchDisplayNumLot);
        long t = SystemClock.uptimeMillis();
        // A press then a cancel 35 px lower is an abandoned gesture, as when the page scrolls. The
        // switch stays on and the key keeps true or stays absent.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        MotionEvent cancel = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_CANCEL, 5, 40, 0);
        lot.dispatchTouchEvent(down);
        lot.dispatchTouchEvent(cancel);
        app.idle();
        assertTrue(lot.isChecked());
        assertTrue(app.settings().getBoolean("add_num_lot", true));

        // An accessibility click toggles the switch off, stores false and hides the erase-lot row.
        lot.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        app.idle();
        assertFalse(lot.isChecked());
        assertFalse(app.settings().getBoolean("add_num_lot", true));
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutEraseNumLot).getVisibility());
    }

    @Test
    public void theAddPagesFollowTheSettings() throws Exception {
        MainActivity main = producer();
        openSettings(main);
        // Four switches are flipped so the add-references page hides the lot number, counts
        // bottles up, erases the client ref and returns home after saving.
        touch(sw(main, R.id.switchDisplayNumLotAssociate));      // hide the lot number
        touch(sw(main, R.id.switchIncrementNumBottleAssociate)); // count bottles up
        touch(sw(main, R.id.switchResetRefClientAssociate));     // erase the client ref
        touch(sw(main, R.id.switchAddRefsHome));                 // home after saving

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(3));
        app.idle();
        main.findViewById(R.id.buttonAddingRefsBottle).performClick();
        app.idle();
        AddRefsFragment refs = (AddRefsFragment) main.getFragmentManager().findFragmentByTag("add_refs_pro");
        // Refs are read from the fragment's fields; the lot row follows the setting and the box
        // row stays visible.
        assertEquals(View.GONE, refs.numLotLayout.getVisibility());
        assertEquals(View.VISIBLE, refs.numBoxLayout.getVisibility());
        refs.uidField.setText("E004010000000001");
        refs.numBottleField.setText("41");
        refs.numLotField.setText("L-HIDDEN");
        refs.refClientField.setText("CLI-77");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        // After the save, the bottle number shown is the stored 41 plus one, and the client field
        // is emptied.
        assertEquals("42", refs.numBottleField.getText().toString());
        assertEquals("", refs.refClientField.getText().toString());
        JSONObject stored = Backend.bottle("E004010000000001").getJSONObject("refs");
        assertEquals("41", stored.getString("numBottle"));
        assertEquals("L15-042", stored.getString("numLot")); // a hidden field is not sent
    }

    @Test
    public void syncUpsertsTheProducerProfilesForTheAddBottlePage() {
        MainActivity main = producer();
        // The login's own sync has filled three profiles before the table is altered.
        app.waitFor(() -> AccountTest.wineProfiles(main).size() == 3);
        // a stale copy of profile 5, and a profile the server does not list
        WineProfileDao dao = new WineProfileDao(main);
        dao.open();
        // Profile 5 is made stale and id 77, not listed by the server, is added. Closing the
        // helper ends this connection before the app reads the table.
        dao.database.execSQL("UPDATE WineProfile SET profileName = 'old', vintage = 1999 WHERE id_profile = 5");
        dao.insertWineProfile(77, "Other", "Other", "Other", 2001, "", "", 11f, "robe.red", "Other 2001");
        dao.helper.close();

        openSettings(main);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // The toast appears as soon as sync is chosen, before the reply arrives.
        assertEquals(main.getString(R.string.update_profiles_producer), app.lastToast());
        // The wait ends once row 0 no longer holds the stale name, meaning the server's copy
        // replaced it.
        app.waitFor(() -> !AccountTest.wineProfiles(main).get(0).contains("old"));
        List<String> rows = AccountTest.wineProfiles(main);
        // Four rows remain: the three from the server refreshed, plus 77 kept, so the sync does
        // not delete rows.
        assertEquals(4, rows.size());
        assertEquals("5 Velvaren Grand Cru 2015 Château Velvaren Saint-Émilion Grand Cru 2015 13.5 robe.red", rows.get(0));
        assertTrue(rows.get(3), rows.get(3).startsWith("77 Other 2001"));

        // the add-bottle page's spinners offer them
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(3));
        app.idle();
        main.findViewById(R.id.buttonAdding).performClick();
        app.idle();
        AddBottleFragment add = (AddBottleFragment) main.getFragmentManager().findFragmentByTag("add_pro");
        // The spinner lists two property names for the four profiles, one of them from the kept
        // local row.
        assertEquals(List.of("Château Velvaren", "Other"), items(add.propertySpinner));

        // a session the server no longer knows is refused
        Backend.reset();
        openSettings(main);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        app.waitFor(() -> main.getString(R.string.password_denied).equals(app.lastToast()));
        assertEquals(4, AccountTest.wineProfiles(main).size());
    }

    /**
     * Recursive walk adding every Switch under the view, parents before their children.
     */
    private static void collect(View view, List<Switch> into) {
        if (view instanceof Switch) into.add((Switch) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // String.valueOf turns each spinner item into its displayed name, and gives "null" for a
        // null item.
        for (int i = 0; i < spinner.getCount(); i++) items.add(String.valueOf(spinner.getItemAtPosition(i)));
        return items;
    }
}
