package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import backoffice.ConfigServer;
import backoffice.DataLoggingServer;

/**
 * Plays the device around the app: the back-office stand-ins, Firebase's init provider, the
 * permissions a driver granted, and the system's part in starting what the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static DataLoggingServer dataLog;
    protected Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        if (dataLog == null) {
            ConfigServer.start(new File("stubs/data/web"));
            dataLog = DataLoggingServer.start();
        }
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.caldaro.jobmanager.firebaseinitprovider");
        }
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Waits until the data-logging server has received a line holding the text, and returns it. */
    protected static String waitForLine(final String text) throws Exception {
        final String[] found = new String[1];
        waitFor(() -> {
            for (String line : dataLog.getLines()) {
                if (line.contains(text)) {
                    found[0] = line;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the next activity that the app asked for, as the system would, and checks its class. */
    protected <T extends Activity> T startNext(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Creates and starts the next service of that class that the app asked for, as the system would. */
    protected <T extends Service> T startService(Class<T> expected) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + expected.getSimpleName() + " started", intent);
        } while (!expected.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
    }
}
