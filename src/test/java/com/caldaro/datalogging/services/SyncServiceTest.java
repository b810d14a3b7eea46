package com.caldaro.datalogging.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.caldaro.AppHarness;
import com.caldaro.datalogging.db.EventDataDAO;
import com.caldaro.datalogging.db.TransactionDBManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class SyncServiceTest extends AppHarness {

    @Test
    public void queuedLinesReachTheServerInOrderAndLeaveTheQueue() throws Exception {
        final EventDataDAO queue = TransactionDBManager.getInstance().getEventDao();
        startService(SyncService.class); // the start's SET_ALARM
        queue.add("Sync A,1\r\n");
        queue.add("Sync B,2\r\n");
        SyncService.forceSync(app);
        startService(SyncService.class);
        waitForLine("Sync B,2");
        waitFor(() -> queue.countOf() == 0);
        assertEquals(Arrays.asList("Sync A,1", "Sync B,2"), dataLog.getLines());

        queue.add("Sync C,3\r\n");
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm()
                .operation).getSavedIntent();
        assertEquals(SyncService.RUN_SYNC, alarm.getAction());
        Robolectric.buildService(SyncService.class, alarm).create().startCommand(0, 2);
        waitForLine("Sync C,3");
        waitFor(() -> queue.countOf() == 0);
        assertEquals(3, dataLog.getLines().size());
    }
}
