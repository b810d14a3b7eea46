/*
 * Drives the status tab's key state. The working button and rest/resume each queue a Key On or Key
 * Off line for the services to send, and set the user's keyOn flag in the remote store. A new menu
 * reads the flag back and shows Running. Line counts are taken before the steps, so lines already
 * in the log don't matter. A second test closes a menu before its key status reply can arrive.
 */
package com.caldaro.fatiguemonitor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FatigueMonitorFragmentTest extends AppHarness {

    /** Start/Stop and Rest/Resume send Key On/Off lines and keep keyOn, which the next visit shows. */
    @Test
    public void localKeyEventsDriveTheStatus() throws Exception {
        login();
        MainMenuActivity menu = openTab("Status");
        startServices();
        // The next-break value fills in once the tab has loaded its status, so this waits for
        // that.
        waitFor(() -> text(menu, R.id.fatigue_monitor_next_break_due_value).length() > 0);
        assertEquals("Alex Driver", text(menu, R.id.fatigue_monitor_driver_name_text));
        assertEquals("Stopped", text(menu, R.id.fatigue_monitor_status_value));

        // The counts are taken now, so each later wait looks for one line more than before.
        int keyOn = count("Key On,"), keyOff = count("Key Off,");
        menu.findViewById(R.id.fatigue_monitor_working_button).performClick();
        startServices();
        waitFor(() -> count("Key On,") == keyOn + 1);
        assertEquals(true, read("users/u1001/keyOn"));
        assertEquals("Running", text(menu, R.id.fatigue_monitor_status_value));
        // While running, the working button reads Stop.
        assertEquals("Stop", text(menu, R.id.fatigue_monitor_working_button));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.fatigue_monitor_next_break_due_value).getVisibility());

        // Rest sends Key Off and clears keyOn. Resume then sends a second Key On.
        menu.findViewById(R.id.rest).performClick();
        startServices();
        waitFor(() -> count("Key Off,") == keyOff + 1);
        assertEquals(false, read("users/u1001/keyOn"));
        menu.findViewById(R.id.resume).performClick();
        startServices();
        waitFor(() -> count("Key On,") == keyOn + 2);
        assertEquals(true, read("users/u1001/keyOn"));

        // A fresh menu must get Running from the stored flag.
        MainMenuActivity again = openTab("Status");
        waitFor(() -> "Running".equals(text(again, R.id.fatigue_monitor_status_value)));
        // Stopping from the new menu gives the second Key Off.
        again.findViewById(R.id.fatigue_monitor_working_button).performClick();
        startServices();
        waitFor(() -> count("Key Off,") == keyOff + 2);
        assertEquals(false, read("users/u1001/keyOn"));
        assertEquals("Stopped", text(again, R.id.fatigue_monitor_status_value));
    }

    /** The keyOn reply that comes after the menu has closed is dropped. */
    @Test
    public void aKeyStatusReplyAfterTheMenuClosedIsDropped() {
        login();
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // The menu is resumed twice and closed before idle, so any reply it asked for arrives
        // after destroy. The test passes if delivering it throws nothing.
        menu.pause().resume().pause().stop().destroy();
        idle();
    }
}
