/*
 * Drives the splash screen through a failed initial setup and then a retried one. With the auth
 * stub pointed at a file with no accounts, the setup shows its error and starts nothing. Clearing
 * that property and tapping the retry button lets it sign in and fetch remote config from the
 * maintenance stub. It then stores the user list in the MyFleet preferences, writes two files
 * under external storage and sets the day text. Finally it starts its services and the login
 * screen and finishes itself.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.caldaro.datalogging.services.SyncService;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.loginmanager.model.User;
import com.caldaro.service.LocationService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class MyFleetSplashScreenTest extends AppHarness {

    @Test
    public void signsInFetchesConfigDownloadsAndOpensLogin() throws Exception {
        startService(SyncService.class);
        // The stub properties are set before the splash is built, so its first setup attempt sees
        // them.
        System.setProperty("stubs.auth", "target/no-accounts.json");
        System.setProperty("stubs.remoteconfig", "src/test/resources/remote_config_maintenance.json");
        MyFleetSplashScreen splash = Robolectric.buildActivity(MyFleetSplashScreen.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.initial_setup_error).getVisibility());
        // A failed setup must not move on to another screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only the auth stub is cleared. The remote config stub stays on the maintenance file for
        // the retry.
        System.clearProperty("stubs.auth");
        splash.findViewById(R.id.initial_setup_button).performClick();
        idle();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.initial_setup_error).getVisibility());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        assertTrue(config.getBoolean("login_enable_maintenance"));
        // Both values come from the maintenance stub file, and the idle time is read back as a
        // string.
        assertEquals("30", config.getString("datalogging_max_idle_time_mins"));

        // The Users entry holds the list in ObjectSerializer's string form. The unchecked cast
        // assumes a List of User.
        List<User> users = (List<User>) ObjectSerializer.deserialize(
                app.getSharedPreferences("MyFleet", 0).getString("Users", ""));
        assertEquals("Alex Driver", users.get(0).getDisplayName());
        assertEquals("04a1b2c3", users.get(0).getCardID());
        assertTrue(users.get(2).getIgnoreCheckList());
        File dir = new File(Environment.getExternalStorageDirectory(), "MyFleet");
        // File.length is 0 for a missing file as well as an empty one, so this requires both files
        // to exist and have content.
        assertTrue(new File(dir, "ptc.txt").length() > 0 && new File(dir, "trailer_ptc.txt").length() > 0);
        assertEquals("Monday", PreferenceManager.getDefaultSharedPreferences(app).getString("dayText", ""));

        // After a successful setup these two services and then the login activity are expected to
        // be started, and the splash to be finishing.
        startService(MyFleetService.class);
        startService(LocationService.class);
        startNext(LoginActivity.class);
        assertTrue(splash.isFinishing());
    }
}
