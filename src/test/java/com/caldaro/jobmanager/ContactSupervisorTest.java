/*
 * Submits the checklist with a single item and accepts the dialog, which leads to
 * ContactSupervisor. The test checks the saved last-login user, then the line the sync sends.
 * Pressing back and accepting logs the driver out, and another sync sends the vehicle log-off
 * line.
 */
package com.caldaro.jobmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.loginmanager.activity.LoginHarness;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactSupervisorTest extends LoginHarness {

    @Test
    public void criticalFaultSendsTheDriverToTheSupervisorAndBackLogsOut() throws Exception {
        submit(checklist("Alex Driver", "1234"), "I am fit for duty");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ContactSupervisor supervisor = startNext(ContactSupervisor.class);
        // The saved last-login user is cleared to an empty string, not removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("LastLoginUser", null));
        sync();
        // The sent line must end with ",7,011110,,,,,".
        assertTrue(waitForLine("PTCComplete").endsWith(",7,011110,,,,,"));

        // Back asks first; only the positive button clears the current user and returns to
        // LoginActivity.
        supervisor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Utils.getCurrentUser());
        startNext(LoginActivity.class);
        sync();
        waitForLine("Vehicle Logoff");
        // The log-off also sets the server's loggedIn flag for u1001 to false.
        assertEquals(false, read("users/u1001/loggedIn"));
    }
}
