/*
 * Keeps the driver's fatigue data current in the background. It downloads an XML document with
 * basic authentication from a URL taken from remote config plus the user id, saves it to
 * eventcache.xml on external storage, then calls FatigueMonitor.ProcessXML and broadcasts updateUI
 * to the fragment. onStartCommand stores the running instance statically, builds the credentials,
 * schedules an immediate download and starts a single polling thread. Every 500 ms that thread
 * reads the DownloadInProgress and LastDownloadSuccess flags, which a separate download thread
 * sets, and reschedules downloads after 15 minutes on success or 2 minutes on failure. onDestroy
 * clears PeriodicActivities_Run to end the loop.
 */
package com.caldaro.fatiguemonitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class FatigueMonitorService extends Service {

    // General Variables
    private final static String TAG = FatigueMonitorFragment.class.getSimpleName();

    // Fatigue Monitor Service
    private static FatigueMonitorService fatigueMonitorService = null;

    // Local Broadcast Manager
    private LocalBroadcastManager mLocalBroadcastManager;

    // XML URL and encoded authentication
    private static String XML_URL;
    /**
     * The Base64 of "username:password" read from preferences; NO_WRAP keeps line breaks out of
     * the header value.
     */
    private static String ENCODED_AUTH;

    // Fields relating to the periodic activities (threading for local storage and running processing actions)
    // ---------------------------------------------------------------------------------------------
    public Date NextDownloadTime;
    /**
     * Once a download has succeeded, the next processing pass is due at this moment; after each
     * pass it moves one minute ahead.
     */
    public Date NextRecalcTime;
    /**
     * Stamped only after a transfer attempted with a network available, whether or not it
     * succeeded.
     */
    public Date LastDownloadTime;
    /**
     * Condition of the polling loop; clearing it ends the thread within about one sleep period.
     */
    public boolean PeriodicActivities_Run; // Periodic Activities and UI update
    /**
     * Set true at the start of each transfer and false on any caught error or missing network.
     * Processing runs only while it is true.
     */
    public boolean LastDownloadSuccess;
    /**
     * Set on the calling thread before the download thread starts, so the polling loop never
     * begins a second download while one is running.
     */
    public boolean DownloadInProgress;
    /**
     * Prevents StartPeriodicActivities from starting a second polling thread while one is alive.
     */
    public boolean ThreadRunning;
    /**
     * Cleared after the first download failure or processing pass.
     */
    public boolean IndicateLoading;


    // Force update defined
    // ---------------------------------------------------------------------------------------------
    static public void ForceUpdate() {
        // The instance exists only after onStartCommand has run. DoUpdate just moves both due
        // times to now, so the polling loop acts on them within about 500 ms.
        if (fatigueMonitorService != null) {
            Log.d("fatigueService", "Update forced");
            fatigueMonitorService.DoUpdate();
        }
    }
    // ---------------------------------------------------------------------------------------------


    // When the service is created
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // When the service starts
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The function:
        // - Sets up the URLs and Authentication credentials
        // - Creates the Service
        // - Calls the Update and Start Periodic Activities functions
        // ---------------------------------------------------------------------------------------------
        fatigueMonitorService = this;

        // Local Broadcast Manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // XML URL
        XML_URL = FirebaseRemoteConfig.getInstance().getString("config_driverxml");
        // Credentials come from preferences on every start, so changed settings take effect the
        // next time the service is started.
        String authString = PreferencesUtil.getString(getApplicationContext(), "data_logging_server_username", "") + ":" + PreferencesUtil.getString(getApplicationContext(), "data_logging_server_password", "");
        byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
        ENCODED_AUTH = new String(authEncBytes);
        // These 2 variables contain the XML Download Authorisation Credentials
        // ---------------------------------------------------------------------------------------------
        // Set Periodic Activities Fields
        NextRecalcTime = new Date();
        NextDownloadTime = new Date();
        LastDownloadTime = new Date();
        // All flags are reset on each start command; LastDownloadSuccess starts false so no
        // processing happens before a real download.
        PeriodicActivities_Run = true;
        IndicateLoading = true;
        LastDownloadSuccess = false;
        DownloadInProgress = false;
        ThreadRunning = false;

        // Immediately download the XML for the first time.
        DoUpdate();

        // Start Periodic Activities
        StartPeriodicActivities();

        // Returns the Service base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    // Destroy Periodic Activities function
    @Override
    public void onDestroy() {
        // When the service is destroyed, all Periodic Activities stop
        // ---------------------------------------------------------------------------------------------
        PeriodicActivities_Run = false;
        // The polling thread sees the cleared flag on its next pass and exits.
        super.onDestroy();
    }

    // Schedules an immediate download and recalculation
    public void DoUpdate() {
        // Update-NextDownloadTime
        NextDownloadTime = new Date();
        // Update-NextRecalcTime TIme
        NextRecalcTime = new Date();
    }


    // NextDownloadTime is the moment of the next download
    // NextRecalcTime is the moment in which the next time the Values and results(Amount of hours Remaining to next break)
    // are updated and calculated


    // Start Periodic Activities function
    public void StartPeriodicActivities() {
        // This function acts as a loop to control the periodic functions of downloading the XML, processing it and refreshing the UI.
        // The Periodic Activities
        //  1. Downloads automatically always with the same interval. After every successful download, the next download time is set.
        //  2. If the download fails, it will retry the download after a shorter interval.
        //  3. This function calculates the results from the XML in the eventcache.xml and sends them to the UI ("Next break due" and "x time of last update")
        // ---------------------------------------------------------------------------------------------

        if (!ThreadRunning) {
            new Thread(new Runnable() {
                public void run() {
                    // The flag is set inside the new thread and cleared when its loop ends.
                    ThreadRunning = true;
                    // Constants (Amount of time betwean) - The automatic download only will same occurs every 15 min
                    long NextDownloadInterval_Success = new Date(900000).getTime();
                    long NextDownloadInterval_Fail = new Date(120000).getTime();
                    long NextRecalcInterval = new Date(60000).getTime();
                    // Log how long until next download
                    Log.d(TAG, "Next download scheduled for " + NextDownloadTime.toString());
                    Log.d(TAG, "Next recalc scheduled for " + NextRecalcTime.toString());

                    // TakingPreviousAction is false while the result of a started download still has to be handled
                    boolean TakingPreviousAction = true;

                    // TakingPreviousAction is false only between starting a download and handling
                    // its result once it has finished.
                    while (PeriodicActivities_Run) {
                        // Next Autodownload rules
                        // ********************************************************************************************
                        if (!DownloadInProgress) {
                            // Handles the result of a finished download exactly once. For example,
                            // if a download starts at t=0 and succeeds at t=3 s, the next download
                            // is set for 15 minutes after that pass.
                            if (!TakingPreviousAction) {

                                if (LastDownloadSuccess) {
                                    // If the most recent download was not a failure, then set the NextDownload to occur after succDelay seconds
                                    NextDownloadTime.setTime((new Date()).getTime() + NextDownloadInterval_Success);
                                    Log.d(TAG, "Downloaded OK, next download scheduled for " + NextDownloadTime.toString());
                                } else {
                                    // If the most recent download fails, then set the NextDownload to occur after failDelay seconds
                                    NextDownloadTime.setTime((new Date()).getTime() + NextDownloadInterval_Fail);
                                    IndicateLoading = false; // we have attempted to download the XML, so indicate that loading has is complete
                                    // Marking results invalid makes the fragment show "Data not
                                    // available!" unless local key events are on.
                                    FatigueMonitor.ResultsValid = false; // Show Last download failed in UI

                                    // Indicate to the main thread that the last download failed, in order to show a failed download message in the UI
                                    Intent local = new Intent();
                                    local.setAction("com.caldaro.fatiguemonitor.updateUI");
                                    // Broadcast so the fragment repaints and shows the failed
                                    // state without waiting for a processing pass.
                                    mLocalBroadcastManager.sendBroadcast(local);
                                    Log.d(TAG, "Download failed! Next download scheduled for " + NextDownloadTime.toString());

                                }
                                // Stops this result from being handled again on later passes.
                                TakingPreviousAction = true;

                                // If it's time for a new download and currently not downloading, then download the XML again
                            }
                            // Because the result branch has just moved NextDownloadTime ahead, a
                            // failure is not retried immediately but 2 minutes later.
                            if (NextDownloadTime.before(new Date())) {
                                Log.d(TAG, "Download started...");
                                // Download XML
                                TakingPreviousAction = false;
                                // DownloadXML sets DownloadInProgress before returning, so the
                                // processing check below already skips this pass.
                                DownloadXML();
                            }
                        }
                        // **********************************************************************************************

                        // Next AutoReCalc Rules
                        if (NextRecalcTime.before(new Date()) && (!DownloadInProgress) && LastDownloadSuccess) {
                            // Processing runs at most once a minute, and only when no download is
                            // running and the last one succeeded.
                            FatigueMonitor.ProcessXML();

                            IndicateLoading = false; // we have attempted to process the XML, so indicate that loading has is complete
                            // Send broadcast to fragment to update the UI
                            Intent local = new Intent();
                            local.setAction("com.caldaro.fatiguemonitor.updateUI");
                            // This broadcast triggers the fragment's onReceive, which stamps its
                            // own last-update time and repaints.
                            mLocalBroadcastManager.sendBroadcast(local);

                            // Set NextRecalcTime to occur after 1 minute
                            NextRecalcTime.setTime((new Date()).getTime() + NextRecalcInterval);
                        }
                        // Sleep to prevent busy looping.
                        // The Thread is sleeping for 0,500 seconds.
                        try {
                            // A 500 ms sleep keeps the loop from spinning; an interrupt just ends
                            // the sleep early.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // This Exception Block is Intentionally Empty
                        }
                    }
                    Log.d("Fatigue", "Periodics Thread Stopping");
                    // Cleared so that a later StartPeriodicActivities call can start a new thread.
                    ThreadRunning = false;
                }
            }).start();
        }
    }


    // Download XML Function
    public void DownloadXML() {
        //Downloads XML to the local event cache.
        // ---------------------------------------------------------------------------------------------
        //Indicate that we are starting a download
        DownloadInProgress = true;

        //Create new thread
        new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Downloading File");
                ConnectivityManager connMgr = null;
                NetworkInfo networkInfo = null;
                try {
                    // If the connectivity manager or network info cannot be obtained, networkInfo
                    // stays null and the attempt counts as a failure.
                    connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch (Exception e) {
                    // If there's a problem, our TAG-based logging allows for easy problem identification
                    e.printStackTrace();
                }
                try {
                    if (connMgr != null) {
                        networkInfo = connMgr.getActiveNetworkInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without a connected network, no request is made and LastDownloadTime keeps its
                // previous value.
                if (networkInfo != null && networkInfo.isConnected()) {
                    Log.d(TAG, "The network appears to be available.");

                    // Download from XML_URL to the local event cache.
                    try {
                        // Indicate that the most recent download was not a failure
                        LastDownloadSuccess = true;
                        // Download the file to eventcache.xml
                        URL url = new URL(XML_URL + Utils.getUid());
                        // The user id is appended directly to the configured base URL.
                        Log.d(TAG, "URL: " + url.toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // The header value is "basic " followed by the encoded credentials built
                        // in onStartCommand.
                        urlConnection.setRequestProperty("Authorization", "basic " + ENCODED_AUTH);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(false);
                        urlConnection.connect();

                        File sdCard = Environment.getExternalStorageDirectory();
                        File file = new File(sdCard, "MyFleet/eventcache.xml"); // The file name.
                        // The MyFleet folder under the external storage root is created if
                        // missing, and the cache file is overwritten on each download.
                        file.getParentFile().mkdirs();
                        FileOutputStream fileOutput = new FileOutputStream(file); // Open the cache file for writing.
                        InputStream inputStream = urlConnection.getInputStream(); // The response body to copy into the file.
                        // getContentLength returns -1 when the server gives no length; the
                        // percentage in the log line below is then negative.
                        int totalSize = urlConnection.getContentLength(); // Used to log the download progress.
                        int downloadedSize = 0;
                        byte[] buffer = new byte[1024*64]; // 64 KiB buffer
                        int bufferLength = 0;
                        // read returns -1 at end of stream, so the loop stops there. Each pass
                        // writes up to 64 KiB, e.g. three passes for a 150000-byte body if every
                        // read fills the buffer.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength); // Write the chunk and log the progress.
                            downloadedSize += bufferLength;
                            Log.d(TAG, "Progress: " + downloadedSize + " of " + totalSize + " bytes (" + ((double) downloadedSize / totalSize * 100.0) + "%)");
                        }
                        fileOutput.close(); // When ended we close the fileoutup.
                        Log.d(TAG, "Done.");
                    } catch (MalformedURLException e) {
                        // If there's a problem, our TAG-based logging allows for easy problem identification
                        // Indicate that the most recent download was a failure
                        e.printStackTrace();
                        // Any URL or I/O error resets the success flag, so the polling loop
                        // schedules a 2-minute retry and skips processing.
                        LastDownloadSuccess = false;
                    } catch (IOException e) {
                        // If there's a problem, our TAG-based logging allows for easy problem identification
                        // Indicate that the most recent download was a failure
                        e.printStackTrace();
                        LastDownloadSuccess = false;
                    }

                    // Since we are not downloading anymore
                    DownloadInProgress = false;

                    // Record time of last download update
                    LastDownloadTime = new Date();

                } else {
                    // The no-network path clears both flags, so the polling loop handles it as a
                    // failed download.
                    Log.d(TAG, "The network does not appear to be available.");

                    // Indicate that the most recent download was a failure
                    LastDownloadSuccess = false;

                    // Since we are not downloading anymore
                    DownloadInProgress = false;
                }
            }
        }).start();
    }
    // ---------------------------------------------------------------------------------------------


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service usable only through start commands, never by binding.
        return null;
    }
}
