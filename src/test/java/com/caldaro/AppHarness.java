/*
 * Base for the Robolectric tests and the start command. The servers start once per JVM, and before
 * every test the application is fetched, permissions are granted and Firebase is set up.
 * Robolectric only records the activities and services the app requests, so these helpers take the
 * recorded intents and build the components themselves; a test must call startNext, startService,
 * startServices, sync or startSyncs for anything the app launched to actually run. waitFor is the
 * shared polling loop behind waitForLine and read, and count and waitForLine both read the
 * data-logging server's received lines.
 */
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
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caldaro.datalogging.services.SyncService;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;
import com.caldaro.utility.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backoffice.ConfigServer;
import backoffice.DataLoggingServer;

/**
 * Plays the device around the app: the back-office stand-ins, Firebase's init provider, the
 * permissions a driver granted, and the system's part in starting what the app asks for; and what
 * the tests share: the logged-in driver, the remote config, the main menu and the database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * Static, so one server instance serves every test class in the run; its null check in
     * startServers is what starts the servers only once.
     */
    protected static DataLoggingServer dataLog;
    protected Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        // BeforeClass runs once per test class, so without this check every later class would
        // start the servers again.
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
        // setupContentProvider creates the Firebase init provider so that Firebase initializes for
        // this application; the check skips it when an app has already been set up.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.caldaro.jobmanager.firebaseinitprovider");
        }
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        // Runs only the tasks due at the current time on the paused main looper; delayed posts
        // wait until the clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles before testing, so callbacks that background threads posted to the main
        // thread can run; the 20 ms sleep gives those threads wall time, and 500 rounds add up to
        // the ten seconds.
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
        // A one-element array lets the lambda record its result, since captured locals must be
        // effectively final; the scan keeps the last matching line in the list.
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
        // getNextStartedActivity takes the intent off the shadow's queue, so each call consumes
        // one start request, in the order the app made them.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Creates and starts the next service of that class that the app asked for, as the system would. */
    protected <T extends Service> T startService(Class<T> expected) {
        Intent intent;
        // Requests for other services are taken off the queue and dropped until one for the wanted
        // class comes up.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + expected.getSimpleName() + " started", intent);
        } while (!expected.getName().equals(intent.getComponent().getClassName()));
        // create runs first, then startCommand(0, 1) calls onStartCommand with flags 0 and start
        // id 1.
        return Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
    }

    /**
     * Starts every service the app has asked for so far, as the system would: one instance of each
     * service takes all its requests. Returns the instances in the order they started.
     */
    protected List<Service> startServices() throws Exception {
        Map<String, Service> started = new LinkedHashMap<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Services are keyed by class name in start order; a repeat request goes to the
            // running instance's onStartCommand with start id 2 instead of building a second
            // instance.
            Service running = started.get(intent.getComponent().getClassName());
            if (running == null) {
                // Class.forName loads the class named in the intent, and asSubclass throws if it
                // is not a Service.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                started.put(type.getName(), Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            } else {
                running.onStartCommand(intent, 0, 2);
            }
        }
        return new ArrayList<>(started.values());
    }

    /** Runs the sync service that the app asked for, once for all its requests: one run sends every queued line. */
    protected void sync() throws Exception {
        // Every queued request is consumed, but only the last sync intent is kept; requests for
        // other services are dropped.
        Intent request = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(SyncService.class.getName())) {
                request = next;
            }
        }
        Robolectric.buildService(SyncService.class, request).create().startCommand(0, 1);
    }

    /** Passes each sync that the app asked for to one sync service, as the system would, and passes over the other services. */
    protected void startSyncs() {
        // One instance is built from the first sync intent, and every sync intent, the first
        // included, goes to onStartCommand; create is called without startCommand so the first
        // request is not delivered twice.
        SyncService sync = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(SyncService.class.getName())) {
                if (sync == null) {
                    sync = Robolectric.buildService(SyncService.class, next).create().get();
                }
                sync.onStartCommand(next, 0, 1);
            }
        }
    }

    /** How many lines starting with the text the data-logging server has received. */
    protected static int count(String text) {
        // Matches prefixes only, whereas waitForLine matches the text anywhere in a line.
        int n = 0;
        for (String line : dataLog.getLines()) {
            if (line.startsWith(text)) {
                n++;
            }
        }
        return n;
    }

    /** Logs in Alex Driver (u1001), as the login screen makes him from the user list. */
    protected static void login() {
        // Only the id and name fields are set, so code that reads any other user field sees its
        // default.
        User user = new User();
        user.setuID("u1001");
        user.setfName("Alex");
        user.setlName("Driver");
        user.setDisplayName("Alex Driver");
        Utils.setCurrentUser(user);
    }

    /** Publishes the sample remote config with the keys changed (key, value, key, value...), and fetches and activates it. */
    protected static void publish(Object... changes) throws Exception {
        // Each call starts again from the sample file, so changes from earlier calls never carry
        // over; values keep their JSON types, for example publish("enable_button_list", false)
        // stores a boolean.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/remote_config.json")), "UTF-8"));
        for (int i = 0; i < changes.length; i += 2) {
            json.put((String) changes[i], changes[i + 1]);
        }
        // The changed config is written under target, and its path goes into the
        // stubs.remoteconfig system property before the fetch.
        Path file = Paths.get("target", "remote_config_test.json");
        Files.write(file, json.toString().getBytes("UTF-8"));
        System.setProperty("stubs.remoteconfig", file.toString());
        // fetch(0) asks for a minimum fetch interval of zero seconds, so cached values are not
        // reused; activate then makes the fetched values the active ones.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
    }

    /** Logs in the driver, opens the main menu, starts the services it asks for and checks the title bar names him. */
    protected MainMenuActivity mainMenu() throws Exception {
        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Idling lets the menu's posted work run, so the services it requests are queued before
        // startServices takes them.
        idle();
        startServices();
        assertEquals("Alex Driver", text(menu, R.id.title_driver_name));
        return menu;
    }

    /** Opens the main menu and taps the tab of that name. */
    protected static MainMenuActivity openTab(String name) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        TabLayout tabs = menu.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the name with the tab's CharSequence text; if several tabs
            // share the name, each is selected in turn and the last one wins.
            if (name.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return menu;
    }

    /** The view of the tab shown. */
    protected static View page(MainMenuActivity menu) {
        ViewPager pager = menu.findViewById(R.id.pager);
        return ((PagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The text of the screen's TextView with that id. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id inside the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The value stored at the realtime-database path, read through the app's client once it has come. */
    protected static Object read(String path) throws Exception {
        // Slot 0 holds the value and slot 1 whether an answer came, so a stored null can be told
        // apart from no answer yet; onCancelled leaves slot 1 false, so a refused read ends in
        // waitFor's timeout.
        Object[] value = {null, false};
        Utils.getDatabase().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> (Boolean) value[1]);
        return value[0];
    }

    /** The system's battery broadcast: the charging status is now this. */
    protected void battery(int status) {
        // Only EXTRA_STATUS is put on the intent, so receivers see no level or plug extras; idle
        // delivers the broadcast on the main looper before the method returns.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }
}
