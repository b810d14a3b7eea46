/*
 * Keeps a list of geofenced hazards and opens a warning screen when the device's location enters
 * one. On start, an AsyncTask calls parseXML. parseXML reads the server URL from Firebase Remote
 * Config, builds a Basic credential from saved preferences and starts a download thread that
 * writes HazardsCache.xml to external storage. It then polls DownloadInProgress until that thread
 * ends and parses the cached file into a sorted list. Meanwhile a receiver for location broadcasts
 * checks every hazard's box and time window on each update. It launches HazardActivity when an
 * area is entered and sends a local close broadcast when the area is left or the window ends. Each
 * hazard's fenced flag records whether its warning is currently shown.
 */
package com.caldaro.hazardwarning.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.hazardwarning.activity.HazardActivity;
import com.caldaro.hazardwarning.model.Hazard;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HazardWarningService extends Service {
    private static final String TAG = "HazardWarningService";
    private static final String HAZARD_XML_FILENAME = "HazardsCache.xml";
    /**
     * Static fields written by parseXML just before DownloadXML starts its thread, which reads
     * them.
     */
    private static String XML_URL;
    private static String ENCODED_AUTH;
    /**
     * Written by the download thread and read by parseXML's wait loop on another thread.
     */
    public boolean LastDownloadSuccess;
    public boolean DownloadInProgress;
    public Date LastDownloadTime;
    private ArrayList<Hazard> hazards;

    private LocationUpdateReceiver locationUpdateReceiver;

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager, used for sending messages internally within
        // the app (as opposed to globally broadcasting intents to any app).
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The list reaches the service through setHazards inside doInBackground, not as the task's
        // result, which is always null. Until then, hazards is null and location updates are
        // ignored.
        new AsyncTask<String, Void, ArrayList<Hazard>>() {

            @Override
            protected ArrayList<Hazard> doInBackground(String... args) {

                if (args[0] != null) {
                    setHazards(parseXML());
                }
                return null;
            }

        }.execute(HAZARD_XML_FILENAME);

        // Registered on the context rather than the local manager, so it receives this location
        // action from ordinary broadcasts.
        IntentFilter mStatusIntentFilter = new IntentFilter(
                "com.caldaro.BROADCAST_LOCATION_UPDATED");
        mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        locationUpdateReceiver = new LocationUpdateReceiver();
        registerReceiver(locationUpdateReceiver, mStatusIntentFilter);

        return super.onStartCommand(intent, flags, startId);
    }

    public void setHazards(ArrayList<Hazard> hazards) {
        this.hazards = hazards;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(locationUpdateReceiver);
        locationUpdateReceiver = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the main thread for every location broadcast.
     */
    public class LocationUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Location locationNow = null;
            if (bundle != null) {
                locationNow = (Location) bundle.get("location");
            }
            if (hazards != null && locationNow != null) {
                double latitude = locationNow.getLatitude();
                double longitude = locationNow.getLongitude();

                for (int i = 0; i < hazards.size(); i++) {
                    Hazard hazard = hazards.get(i);

                    // Worked example: latitude 51.5 with bounds 51.4 and 51.6 gives 0.1 × -0.1 =
                    // -0.01, which is inside. Latitude 51.7 gives 0.3 × 0.1 = 0.03, which is
                    // outside. A point exactly on a bound gives 0 and counts as inside.
                    double hazardMinLatitude = hazard.getMinLatitude();
                    double hazardMaxLatitude = hazard.getMaxLatitude();
                    double hazardMinLongitude = hazard.getMinLongitude();
                    double hazardMaxLongitude = hazard.getMaxLongitude();

                    // Inside when each coordinate lies between the two bounds, in either order.
                    boolean insideHazardArea = (latitude - hazardMinLatitude) *
                            (latitude - hazardMaxLatitude) <= 0 &&
                            (longitude - hazardMinLongitude) *
                                    (longitude - hazardMaxLongitude) <= 0;

                    if (insideHazardArea) {
                        // The fenced flag stops a new screen from opening on every update while
                        // the device stays in the area.
                        if (!hazard.isFenced()) {
                            // A timed hazard entered outside its window stays unfenced, so it
                            // launches on a later update once the window opens, provided the
                            // device is still inside.
                            if (!hazard.isTimed() || (hazard.isTimed() && Hazard.isTimeBetweenTwoTime(hazard.getStartTime(), hazard.getEndTime()))) {
                                // only trigger the hazard if it is not timed, or if it is timed and the current time is within its time window
                                hazard.setFenced(true);
                                // NEW_TASK is needed because the activity is started from a
                                // receiver's context rather than from an activity.
                                Intent hazard_intent = new Intent(getApplicationContext(), HazardActivity.class);
                                hazard_intent.putExtra("hazard", hazard);
                                hazard_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(hazard_intent);
                            }
                        } else if (hazard.isFenced() && hazard.isTimed() && !Hazard.isTimeBetweenTwoTime(hazard.getStartTime(), hazard.getEndTime())) {
                            // the hazard was already shown and is TIMED,
                            // but the current time is outside its time window:
                            // it's time to remove the hazard
                            hazard.setFenced(false);
                            // Sent through the local manager, so it reaches the receiver
                            // HazardActivity registered for this id.
                            localBroadcastManager.sendBroadcast(new Intent(
                                    "com.caldaro.geohazard.hazard.close" + hazard.getId()));
                        }
                    } else {
                        // Leaving the box closes any open warning and clears the flag, so
                        // re-entering shows the warning again.
                        if (hazard.isFenced()) {
                            hazard.setFenced(false);
                            localBroadcastManager.sendBroadcast(new Intent(
                                    "com.caldaro.geohazard.hazard.close" + hazard.getId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Any failure before or during the download still lets the parse run on whatever cache file is
     * on disk. The method returns an empty list only when the file is missing or cannot be parsed.
     */
    private ArrayList<Hazard> parseXML() {
        ArrayList<Hazard> hazards = new ArrayList<>();
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            XML_URL = mFirebaseRemoteConfig.getString("config_xml_location");
            String dataServerAuth = PreferencesUtil.getString(this, "data_logging_server_username", "") + ":" +
                    PreferencesUtil.getString(this, "data_logging_server_password", "");
            // Encodes "username:password" from preferences. NO_WRAP keeps the encoded value free
            // of line breaks so it fits in a single header.
            byte[] encodedBytes = Base64.encode(dataServerAuth.getBytes(), Base64.NO_WRAP);
            ENCODED_AUTH = new String(encodedBytes);

            /**
             * Download the data from the server and save it to an offline file
             * in MyFleet Directory.
             */
            DownloadXML();

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File sdcard = Environment.getExternalStorageDirectory();

            //Get the text file
            File file = new File(sdcard, "MyFleet/" + HAZARD_XML_FILENAME);

            // Wait for the download to be finished
            while (DownloadInProgress) {
                Thread.sleep(10);
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Don't resolve external entities where the parser allows turning them off
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Log.d(TAG, "Loaded file " + file.getAbsolutePath());
            Document doc = db.parse(file);
            Element docEle;
            NodeList nl;
            docEle = doc.getDocumentElement();
            docEle.normalize();
            // Collects every record element at any depth in the document.
            nl = doc.getElementsByTagName("record");
            for (int i = 0; i < nl.getLength(); i++) {
                // A record whose required fields (title through priority) are missing or
                // non-numeric throws here and is skipped. The index i still advances, so ids stay
                // the record positions in the file and may have gaps.
                try {
                    Node node = nl.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;
                        String title = this.getValue("title", element);
                        String location = this.getValue("location", element);
                        String text = this.getValue("text", element);

                        String sMinLatitude = this.getValue("minLatitude", element);
                        String sMaxLatitude = this.getValue("maxLatitude", element);
                        String sMinLongitude = this.getValue("minLongitude", element);
                        String sMaxLongitude = this.getValue("maxLongitude", element);
                        double minLatitude = Double.parseDouble(sMinLatitude);
                        double maxLatitude = Double.parseDouble(sMaxLatitude);
                        double minLongitude = Double.parseDouble(sMinLongitude);
                        double maxLongitude = Double.parseDouble(sMaxLongitude);

                        String action = this.getValue("action", element);
                        int priority = Integer.parseInt(this.getValue("priority", element));
                        // A missing or non-numeric period leaves 0, which makes a "once" warning
                        // close immediately.
                        int period = 0;
                        try {
                            period = Integer.parseInt(this.getValue("period", element));
                        } catch (Exception ignored) {

                        }

                        /*
                         * NOT necessary
                         * Those fields should be considered optional
                         * */
                        String image = "";
                        String sound = "";
                        String startTime = "";
                        String endTime = "";

                        try {
                            image = this.getValue("image", element);
                        } catch (Exception ignored) {

                        }
                        try {
                            sound = this.getValue("sound", element);
                        } catch (Exception ignored) {

                        }
                        // Both times share one try: if startTime is present but endTime is
                        // missing, startTime keeps its value and endTime stays empty.
                        try {
                            startTime = this.getValue("startTime", element);
                            endTime = this.getValue("endTime", element);
                        } catch (Exception ignored) {

                        }

                        // The record index becomes the hazard id used in the close broadcast
                        // actions.
                        Hazard h = new Hazard(i, title, location, text,
                                minLatitude, maxLatitude, minLongitude, maxLongitude, action, priority,
                                period, image, sound, startTime, endTime);
                        hazards.add(h);
                    }
                } catch (Exception ignored) {
                    // This appears if a hazard does not contain certain information correctly.
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        // Orders the list by Hazard's natural ordering, which also sets the order in which the
        // receiver checks hazards.
        Collections.sort(hazards);
        return hazards;
    }

    /**
     * The flag is raised before the thread starts, so a caller that waits on it right after this
     * call never sees a stale false.
     */
    public void DownloadXML() {
        DownloadInProgress = true;

        // Start a thread to download the file in the background.
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Downloading File");
                ConnectivityManager connectivityManager = null;
                NetworkInfo networkInfo = null;
                try {
                    connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connectivityManager != null) {
                    try {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // With no connection, both flags are cleared at once and LastDownloadTime keeps
                // its earlier value.
                if (networkInfo == null || !networkInfo.isConnected()) {
                    Log.d(TAG, "The network does not appear to be available.");
                    LastDownloadSuccess = false;
                    DownloadInProgress = false;
                } else {
                    Log.d(TAG, "The network appears to be available.");
                    try {
                        // Download the file and save it in the MyFleet Directory
                        LastDownloadSuccess = true;
                        Utils.getUid();
                        // The remote config value is used as a prefix, so it must end with a path
                        // separator for the file name to join correctly.
                        URL url = new URL(XML_URL + "hazards.xml");
                        Log.d(TAG, "URL: " + url.toString());
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestProperty("Authorization", "basic " + ENCODED_AUTH);
                        c.setRequestMethod("GET");
                        c.setDoOutput(false);
                        c.connect();

                        File sdcard = Environment.getExternalStorageDirectory();
                        File file = new File(sdcard, "MyFleet/" + HAZARD_XML_FILENAME);
                        // Creates the storage folder on first use so the output stream can open
                        // the file.
                        file.getParentFile().mkdirs();

                        InputStream in = c.getInputStream();

                        FileOutputStream f = new FileOutputStream(file);

                        // Used only for the progress log: 32768 of 65536 bytes logs 50.0%.
                        int contentLength = c.getContentLength();
                        byte[] buffer = new byte[65536];
                        int bytesRead = 0;
                        int totalBytes = 0;
                        // read returns -1 at end of stream, which ends the loop.
                        while ((bytesRead = in.read(buffer)) > 0) {
                            f.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                            Log.d(TAG, "Progress: " + totalBytes + " of " + contentLength +
                                    " bytes (" + ((double) totalBytes / contentLength * 100.0) + "%)");
                        }
                        f.close();
                        Log.d(TAG, "Done.");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        LastDownloadSuccess = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        LastDownloadSuccess = false;
                    } finally {
                        // Runs after success and after both caught failures, which releases
                        // parseXML's wait loop.
                        DownloadInProgress = false;
                    }
                    // Records the time of each attempt made with a network, whether or not it
                    // succeeded.
                    LastDownloadTime = new Date();
                }
            }
        });

        t.start();
    }

    /**
     * Returns the text of the first child node of the first descendant element with this tag. A
     * missing tag, or an element with no children, makes a call return null and throw
     * NullPointerException, which the callers' try blocks treat as an absent field.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0)
                .getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }
}
