/*
 * Walks through logging off from the main menu. With a vehicle chosen and work started, the test
 * confirms the log-off dialog. It then checks that Key Off, Driver Logoff and Vehicle Logoff lines
 * arrive, with each logoff line counted once, and that the event table empties. It also checks
 * that the current user and the loggedIn and keyOn values are cleared and that the hazard and
 * fatigue services are stopped.
 */
package com.caldaro.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.fatiguemonitor.FatigueMonitorService;
import com.caldaro.hazardwarning.service.HazardWarningService;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.loginmanager.model.Vehicle;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TitleBarTest extends AppHarness {

    @Test
    public void logOffAsksThenLogsOut() throws Exception {
        LoginActivity.selectedVehicle = new Vehicle();
        // The Vehicle Logoff line is later checked to contain this id.
        LoginActivity.selectedVehicle.id = "TRK-101";
        MainMenuActivity menu = mainMenu();
        menu.findViewById(R.id.fatigue_monitor_working_button).performClick();
        startServices();
        // Log off only after Key On has arrived, so the Key Off awaited later comes after it.
        waitForLine("Key On,");

        menu.findViewById(R.id.title_logout_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log off?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        startNext(LoginActivity.class);
        startServices();
        waitForLine("Key Off,");
        waitForLine("Driver Logoff,");
        assertTrue(waitForLine("Vehicle Logoff,").contains("TRK-101"));
        // An empty event table is taken as the sign that the queued rows were sent; the counts
        // below then catch any row sent twice.
        waitFor(() -> TransactionDBManager.getInstance().getEventDao().countOf() == 0);
        Thread.sleep(500); // a second sync of the same rows would send them after the queue empties
        assertEquals(1, count("Driver Logoff,"));
        assertEquals(1, count("Vehicle Logoff,"));
        assertNull(Utils.getCurrentUser());
        assertEquals(false, read("users/u1001/loggedIn"));
        assertEquals(false, read("users/u1001/keyOn"));
        // Exactly one logout entry is expected under today's date for u1001, so a repeated logout
        // write would make this size 2 and fail.
        assertEquals(1, ((Map<?, ?>) read("events/" + Utils.convertLongToDateString(System.currentTimeMillis()) + "/u1001/logout")).size());
        List<String> stopped = new ArrayList<>();
        // Robolectric hands back each stopped-service intent once and then null, which ends the
        // loop; the checks below do not depend on the order.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(HazardWarningService.class.getName()));
        assertTrue(stopped.contains(FatigueMonitorService.class.getName()));
    }
}
