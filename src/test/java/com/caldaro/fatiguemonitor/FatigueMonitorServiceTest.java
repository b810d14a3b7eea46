/*
 * Checks the fatigue monitor from two sides. The first test logs in, starts the app's services,
 * and reads the Status tab that the running FatigueMonitorService fills from a download. It then
 * drives more downloads with the update button: one for the same driver and one for a user id with
 * no server events. The second test calls the static FatigueMonitor processing on cache files
 * written by hand, then compares empty EventRecords. The settled helper reads the service's
 * NextDownloadTime so that each button press comes after the previous download has finished.
 */
package com.caldaro.fatiguemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FatigueMonitorServiceTest extends AppHarness {

    /**
     * u1001's events (drives from 300 and 150 minutes ago, two 30-minute breaks, key on 30 minutes
     * ago) keep the 5.5 h and 8 h rules but break the 11 h rule's three breaks: the next break is
     * due at the first drive + 11 h less the hour of break owed, 5 h from now.
     */
    @Test
    public void serviceDownloadsTheDriversEventsIntoTheStatusTab() throws Exception {
        // The flag is published before login and before the services start, so the first download
        // already sees it.
        publish("status_enable_local_key_on_off_events", "false");
        login();
        MainMenuActivity menu = openTab("Status");
        FatigueMonitorService service = null;
        // startServices hands back every service it started; the loop keeps the last
        // FatigueMonitorService among them, and stays null if there is none.
        for (Service started : startServices()) {
            service = started instanceof FatigueMonitorService ? (FatigueMonitorService) started : service;
        }
        TextView status = menu.findViewById(R.id.fatigue_monitor_status_value);
        waitFor(() -> "Running".equals(status.getText().toString()));

        TextView due = menu.findViewById(R.id.fatigue_monitor_next_break_due_value);
        // The tab shows minutes only, and the minute can roll over between the service working out
        // the time and the test formatting it. So both the expected minute and the one before it
        // are accepted: if now+5h reads 14:31 here, 14:30 also passes.
        String at = DateTime.now().plusHours(5).toString("dd-MM-yyyy HH:mmaa");
        String minuteBefore = DateTime.now().plusHours(5).minusMinutes(1).toString("dd-MM-yyyy HH:mmaa");
        assertTrue(due.getText().toString(), due.getText().toString().equals(at) || due.getText().toString().equals(minuteBefore));
        assertEquals(View.VISIBLE, due.getVisibility());
        assertEquals("Alex Driver", ((TextView) menu.findViewById(R.id.fatigue_monitor_driver_name_text)).getText().toString());
        assertEquals("Last updated 0 mins ago", ((TextView) menu.findViewById(R.id.fatigue_monitor_last_update_text)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.fatigue_monitor_working_button).getVisibility());

        // Deleting the cache first means the cache::exists wait can only succeed once the button's
        // download has written a new file.
        File cache = new File(Environment.getExternalStorageDirectory(), "MyFleet/eventcache.xml");
        assertTrue(cache.delete());
        // Without waiting for the previous download to finish, the click could fall inside that
        // download instead of starting a new one.
        settled(service);
        menu.findViewById(R.id.fatigue_monitor_update_button).performClick();
        waitFor(cache::exists);

        // Sam Carter has no events on the server: the failed download leaves no data to show.
        com.caldaro.utility.Utils.getCurrentUser().setuID("u1002");
        settled(service);
        menu.findViewById(R.id.fatigue_monitor_update_button).performClick();
        waitFor(() -> "Data not available!".equals(status.getText().toString()));
    }

    /**
     * Worked out from the cache: a KeyOn whose time does not parse is left out, and a cache that
     * is no event XML shows no results. Records without a time sort as equal.
     */
    @Test
    public void processingLeavesOutWhatDoesNotParse() throws Exception {
        File cache = new File(Environment.getExternalStorageDirectory(), "MyFleet/eventcache.xml");
        cache.getParentFile().mkdirs();
        // The good KeyOn carries the current time at a fixed +11 hour offset, in the day-first
        // pattern with slashes; the first record's '-' matches no date.
        String now = DateTime.now(DateTimeZone.forOffsetHours(11)).toString("dd/MM/yyyy HH:mm:ss");
        Files.write(cache.toPath(), ("<xml><Events><Record><Type>KeyOn</Type><Datetime>-</Datetime></Record>"
                + "<Record><Type>KeyOn</Type><Datetime>" + now + "</Datetime></Record></Events></xml>").getBytes());
        FatigueMonitor.ProcessXML();
        // Both flags being true shows that one unparsable record does not spoil the whole cache,
        // and that a fresh KeyOn counts as running.
        assertTrue(FatigueMonitor.ResultsValid && FatigueMonitor.CurrentlyRunning);

        // Plain text in place of event XML must clear ResultsValid.
        Files.write(cache.toPath(), "Service unavailable".getBytes());
        FatigueMonitor.ProcessXML();
        assertFalse(FatigueMonitor.ResultsValid);

        // Records given no data still go through process(), and their compareTo must give 0 and
        // not throw.
        EventRecord first = new EventRecord(), second = new EventRecord();
        first.process();
        second.process();
        assertEquals(0, first.compareTo(second));
    }

    /** Waits until the service has handled its last download and set the next one. */
    private static void settled(FatigueMonitorService service) throws Exception {
        // The service is settled once its next download is more than 60000 ms ahead; a time still
        // in the past or within the minute means a download is pending.
        waitFor(() -> service.NextDownloadTime.getTime() > System.currentTimeMillis() + 60000);
    }
}
