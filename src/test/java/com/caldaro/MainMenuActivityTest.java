/*
 * Checks the main menu's tabs against the remote config: which tabs exist, which fragment backs
 * each one, which tab opens first, and whether the button tabs keep their own arguments when the
 * menu is recreated. Each case publishes config, builds the activity, and reads the TabLayout and
 * the ViewPager together, since the two must stay in step.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldaro.beaconmanager.BeaconFragment;
import com.caldaro.driverscore.DriverScoreType1;
import com.caldaro.fatiguemonitor.FatigueMonitorFragment;
import com.caldaro.fatiguemonitor.workdiary.WorkDiaryFragment;
import com.caldaro.hazardwarning.service.HazardWarningService;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.fragment.JobListFragment;
import com.caldaro.messaging.fragment.MessageListFragment;
import com.caldaro.messaging.fragment.SendMessageFragment;
import com.caldaro.sitemanager.fragment.SiteListFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMenuActivityTest extends AppHarness {

    @Test
    public void oneTabPerFlagAndTheDefaultTabSelected() throws Exception {
        login();
        // The names and kinds arrays run in tab order; Waste and Weed Sprayer are both
        // SendButtonFragment and differ only in their arguments.
        String[] names = {"Send", "Inbox", "Diary", "Status", "Jobs", "Sites", "Beacons", "Score", "Waste", "Weed Sprayer", "Report"};
        Class<?>[] kinds = {SendMessageFragment.class, MessageListFragment.class, WorkDiaryFragment.class,
                FatigueMonitorFragment.class, JobListFragment.class, SiteListFragment.class, BeaconFragment.class,
                DriverScoreType1.class, SendButtonFragment.class, SendButtonFragment.class, VehicleStatus.class};
        // Each default key maps to the page at the same index in pages; BUTTONS picks Waste at 8,
        // no key here picks Weed Sprayer at 9, and Report picks page 10, while lowercase report
        // later is expected to pick the same tab.
        String[] defaults = {"SEND", "INBOX", "DIARY", "STATUS", "JOB", "SITE", "BEACONS", "SCORE", "BUTTONS", "Report"};
        int[] pages = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10};
        for (int d = 0; d < defaults.length; d++) {
            // Config is published before each build, so the new activity reads that default when
            // it is created.
            publish("main_menu_default_tab", defaults[d]);
            MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
            idle();
            TabLayout tabs = menu.findViewById(R.id.tab_layout);
            ViewPager pager = menu.findViewById(R.id.pager);
            // The key is used as the assertion message, so a failure names the default that picked
            // the wrong tab.
            assertEquals(defaults[d], pages[d], tabs.getSelectedTabPosition());
            assertEquals(defaults[d], pages[d], pager.getCurrentItem());
            // Tapping tab 0 must move the pager too, which checks that tab selection drives the
            // pager.
            tabs.getTabAt(0).select();
            idle();
            assertEquals(0, pager.getCurrentItem());
            assertEquals(names.length, tabs.getTabCount());
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], tabs.getTabAt(i).getText());
                Fragment page = ((PagerAdapter) pager.getAdapter()).getItem(i);
                assertEquals(kinds[i], page.getClass());
                // Every page, not only the one shown, is expected to be resumed and to have a
                // view.
                assertTrue(names[i], page.isResumed() && page.getView() != null);
            }
            // These checks run once, in the first round: the driver name in the title bar, the
            // hazard service request, and the log-off prompt shown on back.
            if (d == 0) {
                assertEquals("Alex Driver", text(menu, R.id.title_driver_name));
                boolean hazard = false;
                // Drains the queue of requested services, which nothing has started in this test,
                // and looks for the hazard-warning one among them.
                for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                    hazard |= i.getComponent().getClassName().equals(HazardWarningService.class.getName());
                }
                assertTrue("hazard service", hazard);
                menu.onBackPressed();
                assertEquals("Are you sure you want to log off?",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        }

        // Tabs whose flag is off are left out, and the pages still line up with the tabs.
        publish("messaging_enable_message_sending", false, "enable_button_list", false, "main_menu_default_tab", "report");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        TabLayout tabs = menu.findViewById(R.id.tab_layout);
        ViewPager pager = menu.findViewById(R.id.pager);
        // Turning off sending and the button list drops Send, Waste and Weed Sprayer, so 11 tabs
        // become 8 and Report moves from 10 to 7.
        assertEquals(8, tabs.getTabCount());
        assertEquals(7, tabs.getSelectedTabPosition());
        assertEquals("Report", tabs.getTabAt(7).getText());
        assertEquals(VehicleStatus.class, ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getClass());
        // Inbox is now page 0, which shows that pages are removed together with their tabs rather
        // than left in place.
        assertEquals(MessageListFragment.class, ((PagerAdapter) pager.getAdapter()).getItem(0).getClass());
    }

    /** Made again, e.g. on rotation: each button tab gets its own button set back. */
    @Test
    public void recreatedMenuKeepsEachButtonTabsSet() throws Exception {
        // publish with no changes resets the config to the sample file, undoing whatever an
        // earlier test published.
        publish();
        login();
        // recreate destroys the activity and builds it again from saved state, as a rotation does.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().recreate().get();
        PagerAdapter pages = (PagerAdapter) ((ViewPager) menu.findViewById(R.id.pager)).getAdapter();
        // Waste at page 8 must get vehicleType 0 and Weed Sprayer at page 9 must get 1, so the
        // restored fragments may not swap or share their arguments.
        assertEquals(0, pages.getItem(8).getArguments().getInt("vehicleType"));
        assertEquals(1, pages.getItem(9).getArguments().getInt("vehicleType"));
    }
}
