/*
 * Checks what the app's start leaves behind before any screen opens: the data-logging preference
 * and config values, empty event and beacon databases, and the two sync alarms that the sync
 * service schedules once it is started.
 */
package com.caldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.caldaro.beaconmanager.db.BeaconDBManager;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.datalogging.utils.AppConfig;
import com.caldaro.utility.PreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationTest extends AppHarness {

    @Test
    public void startSetsPreferencesConfigDatabasesAndSyncAlarms() throws Exception {
        assertEquals("driverapp", PreferencesUtil.getString(app, "data_logging_server_username", null));
        AppConfig config = AppConfig.get(app);
        assertEquals("127.0.0.1", config.getHostName());
        assertEquals(5140, config.getPort());
        assertEquals("driver-123", config.getDeviceid());
        // A fresh application for each test means both databases are expected to have no rows yet.
        assertEquals(0, TransactionDBManager.getInstance().getEventDao().countOf());
        assertEquals(0, BeaconDBManager.getInstance().getDAO().countOf());

        // The alarms are scheduled by the service, so it has to be created and started before they
        // are read.
        startService(SyncService.class);
        List<String> actions = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each alarm's PendingIntent is unwrapped to the intent it would fire and only the
            // action is kept, so the order of the alarms does not matter.
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertEquals(true, actions.contains(SyncService.RUN_SYNC));
        assertEquals(true, actions.contains(SyncService.RUN_SYNC_MANDATORY));
    }
}
