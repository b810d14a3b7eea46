/*
 * Drives a location through the hazard warning service by sending the broadcast that
 * LocationService sends, and checks which HazardActivity starts. The first test covers a confirm
 * hazard: its screen opens once inside its box, closes on leaving it, and needs Confirm on
 * re-entry. It also covers a timed hazard that closes after its period. The other tests cover a
 * HazardActivity started with no hazard, a hazard box that spans longitude 0, and services whose
 * download fails after an earlier one succeeded. The drive helper and showsTheSchoolCrossing are
 * shared by these steps.
 */
package com.caldaro.hazardwarning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.hazardwarning.activity.HazardActivity;
import com.caldaro.hazardwarning.model.Hazard;
import com.caldaro.hazardwarning.service.HazardWarningService;
import com.caldaro.jobmanager.R;
import com.caldaro.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

public class HazardWarningTest extends AppHarness {

    @Test
    public void enteringAHazardBoxShowsItsWarningOnceUntilLeftConfirmedOrTimedOut() throws Exception {
        login();
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        startService(HazardWarningService.class);

        // Driving into the school crossing's box (the download may still be on its way).
        waitFor(() -> {
            drive(-31.9453125, 115.8671875);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        HazardActivity school = startNext(HazardActivity.class);
        assertEquals("School crossing", text(school, R.id.title));
        assertEquals("Depot Road", text(school, R.id.location));
        assertEquals("Children crossing. Slow down to 40 km/h.", text(school, R.id.text));
        assertEquals(R.drawable.hazard, shadowOf(((ImageView) school.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, school.findViewById(R.id.confirm).getVisibility());
        // A second update inside the same box must not start another screen.
        drive(-31.9453125, 115.8671875);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Leaving the box closes it; back inside, it waits for Confirm.
        drive(-31.9, 115.8);
        assertTrue(school.isFinishing());
        drive(-31.9453125, 115.8671875);
        HazardActivity again = startNext(HazardActivity.class);
        again.findViewById(R.id.confirm).performClick();
        assertTrue(again.isFinishing());

        // The roadworks, timed, show their hours and close after their period.
        drive(-31.9609375, 115.8828125);
        HazardActivity roadworks = startNext(HazardActivity.class);
        // A timed hazard adds its hours on a new line under the location, and has no Confirm
        // button.
        assertEquals("Quarry Lane\n00:00 - 23:59", text(roadworks, R.id.location));
        assertEquals(View.GONE, roadworks.findViewById(R.id.confirm).getVisibility());
        // The main looper is advanced in two steps: the screen is still open after 9 seconds and
        // finishing after 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(roadworks.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(roadworks.isFinishing());
    }

    @Test
    public void startedWithoutAHazardItLogsAndCloses() {
        // A period is given but no hazard extra, so the screen has nothing to show.
        Intent intent = new Intent(app, HazardActivity.class).putExtra("period", 5);
        HazardActivity screen = Robolectric.buildActivity(HazardActivity.class, intent).setup().destroy().get();
        assertTrue(screen.isFinishing());
        // The log line is read from the first entry under the HazardActivity tag.
        assertEquals("Error: no hazard was passed to the Hazard Activity", ShadowLog.getLogsForTag("HazardActivity").get(0).msg);
    }

    /**
     * A download that fails keeps the hazards of the last one; a box holds every point inside it,
     * also near longitude 0.
     */
    @Test
    public void failedDownloadsKeepTheCachedHazardsAndBoxesHoldTheirInsidePoints() throws Exception {
        login();
        // Passing null keeps the published download location.
        ServiceController<HazardWarningService> service = showsTheSchoolCrossing(null);
        // The box runs from longitude -0.0097 to 0.0016, so it spans longitude 0; the point at
        // -0.001 lies between those edges and must be found inside.
        service.get().setHazards(new ArrayList<>(Collections.singletonList(new Hazard(5, "Ferry ramp", "Greenwich", "Slow",
                51.47, 51.49, -0.0097, 0.0016, "acknowledge", 1, 0, "hazard", "", "", ""))));
        drive(51.48, -0.001);
        assertEquals("Ferry ramp", text(startNext(HazardActivity.class), R.id.title));

        // Each new service below has a download that fails, once from a missing folder and once
        // from port 99999, which is above 65535. Both must still show the school crossing from the
        // hazards of the first download.
        service.destroy();
        try {
            service = showsTheSchoolCrossing("http://127.0.0.1:8180/missing/");
            service.destroy();
            showsTheSchoolCrossing("http://127.0.0.1:99999/");
        } finally {
            // publish() with no arguments runs even when an assertion above fails.
            publish();
        }
    }

    /** Starts the service, downloading from that folder, and drives into the school crossing's box. */
    private ServiceController<HazardWarningService> showsTheSchoolCrossing(String folder) throws Exception {
        if (folder != null) {
            publish("config_xml_location", folder);
        }
        // startCommand is given flags 0 and start id 1.
        ServiceController<HazardWarningService> service = Robolectric.buildService(HazardWarningService.class).create().startCommand(0, 1);
        waitFor(() -> {
            drive(-31.9453125, 115.8671875);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        assertEquals("School crossing", text(startNext(HazardActivity.class), R.id.title));
        // Driving out of the box leaves the next entry free to start the screen again.
        drive(-31.9, 115.8);
        return service;
    }

    /** A location update, as LocationService broadcasts it. */
    private void drive(double latitude, double longitude) {
        // The provider name only labels the Location; the coordinates are what the service reads.
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        app.sendBroadcast(new Intent(LocationService.BROADCAST_LOCATION_UPDATED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("location", location));
        // Idling the looper delivers the broadcast and runs whatever the service starts before the
        // caller asserts.
        idle();
    }
}
