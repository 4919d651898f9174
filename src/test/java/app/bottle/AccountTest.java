/*
 * Robolectric tests that drive MainActivity through member login, producer and retailer login, the
 * user profile page, logout and profile switching. They assert the current page tag in
 * WidApplication.sessionText, stored settings, toasts and drawer item visibility. Each step clicks
 * a view, then calls app.idle or app.waitFor so that transactions and background replies finish
 * before the asserts run. Backend.fail sets a login endpoint's answer: 0 leads to the no-internet
 * toast and 500 to the server error toast. wineProfiles reads the WineProfile table directly to
 * see what a pro login synced.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.bottle.store.WineProfileDao;
import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 8, jobs 1 to 4: member area, pro role and login, user profile, switch profile (5 and 6 in ProSettingsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * Pairs the backend accepts: the first logs into the producer role and the second into the
     * retailer role, as the assertions below show.
     */
    static final String PRODUCER = "producer@velvaren.example", PRODUCER_PASSWORD = "Velvaren-2015";
    static final String RETAILER = "caviste@retail.example", RETAILER_PASSWORD = "Cave-2020";

    /**
     * JUnit makes a new test instance per method, so every test gets its own rule.
     */
    @Rule
    public AppRule app = new AppRule();

    // ------------------------------------------------------------------ job 1: member area

    @Test
    public void memberAreaRegistersAndLogsAMemberIn() throws Exception {
        MainActivity main = app.launchMain();
        main.navigateTo("social", null, 0);
        app.idle();
        // The member area offers exactly these two buttons before anyone logs in.
        assertEquals(List.of("Register", "Log in"), AppRule.visibleTexts(main.findViewById(R.id.frame_container)));

        main.findViewById(R.id.buttonRegister).performClick();
        app.idle();
        assertEquals("social_register", WidApplication.sessionText);
        // The count is taken before validating, so the next assertion shows that validate pushed
        // one more entry of the same page.
        int stacked = main.getFragmentManager().getBackStackEntryCount();
        main.findViewById(R.id.buttonValidate).performClick(); // as written, it reopens the same page
        app.idle();
        assertEquals("social_register", WidApplication.sessionText);
        assertEquals(stacked + 1, main.getFragmentManager().getBackStackEntryCount());

        main.navigateTo("social", null, 0);
        main.findViewById(R.id.buttonLogin).performClick();
        app.idle();
        assertEquals("social_login", WidApplication.sessionText);
        // The assertion follows without waitFor, because an empty field is refused before any
        // request is sent.
        submitLoginForm(app, main, "member@mail.example", "");
        assertEquals(main.getString(R.string.fill_fields), app.lastToast());

        submitLoginForm(app, main, "member@mail.example", "Membre-1985");
        // waitFor because the login reply arrives asynchronously, and the profile page only opens
        // after the settings are written.
        app.waitFor(() -> "user_profile".equals(WidApplication.sessionText));
        assertEquals("Julie", app.settings().getString("firstName", ""));
        assertEquals("Bernard", app.settings().getString("lastName", ""));
        assertEquals("member@mail.example", app.settings().getString("email", ""));
        assertEquals("France", app.settings().getString("country", ""));
        // The stored user id and names come from the backend's login reply.
        assertEquals(12, app.settings().getInt("userId", 0));
        assertFalse(app.settings().getString("userToken", "").isEmpty());
        assertTrue(app.settings().getBoolean("connected", false));
    }

    @Test
    public void memberLoginRepliesGiveTheirMessages() {
        MainActivity main = app.launchMain();
        main.navigateTo("social_login", null, 0);
        submitLoginForm(app, main, "member@mail.example", "wrong");
        app.waitFor(() -> main.getString(R.string.social_auth_password).equals(app.lastToast()));
        submitLoginForm(app, main, "nobody@mail.example", "Membre-1985");
        app.waitFor(() -> main.getString(R.string.social_auth_user).equals(app.lastToast()));
        assertFalse(app.settings().getBoolean("connected", false));
        assertEquals("social_login", WidApplication.sessionText);

        // a device the backend does not know: 401 with neither text, the page stays and says nothing
        app.settings().edit().putString("deviceToken", "unknown-device").commit();
        SocialLoginFragment page = (SocialLoginFragment) main.getFragmentManager().findFragmentByTag("social_login");
        submitLoginForm(app, main, "member@mail.example", "Membre-1985");
        // With no new toast, the spinner stopping is the only sign the request has finished.
        app.waitFor(() -> page.spinner.getAnimation() == null);
        // The last toast is still the one from the earlier refusal, which proves this reply added
        // none.
        assertEquals(main.getString(R.string.social_auth_user), app.lastToast());
        assertFalse(app.settings().getBoolean("connected", false));
        assertEquals("social_login", WidApplication.sessionText);

        // then no answer at all: the status of the refusal before is not kept
        Backend.fail("/api/member/login", 0);
        submitLoginForm(app, main, "member@mail.example", "Membre-1985");
        app.waitFor(() -> main.getString(R.string.msg_no_internet).equals(app.lastToast()));
    }

    @Test
    public void memberLoginAnsweredAfterLeavingThePageChangesNothing() {
        MainActivity main = app.launchMain();
        main.navigateTo("social", null, 0);
        main.findViewById(R.id.buttonLogin).performClick();
        app.idle();
        // Queued tasks are captured here, so the login's reply can be released after the page is
        // gone.
        List<Runnable> held = app.holdTasks();
        submitLoginForm(app, main, "member@mail.example", "Membre-1985");
        main.onBackPressed();
        app.idle();
        app.release(held); // the login's reply comes after the page is gone
        // The login page is gone and the late reply did not log the member in.
        assertTrue(main.getFragmentManager().findFragmentByTag("social_login") == null);
        assertFalse(app.settings().getBoolean("connected", false));
    }

    // ------------------------------------------------------------------ job 2: pro role and login

    @Test
    public void producerLogsInToTheProHome() throws Exception {
        MainActivity main = app.launchMain();
        // Before login the header shows the pro menu label in upper case.
        assertEquals(main.getString(R.string.menu_pro).toUpperCase(), headerText(main));
        proLogin(app, main, R.id.imageViewProducer, PRODUCER, PRODUCER_PASSWORD);
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        // profilePro is 1 for a producer; the retailer run below stores 2.
        assertEquals(1, app.settings().getInt("profilePro", 0));
        assertEquals(1, app.settings().getInt("profile", 0));
        assertTrue(app.settings().getBoolean("connectedPro", false));
        assertEquals(PRODUCER, app.settings().getString("emailPro", ""));
        assertFalse(app.settings().getString("tokenPro", "").isEmpty());
        assertEquals("Claire Martin", headerText(main));
        // Six drawer items: the pro side hides the first three and shows the last three.
        assertEquals("[false, false, false, true, true, true]", drawerVisibility(main));
        assertEquals(List.of("Identification", "Add a bottle", "Bottle references", "Case references", "Delete a bottle"),
                AppRule.visibleTexts(main.findViewById(R.id.frame_container)));
        // the login syncs the producer's own wine profiles (producer 7: profiles 5, 6 and 10)
        app.waitFor(() -> wineProfiles(main).size() == 3);
        // Each entry follows the wineProfiles format: id, name, property, appellation, vintage,
        // degree and colour, ordered by id.
        assertEquals("[5 Velvaren Grand Cru 2015 Château Velvaren Saint-Émilion Grand Cru 2015 13.5 robe.red, "
                + "6 Velvaren Blanc 2019 Château Velvaren Bordeaux Blanc 2019 12.5 robe.white, "
                + "10 2016 Château Velvaren Saint-Émilion Grand Cru 2016 14.0 robe.red]", wineProfiles(main).toString());
        // the open drawer shows its header (the name on the brand colour) above the items
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        app.idle();
        View root = main.getWindow().getDecorView();
        // The class-level native graphics mode is what makes draw fill real pixels here.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The pixel at (4, 4) lies in the drawer header, so it shows the header's background
        // colour.
        assertEquals(Color.parseColor("#9D162E"), shot.getPixel(4, 4));
    }

    @Test
    public void proLoginRepliesAndRetailerRole() {
        MainActivity main = app.launchMain();
        // An empty password fails before any request, as in the member test.
        proLogin(app, main, R.id.imageViewProducer, PRODUCER, "");
        assertEquals(main.getString(R.string.fill_fields), app.lastToast());
        // The toolbar title names the role picked on the previous page.
        assertEquals("Producer", main.getSupportActionBar().getTitle().toString().trim());
        submitLoginForm(app, main, PRODUCER, "wrong");
        app.waitFor(() -> main.getString(R.string.password_denied).equals(app.lastToast()));
        submitLoginForm(app, main, "nobody@velvaren.example", PRODUCER_PASSWORD);
        app.waitFor(() -> main.getString(R.string.no_user).equals(app.lastToast()));
        assertFalse(app.settings().getBoolean("connectedPro", false));

        // a producer account is refused on the retailer login
        proLogin(app, main, R.id.imageViewRetailer, PRODUCER, PRODUCER_PASSWORD);
        assertEquals("Retailer", main.getSupportActionBar().getTitle().toString().trim());
        app.waitFor(() -> main.getString(R.string.no_user).equals(app.lastToast()));
        // The refused retailer login leaves the user on the login page.
        assertEquals("social_login_pro", WidApplication.sessionText);

        // a retailer: home without the add and delete rows, and no profile sync
        submitLoginForm(app, main, RETAILER, RETAILER_PASSWORD);
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        assertEquals(2, app.settings().getInt("profilePro", 0));
        assertEquals("Paul Durand", headerText(main));
        assertEquals(List.of("Identification", "Bottle references", "Case references"),
                AppRule.visibleTexts(main.findViewById(R.id.frame_container)));
        // idle before counting, so any sync would already have run; a retailer login must leave
        // the table empty.
        app.idle();
        assertEquals(0, wineProfiles(main).size());
    }

    /** Issue 20: a login whose page is left before it runs, then login replies without a session. */
    @Test
    public void proLoginWithoutAReply() {
        MainActivity main = app.launchMain();
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        app.idle();
        main.findViewById(R.id.imageViewProducer).performClick();
        app.idle();
        // Holding the tasks makes the login run only after the back press below.
        List<Runnable> held = app.holdTasks();
        ((EditText) main.findViewById(R.id.editTextEmail)).setText(PRODUCER);
        ((EditText) main.findViewById(R.id.editTextPassword)).setText(PRODUCER_PASSWORD);
        main.findViewById(R.id.buttonValidate).performClick();
        main.onBackPressed();
        app.idle();
        app.release(held); // the login runs after its page is gone
        // Clears the executor override left by the hold, so the next logins run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Backend.fail("/api/producer/login", 0);
        proLogin(app, main, R.id.imageViewProducer, PRODUCER, PRODUCER_PASSWORD);
        // A status of 0 must produce the no-internet toast.
        app.waitFor(() -> main.getString(R.string.msg_no_internet).equals(app.lastToast()));

        Backend.fail("/api/producer/login", 500);
        submitLoginForm(app, main, PRODUCER, PRODUCER_PASSWORD);
        // A 500 answer produces the server error toast and still leaves the user logged out.
        app.waitFor(() -> main.getString(R.string.error_data_server).equals(app.lastToast()));
        assertFalse(app.settings().getBoolean("connectedPro", false));
    }

    /** Opens the pro login from the drawer header, picks the role and submits the form. */
    static void proLogin(AppRule app, MainActivity main, int role, String email, String password) {
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        app.idle();
        assertEquals("social_pro", WidApplication.sessionText);
        main.findViewById(role).performClick();
        app.idle();
        assertEquals("social_login_pro", WidApplication.sessionText);
        submitLoginForm(app, main, email, password);
    }

    /**
     * Fills both fields and submits, then idles once; callers needing the reply still call
     * waitFor.
     */
    static void submitLoginForm(AppRule app, MainActivity main, String email, String password) {
        ((EditText) main.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) main.findViewById(R.id.editTextPassword)).setText(password);
        main.findViewById(R.id.buttonValidate).performClick();
        app.idle();
    }

    // ------------------------------------------------------------------ jobs 3 and 4: user profile, logout, switch profile

    @Test
    public void userProfileShowsTheAccountAndLogsOut() throws Exception {
        MainActivity main = app.launchMain();
        proLogin(app, main, R.id.imageViewProducer, PRODUCER, PRODUCER_PASSWORD);
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        app.idle();
        assertEquals("user_profile", WidApplication.sessionText);
        // The profile page lists the first name, the last name and the login e-mail.
        assertEquals(List.of("Claire", "Martin", PRODUCER), AppRule.visibleTexts(main.findViewById(R.id.frame_container)));

        // cancel keeps the session
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        // Cancelling the logout dialog keeps the pro session and the page.
        assertTrue(app.settings().getBoolean("connectedPro", false));
        assertEquals("user_profile", WidApplication.sessionText);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals("identification", WidApplication.sessionText);
        // profile 0 is the consumer side; logout also clears connectedPro and restores the
        // consumer drawer.
        assertEquals(0, app.settings().getInt("profile", 1));
        assertFalse(app.settings().getBoolean("connectedPro", true));
        assertEquals("[true, true, true, false, false, true]", drawerVisibility(main));
        assertEquals(main.getString(R.string.menu_pro).toUpperCase(), headerText(main));
        // the header now leads to the role choice again
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        app.idle();
        assertEquals("social_pro", WidApplication.sessionText);
    }

    @Test
    public void switchProfileTogglesConsumerAndProHomes() {
        MainActivity main = app.launchMain();
        proLogin(app, main, R.id.imageViewProducer, PRODUCER, PRODUCER_PASSWORD);
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        // from the pro side the item sits on the user profile page's menu
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        app.idle();
        // On the pro side the switch item sits in the user profile page's toolbar menu.
        assertTrue(toolbarMenu(main).findItem(R.id.action_switch_profile) != null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_profile));
        app.idle();
        assertEquals("identification", WidApplication.sessionText);
        assertEquals(0, app.settings().getInt("profile", 1));
        // Switching keeps connectedPro true, unlike logout.
        assertTrue(app.settings().getBoolean("connectedPro", false));
        assertEquals("[true, true, true, false, false, true]", drawerVisibility(main));

        // from the consumer identification page, back to the pro home
        assertTrue(toolbarMenu(main).findItem(R.id.action_switch_profile) != null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_profile));
        app.idle();
        assertEquals("home_pro", WidApplication.sessionText);
        assertEquals(1, app.settings().getInt("profile", 0));
        assertEquals("[false, false, false, true, true, true]", drawerVisibility(main));
        assertEquals("Claire Martin", headerText(main));

        // the app started again opens on the profile left last
        MainActivity again = app.launchMain();
        assertTrue(again.getFragmentManager().findFragmentByTag("home_pro") != null);
    }

    // ------------------------------------------------------------------ job 6: the profiles follow the account

    @Test
    public void anotherAccountEmptiesTheProfilesOfThePreviousOne() {
        MainActivity main = app.launchMain();
        proLogin(app, main, R.id.imageViewProducer, PRODUCER, PRODUCER_PASSWORD);
        app.waitFor(() -> wineProfiles(main).size() == 3);
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        // the form offers the last e-mail; another account (a retailer, who syncs nothing) empties the table
        main.findViewById(R.id.linearLayoutUserProfile).performClick();
        app.idle();
        main.findViewById(R.id.imageViewRetailer).performClick();
        app.idle();
        assertEquals(PRODUCER, ((EditText) main.findViewById(R.id.editTextEmail)).getText().toString());
        submitLoginForm(app, main, RETAILER, RETAILER_PASSWORD);
        app.waitFor(() -> "home_pro".equals(WidApplication.sessionText));
        // idle so that any pending sync has run before the table is counted.
        app.idle();
        assertEquals(0, wineProfiles(main).size());
    }

    // ------------------------------------------------------------------ helpers

    static String headerText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textViewUserProfile)).getText().toString();
    }

    /**
     * Joins each item's visibility into a string such as [true, false], so one assertion covers
     * the whole drawer.
     */
    static String drawerVisibility(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<Boolean> visible = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) visible.add(menu.getItem(i).isVisible());
        return visible.toString();
    }

    static Menu toolbarMenu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** WineProfile rows: id_profile profileName property appellation vintage degree color. */
    static List<String> wineProfiles(MainActivity main) {
        // Opens its own dao and closes the helper afterwards, without touching the activity's
        // database objects.
        WineProfileDao dao = new WineProfileDao(main);
        dao.open();
        List<String> rows = new ArrayList<>();
        // ORDER BY id_profile keeps the list order stable, so tests can compare it with a fixed
        // string.
        try (Cursor c = dao.database.rawQuery("SELECT id_profile, profileName, property, appellation, vintage, degree, color FROM WineProfile ORDER BY id_profile", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getFloat(5) + " " + c.getString(6));
            }
        }
        dao.helper.close();
        return rows;
    }
}
