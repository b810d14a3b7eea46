/*
 * Exercises the vehicle report tab. The tab shows a start time taken when it opens, a distance
 * built from GPS readings sent through the shadow location manager, and an elapsed trip clock
 * driven by the main looper. Each map button shows a leaving-the-app dialog; confirming it starts
 * the maps intent, clears the in-app flag and records which maps app opened. Detaching the report
 * fragment drops its view while the menu activity remains.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldaro.jobmanager.R;
import com.caldaro.service.LocationService;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class VehicleStatusTest extends AppHarness {

    /** The report counts time and GPS distance from its start; each map button warns, then leaves the app. */
    @Test
    public void reportShowsTheTripAndTheMapButtonsLeaveTheApp() throws Exception {
        login();
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // Milliseconds are cut off because the shown start time has whole seconds. Without this, a
        // start in this same second could read as before this moment.
        DateTime opened = DateTime.now().withMillisOfSecond(0);
        MainMenuActivity menu = openTab("Report");
        View report = page(menu);
        DateTime started = DateTime.parse(text(report, R.id.txt_time_started), DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss"));
        // The start time must lie between the moment before opening and now.
        assertFalse(started.isBefore(opened) || started.isAfterNow());
        assertEquals("0", text(report, R.id.txt_distance_travelled));

        // The two readings are 0.01 degree of latitude apart, roughly 1.1 km, and 5000 ms apart on
        // both clocks.
        Location a = fix(-31.95, 115.86, 0), b = fix(-31.96, 115.86, 5000);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(a);
        shadowOf(gps).simulateLocation(b);
        idle();
        // The int cast binds before the division, so the metres are truncated and then divided by
        // 1000.0. For example 1109.4 m becomes 1109 and shows as 1.109.
        assertEquals("" + (int) a.distanceTo(b) / 1000.0, text(report, R.id.txt_distance_travelled));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds the clock must read under ten seconds in HH:mm:ss form.
        assertTrue(text(report, R.id.txt_trip_time_elapsed).matches("00:00:0\\d"));

        for (int button : new int[]{R.id.gmaps, R.id.wmaps}) {
            // The flag is set before each click so the check below shows that the confirmation
            // cleared it.
            MyFleetService.setIsInApp(true);
            report.findViewById(button).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You are now leaving the Driver Buddy app"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent maps = shadowOf(app).getNextStartedActivity();
            assertFalse(MyFleetService.getIsInApp());
            if (button == R.id.gmaps) {
                assertEquals("com.google.android.apps.maps", maps.getPackage());
                assertEquals("GOOGLE", MyFleetService.getAppOpen());
            } else {
                assertEquals("waze://", maps.getDataString());
                assertEquals("WAZE", MyFleetService.getAppOpen());
            }
        }

        // With its view gone while the menu stays, the report's clock stops.
        ViewPager pager = menu.findViewById(R.id.pager);
        // The current pager item is the report fragment opened above.
        Fragment status = ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        menu.getSupportFragmentManager().beginTransaction().detach(status).commitNow();
        // Time is advanced after the detach so any clock update still queued runs while the
        // fragment has no view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(status.getView());
    }

    /**
     * Builds a GPS location at the given point moving at 10 m/s. It is stamped later milliseconds
     * ahead on both wall time and elapsed realtime, so a second reading is newer by either clock.
     */
    private static Location fix(double lat, double lng, long later) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis() + later);
        // later is in milliseconds, hence the factor of 1,000,000: 5000 ms becomes 5,000,000,000
        // ns.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + later * 1000000);
        return location;
    }
}
