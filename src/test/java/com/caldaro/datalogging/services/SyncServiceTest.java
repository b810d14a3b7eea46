/*
 * Checks that the sync service sends queued event lines to the test server in queue order and
 * removes them once sent. This holds whether the sync is forced or started by its own scheduled
 * alarm. A line must stay queued when the server resets the connection. The last part holds the
 * transaction database manager's monitor so the sync blocks after connecting, which lets the test
 * accept and reset the connection first.
 */
package com.caldaro.datalogging.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.caldaro.AppHarness;
import com.caldaro.datalogging.db.EventDataDAO;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.datalogging.utils.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        // Receipt by the server and the emptying of the queue are waited for separately.
        waitFor(() -> queue.countOf() == 0);
        assertEquals(Arrays.asList("Sync A,1", "Sync B,2"), dataLog.getLines());

        queue.add("Sync C,3\r\n");
        // The saved intent of the service's own scheduled alarm, used below to start the service
        // as that alarm would.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm()
                .operation).getSavedIntent();
        assertEquals(SyncService.RUN_SYNC, alarm.getAction());
        Robolectric.buildService(SyncService.class, alarm).create().startCommand(0, 2);
        waitForLine("Sync C,3");
        waitFor(() -> queue.countOf() == 0);
        // Three lines in all: the first two plus this one, none sent twice.
        assertEquals(3, dataLog.getLines().size());

        // a server that resets the connection before the line is written: the line stays queued
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppConfig config = AppConfig.get(app);
            // Port 0 gave the socket a free port. The config is saved so the service connects to
            // it.
            config.setPort(dropping.getLocalPort());
            AppConfig.save(app, config);
            queue.add("Sync D,4\r\n");
            SyncService sync;
            synchronized (TransactionDBManager.getInstance()) { // the sync connects, then waits here to read the queue
                SyncService.forceSync(app);
                sync = startService(SyncService.class);
                Socket peer = dropping.accept();
                // Linger on with a zero timeout makes close send a reset instead of an orderly
                // close.
                peer.setSoLinger(true, 0);
                peer.close();
            }
            synchronized (sync) { // until the sync has ended
                // Only the line added in this block remains.
                assertEquals(1, queue.countOf());
            }
        }
    }
}
