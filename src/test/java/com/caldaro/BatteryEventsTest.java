/*
 * Checks that the keep-screen-on window flag follows the charging status in battery broadcasts, on
 * the login screen and on a main menu opened later while the device is charging.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.BatteryManager;
import android.view.WindowManager;

import com.caldaro.loginmanager.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BatteryEventsTest extends AppHarness {

    private static boolean screenKeptOn(Activity activity) {
        // Tests the keep-screen-on bit in the window's layout flags, ignoring every other flag.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void chargingKeepsTheCurrentScreenOnAndUnpluggingClearsIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(true, screenKeptOn(login));
        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The menu is created after the charging broadcast, so it must pick up the state already
        // in force rather than wait for the next broadcast.
        assertEquals(true, screenKeptOn(menu));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(false, screenKeptOn(menu));
        // FULL counts as plugged in as well, so the flag comes back on.
        battery(BatteryManager.BATTERY_STATUS_FULL);
        assertEquals(true, screenKeptOn(menu));
    }
}
