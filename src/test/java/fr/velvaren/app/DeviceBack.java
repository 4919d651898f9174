/*
 * Makes back under Robolectric behave as on a device. The onBackPressed shadow uses the reflector
 * to call Activity's real method on realActivity, which pops the framework fragment back stack
 * before it would finish. Tests such as TutorialAboutTest.link rely on this when they press back.
 */
package fr.velvaren.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Back as on a device: Robolectric's ShadowActivity.onBackPressed only finishes the activity,
 * while Activity.onBackPressed first pops the page (framework fragment) back stack. Registered for
 * every test in robolectric.properties.
 */
@Implements(Activity.class)
public class DeviceBack extends ShadowActivity {

    @Implementation
    protected void onBackPressed() {
        // A @Direct call skips shadows, so it runs the framework body instead of calling this
        // method again.
        reflector(Back.class, realActivity).onBackPressed();
    }

    /**
     * Exists only to give the reflector a typed handle on Activity's own onBackPressed.
     */
    @ForType(Activity.class)
    interface Back {
        @Direct
        void onBackPressed();
    }
}
