package fr.velvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public AppRule app = new AppRule();

    @Test
    public void registersTheDeviceThenOpensTheMainScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        app.waitFor(start::isFinishing);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String token = app.settings().getString("deviceToken", "");
        assertFalse(token.isEmpty());
        org.json.JSONArray devices = Backend.devices();
        // The stored token must match the newest backend device, which ties the setting to that
        // registration.
        assertEquals(token, devices.getJSONObject(devices.length() - 1).getString("token"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getFragmentManager().findFragmentByTag("identification") != null);
    }

    @Test
    public void leavingTheSplashBeforeItsEndOpensNothing() {
        // A token is stored first, so no registration runs and only the splash's timer could open
        // a screen.
        app.settings().edit().putString("deviceToken", AppRule.DEVICE_TOKEN).commit();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Torn down at 1 s, then idled past 3.1 s, so the pending step would have fired had it
        // been kept.
        start.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }
}
