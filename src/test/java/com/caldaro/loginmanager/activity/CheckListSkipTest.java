/*
 * Checks when the checklist opens after sign-in and when it is skipped. It is due on the day
 * stored as dayText when lastPTCDate is eight days old, and it is skipped when already done this
 * week. With no day set, it is skipped for the same user on the same day. The service user at row
 * 2 skips it. Skipped lists finish at once and open the main menu.
 */
package com.caldaro.loginmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.ConfirmFaultsActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CheckListSkipTest extends LoginHarness {

    private LoginActivity login;

    /** Signs in the user at that list row; a skipped checklist finishes at once for the main menu. */
    private CheckListActivity signIn(int row, String pin) {
        pick(login, row);
        signIn(login, "", pin, 0);
        CheckListActivity list = startNext(CheckListActivity.class);
        // Taking the main-menu intent here keeps the queue empty, which the one-next-screen
        // assertion below relies on.
        if (list.isFinishing()) {
            assertEquals(MainMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        return list;
    }

    @Test
    public void weeklyDaySameDayAndServiceUserSkips() throws Exception {
        login = toLogin();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Monday", prefs.getString("dayText", ""));
        CheckListActivity first = signIn(0, "1234");
        assertFalse(first.isFinishing());
        submit(first);
        assertFalse(startNext(ConfirmFaultsActivity.class).getIntent().hasExtra("Faults"));
        // The first checklist was submitted, so a second sign-in the same week skips it.
        assertTrue("done this week", signIn(0, "1234").isFinishing());

        String today = new SimpleDateFormat("EEEE", Locale.US).format(new Date());
        String eightDaysAgo = String.valueOf(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        // Today as the check day, with the last check eight days back, makes it due again.
        prefs.edit().putString("dayText", today).putString("lastPTCDate", eightDaysAgo).commit();
        assertFalse("due again", signIn(0, "1234").isFinishing());

        prefs.edit().putString("dayText", "").commit();
        assertTrue("same user, same day", signIn(0, "1234").isFinishing());
        assertFalse("other user", signIn(1, "5678").isFinishing());
        assertTrue("service user", signIn(2, "9999").isFinishing());
        sync();
        // Six sign-ins, two of which leave an unsubmitted checklist open, give four logons: one is
        // logged on each submit or skip.
        assertEquals(4, count("Driver Logon"));
        assertEquals("each logon, skipped or not", 4, count("Vehicle Logon"));

        publish("login_enable_checklist", false);
        assertTrue("checklist off, service user", signIn(2, "9999").isFinishing());
        assertNull("one next screen", shadowOf(app).getNextStartedActivity());
        sync();
        assertEquals("one logon", 5, count("Driver Logon"));
    }
}
