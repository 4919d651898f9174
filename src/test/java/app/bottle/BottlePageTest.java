/*
 * Robolectric tests that drive MainActivity through AppRule: a tag UID is scanned on the
 * identification page, the bottle page opens, and each test taps that page's rows to open its
 * sub-pages. The tests check the toolbar title and icon resource, the HTML loaded in web views,
 * files stored under the app's files directory, started intents and toasts. The helpers share the
 * main field, which the first scanBottle launches and later scans in the same test reuse. Tests
 * therefore call back() to return to the bottle or identification page before the next tap or
 * scan. The tap and page helpers both read whatever fragment currently fills frame_container, and
 * native graphics mode lets the tests inspect real drawables and decoded bitmaps.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import app.bottle.store.Producer;
import app.bottle.store.ProducerDao;
import backend.Backend;
import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

/** Issue 5: the bottle page and every page it opens, each reached by tapping the page's rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BottlePageTest {
    /**
     * Supplies the launching, scanning, waiting and idling that every helper below relies on.
     */
    @Rule public AppRule app = new AppRule();

    /**
     * The bottle with the fullest page: every row except comments shows for it, as
     * rowsFollowTheBottleType checks.
     */
    private static final String FULL = "E004010000000001"; // profile 5, type "wid", producer 7
    /**
     * Stays null until the first scanBottle of a test, then holds that test's single activity.
     */
    private MainActivity main;

    /** Scans a bottle on the identification page and waits for its page. */
    private BottleFragment scanBottle(String uid) {
        // Launching only once lets a test scan several bottles in a row on the same activity, each
        // from the identification page it went back to.
        if (main == null) {
            main = app.launchMain();
        }
        app.scan(main, uid);
        // Waiting for the resumed state, and not just for the tag, means the fragment's view and
        // title are already set up when the caller reads them.
        app.waitFor(() -> main.getFragmentManager().findFragmentByTag("bottle") != null
                && main.getFragmentManager().findFragmentByTag("bottle").isResumed());
        // Runs the tasks queued by the resume so the page's content is filled before it is
        // returned; the cast assumes the tagged fragment is the one in frame_container.
        app.idle();
        return (BottleFragment) page();
    }

    private Fragment page() {
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Returns the fragment shown after the click, which callers cast to the sub-page they expect.
     */
    private Fragment tap(int rowId) {
        View row = page().getView().findViewById(rowId);
        // performClick would still fire the listener of a hidden row, so checking visibility first
        // makes the test fail on a row the page should show but hides.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        app.idle();
        return page();
    }

    private void back() {
        main.onBackPressed();
        app.idle();
    }

    private String title() {
        // Trimmed so that padding around the title does not affect the comparisons.
        return main.getSupportActionBar().getTitle().toString().trim();
    }

    private int toolbarIconRes() {
        Drawable icon = ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon();
        // The shadow reports which drawable resource the navigation icon was created from, so
        // tests compare it with R.drawable ids rather than with drawable objects.
        return shadowOf(icon).getCreatedFromResId();
    }

    private static String html(WebView view) {
        // Only pages loaded with loadDataWithBaseURL appear here; pages opened by URL are read
        // with getLastLoadedUrl instead.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static File files(String path) {
        // Resolves a path relative to the app's files directory, where a scan stores a producer's
        // images, PDFs and maps.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    /** Whether a slide of the slider shows its image (the slider loads them in the background). */
    private static boolean showsSlide(View view) {
        // Depth-first search: a slider image view answers for itself, any other view is searched
        // through its children, and the first image with a drawable ends the search.
        if (view.getId() == com.daimajia.slider.library.R.id.daimajia_slider_image) {
            return ((ImageView) view).getDrawable() != null;
        }
        // The instanceof test in the loop condition stops the loop at leaf views before any
        // ViewGroup cast is tried.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSlide(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void touchUp(View view) {
        // A lone ACTION_UP at (5, 5) with no preceding down event; the attributes web view toggles
        // between its collapsed and expanded box on it, as the first test shows.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void pageShowsTitleLabelInfoAndAttributesBox() throws Exception {
        // For FULL the page shows its title, the bottle icon, a label image and seven lines of
        // infos, with the status line hidden.
        BottleFragment bottle = scanBottle(FULL);
        View view = bottle.getView();

        assertEquals("Château Velvaren 2015", title());
        assertEquals(R.drawable.icon_bottle, toolbarIconRes());
        assertNotNull(((ImageView) view.findViewById(R.id.imageViewLabel)).getDrawable());
        String infos = ((TextView) view.findViewById(R.id.textViewInfos)).getText().toString();
        assertEquals("Château Velvaren\nChâteau Velvaren\nSaint-Émilion Grand Cru\nLes Graves\nGrand Cru Classé\n"
                + "2015 - 75 cl - 13.5° - Red\nBordeaux", infos);
        assertEquals(View.GONE, view.findViewById(R.id.textViewStatus).getVisibility());

        // Collapsed, the attributes box offers "See more" and hides the lot number; one touch
        // expands it to list the lot, the UID and the other attributes, and a second touch
        // collapses it again.
        WebView attributes = view.findViewById(R.id.webViewAttributes);
        assertEquals(View.VISIBLE, view.findViewById(R.id.linearLayoutAttributes).getVisibility());
        assertTrue(html(attributes).contains("See more"));
        assertFalse(html(attributes).contains("L15-042"));
        touchUp(attributes);
        String open = html(attributes);
        assertTrue(open, open.contains("See less"));
        for (String shown : new String[]{"Lot number L15-042", FULL, "3760000000017", "CRD", "France", "2021-03-15"}) {
            assertTrue(shown + " in " + open, open.contains(shown));
        }
        touchUp(attributes);
        assertTrue(html(attributes).contains("See more"));
    }

    @Test
    public void statusLineShowsTheBottleStatus() {
        // Each case pairs a UID with the status text its page must show, always in red.
        String[][] cases = {{"E004010000000006", "Consumed"}, {"E004010000000002", "In the cellar"},
                {"E004010000000007", "Counterfeit bottle"}};
        for (String[] c : cases) {
            TextView status = scanBottle(c[0]).getView().findViewById(R.id.textViewStatus);
            assertEquals(c[0], View.VISIBLE, status.getVisibility());
            assertEquals(c[1], status.getText().toString());
            assertEquals(main.getColor(R.color.colorRed), status.getCurrentTextColor());
            // Going back from a bottle page lands on the identification page, from which the next
            // case is scanned.
            back();
            assertTrue(page() instanceof IdentificationFragment);
        }
    }

    @Test
    public void stolenLotShowsTheNoticeWhoseOkGoesBack() {
        // This bottle's stolen lot opens a notice over its page while the status line stays
        // hidden, and the notice's OK button leaves for the identification page.
        BottleFragment bottle = scanBottle("E002230000000004");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertTrue(shadowOf(notice).getMessage().toString().contains("stolen on 23/09/2019"));
        assertEquals(View.GONE, bottle.getView().findViewById(R.id.textViewStatus).getVisibility());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertTrue(page() instanceof IdentificationFragment);

        // the other bottles of producer 14 or with another status show no notice
        ShadowAlertDialog.reset();
        // Scanning FULL from the identification page reached by OK must record no new dialog,
        // since the record was just cleared.
        scanBottle(FULL);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rowsFollowTheBottleType() throws Exception {
        // The full set of rows; every one is checked for each bottle, so any row missing from a
        // case's expected list must be GONE.
        int[] rows = {R.id.linearLayoutVineyard, R.id.linearLayoutVisual, R.id.linearLayoutWineSheet, R.id.linearLayoutTracking,
                R.id.linearLayoutCartography, R.id.linearLayoutComments, R.id.linearLayoutPairing, R.id.linearLayoutOfficialDocs,
                R.id.linearLayoutMoreInfo, R.id.linearLayoutRedirect, R.id.linearLayoutHistory, R.id.linearLayoutVine,
                R.id.linearLayoutWinemaking};
        // "wid": every row whose content the profile has; "simple-website": the redirect row too;
        // "simple": vineyard and labels only
        Object[][] cases = {
                {FULL, Arrays.asList(R.id.linearLayoutVineyard, R.id.linearLayoutVisual, R.id.linearLayoutWineSheet,
                        R.id.linearLayoutTracking, R.id.linearLayoutCartography, R.id.linearLayoutPairing,
                        R.id.linearLayoutOfficialDocs, R.id.linearLayoutMoreInfo, R.id.linearLayoutRedirect,
                        R.id.linearLayoutHistory, R.id.linearLayoutVine, R.id.linearLayoutWinemaking)},
                {"E0163C0000000003", Arrays.asList(R.id.linearLayoutVineyard, R.id.linearLayoutVisual, R.id.linearLayoutRedirect)},
                {"E002230000000004", Arrays.asList(R.id.linearLayoutVineyard, R.id.linearLayoutVisual)}};
        for (Object[] c : cases) {
            View view = scanBottle((String) c[0]).getView();
            List<?> shown = (List<?>) c[1];
            for (int row : rows) {
                // The message names the UID and the row's resource name, so a failure points at
                // both.
                assertEquals(c[0] + " " + main.getResources().getResourceEntryName(row), shown.contains(row) ? View.VISIBLE : View.GONE,
                        view.findViewById(row).getVisibility());
            }
            // Clears recorded dialogs, such as the stolen-lot notice the third bottle shows,
            // before leaving its page.
            ShadowAlertDialog.reset();
            back();
        }
    }

    @Test
    public void sectionRowsOpenTheirHtmlPage() throws Exception {
        scanBottle(FULL);
        // Each entry is a row, the title and toolbar icon of the page it opens, and an HTML
        // fragment that page must contain.
        Object[][] sections = {
                {R.id.linearLayoutPairing, "Food pairing", R.drawable.icon_glass, "<p>Lamb, game.</p>"},
                {R.id.linearLayoutMoreInfo, "More info", R.drawable.icon_info, "<p>Aged 18 months in oak barrels.</p>"},
                {R.id.linearLayoutHistory, "History", R.drawable.icon_history, "<p>The chateau dates from 1890.</p>"},
                {R.id.linearLayoutVine, "The vine", R.drawable.icon_vine, "<p>Merlot 80%, cabernet franc 20%.</p>"},
                {R.id.linearLayoutWinemaking, "Winemaking", R.drawable.icon_winemaking, "<p>Hand harvested.</p>"}};
        for (Object[] s : sections) {
            BottleInfoFragment info = (BottleInfoFragment) tap((Integer) s[0]);
            assertEquals(s[1], title());
            assertEquals(s[1].toString(), (int) (Integer) s[2], toolbarIconRes());
            // The section's HTML is wrapped in an html and body document before it is loaded.
            assertTrue(html(info.webView).contains("<html><body>"));
            assertTrue(html(info.webView).contains((String) s[3]));
            // After each section the bottle page must come back with its own title, so the next
            // row is tapped on it.
            back();
            assertTrue(page() instanceof BottleFragment);
            assertEquals("Château Velvaren 2015", title());
        }
    }

    @Test
    public void wineSheetAndOfficialDocsOpenThePdfOrShowTheError() {
        scanBottle(FULL);
        // Starts the toast count at zero so the asserts below see only toasts from these taps.
        ShadowToast.reset();
        BottleDocsFragment sheet = (BottleDocsFragment) tap(R.id.linearLayoutWineSheet);
        assertEquals("Wine sheet", title());
        assertEquals(R.drawable.icon_notepad, toolbarIconRes());
        // The PDF paths sit under producer 7's pdf folder and are named after profile 5; the
        // non-empty sheet shows it was downloaded during the scan.
        assertEquals(files("producer/7/pdf/fiche-5-en.pdf").getAbsolutePath(), sheet.pdfPath);
        assertTrue(new File(sheet.pdfPath).length() > 0);
        assertEquals(0, ShadowToast.shownToastCount());
        back();

        BottleDocsFragment docs = (BottleDocsFragment) tap(R.id.linearLayoutOfficialDocs);
        assertEquals("Official documents", title());
        assertEquals(R.drawable.icon_docs, toolbarIconRes());
        assertEquals(files("producer/7/pdf/certificat-5.pdf").getAbsolutePath(), docs.pdfPath);
        assertEquals(0, ShadowToast.shownToastCount());
        back();

        // Deleting the certificate, which must exist, makes the same tap show the not-found toast
        // instead of a document.
        assertTrue(files("producer/7/pdf/certificat-5.pdf").delete());
        tap(R.id.linearLayoutOfficialDocs);
        assertEquals("Document not found", app.lastToast());
    }

    @Test
    public void labelsAndCartographyPageTheirImages() throws Exception {
        scanBottle(FULL);
        // The labels pager shows the label and then the bottle image; WidApplication.cacheFiles
        // holds exactly the files of the pager that is open.
        ViewPagerFragment labels = (ViewPagerFragment) tap(R.id.linearLayoutVisual);
        assertEquals("Labels", title());
        assertEquals(R.drawable.icon_visual, toolbarIconRes());
        assertEquals(Arrays.asList(files("producer/7/images/label-5.jpg"), files("producer/7/images/bottle-5.png")),
                WidApplication.cacheFiles);
        assertEquals(2, labels.viewPager.getAdapter().getCount());
        ImageView first = labels.viewPager.getChildAt(0).findViewById(R.id.imageView);
        assertNotNull(first.getDrawable());
        back();

        ViewPagerFragment maps = (ViewPagerFragment) tap(R.id.linearLayoutCartography);
        assertEquals("Cartography", title());
        assertEquals(R.drawable.icon_cartography, toolbarIconRes());
        // Opening the cartography replaces that list rather than appending to it, since only the
        // two maps are expected.
        assertEquals(Arrays.asList(files("producer/7/cartography/carto-5-1.png"), files("producer/7/cartography/carto-5-2.png")),
                WidApplication.cacheFiles);
        assertEquals(2, maps.viewPager.getAdapter().getCount());
        // One tab per map.
        assertEquals(2, maps.tabLayout.getTabCount());
    }

    @Test
    public void producerPageShowsSliderAddressPresentationAndContactRows() throws Exception {
        scanBottle(FULL);
        VineyardFragment producer = (VineyardFragment) tap(R.id.linearLayoutVineyard);
        SliderLayout slider = producer.sliderImages;
        // Waits until a slide shows its image, since an earlier read could see an empty slider.
        app.waitFor(() -> showsSlide(slider));
        assertEquals("The estate", title());
        assertEquals(R.drawable.action_wine, toolbarIconRes());
        assertEquals(View.VISIBLE, producer.sliderImages.getVisibility());
        // The indicator's two children match the producer's two slide images.
        assertEquals(2, producer.sliderImages.getPagerIndicator().getChildCount());
        assertEquals("Château Velvaren\n1 route des Graves\n33330 Saint-Émilion - France", producer.addressText.getText().toString());
        assertTrue(html(producer.presentationView).contains("Family estate since 1890"));
        // Location, contact, website and phone rows all show for this producer.
        for (View row : new View[]{producer.locationLayout, producer.contactLayout, producer.websiteLayout, producer.phoneLayout}) {
            assertEquals(View.VISIBLE, row.getVisibility());
        }

        // the map row opens the location page
        producer.locationText.performClick();
        app.idle();
        LocationFragment location = (LocationFragment) page();
        assertEquals("Location", title());
        assertEquals(R.drawable.icon_location, toolbarIconRes());
        // Only the start of the maps URL is compared.
        assertTrue(shadowOf(location.webView).getLastLoadedUrl().startsWith("https://www.google.com/maps?q=44.89"));
        back();

        // the website row opens the in-app browser on the producer's site
        producer = (VineyardFragment) page();
        producer.websiteButton.performClick();
        app.idle();
        WebsiteFragment site = (WebsiteFragment) page();
        assertEquals("Website", title());
        assertEquals(R.drawable.title_website, toolbarIconRes());
        assertEquals("https://www.velvaren.example", shadowOf(site.webView).getLastLoadedUrl());
        back();

        // e-mail and phone start their intents
        producer = (VineyardFragment) page();
        producer.contactText.performClick();
        // E-mail goes through a chooser wrapping a SENDTO intent with a mailto address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@velvaren.example", mail.getData().getSchemeSpecificPart());

        producer.phoneButton.performClick();
        // With the permission granted, the phone button starts the call directly.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:557000000", call.getData().toString());

        // without the permission the phone row asks for it and calls no one
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE denied, tapping the phone text starts only the permission request, which
        // Robolectric records as a started activity, and no call intent follows it.
        producer.phoneText.performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unreadableProducerImageResetsItsDateSoTheNextScanFetchesItAgain() throws Exception {
        scanBottle(FULL);
        File image = files("producer/7/images/velvaren-vignes.png");
        // Overwriting the stored producer image with text leaves a file that cannot be decoded as
        // an image.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("not an image".getBytes());
        }
        VineyardFragment producer = (VineyardFragment) tap(R.id.linearLayoutVineyard);
        // The slider still shows despite the unreadable file.
        assertEquals(View.VISIBLE, producer.sliderImages.getVisibility());
        ProducerDao dao = new ProducerDao(main);
        dao.open();
        Producer stored = dao.findProducer(7);
        dao.helper.close();
        // getYear counts from 1900, so adding 1900 and taking 1970 away gives 0 only for a date in
        // 1970: the unreadable image set the producer's update date back to the epoch year, which
        // lets the next scan fetch it again, as the lines below check.
        assertEquals(0, stored.dateUpdated.getYear() + 1900 - 1970);

        // Two backs: from the producer page, then from the bottle page, leaving the identification
        // page for the rescan.
        back();
        back();
        scanBottle(FULL);
        producer = (VineyardFragment) tap(R.id.linearLayoutVineyard);
        // After the rescan the image file decodes again and the slider is back to two slides.
        assertNotNull(android.graphics.BitmapFactory.decodeFile(image.getAbsolutePath()));
        assertEquals(2, producer.sliderImages.getPagerIndicator().getChildCount());
    }

    @Test
    public void redirectRowOpensTheBottleSite() {
        scanBottle(FULL);
        WebsiteFragment site = (WebsiteFragment) tap(R.id.linearLayoutRedirect);
        // FULL's redirect row opens the bottle's own address on the website page.
        assertEquals("https://www.velvaren.example/en", shadowOf(site.webView).getLastLoadedUrl());
        assertEquals("Website", title());
        // Two backs to reach the identification page before the next scan.
        back();
        back();
        // a "simple-website" bottle opens its own site
        scanBottle("E0163C0000000003");
        site = (WebsiteFragment) tap(R.id.linearLayoutRedirect);
        assertEquals("https://www.velvaren.example/blanc", shadowOf(site.webView).getLastLoadedUrl());
    }

    @Test
    public void itineraryListsTheRecordedScansAndNeedsTheNetwork() throws Exception {
        scanBottle(FULL);
        TrackingFragment tracking = (TrackingFragment) tap(R.id.linearLayoutTracking);
        // The itinerary count arrives asynchronously, so the test waits for the title to carry it.
        app.waitFor(() -> title().startsWith("Itinerary ("));
        assertEquals("Itinerary (4)", title());
        // The web view is read through a static field of TrackingFragment.
        String page = html(TrackingFragment.webView);
        // Each place must occur after the previous one, so the scans are listed in this order;
        // starting at -1, the first place only needs to be present, and a missing place fails
        // because indexOf then gives -1.
        int at = -1;
        for (String place : new String[]{"Saint-Émilion, France", "Paris, France", "London, United Kingdom", "Bordeaux, France"}) {
            assertTrue(place, page.indexOf(place) > at);
            at = page.indexOf(place);
        }
        assertTrue(page.contains("15/03/2021"));
        back();

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, the tracking row shows a toast and the bottle page stays in
        // place.
        shadowOf(cm).setActiveNetworkInfo(null);
        page().getView().findViewById(R.id.linearLayoutTracking).performClick();
        app.idle();
        assertEquals("No internet connection", app.lastToast());
        assertTrue(page() instanceof BottleFragment);
    }

    @Test
    public void itineraryErrorReplyShowsNoVisit() {
        scanBottle(FULL);
        // A 500 reply for the itinerary still opens the page, with a count of zero.
        Backend.fail("/api/bottle/itinerary/", 500);
        tap(R.id.linearLayoutTracking);
        app.waitFor(() -> title().startsWith("Itinerary ("));
        assertEquals("Itinerary (0)", title());
    }
}
