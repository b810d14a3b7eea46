/*
 * Checks the work diary screen. The first test sets the JVM and Joda default zones so that the
 * device clock reads 12:45, opens the Diary tab, and waits for the service's event list to become
 * three trip lines. It reads each row as one string, then reads the chart's first data set through
 * reflection to see which hours count as work and which as rest. The second test reads the private
 * registrations in LocalBroadcastManager, through the same reflection helper, to count the diary
 * receiver's sign-ups across a pause/resume and after destroy.
 */
package com.caldaro.fatiguemonitor.workdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class WorkDiaryFragmentTest extends AppHarness {

    /**
     * With the device clock at 12:45, u1001's trips run 07:45-09:45 (Depot to Quarry Lane),
     * 10:15-11:45 (to Site 12) and from 12:15 on (from Site 12).
     */
    @Test
    public void eventListBecomesTripLinesAndTodaysChart() throws Exception {
        // Minutes to add to UTC so that the local clock shows 12:45 (765 minutes into the day),
        // folded into -720..719. At 02:00 UTC: 765-120+720=1365, and 1365-720=645, so UTC+10:45.
        // At 20:00 UTC: 765-1200+720=285, and 285-720=-435, so UTC-7:15. Seconds are dropped, so
        // local time is 12:45 plus the current seconds.
        int offset = Math.floorMod(12 * 60 + 45 - (int) (System.currentTimeMillis() / 60000 % 1440) + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
        // Joda keeps its own default zone apart from TimeZone's, so it is set from the new JVM
        // default as well.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        login();
        MainMenuActivity menu = openTab("Diary");
        startServices();
        ListView list = menu.findViewById(R.id.work_diary_tripline_list_view);
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Worked and break times come from the trip edges: 07:45-09:45 is 2 h, and the gap to
        // 10:15 is the 30-minute break.
        assertEquals("Depot Quarry Lane Worked: 02:00:00 Break: 00:30:00", row(list, 0));
        assertEquals("Quarry Lane Site 12 Worked: 01:30:00 Break: 00:30:00", row(list, 1));
        assertEquals("Site 12 - - Running", row(list, 2));
        // The chart is shown first; the toggle swaps it for the list layout.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.chart).getVisibility());
        menu.findViewById(R.id.toggle).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.list_layout).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.chart).getVisibility());

        // Entries with y above 0 are sorted into work by their x hour and the rest into rest; the
        // TreeSet orders the hours and drops repeats.
        TreeSet<Float> work = new TreeSet<>(), rest = new TreeSet<>();
        Object data = field(menu.findViewById(R.id.chart), "data");
        for (Object entry : (List<?>) field(((List<?>) field(data, "dataSets")).get(0), "entries")) {
            ((Float) field(entry, "y") > 0 ? work : rest).add((Float) field(entry, "x"));
        }
        // Hours 8 through 12 carry driving, since the trips start at 07:45 and the last one is
        // still running at 12:45.
        assertEquals("[8.0, 9.0, 10.0, 11.0, 12.0]", work.toString());
        assertEquals(13f, rest.first(), 0);
        assertEquals(24f, rest.last(), 0);
    }

    /** The diary listens for event lists once while it is shown, and not after it has closed. */
    @Test
    public void theDiaryListensOnceWhileShown() throws Exception {
        login();
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // The extra pause/resume cycle would leave two registrations behind if resuming signed the
        // receiver up again without it being removed.
        menu.pause().resume();
        Object receiver = null;
        for (Fragment fragment : menu.get().getSupportFragmentManager().getFragments()) {
            receiver = fragment instanceof WorkDiaryFragment ? field(fragment, "mTripLineReceiver") : receiver;
        }
        // mReceivers maps each receiver to the list of filters it registered.
        Map<?, List<?>> listening = (Map<?, List<?>>) field(LocalBroadcastManager.getInstance(app), "mReceivers");
        assertEquals(1, listening.get(receiver).size());
        menu.pause().stop().destroy();
        // After destroy the receiver has no entry at all, not just an empty list.
        assertNull(listening.get(receiver));
    }

    /**
     * Joins the start, end, worked, break and end-time texts, drops the " Stop: " label and any
     * "dd/dd dd:dd" stamp, and collapses spaces. For example, " Depot Quarry Lane Worked: 02:00:00
     * Break: 00:30:00 Stop: 02/03 09:45" becomes "Depot Quarry Lane Worked: 02:00:00 Break:
     * 00:30:00".
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        String text = "";
        for (int id : new int[]{R.id.work_diary_item_start_location, R.id.work_diary_item_end_location,
                R.id.work_diary_item_working_time, R.id.work_diary_item_break_time, R.id.work_diary_item_end_time}) {
            text += " " + ((TextView) row.findViewById(id)).getText();
        }
        return text.replace(" Stop: ", " ").replaceAll(" \\d\\d/\\d\\d \\d\\d:\\d\\d", "").replaceAll("\\s+", " ").trim();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only looks at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
