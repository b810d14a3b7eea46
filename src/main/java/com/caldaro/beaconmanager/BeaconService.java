/*
 * Runs a background Android service that scans for Bluetooth LE beacons through the Minew SDK and
 * keeps a static map of each beacon's latest status, keyed by MAC address. Each range callback
 * updates an entry's visibility, temperature, humidity and battery level, fetches its display name
 * asynchronously, and records the status via BeaconFbUtil. It also saves a snapshot through the
 * DAO at most once a minute per beacon, and posts a warning notification when the temperature
 * leaves the bounds stored in preferences. onStartCommand must get the manager and register this
 * listener before checkBluetooth, because scanning is started either there or later from
 * onUpdateState. A timer started in onCreate forwards every map value to MyFleetLogic once a
 * minute.
 */
package com.caldaro.beaconmanager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.minew.beacon.BeaconValueIndex;
import com.minew.beacon.BluetoothState;
import com.minew.beacon.MinewBeacon;
import com.minew.beacon.MinewBeaconManager;
import com.minew.beacon.MinewBeaconManagerListener;
import com.minew.beacon.MinewBeaconValue;
import com.caldaro.MainMenuActivity;
import com.caldaro.beaconmanager.db.BeaconDBManager;
import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.beaconmanager.db.BeaconStatusDAO;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class BeaconService extends Service implements MinewBeaconManagerListener {

    private static final String TAG = "BeaconService";

    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    private MinewBeaconManager mMinewBeaconManager;
    private BluetoothAdapter mBluetoothAdapter;

    //Counts empty scan results; every fifth one restarts the scan.
    private static int zeroCount = 0;
    private Map<String, BeaconStatus> mBeaconMap;
    /**
     * Holds the time each MAC was last recorded and saved, and throttles onRangeBeacons to one
     * record per beacon per minute.
     */
    private Map<String, Long> mBeaconMapSentTime = new HashMap<>();

    private BeaconStatusDAO statusDAO;
    private static final String UUID_PREFIX = "A1B2C3D4-00";
    /**
     * Tracks whether startScan has been called without a matching stopScan, so repeated start or
     * stop calls reach the SDK only once.
     */
    private boolean isScanning;

    private Timer timer = new Timer();

    /**
     * Is static, so other components can read the same statuses and the entries outlive a single
     * service instance within the process.
     */
    public static Map<String, BeaconStatus> beaconMap = new HashMap<>();

    public BeaconService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try{
            statusDAO = BeaconDBManager.getInstance().getDAO();
            // Schedules the first status push 60 seconds after creation and then one every 60
            // seconds. If getting the DAO throws, the timer is never scheduled and statusDAO stays
            // null.
            timer.scheduleAtFixedRate(timerTask , 60 * 1000 ,60 * 1000);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Log.i(BeaconService.class.getName(), "Sending beacon status.");
            MyFleetLogic.getInstance(getApplication()).sendBeaconStatus(beaconMap.values());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int onStartCommand = super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "initializing service");
        // Aliases the static map rather than copying it, so updates made by the callbacks are
        // visible through BeaconService.beaconMap.
        mBeaconMap = beaconMap;
        initManager();
        initListener();
        // Runs last because starting a scan or handling a state change needs the manager and the
        // registered listener set up by the two calls before it.
        checkBluetooth();
        return onStartCommand;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic push first, then stops scanning and detaches this service so the SDK
        // stops calling into it.
        timer.cancel();
        stopListener();
        if (mMinewBeaconManager != null) {
            mMinewBeaconManager.setDeviceManagerDelegateListener(null);
        }
    }

    /**
     * Only a powered-on adapter starts scanning here. When the adapter is off, enableBluetooth
     * asks to turn it on, and the scan then begins when onUpdateState receives the power-on event.
     */
    private void checkBluetooth(){
        BluetoothState bluetoothState = mMinewBeaconManager.checkBluetoothState();
        switch (bluetoothState) {
            case BluetoothStateNotSupported:
                Toast.makeText(this, "Not Support BLE", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Check bluetooth: BLE not supported");
                break;
            case BluetoothStatePowerOff:
                Log.d(TAG, "Check bluetooth: bluetooth off, enabling");
                enableBluetooth();
                break;
            case BluetoothStatePowerOn:
                Log.d(TAG, "Check bluetooth: Bluetooth on");
                startListener();
                break;

        }
    }

    /**
     * Fetches the default adapter lazily on first use and reuses it on later calls.
     */
    private void enableBluetooth(){
        if (mBluetoothAdapter == null){
            Log.d(TAG, "enable bluetooth: getting bluetooth adapter");
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        Log.d(TAG, "enable Bluetooth: enabling bluetooth");
        mBluetoothAdapter.enable();
    }

    private void initManager() {
        mMinewBeaconManager = MinewBeaconManager.getInstance(this);
    }

    /**
     * Falls back to the application context only when initManager has not already created the
     * manager.
     */
    private void initListener() {
        if (mMinewBeaconManager == null) {
            mMinewBeaconManager = MinewBeaconManager.getInstance(getApplicationContext());
        }
        mMinewBeaconManager.setDeviceManagerDelegateListener(this);
    }

    @Override
    public void onAppearBeacons(List<MinewBeacon> list) {

    }

    @Override
    public void onDisappearBeacons(List<MinewBeacon> list) {
        for (MinewBeacon beacon : list) {
            String uuid = beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_UUID).getStringValue();
            // Only beacons whose UUID starts with UUID_PREFIX are marked as gone, while
            // onRangeBeacons applies no UUID filter.
            if(uuid == null || !uuid.startsWith(UUID_PREFIX)){
                continue;
            }

            // Looks up the entry by MAC, so a disappearing beacon that was never ranged has no
            // entry and is ignored.
            BeaconStatus updateBeacon = mBeaconMap.get(beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_MAC).getStringValue());
            if (updateBeacon != null) {
                updateBeacon.setVisible(false);
                // The last-seen time becomes the moment the beacon disappeared.
                updateBeacon.setLastSeen(System.currentTimeMillis());
                BeaconFbUtil.recordStatus(updateBeacon);
                BeaconFbUtil.getName(updateBeacon, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Concatenating with an empty string turns a missing value into the text
                        // "null", and fireNotification treats that text as no name.
                        String name = "" + snapshot.getValue();
                        updateBeacon.setName(name);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
            }
        }
    }

    @Override
    public void onRangeBeacons(List<MinewBeacon> list) {
        for (MinewBeacon beacon : list) {
            final String mac = beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_MAC).getStringValue();
            if (mac == null) {
                continue;
            }

            // A MAC that is not yet in the map gets a blank status in the else branch, and its
            // readings are filled in only on the next callback.
            if (mBeaconMap.containsKey(mac)) {
                final BeaconStatus updateBeacon = mBeaconMap.get(mac);
                if (updateBeacon != null) {

                    updateBeacon.setVisible(true);
                    updateBeacon.setLastSeen(System.currentTimeMillis());
                    updateBeacon.setTemperature(beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_Temperature).getFloatValue());
                    updateBeacon.setHumidity(beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_Humidity).getFloatValue());
                    updateBeacon.setBatteryLevel(beacon.getBeaconValue(BeaconValueIndex.MinewBeaconValueIndex_BatteryLevel).getStringValue());

                    BeaconFbUtil.getName(updateBeacon, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            String name = "" + snapshot.getValue();
                            updateBeacon.setName(name);
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

                        }
                    });
                }

                // The first reading of a beacon is recorded and saved immediately, which starts
                // that MAC's one-minute window.
                if (mBeaconMapSentTime.get(mac) == null) {
                    mBeaconMapSentTime.put(mac, System.currentTimeMillis());
                    BeaconFbUtil.recordStatus(updateBeacon);
                    saveStatus(updateBeacon);
                }

                //Store the record every 1 min
                if ((mBeaconMapSentTime.get(mac) != null) && (System.currentTimeMillis() - mBeaconMapSentTime.get(mac)) > 60000) {
                    // Example: a beacon first saved at t=0 ms is skipped for callbacks at 30000 ms
                    // and 60000 ms, then recorded again at 61000 ms, which also resets its time.
                    // Right after the first save the difference is about 0, so nothing is sent
                    // twice.
                    BeaconFbUtil.recordStatus(updateBeacon);
                    mBeaconMapSentTime.put(mac, System.currentTimeMillis());
                    saveStatus(updateBeacon);
                }
                // Checked on every range callback, not only when the status is saved.
                checkAndShowNotification(updateBeacon);
            } else {
                BeaconStatus status = new BeaconStatus(mac);
                mBeaconMap.put(mac, status);
                BeaconFbUtil.recordStatus(status);
            }

        }

        // Broadcasts after every batch, including empty ones, to announce that the map may have
        // changed.
        Intent intent = new Intent();
        intent.setAction("BEACON_LIST");
        sendBroadcast(intent);

        Log.d("tags", "Beacons: " + list.size());
        // The counter is never reset by a non-empty batch, so the five empty batches need not be
        // consecutive.
        if (list.size() == 0) {
            zeroCount++;
            if (zeroCount == 5) {
                zeroCount = 0;
                restartScan();
            }
        }
    }

    /**
     * Looks up settings stored in preferences under the beacon's UUID. With no stored settings, no
     * check is made.
     */
    private void checkAndShowNotification(BeaconStatus status) {
        Settings settings = PreferencesUtil.get(this, status.getUuid(), Settings.class);
        if (settings == null)
            return;
        // Example: min 2.0, max 8.0 and a reading of 1.5 warns with limit 2.0 as lower. A reading
        // of exactly 8.0 is in range and triggers no warning.
        if(status.getTemperature() < settings.min){
            fireNotification(status, settings.min,true);
        } else if(status.getTemperature() > settings.max){
            fireNotification(status, settings.max,false);
        }
    }

    /**
     * limitTemp holds whichever bound was crossed: min when lower is true, max otherwise.
     */
    private void fireNotification(BeaconStatus status, double limitTemp, boolean lower) {
        final String name = status.getName();
        // Uses the UUID in place of the name when the name is blank or the literal "null".
        final String temperatureDesr = String.format("Please note the beacon %s is %s (%.2f) than expected temperature (%.2f)",
                StringUtils.isBlank(name) || "null".equals(name)?status.getUuid():name,
                lower?"lower":"higher",
                status.getTemperature(),limitTemp);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, MainMenuActivity.class);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("Warning!");
        notificationBuilder.setContentText(temperatureDesr);
        notificationBuilder.setTicker("Warning!");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(temperatureDesr);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(false).setDefaults(Notification.DEFAULT_SOUND).
                setDefaults(Notification.DEFAULT_ALL);
        // Every warning uses notification id 100, so a new one replaces the previous one. With
        // only-alert-once set, that replacement is silent while the earlier one is still shown.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingNotificationIntent);
        // Tapping the notification opens MainMenuActivity. FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent for request code 0.
        notificationManager.notify(100, notificationBuilder.build());
    }

    @Override
    public void onUpdateState(BluetoothState bluetoothState) {
        switch (bluetoothState) {
            case BluetoothStatePowerOff:
                Toast.makeText(getApplicationContext(), "BluetoothStatePowerOff", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Bluetooth state updated: BLT OFF");
                stopListener();
                break;
            case BluetoothStatePowerOn:
                Toast.makeText(getApplicationContext(), "BluetoothStatePowerOn", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Bluetooth state updated: BLT ON");
                restartScan();
                break;

        }
    }

    private void saveStatus(BeaconStatus status) {
        try {
            // Builds the id from the UUID and the last-seen time, so saves at different times get
            // distinct ids. Failures, including a null DAO, are only printed.
            status.setId(status.getUuid() + "_" + status.getLastSeen());
            statusDAO.createOrUpdate(status);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stopping first resets isScanning, so startListener's guard lets startScan run again.
     */
    private void restartScan() {
        Log.d(TAG, "restart scan: restarting");
        stopListener();
        startListener();
    }

    private void startListener() {
        try {
            // Does nothing when the manager is missing or a scan is already running. Exceptions
            // from the SDK are printed and leave isScanning unchanged.
            if (mMinewBeaconManager != null && !isScanning) {
                Log.d(TAG, "startListener: started");
                mMinewBeaconManager.startScan();
                isScanning = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopListener() {
        try {
            if (mMinewBeaconManager != null && isScanning) {
                Log.d(TAG, "stopListener: stopped");
                mMinewBeaconManager.stopScan();
                isScanning = false;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private class SimulationThread extends Thread{
        @Override
        public void run() {
            super.run();
            while (keepRunning){
                try {
                    List<MinewBeacon> minewBeacons = new ArrayList<>();
                    minewBeacons.add(new MinewBeacon() {
                        @Override
                        public MinewBeaconValue getBeaconValue(BeaconValueIndex beaconValueIndex) {
                            MinewBeaconValue value = new MinewBeaconValue();
                            switch (beaconValueIndex){
                                case MinewBeaconValueIndex_Temperature:
                                case MinewBeaconValueIndex_Humidity:
                                case MinewBeaconValueIndex_BatteryLevel:
                                    value.setFloatValue((int)(new Random().nextFloat() * 100.0));
                                    value.setStringValue(""+(int)(new Random().nextFloat() * 100.0));
                                    break;
                                case MinewBeaconValueIndex_MAC:
                                    value.setStringValue("00:00:00:00:00");
                                    break;
                                default:
                                    value.setStringValue(""+(UUID_PREFIX+"_DUMMY"));
                            }
                            return value;
                        }
                    });
                    onRangeBeacons(minewBeacons);
                    Thread.sleep(10000);
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }

    private boolean keepRunning = true;
}
