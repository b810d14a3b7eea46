/*
 * Checks the score tab for each value of the drive_score_type config. The fetched score appears in
 * green when it reaches level 1; type 2 shows four breakdown labels with their scores, and the
 * other types draw a gauge or a cartesian chart. A second test holds back the score fetches,
 * closes each menu and only then runs them.
 */
package com.caldaro.driverscore;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TextView;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DriverScoreTest extends AppHarness {

    /** Each drive_score_type fetches Alex Driver's score (82, level 1 at 80) and shows it its own way. */
    @Test
    public void eachScoreTypeShowsTheFetchedScore() throws Exception {
        login();
        // The empty type, 1 and 2 each select a different display.
        for (String type : new String[]{"", "1", "2"}) {
            publish("drive_score_type", type);
            MainMenuActivity menu = openTab("Score");
            TextView score = menu.findViewById(R.id.DriverScoreText);
            waitFor(() -> "82".equals(score.getText().toString()));
            // 82 is at least level 1 (80), so the text is green.
            assertEquals(Color.GREEN, score.getCurrentTextColor());
            if (type.equals("2")) {
                assertEquals("Speeding 90 Harsh braking 70 Harsh acceleration 80 Cornering 65",
                        texts(menu, R.id.txtScore1Label, R.id.txtScore1Score, R.id.txtScore2Label, R.id.txtScore2Score,
                                R.id.txtScore3Label, R.id.txtScore3Score, R.id.txtScore4Label, R.id.txtScore4Score));
            } else {
                // The chart kind is read by reflection from AnyChartView's private chart field:
                // CircularGauge for the empty type, Cartesian for type 1.
                Field chart = com.anychart.AnyChartView.class.getDeclaredField("chart");
                chart.setAccessible(true);
                assertEquals(type.isEmpty() ? "CircularGauge" : "Cartesian",
                        chart.get(menu.findViewById(R.id.driverScoreBreakdownGraph)).getClass().getSimpleName());
            }
        }
        // Sam Carter's 65 is under level 1 (80) but reaches level 2 (60): orange.
        com.caldaro.utility.Utils.getCurrentUser().setDisplayName("Sam Carter");
        TextView score = openTab("Score").findViewById(R.id.DriverScoreText);
        waitFor(() -> "65".equals(score.getText().toString()));
        // Orange, given as RGB 255, 165, 0.
        assertEquals(Color.rgb(255, 165, 0), score.getCurrentTextColor());
    }

    /** A score fetch that only runs after the driver has left the menu does not crash. */
    @Test
    public void aFetchRunAfterTheMenuClosedDoesNotCrash() throws Exception {
        login();
        List<Runnable> fetches = new ArrayList<>();
        // Tasks are added to the list instead of being run, so each fetch waits until its menu has
        // been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        for (String type : new String[]{"", "1", "2"}) {
            publish("drive_score_type", type);
            Robolectric.buildActivity(MainMenuActivity.class).setup().pause().stop().destroy();
        }
        // One fetch per menu built, so three in all.
        assertEquals(3, fetches.size());
        for (Runnable fetch : fetches) {
            fetch.run();
        }
        // Idling lets any posted result reach the destroyed menus. The test passes if nothing
        // throws.
        idle();
    }

    private static String texts(MainMenuActivity menu, int... ids) {
        String text = "";
        for (int id : ids) {
            text += " " + ((TextView) menu.findViewById(id)).getText();
        }
        return text.trim();
    }
}
