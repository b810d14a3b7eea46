/*
 * Application subclass that exposes itself as a static singleton and prepares app-wide state when
 * the process starts. onCreate wipes the default shared preferences, reloads the defaults from the
 * preference XML and carries the odometer total across the wipe. It then seeds a stored AppConfig
 * if none exists, builds the EventBus, initialises both database managers, starts syncing and
 * launches the beacon service. onTerminate logs the user out.
 */
package com.caldaro;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.beaconmanager.BeaconService;
import com.caldaro.beaconmanager.db.BeaconDBManager;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.datalogging.utils.AppConfig;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import org.greenrobot.eventbus.EventBus;

public class MainApplication extends Application {

    private static MainApplication instance;
    private PowerManager.WakeLock wakeLock;
    private EventBus eventBus;

    public static final boolean PRESENATION_MODE = false;

    /**
     * Set in the constructor so getInstance works as soon as the framework creates the
     * application, before onCreate runs.
     */
    public MainApplication() {
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    private Intent locationService;

    @Override
    public void onCreate() {
        super.onCreate();

        // Read before the preferences are cleared below and written back afterwards, so the
        // odometer total can outlast the reset.
        double distance = PreferencesUtil.getDouble(this,"odometer_total",0);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        pref.edit().clear().commit();

        // Passing true makes the XML defaults apply again, even though they were applied on an
        // earlier start.
        PreferenceManager.setDefaultValues(this, R.xml.preference, true);

        PreferencesUtil.putDouble(this,"odometer_total",distance);

        createDummyAppConfig();
        configureEventBus();

        TransactionDBManager.init(this);
        SyncService.startSync(this);

        BeaconDBManager.init(this);
        Intent beaconService = new Intent(this, BeaconService.class);
        startService(beaconService);
    }

    private void createDummyAppConfig() {
        // Seeds a config only when none is stored; an existing one is kept as it is.
        if(!PreferencesUtil.contains(this, "appConfig")) {

            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getDeviceId can return null, in which case a fixed id stands in for both the vehicle
            // and the device.
            String deviceID = telephonyManager.getDeviceId();
            if (deviceID == null) {
                deviceID = "driver-123";
            }

            String hostName = mFirebaseRemoteConfig.getString("data_logging_server_ip");
            String portNum = mFirebaseRemoteConfig.getString("data_logging_server_port");

            // Remote Config values that are null or blank fall back to a built-in host and port.
            if (hostName == null || hostName.trim().isEmpty()) {
                hostName = "203.0.113.10";
            }
            if (portNum == null || portNum.trim().isEmpty()) {
                portNum = "9850";
            }
            AppConfig appConfig = new AppConfig();
            appConfig.setButtonid("000000000000000");
            appConfig.setVehicleid(deviceID);
            appConfig.setDriverid("driver-123");
            appConfig.setDeviceid(deviceID);

            appConfig.setHostName(hostName);
            // Integer.parseInt throws NumberFormatException if the remote port value is not a
            // whole number.
            appConfig.setPort(Integer.parseInt(portNum));
            PreferencesUtil.put(this, "appConfig", appConfig);
        }
    }

    private void configureEventBus() {
        // A private bus rather than the library default, so publishers and subscribers must use
        // getEventBus; it is null until onCreate has run.
        eventBus = EventBus.builder().build();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public void onTerminate() {
        Utils.doLogout(getApplicationContext(), MainApplication.getInstance());
        super.onTerminate();
    }
}
