/*
 * Robolectric tests of the form for reporting a bottle as not authentic. Each test launches the
 * main screen and scans a UID the backend does not know, so the identification page reaches its KO
 * state with a visible form button. The form is then opened through the toolbar item or through
 * that button. The tests check the prefilled fields, the place spinner whose last entry reveals a
 * free-text field, the date picker, the camera flow with its permission steps, and the JSON the
 * send action posts to the test backend. The main field is shared: openFromToolbar or the test
 * itself must set it before scanUnknown runs.
 */
package app.bottle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 7: report a non-authentic bottle, from the identification page's toolbar or its KO state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NonAuthenticTest {
    /**
     * The rule launches the app and drives scans, idling, waits, toasts and held tasks; every
     * helper below goes through it.
     */
    @Rule public AppRule app = new AppRule();

    /**
     * Scanned in every test; the backend's reply for it must lead to the KO state, and the form is
     * expected to copy it into its UID field.
     */
    private static final String UNKNOWN = "E004010000000099";
    /**
     * Set by each test before any helper that reads it; scanUnknown dereferences it without a
     * check.
     */
    private MainActivity main;

    /** FileProvider keeps the storage paths of the first test's device in a static cache: forget them. */
    @Before
    public void newDevice() {
        // Clears FileProvider's static cache by reflection; otherwise the capture URI would be
        // resolved against file directories cached by an earlier test's device.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A bottle the backend does not know is scanned (KO state), then the toolbar opens the form. */
    private NonAuthenticFragment openFromToolbar() {
        main = app.launchMain();
        scanUnknown();
        // The menu item is dispatched straight to the activity, as the toolbar would do it, and
        // idle then lets the fragment transaction commit so the form can be found by its tag.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_non_authentic));
        app.idle();
        return (NonAuthenticFragment) main.getFragmentManager().findFragmentByTag("bottle_non_authentic");
    }

    private IdentificationFragment scanUnknown() {
        // Looked up before the scan so that its formButton can be polled once the backend has
        // replied.
        IdentificationFragment identification = (IdentificationFragment) main.getFragmentManager().findFragmentByTag("identification");
        app.scan(main, UNKNOWN);
        // The form button only becomes visible once the reply marks the bottle as unknown, so
        // waiting on it guarantees the KO state before the test goes on.
        app.waitFor(() -> identification.formButton.getVisibility() == View.VISIBLE);
        return identification;
    }

    private void send() {
        // Idle runs what the click posted, but the backend reply may come later, so callers wait
        // on Backend.reports() or on the toast.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        app.idle();
    }

    private static String today() {
        // Uses the same pattern the form shows in its date field, in the default zone and locale,
        // so the prefilled date can be compared as text.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void toolbarOpensTheFormPrefilled() throws Exception {
        NonAuthenticFragment form = openFromToolbar();
        // Trimmed because only the words of the title are under test.
        assertEquals("Report a bottle", main.getSupportActionBar().getTitle().toString().trim());
        assertEquals(UNKNOWN, form.uidInput.getText().toString());
        // The test types nothing before these checks: the form fills UID, city, country and
        // today's date on its own.
        assertEquals("Bordeaux", form.cityEdit.getText().toString());
        assertEquals("France", form.countryEdit.getText().toString());
        assertEquals(today(), form.dateEdit.getText().toString());
        assertEquals(2, form.productTypeSpinner.getCount());
        assertEquals("Wine", form.productTypeSpinner.getSelectedItem());
        // Eight places, with the free-text choice at index 7; its extra layout is shown only for
        // that index, as the switch back to index 2 proves.
        assertEquals(8, form.placeSpinner.getCount());
        assertEquals(View.GONE, form.placeLayout.getVisibility());
        form.placeSpinner.setSelection(7);
        app.idle();
        assertEquals("Other place", form.placeSpinner.getSelectedItem());
        assertEquals(View.VISIBLE, form.placeLayout.getVisibility());
        form.placeSpinner.setSelection(2);
        app.idle();
        assertEquals(View.GONE, form.placeLayout.getVisibility());
        // the erase buttons clear their field
        form.cityEdit.setText("Pessac");
        ((View) main.findViewById(R.id.imageButtonEraseCity)).performClick();
        assertEquals("", form.cityEdit.getText().toString());
    }

    @Test
    public void koStateFormButtonOpensTheFormForTheScannedBottle() {
        main = app.launchMain();
        IdentificationFragment identification = scanUnknown();
        identification.formButton.performClick();
        app.idle();
        NonAuthenticFragment form = (NonAuthenticFragment) main.getFragmentManager().findFragmentByTag("bottle_non_authentic");
        assertTrue(form.isResumed());
        assertEquals(UNKNOWN, form.uidInput.getText().toString());
        assertEquals("Bordeaux", form.cityEdit.getText().toString());
        assertEquals("France", form.countryEdit.getText().toString());
    }

    @Test
    public void datePickerFillsTheDate() {
        NonAuthenticFragment form = openFromToolbar();
        form.dateButton.performClick();
        // The latest dialog is the one the date button has just opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // DatePicker months are zero-based, so month 5 is written to the field as "06".
        picker.updateDate(2021, 5, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals("2021-06-03", form.dateEdit.getText().toString());
    }

    @Test
    public void photoAsksForTheCameraThenShowsTheCapturedImage() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The camera is denied first, so the first click must request it.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        NonAuthenticFragment form = openFromToolbar();

        form.photoButton.performClick();
        // Each click asks for one group of permissions: the camera alone, then both storage
        // permissions together. Only a click with all three granted starts the capture.
        assertAskedFor(Manifest.permission.CAMERA);

        // granted the camera, it asks for the storage the picture is written to
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        form.photoButton.performClick();
        assertAskedFor(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.photoButton.performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // FileProvider builds this URI from photoFile, so the expected string fixes the provider
        // authority, the path name and the hidden file name the form writes to.
        assertEquals("content://fr.velvaren.app.provider/camera/.image_app.jpg", output.toString());

        takePhoto(capture);
        // hasPhoto is an int flag set to 1 once the camera result is handled; the send tests rely
        // on it to include an image or not.
        assertEquals(1, form.hasPhoto);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) form.photoView.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        // The centre pixel of the 40x30 picture must be close to pure red; margins are allowed
        // because JPEG shifts colour values slightly.
        int pixel = shown.getPixel(20, 15);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    /** The next activity started is the system's permission request for these permissions. */
    private void assertAskedFor(String... permissions) {
        // Robolectric records the permission request as a started activity carrying this platform
        // action and the names extra.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertArrayEquals(permissions, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // A null next activity proves a single request per click.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** The camera app writes its picture to the file the app gave it and returns RESULT_OK. */
    private void takePhoto(Intent capture) throws Exception {
        // The static photoFile is the file whose content URI was handed to the camera; the test
        // plays the camera and writes a solid red picture there.
        File photo = NonAuthenticFragment.photoFile;
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Quality 100 keeps the solid red close to exact for the pixel check.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Delivers RESULT_OK for the capture intent; the form then reads photoFile back into
        // photoView.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        app.idle();
    }

    @Test
    public void sendPostsTheReportAsComputedThenGoesBack() throws Exception {
        NonAuthenticFragment form = openFromToolbar();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.nameEdit.setText("Vieille Prune");
        // Index 1 is the second product type; it is sent as "spirit", and the name then goes out
        // under spiritAppellation.
        form.productTypeSpinner.setSelection(1);
        form.placeSpinner.setSelection(7);
        app.idle();
        form.placeOtherEdit.setText("Flea market");
        form.commentEdit.setText("Cork smells of glue");
        form.photoButton.performClick();
        // The next started activity after the click is handed to takePhoto as the capture intent.
        takePhoto(shadowOf(main).getNextStartedActivity());

        send();
        // The test waits for the stored report and then for the toast, since the reply is
        // asynchronous; only after the toast does the form pop back to the identification page.
        app.waitFor(() -> Backend.reports().length() == 1);
        app.waitFor(() -> "Report sent".equals(app.lastToast()));
        app.idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof IdentificationFragment);

        JSONObject report = Backend.reports().getJSONObject(0);
        assertEquals(1, report.getInt("device"));
        assertEquals(UNKNOWN, report.getString("uid"));
        assertEquals("Bordeaux", report.getString("city"));
        assertEquals("France", report.getString("country"));
        // The date goes out as the chosen day at noon with the device's zone offset appended, e.g.
        // "+0200" two hours east of UTC.
        assertEquals(today() + "T12:00:00" + new SimpleDateFormat("Z").format(new Date()), report.getString("date"));
        assertEquals("spirit", report.getString("productType"));
        assertEquals("Vieille Prune", report.getString("spiritAppellation"));
        assertEquals("other", report.getString("boughtAt"));
        assertEquals("Flea market", report.getString("boughtAtOther"));
        assertEquals("Cork smells of glue", report.getString("comment"));
        // The image is posted as base64 JPEG; decoding it back at 40x30 proves that the file the
        // camera wrote is what was sent.
        byte[] jpeg = Base64.decode(report.getString("image"), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(sent);
        assertEquals(40, sent.getWidth());
        assertEquals(30, sent.getHeight());
    }

    @Test
    public void aMissingRequiredFieldSendsNothing() throws Exception {
        NonAuthenticFragment form = openFromToolbar();
        // the name is empty on a new form
        send();
        assertEquals("Please fill in the required fields", app.lastToast());

        form.nameEdit.setText("Château Inconnu");
        form.placeSpinner.setSelection(7);
        app.idle();
        send(); // other place chosen, but not named
        assertEquals("Please fill in the required fields", app.lastToast());

        // Back to a listed place, then the UID is emptied, which must block sending too.
        form.placeSpinner.setSelection(0);
        form.uidInput.setText("");
        app.idle();
        send();
        assertEquals("Please fill in the required fields", app.lastToast());
        form.uidInput.setText(UNKNOWN);
        form.countryEdit.setText("");
        send();
        assertEquals("Please fill in the required fields", app.lastToast());
        // The sleep and idle give any request that might have left time to reach the backend
        // before the test checks that none did.
        Thread.sleep(300);
        app.idle();
        assertEquals(0, Backend.reports().length());
        // The form stays on screen after each refusal.
        assertTrue(form.isResumed());

        // with them filled, a report without photo goes out as wine bought at the chosen place
        form.countryEdit.setText("France");
        send();
        app.waitFor(() -> Backend.reports().length() == 1);
        JSONObject report = Backend.reports().getJSONObject(0);
        assertEquals("wine", report.getString("productType"));
        assertEquals("wine_shop", report.getString("boughtAt"));
        // With no photo and a listed place chosen, neither the image key nor boughtAtOther appears
        // in the report.
        assertTrue(!report.has("image") && !report.has("boughtAtOther"));
    }

    @Test
    public void aReplyAfterLeavingTheFormIsIgnored() {
        NonAuthenticFragment form = openFromToolbar();
        form.nameEdit.setText("Château Inconnu");
        // The held tasks keep the request from running while back is pressed. Releasing them lets
        // the report go out with the form already gone, and the test passes only if the late reply
        // neither crashes nor changes the page shown.
        List<Runnable> held = app.holdTasks();
        send();
        main.onBackPressed();
        app.idle();
        app.release(held); // the report goes out, its reply comes after the form is gone
        assertEquals(1, Backend.reports().length());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof IdentificationFragment);
    }
}
