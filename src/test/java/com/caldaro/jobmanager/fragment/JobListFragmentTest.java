/*
 * Checks the main menu's job list against live database changes. Jobs are grouped under a header
 * per due day, with rows coloured by due state. A new or moved job shows up without reloading, the
 * search box filters rows, and a row click opens the zoned or plain job screen by job type.
 * Completing every job replaces the list with the empty view, even when the last completion
 * happens while the menu is stopped. shown() flattens the adapter to text so whole groups can be
 * compared at once.
 */
package com.caldaro.jobmanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.activity.SingleJobActivity;
import com.caldaro.jobmanager.activity.ZonedJobActivity;
import com.caldaro.jobmanager.model.Job;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

public class JobListFragmentTest extends AppHarness {

    private ActivityController<MainMenuActivity> controller;
    private MainMenuActivity menu;
    private ExpandableListView list;

    /** Each header, then its rows as type, destination and due colour (R = overdue, O = due, G = not yet due). */
    private String shown() {
        // Views are built from the adapter directly, one line per group, for example "January 01
        // [Delivery - CN-55001, 12 Depot Road, Northside, R]" followed by a newline.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            text.append(((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.job_list_header_value)).getText());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                TextView time = row.findViewById(R.id.job_list_time);
                int colour = time.getCurrentTextColor();
                text.append(" [").append(((TextView) row.findViewById(R.id.job_list_type)).getText()).append(", ")
                        .append(((TextView) row.findViewById(R.id.job_list_destination)).getText()).append(", ")
                        .append(colour == menu.getColor(R.color.overdue) ? "R" : colour == menu.getColor(R.color.due) ? "O" : "G").append(']');
            }
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Writes a job for u1001 at 7 Bay Street due at the given time, with consignment CN- plus its
     * id and the identifier Job.
     */
    private static void writeJob(String id, long due) {
        Job job = new Job("u1001", "7 Bay Street", id, "CN-" + id, new HashMap<>(), "Bay Cafe", "Kim", "", "Delivery", due, 3600000);
        job.setIdentifier("Job");
        Utils.updateJobInDatabase(id, job);
    }

    @Test
    public void jobsGroupedByDayLiveSearchableAndEmptyWhenDone() throws Exception {
        login();
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        menu = controller.get();
        list = menu.findViewById(R.id.job_list);
        // The seeded jobs arrive asynchronously; the wait ends once one group holds all three.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1 && list.getExpandableListAdapter().getChildrenCount(0) == 3);
        assertEquals("January 01 [Delivery - CN-55001, 12 Depot Road, Northside, R] [Verge collection, Between Quarry Lane, R]"
                + " [Inspection - CN-55003, 5 Mill Street, Northside, R]\n", shown());

        long now = System.currentTimeMillis();
        writeJob("J2001", now);
        // Thirty-six hours after the start of today lands in tomorrow, so J2002 gets tomorrow's
        // header, with no Today prefix, and the G colour; J2001, due now, is O.
        writeJob("J2002", Utils.getStartOfDay(now) + 36 * 3600000L);
        String today = "Today - " + Utils.getNiceDate(now) + " [Delivery - CN-J2001, 7 Bay Street, O]";
        String tomorrow = Utils.getNiceDate(now + 24 * 3600000L) + " [Delivery - CN-J2002, 7 Bay Street, G]";
        waitFor(() -> shown().endsWith(today + "\n" + tomorrow + "\n"));

        ((SearchView) menu.findViewById(R.id.job_list_search)).setQuery("harbour", false);
        // The query harbour leaves only the CN-55001 row; groups with no match are dropped from
        // the output.
        assertEquals("January 01 [Delivery - CN-55001, 12 Depot Road, Northside, R]\n", shown());
        ((SearchView) menu.findViewById(R.id.job_list_search)).setQuery("", false);

        // Rewriting J2002 as due now moves it into today's group, so tomorrow's header goes and
        // two groups remain.
        writeJob("J2002", now);
        waitFor(() -> shown().endsWith(today + " [Delivery - CN-J2002, 7 Bay Street, O]\n"));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // Group 0, child 1 is the Verge collection row, whose job J1002 opens on the zoned screen.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ZonedJobActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("J1002", open.getStringExtra("jobID"));

        // The list's own click on a row (a key press on the selected row) opens a job with no type on the plain screen.
        Utils.updateJobInDatabase("J2003", new Job("u1001", "3 Pier Road", "J2003", "CN-J2003", new HashMap<>(), "Pier Cafe", "Kim", "", "Delivery", now + 1, 3600000));
        waitFor(() -> shown().contains("CN-J2003"));
        // Group 1 is today; J2003, due a millisecond after now, is its third child at index 2, and
        // getFlatListPosition turns that packed position into the list row clicked.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2)), 0);
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleJobActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("J2003", open.getStringExtra("jobID"));

        for (String id : new String[] {"J1001", "J1002", "J1003", "J2001", "J2003"}) {
            Utils.completeJob(id);
        }
        // With five of the six jobs completed, only today's group holding J2002 is left.
        waitFor(() -> shown().equals(today.replace("J2001", "J2002") + "\n"));
        // The last job is completed on its own screen, over the paused list.
        controller.pause().stop();
        Utils.completeJob("J2002");
        idle();
        // Resuming must show the list gone and the empty view in its place, the state reached
        // while the menu was stopped.
        controller.restart().start().resume();
        waitFor(() -> list.getVisibility() == View.GONE && menu.findViewById(R.id.job_list_empty_view).getVisibility() == View.VISIBLE);
    }
}
