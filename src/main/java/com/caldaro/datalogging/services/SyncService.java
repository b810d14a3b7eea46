/*
 * Uploads locally logged events to a TCP server and schedules itself to run again through
 * AlarmManager. Callers start it with startSync, which only arms the alarms, or with forceSync,
 * which arms them if needed and syncs at once. After that, alarms deliver RUN_SYNC every five
 * minutes and RUN_SYNC_MANDATORY every hour, and an UploadDuressEvent on the event bus also
 * triggers a sync. Each sync reloads AppConfig from preferences. A background thread then sends
 * every stored EventData row over one socket and deletes each row that was written without error.
 */
package com.caldaro.datalogging.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.caldaro.MainApplication;
import com.caldaro.datalogging.db.EventData;
import com.caldaro.datalogging.db.EventDataDAO;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.datalogging.event.UploadDuressEvent;
import com.caldaro.datalogging.utils.AppConfig;
import com.caldaro.utility.PreferencesUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;

public class SyncService extends Service {
    /**
     * Set in onCreate and returned by getInstance; it is null until the service has been created.
     */
    public static  SyncService instance;
    public static  String RUN_SYNC             = "com.gpsapp.SyncService.RUN_SYNC";
    public static  String RUN_SYNC_MANDATORY   = "com.gpsapp.SyncService.RUN_SYNC_MANDATORY";
    public static final String SET_ALARM       = "com.gpsapp.SyncService.SET_ALARM";
    /**
     * 5 * 60 * 1000 = 300000 ms. It is also stored under the "alarm" preference so the default
     * start path can tell whether alarms were armed with this interval.
     */
    private static final long TIME_INTERVAL    = 5 * 60 * 1000; //5 Min Default
    private AppConfig appConfig;


    /**
     * Replaced on each runSync. Earlier threads keep running and queue on syncEventData's lock.
     */
    private SyncRunner runner;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MainApplication.getInstance().getEventBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only arms the alarms; no sync runs for SET_ALARM.
        if(intent != null && SET_ALARM.equals(intent.getAction())) {

            resetAlarm();

            return START_STICKY;
        } else

        if(intent != null && (RUN_SYNC.equals(intent.getAction()) || RUN_SYNC_MANDATORY.equals(intent.getAction()))) {

            //Set up for next time
            setAlarmAboveKitKat();

            // Exact alarms fire once, so each alarm-driven run re-arms the next five-minute alarm
            // before syncing; before KitKat the repeating alarm needs no re-arming.
            runSync();

            return START_STICKY;

        } else {
            // Reached by forceSync and by a null intent. Alarms are re-armed only when the stored
            // interval is missing or differs from TIME_INTERVAL, so repeated forced syncs do not
            // keep pushing the next alarm back.
            long currentFreq = PreferencesUtil.getLong(this, "alarm", 0);

            if(!PreferencesUtil.contains(this, "alarm") || currentFreq != TIME_INTERVAL) {
                resetAlarm();
                PreferencesUtil.putLong(this, "alarm", TIME_INTERVAL);
            }


            //Now sync
            runSync();

            return Service.START_NOT_STICKY;
        }
    }

    private void runSync() {

        // Reloaded before every run, using the same key as AppConfig.get, so changed host or port
        // settings apply to the next sync. The new thread reads this field in syncEventData.
        appConfig = PreferencesUtil.get(this, "appConfig", AppConfig.class);
        //Start a background job
        runner = new SyncRunner();
        runner.start();
    }

    private class SyncRunner extends Thread {
        @Override
        public void run() {
            try {
                syncEventData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void resetAlarm() {
        Calendar cal = Calendar.getInstance();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, SyncService.class);
        intent.setAction(RUN_SYNC);
        // Request code 0 with the RUN_SYNC intent matches the PendingIntent built in
        // setAlarmAboveKitKat. AlarmManager therefore replaces the pending five-minute alarm
        // rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, 0);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Exact alarms are one-shot. On M and later, the idle-allowed call below replaces this
            // one because it uses the same PendingIntent.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TIME_INTERVAL,
                    alarmIntent);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TIME_INTERVAL,
                        alarmIntent);
            }
        } else {
            //Set up for next time
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TIME_INTERVAL,
                    TIME_INTERVAL, alarmIntent);
        }

        // Set new Mandatory Alarm
        Intent mandatoryIntent = new Intent(this, SyncService.class);
        mandatoryIntent.setAction(RUN_SYNC_MANDATORY);
        // Request code 1 keeps the hourly alarm apart from the five-minute one. It repeats on
        // every release and first fires one hour from now.
        PendingIntent mandatoryAlarmIntent = PendingIntent.getService(this, 1, mandatoryIntent, 0);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, mandatoryAlarmIntent);
    }

    /**
     * Re-arms the one-shot five-minute alarm from an alarm-driven run; before KitKat the repeating
     * alarm set in resetAlarm already covers this.
     */
    private void setAlarmAboveKitKat() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, SyncService.class);
        intent.setAction(RUN_SYNC);
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, 0);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TIME_INTERVAL, alarmIntent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + TIME_INTERVAL,
                    alarmIntent);
        }
    }

    public static SyncService getInstance() {
        return instance;
    }

    /**
     * Sync event. One sync runs at a time, so rows that one sync is sending are not read again by
     * another request's thread.
     */
    public synchronized void syncEventData() throws Exception {

        Socket loggerSocket = null;
        int failCount = 0;
        int successCount = 0;
        CloseableWrappedIterable<EventData> wrappedIterable = null;
        try {
            // If the connection fails, the exception is logged below, no rows are read and both
            // counts stay 0, so the rows wait for the next run.
            loggerSocket = new Socket(appConfig.getHostName(), appConfig.getPort());
            loggerSocket.setKeepAlive(true);

            EventDataDAO logDAO = TransactionDBManager.getInstance().getEventDao();
            QueryBuilder<EventData, Integer> queryBuilder = logDAO.queryBuilder();
            // Successful rows are deleted rather than flagged, so every row kept after a failed
            // write is picked up again on the next run.
            queryBuilder.where().ne("synced", true);
            PreparedQuery<EventData> preparedQuery = queryBuilder.prepare();
            wrappedIterable = logDAO.getWrappedIterable(preparedQuery);
            for (Iterator<EventData> iterator = wrappedIterable.closeableIterator();iterator.hasNext();) {
                EventData log = iterator.next();
                // All events go over this one socket in query order; a failed write is counted and
                // its row is kept.
                boolean successMsg = sendToServer(loggerSocket, log);
                if (!successMsg) {
                    Log.e(SyncService.class.getSimpleName(), "Error synchronizing Event details - " + log.toString());
                    failCount++;
                } else if (successMsg) {
                        successCount++;
                        logDAO.delete(log);
                } else {
                    failCount++;
                }
            }

        } catch (Exception e) {
            // Any error, including one from delete, ends the loop. Rows already deleted stay
            // deleted and the rest remain for the next run.
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            // Closing the iterable releases the database cursor even when the loop stopped early.
            if(wrappedIterable != null) {
                wrappedIterable.close(); //Cleanup
            }
            //Close connection
            if(loggerSocket != null) {
                loggerSocket.getOutputStream().flush();
                loggerSocket.getOutputStream().close();
                loggerSocket.close();
            }
        }
        // For instance, two good writes and one failed write log "Success: 2 Failed: 1". Nothing
        // is logged when there were no rows or the socket could not be opened.
        if(successCount > 0 || failCount > 0) {
            Log.i(SyncService.class.getSimpleName(), "Events Details Sync - Success: " + successCount + " Failed: " + failCount);
        }
    }

    /**
     * Send data to the server
     */
    private boolean sendToServer(Socket socket , EventData eventData) {
        try {
            OutputStream out = socket.getOutputStream();
            PrintWriter pw = new PrintWriter(out);
            // print adds no separator, so the server receives each event's text back to back,
            // exactly as getEvent returns it.
            pw.print(eventData.getEvent());
            System.out.println("Socket closing down...\n");
            pw.flush();
            // PrintWriter hides write errors; a failed write keeps the event for the next sync.
            if (pw.checkError()) {
                return false;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return  true;
    }

    /**
     * Start synchronization.
     */
    public static void startSync(Context context) {
        // SET_ALARM makes onStartCommand arm both alarms without syncing; the first sync then
        // comes from the five-minute alarm.
        try {
            Intent intent = new Intent(context, SyncService.class);
            intent.setAction(SET_ALARM);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[SGV] SyncService", e.getMessage(), e);
        }
    }


    /**
     * Manually trigger a sync
     */
    public static void forceSync(Context context) {
        try {
            // With no action set, onStartCommand takes its default branch: it arms the alarms if
            // the stored interval is missing or different, then syncs at once.
            Intent intent = new Intent(context, SyncService.class);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[SGV] SyncService", e.getMessage(), e);
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so this event triggers a sync only
     * while the service exists.
     */
    @Subscribe
    public void onMessage(UploadDuressEvent event) {
        // check uploading due to some external trigger and
        // upload data immediately
        runSync();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MainApplication.getInstance().getEventBus().unregister(this);
    }
}
