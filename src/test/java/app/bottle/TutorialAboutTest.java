/*
 * Checks the tutorial and about-us pages by reaching them through the real drawer: AppRule
 * launches the main screen and MainActivityTest.drawer taps the item. The tutorial test walks
 * forward and back through three steps, and step checks each step's text, image resource and the
 * visibility of the two arrow buttons. The about-us test checks the fixed content and the header
 * slider. It then calls link for every social entry, which opens the in-app browser and goes back
 * each time. Both helpers read the main field, so a test must call launchMain before using them.
 */
package app.bottle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.velvaren.app.AppRule;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.MainActivityTest;
import fr.velvaren.app.R;

/** Issue 11: the tutorial and the about us page, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TutorialAboutTest {

    @Rule
    public AppRule app = new AppRule();

    /**
     * Set at the start of each test; step and link look up views through it, so they fail if it is
     * unset.
     */
    private MainActivity main;

    @Test
    public void tutorialMovesBetweenItsThreeStepsAndHidesTheButtonsAtTheEnds() {
        main = app.launchMain();
        MainActivityTest.drawer(app, main, R.id.nav_tutorial);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof TutorialFragment);
        assertEquals(" Tutorial", main.getSupportActionBar().getTitle().toString());
        // Fetched once and clicked at every step, while step looks both buttons up again for its
        // checks.
        View prev = main.findViewById(R.id.imageButtonPrev), next = main.findViewById(R.id.imageButtonNext);

        // At either end the unusable arrow is INVISIBLE, not GONE, so the other arrow keeps its
        // place in the layout.
        step(R.string.tuto_activate_nfc, R.drawable.tutorial_nfc, View.INVISIBLE, View.VISIBLE);
        next.performClick();
        step(R.string.tuto_scan, R.drawable.tutorial_scan, View.VISIBLE, View.VISIBLE);
        next.performClick();
        step(R.string.tuto_infos_bottle, R.drawable.tutorial_info, View.VISIBLE, View.INVISIBLE);
        prev.performClick();
        // Going back must restore exactly the middle step's text, image and both arrows, not only
        // the index.
        step(R.string.tuto_scan, R.drawable.tutorial_scan, View.VISIBLE, View.VISIBLE);
        prev.performClick();
        step(R.string.tuto_activate_nfc, R.drawable.tutorial_nfc, View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void aboutUsShowsTheAddressAndHeaderAndOpensEachLinkInTheAppBrowser() {
        main = app.launchMain();
        // a phone without the LinkedIn and Twitter apps: nothing answers their own link schemes
        shadowOf(main.getApplication()).checkActivities(true);
        MainActivityTest.drawer(app, main, R.id.nav_about_us);
        AboutUsFragment page = (AboutUsFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals(" About us", main.getSupportActionBar().getTitle().toString());
        assertEquals("Velvaren\n12 rue des Vignes\n33000 Bordeaux\nFrance",
                ((TextView) main.findViewById(R.id.textViewAddress)).getText().toString());
        // A DefaultSliderView as current slider and a hidden indicator mean the header is a single
        // image with nothing to page through.
        assertTrue(page.slider.getCurrentSlider() instanceof DefaultSliderView);
        assertEquals(View.INVISIBLE, page.slider.getPagerIndicator().getVisibility());
        ImageView header = (ImageView) page.slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image);
        // The header image loads asynchronously; waitFor runs the looper in 100 ms steps until a
        // drawable is set, or fails after 300 rounds.
        app.waitFor(() -> header.getDrawable() != null);

        // Every call must end back on about us, because the next call looks its views up on that
        // page.
        link(R.id.textViewWebsite, R.id.imageButtonWebsite, "https://www.examplecompany.example", R.drawable.title_website, "Website");
        link(R.id.textViewLinkedIn, R.id.imageButtonLinkedIn, "https://linkedin.com/company/examplecompany", R.drawable.title_linkedin, "LinkedIn");
        link(R.id.textViewFacebook, R.id.imageButtonFacebook, "https://www.facebook.com/examplecompanyhq/", R.drawable.title_facebook, "Facebook");
        link(R.id.textViewInstagram, R.id.imageButtonInstagram, "https://www.instagram.com/examplecompanyteam/", R.drawable.title_instagram, "Instagram");
        link(R.id.textViewTwitter, R.id.imageButtonTwitter, "https://twitter.com/examplecompanyhq", R.drawable.title_twitter, "Twitter");
    }

    private void step(int text, int image, int prev, int next) {
        assertEquals(main.getString(text), ((TextView) main.findViewById(R.id.textViewTutorial)).getText().toString());
        // getCreatedFromResId gives the resource id the drawable was built from, so this compares
        // resource ids, not pixels.
        assertEquals(image, shadowOf(((ImageView) main.findViewById(R.id.imageViewTutorial)).getDrawable()).getCreatedFromResId());
        assertEquals(prev, main.findViewById(R.id.imageButtonPrev).getVisibility());
        assertEquals(next, main.findViewById(R.id.imageButtonNext).getVisibility());
    }

    /** The link's text and its button each open the in-app browser on url; back returns to about us. */
    private void link(int text, int button, String url, int icon, String title) {
        // The text and the button are checked separately, so both must lead to the same url, title
        // and icon.
        for (int view : new int[]{text, button}) {
            main.findViewById(view).performClick();
            app.idle();
            assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof WebsiteFragment);
            // The url is read from the WebView's shadow, which records the last load, so no
            // network is needed.
            assertEquals(url, shadowOf(((WebsiteFragment) main.getFragmentManager().findFragmentById(R.id.frame_container)).webView)
                    .getLastLoadedUrl());
            // Page titles carry a leading space, as the other title checks also expect.
            assertEquals(" " + title, main.getSupportActionBar().getTitle().toString());
            Drawable shown = ((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon();
            assertEquals(icon, shadowOf(shown).getCreatedFromResId());
            // Under the DeviceBack shadow this pops the page back stack instead of finishing the
            // activity.
            main.onBackPressed();
            app.idle();
            assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof AboutUsFragment);
            assertEquals(" About us", main.getSupportActionBar().getTitle().toString());
        }
    }
}
