/*
 * Follows one temperature beacon through the beacon service and its screens. The service starts
 * with Bluetooth off, turns it on and scans. Readings pushed through the beacon manager's report
 * hook reach the service's map, the local database and the remote store, and the service's timer
 * queues a Temp line for the sync service. The menu lists the beacon; the chart activity plots
 * stored readings over a chosen range, and its alarm dialog checks and saves limits. A reading
 * above the maximum raises a notification, an empty report marks the beacon gone, and after
 * destroy new readings no longer change the map. Each step relies on state left by the one before.
 */
package com.caldaro.beaconmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.caldaro.AppHarness;
import com.caldaro.MainMenuActivity;
import com.caldaro.beaconmanager.db.BeaconDBManager;
import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.minew.beacon.MinewBeacon;
import com.minew.beacon.MinewBeaconManager;
import com.minew.beacon.MinewBeaconValue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class BeaconsTest extends AppHarness {

    /**
     * The single beacon address that every helper reports and stores; it is also the key of its
     * alarm settings and its remote record.
     */
    private static final String MAC = "AC:23:3F:00:00:01";

    @Test
    public void serviceRecordsSendsAndWarnsWhileTheTabListsChartsAndSetsAlarms() throws Exception {
        // The app asked at its start for the sync and beacon services. Bluetooth is off: the
        // service switches it on and scans once the device says it is on.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        startService(SyncService.class);
        BeaconService service = startService(BeaconService.class);
        // Starting the service is enough to turn the adapter on. The state broadcast then tells
        // the service the radio is up.
        assertTrue(bluetooth.isEnabled());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();

        login();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.beacon_fragment_list);
        // No beacon has been reported yet, so the list shows its empty view.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.beacon_fragment_empty_view).getVisibility());

        // First sighting: an empty entry, not yet seen (red bar).
        report(4.5f);
        // Until a reading is recorded, the row shows the address as the beacon's name.
        assertEquals("AC:23:3F:00:00:01 0.0 °C red", row(list));
        // The remote record exists from the first sighting, with a last update time of zero.
        assertEquals(0L, ((Number) read("beacons/" + MAC + "/lastupdatetime")).longValue());
        // The first reading is recorded and stored; another within the minute is not stored.
        report(4.5f);
        report(5.0f);
        // The row shows 5.0, the latest reading. The store keeps 4.5, because the second reading
        // came within the same minute.
        assertEquals("Freezer 1 5.0 °C green", row(list));
        assertEquals(4.5, ((Number) read("beacons/" + MAC + "/currentTemp")).doubleValue(), 0);
        BeaconStatus live = BeaconDBManager.getInstance().getDAO().queryForEq("uuid", MAC).get(0);
        // Three reports leave exactly one database row for the address.
        assertEquals(1, BeaconDBManager.getInstance().getDAO().queryForEq("uuid", MAC).size());
        assertEquals(4.5f, live.getTemperature(), 0);

        // On its timer the service sends the Temp line, which goes out with the next sync.
        service.timerTask.run();
        // Empties the record of started services, since getNextStartedService removes each one it
        // returns.
        while (shadowOf(app).getNextStartedService() != null) { }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the next scheduled alarm and then starting the sync service sends the queued Temp
        // line.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        startService(SyncService.class);
        // The line ends with the name, the latest temperature and the humidity joined by bars: 5.0
        // and 40.0 from the reports above.
        assertTrue(waitForLine("Temp,driver-123,").endsWith(",Freezer 1|5.0|40.0"));

        // Earlier readings stored on the device: 3 h and 30 min ago.
        long now = System.currentTimeMillis();
        // Three hours is 3 × 3,600,000 ms and thirty minutes is 1,800,000 ms. Each row's id
        // includes its own time.
        store(3.0f, now - 3 * 3600_000L);
        store(6.0f, now - 1800_000L);

        // A tap opens the chart: the last hour, then 12 hours.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BeaconChartActivity chart = startNext(BeaconChartActivity.class);
        Spinner range = chart.findViewById(R.id.timeRange);
        assertEquals("1 Hour 12 Hours 1 Day 7 Days", range.getItemAtPosition(0) + " " + range.getItemAtPosition(1)
                + " " + range.getItemAtPosition(2) + " " + range.getItemAtPosition(3));
        // The last hour holds 4.5 and 6.0, while the 3.0 row is older. The values show up later,
        // hence the wait.
        waitFor(() -> text(chart, R.id.min).equals("Min: 4.5"));
        assertEquals("Max: 6.0", text(chart, R.id.max));
        // Two x-axis entries, one for each reading within the hour.
        assertEquals(2, ((LineChart) chart.findViewById(R.id.chart)).getXAxis().mEntryCount);
        range.setSelection(1);
        // Twelve hours also take in the 3.0 row, giving min 3.0, max 6.0 and three entries.
        waitFor(() -> text(chart, R.id.min).equals("Min: 3.0"));
        assertEquals("Max: 6.0", text(chart, R.id.max));
        assertEquals(3, ((LineChart) chart.findViewById(R.id.chart)).getXAxis().mEntryCount);

        // Alarm settings: a minimum above the maximum is refused, then 2 to 4.8 is saved.
        setAlarm(chart, "6", "2");
        assertEquals("Minimum alarm temperature should be greater than max. alarm temperature",
                ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesUtil.get(app, MAC, Settings.class));
        setAlarm(chart, "2", "4.8");
        // The saved settings are read back under the beacon address.
        assertEquals(4.8, PreferencesUtil.get(app, MAC, Settings.class).max, 0);

        // Above its maximum the beacon raises the Warning notification.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        // 5.5 is above the saved 4.8, so notification id 100 is posted with both values shown to
        // two decimals.
        report(5.5f);
        Notification warning = shadowOf(notifications).getNotification(100);
        assertEquals("Warning!", warning.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Please note the beacon Freezer 1 is higher (5.50) than expected temperature (4.80)",
                warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Out of range: the beacon is marked gone and its last sighting recorded.
        long before = System.currentTimeMillis();
        // An empty report means the beacon is out of range. Its last update time must then be at
        // least the time taken just before.
        MinewBeaconManager.reportBeacons(Collections.emptyList());
        idle();
        assertTrue(((Number) read("beacons/" + MAC + "/lastupdatetime")).longValue() >= before);

        // Once the service is destroyed the scan stops and its readings no longer reach it.
        service.onDestroy();
        // After destroy this report does not reach the service, so its map keeps 5.5 from the last
        // accepted reading.
        report(9.0f);
        assertEquals(5.5f, BeaconService.beaconMap.get(MAC).getTemperature(), 0);
    }

    /** The radio reports the beacon with this temperature. */
    private static void report(final float temperature) {
        // An anonymous beacon answers each value query from the switch. Indexes not listed return
        // an empty value.
        MinewBeaconManager.reportBeacons(Collections.singletonList(new MinewBeacon() {
            @Override
            public MinewBeaconValue getBeaconValue(com.minew.beacon.BeaconValueIndex index) {
                MinewBeaconValue value = new MinewBeaconValue();
                switch (index) {
                    case MinewBeaconValueIndex_MAC: value.setStringValue(MAC); break;
                    case MinewBeaconValueIndex_UUID: value.setStringValue("A1B2C3D4-0001-4000-8000-000000000001"); break;
                    case MinewBeaconValueIndex_Temperature: value.setFloatValue(temperature); break;
                    case MinewBeaconValueIndex_Humidity: value.setFloatValue(40f); break;
                    case MinewBeaconValueIndex_BatteryLevel: value.setStringValue("90"); break;
                    default: break;
                }
                return value;
            }
        }));
        // Idling lets the main looper handle the report before the caller checks anything.
        idle();
    }

    /**
     * Inserts a past reading straight into the local database. Joining the address and the time in
     * the id keeps each stored row distinct.
     */
    private static void store(float temperature, long seen) throws Exception {
        BeaconStatus row = new BeaconStatus(MAC);
        row.setTemperature(temperature);
        row.setLastSeen(seen);
        row.setId(MAC + "_" + seen);
        BeaconDBManager.getInstance().getDAO().create(row);
    }

    /** The first row of the list: name, temperature and the colour of its seen bar. */
    private static String row(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        // The bar colour is matched against two fixed ARGB values; any other colour reads as none.
        int bar = ((ColorDrawable) row.findViewById(R.id.beacon_status_color).getBackground()).getColor();
        return ((TextView) row.findViewById(R.id.device_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.device_temp)).getText() + " "
                + (bar == 0xFF4CB04F ? "green" : bar == 0xFFF33B3B ? "red" : "none");
    }

    /**
     * Opens the alarm settings from the chart's menu, fills in the dialog's min and max and
     * confirms. Idling lets the result, a toast or a saved setting, appear.
     */
    private void setAlarm(BeaconChartActivity chart, String min, String max) {
        shadowOf(chart).clickMenuItem(R.id.alarm_settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.min)).setText(min);
        ((TextView) dialog.findViewById(R.id.max)).setText(max);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
