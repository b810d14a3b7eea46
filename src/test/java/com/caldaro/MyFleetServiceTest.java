package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class MyFleetServiceTest extends AppHarness {

    @Test
    public void logsOutOnTheFourthMinuteOutOfTheAppAndReopensWaze() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Robolectric.buildService(MyFleetService.class, new Intent(app, MyFleetService.class)).create().startCommand(0, 1);
        // This minute passes before the map tap. Logout comes four minutes after the tap, not four
        // after the service start, so the countdown runs from leaving the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        menu.findViewById(R.id.wmaps).performClick();
        // Confirming the leave-app dialog marks the driver as out of the app and starts the maps
        // intent checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("waze://", shadowOf(app).getNextStartedActivity().getDataString());
        // Each step advances the main looper one minute. After three steps the user must still be
        // logged in.
        for (int minute = 1; minute <= 3; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertNotNull("minute " + minute, Utils.getCurrentUser());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(Utils.getCurrentUser());
        // After the logout the next started activity must be the login screen, and that screen in
        // turn launches the maps link again.
        startNext(LoginActivity.class);
        assertEquals("waze://", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Once the service is stopped, its countdown no longer runs. */
    @Test
    public void aStoppedServiceLogsNoOneOut() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        login();
        Robolectric.buildService(MyFleetService.class, new Intent(app, MyFleetService.class)).create().destroy();
        // Marking the driver out of the app after destroy gives no live service a chance to count.
        // Five minutes pass, one more than the limit in the test above, and the user stays logged
        // in.
        MyFleetService.setIsInApp(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(Utils.getCurrentUser());
    }
}
