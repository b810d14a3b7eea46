/*
 * Feeds simulated GPS fixes to LocationService with the main menu open and checks what each stage
 * of a shift does with them. While a driver is logged in, fixes update the user record, the
 * distance shown and a local location broadcast, and ten minutes of standing logs the driver out.
 * Moving afterwards with nobody logged in raises the NoLogMoving warning only once. After the
 * service is destroyed, fixes stop reaching the app.
 */
package com.caldaro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.NoLogMoving;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Instrumenting these packages makes their clock reads follow the shadow clock that fix moves
 * forward.
 */
@Config(instrumentedPackages = {"com.caldaro.service", "com.caldaro.datalogging.utils"})
public class LocationServiceTest extends AppHarness {

    // Advances the shadow clock by secondsLater first, so the fix is stamped with the new wall and
    // elapsed times, then delivers it through the location manager and runs queued work.
    private void fix(double lat, float speed, long secondsLater) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(115.85);
        loc.setSpeed(speed);
        loc.setAccuracy(5);
        loc.setTime(ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
    }

    @Test
    public void fixesFeedTheTripThenIdleLogoutThenMovingWithoutLogin() throws Exception {
        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create().startCommand(0, 1);
        startServices();

        fix(-31.80, 10, 0);
        fix(-31.81, 10, 61);
        // This is the clock when the second fix arrived; the third comes only 5 seconds later.
        long logged = ShadowSystem.currentTimeMillis();
        fix(-31.82, 10, 5);
        // The record still holds the second fix: it was written 61 seconds after the first, but
        // the third, 5 seconds later, did not replace it.
        assertEquals(-31.81, (Double) read("users/u1001/currentLat"), 1e-9);
        assertEquals(115.85, (Double) read("users/u1001/currentLng"), 1e-9);
        assertEquals(logged, ((Number) read("users/u1001/lastUpdatetime")).longValue());
        // The fixes step 0.01° of latitude twice, and at about 1.11 km each that sums to the 2.217
        // shown.
        assertEquals("2.217", ((TextView) menu.findViewById(R.id.txt_distance_travelled)).getText().toString());
        int broadcasts = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Counts only broadcasts with the update action, a location extra and this app as the
            // target package; one per fix gives 3.
            broadcasts += LocationService.BROADCAST_LOCATION_UPDATED.equals(i.getAction()) && i.hasExtra("location")
                    && app.getPackageName().equals(i.getPackage()) ? 1 : 0;
        }
        assertEquals(3, broadcasts);

        // The first fix with speed 0 starts the standing time: 599 seconds later the driver is
        // still logged in, and the fix at 600 seconds logs them out.
        fix(-31.82, 0, 61);
        fix(-31.82, 0, 599);
        assertEquals(Utils.getCurrentUser().getuID(), "u1001");
        fix(-31.82, 0, 1);
        assertEquals("You have been logged out due to inactivity", ShadowToast.getTextOfLatestToast());
        assertNull(Utils.getCurrentUser());
        startNext(LoginActivity.class);
        startServices();
        // Fixes are logged with five decimals, so the second fix appears as -31.81000 in a line
        // starting with GPS.
        assertTrue(waitForLine(",-31.81000,").startsWith("GPS,"));

        // Gives every data source media info so the shadow player can load the warning's sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        fix(-31.82, 3, 1);
        NoLogMoving warning = startNext(NoLogMoving.class);
        MediaPlayer beep = ReflectionHelpers.getField(warning, "mediaPlayer");
        assertTrue(beep.isPlaying() && beep.isLooping());
        startServices();
        waitForLine("NoGPSMove,");
        // A second moving fix while the warning is up starts nothing further.
        fix(-31.83, 3, 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the service is gone, fixes no longer reach it.
        service.destroy();
        fix(-31.84, 3, 1);
        // The destroyed service ignores the -31.84 fix, so the last location stays at the one
        // before.
        assertEquals(-31.83, Utils.getLastLocation().getLatitude(), 1e-9);
    }
}
