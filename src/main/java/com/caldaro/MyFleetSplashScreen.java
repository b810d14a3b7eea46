/*
 * Shows a splash screen that makes sure a Firebase user is signed in, refreshes Remote Config and
 * fetches server data before handing over to the login screen. onResume either fills in the
 * sign-in form or goes straight to the config refresh; a successful sign-in also leads to that
 * refresh, and its completion starts LocationService and LoginActivity. In the same onResume pass,
 * three downloads run on worker threads: a comma-separated user list that is parsed into User
 * objects and stored serialized in preferences, vehicle and trailer checklist files written to
 * external storage, and a day text saved in default preferences. Each download has a volatile
 * in-progress flag that the calling thread polls until the worker clears it. All three share the
 * static XML_URL and ENCODED_AUTH, which must be set before a worker reads them.
 */
package com.caldaro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.caldaro.datalogging.utils.AppConfig;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.loginmanager.model.User;
import com.caldaro.service.LocationService;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class MyFleetSplashScreen extends AppCompatActivity {

    private static final String TAG = "MyFleetSplashScreen";
    private static final String USER_LIST_FILENAME = "userList.txt";
    public static final String PTC_FILENAME = "ptc.txt";
    public static final String TRAILER_PTC_FILENAME = "trailer_ptc.txt";
    /**
     * Set true on the calling thread before the worker starts, and cleared by the worker on every
     * path; parseXML spins on it, so it is volatile to make the worker's write visible.
     */
    public volatile boolean DownloadInProgress;
    /**
     * Assumed true when a networked attempt begins and set false on a caught failure or when there
     * is no network; LastDownloadTime is stamped only in the networked branch, even if that
     * attempt failed.
     */
    public boolean LastDownloadSuccess;
    public Date LastDownloadTime;
    /**
     * Same protocol as the user-list flags, driven by DownloadChecklist and awaited in
     * downloadPTC.
     */
    public volatile boolean ChecklistDownloadInProgress;
    public boolean LastChecklistDownloadSuccess;
    public Date LastChecklistDownloadTime;
    /**
     * Drives the wait loop at the end of downloadDay.
     */
    public volatile boolean DayDownloadInProgress;
    public boolean LastDayDownloadSuccess;
    public Date LastDayDownloadTime;
    /**
     * Holds the joined lines of the last day response; it keeps its earlier value when a fetch
     * fails or no network is found.
     */
    public String day = "";
    /**
     * Base URL read from the Remote Config key config_xml_location; file names and PTCRequest.php
     * are appended to it with no separator added.
     */
    private static String XML_URL;
    /**
     * Base64 of "username:password" taken from preferences, without line wrapping, sent after
     * "basic " in the Authorization header.
     */
    private static String ENCODED_AUTH;
    /**
     * Compared case-insensitively with the sixth user-list column; a match sets ignoreCheckList on
     * that user.
     */
    public static final String SERVICE_LOGIN = "Service";
    /**
     * Appended to the typed ID to build the sign-in email.
     */
    private static final String EMAIL_DOMAIN="@company.example";

    /**
     * Only sets the layout; the startup flow lives in onResume, so it runs again whenever the
     * activity returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caldaro_spash_screen);
    }

    /**
     * Reached only from the Remote Config fetch callback, on success or failure. Finishing removes
     * the splash screen so Back from LoginActivity does not come back here.
     */
    private void carryOn() {
        startService(new Intent(this, LocationService.class));
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The sign-in and config branch is asynchronous, so the three downloads below start before
     * sign-in or the fetch completes and read whichever Remote Config values are active at that
     * moment. Each download call waits for its worker before returning.
     */
    @Override
    protected void onResume() {
        super.onResume();

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        // With no signed-in user the form path runs, and carryOn happens only after
        // signInToDatabase succeeds.
        if(mAuth.getCurrentUser()==null){
            displayLoginFields();
        } else {
            downloadFirebaseConfig(12*60*60);
        }

        // downloadUserList and downloadPTC set XML_URL and ENCODED_AUTH, so they must run before
        // downloadDay, which only reads them.
        downloadUserList();
        downloadPTC();
        downloadDay();
        startService(new Intent(this, MyFleetService.class));
    }

    /**
     * Hides the loading text and wires the setup form. The click handler flags each empty field as
     * Required, so both are marked in one pass, and it submits only when both are filled. The ID
     * gets EMAIL_DOMAIN appended before it is passed to signInToDatabase.
     */
    private void displayLoginFields(){

        TextView loadingText = findViewById(R.id.splash_screen_loading);
        loadingText.setVisibility(View.GONE);


        TextView setupLabel = findViewById(R.id.initial_setup_label);
        final TextView error = findViewById(R.id.initial_setup_error);
        final EditText id_text = findViewById(R.id.initial_setup_id);
        final EditText password_text = findViewById(R.id.initial_setup_password);
        Button login_button= findViewById(R.id.initial_setup_button);
        id_text.setText("clientname");
        password_text.setText("YOUR_PASSWORD");
        Log.e("MyFleetSplashScreen", "D4");
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden at the start of every attempt so an earlier failure message does not
                // linger; displayErrorField shows it again if sign-in fails.
                error.setVisibility(View.INVISIBLE);
                boolean submit = true;
                String id = id_text.getText().toString();
                String password = password_text.getText().toString();
                if (id.isEmpty()) {
                    submit = false;
                    id_text.setError("Required");
                }
                if (password.isEmpty()) {
                    submit = false;
                    password_text.setError("Required");
                }
                if (submit) {
                    id = id + EMAIL_DOMAIN;
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    signInToDatabase(mAuth,id,password);
                }
            }
        });
        Log.e("MyFleetSplashScreen", "D5");
        // Submit the prefilled credentials straight away
        login_button.callOnClick();



    }

    /**
     * Called from the sign-in failure callback; the form stays in place for another try.
     */
    private void displayErrorField(){
        TextView error = findViewById(R.id.initial_setup_error);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * Sets defaults from an XML resource and a one-hour minimum fetch interval, activates values
     * fetched in an earlier run so they apply now, then fetches. Success and failure both go on to
     * carryOn, so startup never waits on a config error; only success activates the newly fetched
     * values.
     */
    private void downloadFirebaseConfig(long cacheExpiration) {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        Log.e("MyFleetSplashScreen", "D11");

        mFirebaseRemoteConfig.activate();

        // A zero minimum interval asks for fresh values, regardless of the one-hour setting above.
        Task<Void> task = mFirebaseRemoteConfig.fetch(0);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.e("MyFleetSplashScreen", "D13");
                    mFirebaseRemoteConfig.activate();
                    carryOn();
                } else {
                    Log.e("MyFleetSplashScreen", "D14");
                    carryOn();
                }
            }
        });

    }



    /**
     * Success goes on to the config refresh, which ends in carryOn; failure shows the error label
     * and leaves the form in place.
     */
    public void signInToDatabase( FirebaseAuth mAuth, final String email, final String password){
        Log.e("MyFleetSplashScreen","u: "+email);
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("FETCH","Auth success");

                                downloadFirebaseConfig(12*60*60);

                        } else {
                            Log.d("FETCH","Auth Failed");
                            displayErrorField();
                        }
                    }
                });
    }


    /**
     * Refreshes XML_URL and ENCODED_AUTH, starts DownloadChecklist, then polls every 10 ms until
     * its thread clears ChecklistDownloadInProgress. Any exception, including an interrupted
     * sleep, is printed and swallowed.
     */
    public void downloadPTC(){
        try {

            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            XML_URL = mFirebaseRemoteConfig.getString("config_xml_location");

            // Credentials are read again on each call, so changes to the stored preferences take
            // effect on the next resume.
            String userpass = PreferencesUtil.getString(getApplicationContext(), "data_logging_server_username", "")+":"+PreferencesUtil.getString(getApplicationContext(), "data_logging_server_password", "");
            byte[] encodedBytes = Base64.encode(userpass.getBytes(), Base64.NO_WRAP);
            ENCODED_AUTH = new String(encodedBytes);
            // The flag is set synchronously inside this call before the thread starts, so the wait
            // loop below cannot slip past it before the worker runs.
            DownloadChecklist();

            File storageDir = Environment.getExternalStorageDirectory();
            File file = new File(storageDir, "MyFleet/" + PTC_FILENAME);
            while(ChecklistDownloadInProgress){
                Thread.sleep(10);
            }
            if(file.exists()){
                FileInputStream input = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the user list, which blocks until the download ends, and stores it under "Users" in
     * the private "MyFleet" preferences as ObjectSerializer text. If serialization throws, the key
     * keeps its old value, while an empty list still overwrites it; commit writes synchronously.
     */
    public void downloadUserList(){
        ArrayList<User> users = parseXML();
        Log.e("USERS","in users: "+users.size());
        SharedPreferences mPrefs = getSharedPreferences("MyFleet", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        try {
            prefsEditor.putString("Users", ObjectSerializer.serialize(users));
        } catch (IOException e) {
            e.printStackTrace();
        }
        prefsEditor.commit();
    }

    /**
     * Starts DownloadUsers, waits for it, then reads files/MyFleet/userList.txt line by line. A
     * missing file gives an empty list, and any exception stops parsing and returns the users
     * collected so far. When no network is found, the file from an earlier run is read.
     */
    public ArrayList<User> parseXML(){
        ArrayList<User> users = new ArrayList<User>();
        try {

            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            XML_URL = mFirebaseRemoteConfig.getString("config_xml_location");
            Log.d(TAG, "XML " +XML_URL);
            String userpass = PreferencesUtil.getString(getApplicationContext(), "data_logging_server_username", "")+":"+PreferencesUtil.getString(getApplicationContext(), "data_logging_server_password", "");
            byte[] encodedBytes = Base64.encode(userpass.getBytes(), Base64.NO_WRAP);
            ENCODED_AUTH = new String(encodedBytes);
            DownloadUsers();

            File filesDir = getApplicationContext().getFilesDir();
            File file = new File(filesDir, "MyFleet/" + USER_LIST_FILENAME);
            String sCurrentLine;
            // Polls every 10 ms; DownloadUsers set the flag before starting its thread, so this
            // loop cannot pass early.
            while(DownloadInProgress){
                Thread.sleep(10);
            }
            if(file.exists()){
                FileInputStream input = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                sCurrentLine = reader.readLine();
                while (sCurrentLine != null) {
                    // For example, "7,Ann,Lee,pw,C1,service" gives uID 7, display name "Ann Lee",
                    // card C1 and ignoreCheckList true, while "7,Ann,Lee,pw" leaves card and flag
                    // unset. split drops trailing empty strings, so "7,Ann,Lee,pw,," has length 4.
                    String[] elements = sCurrentLine.split(",");

                    // Lines with fewer than four fields, including blank lines, are skipped
                    // without error.
                    if(elements.length>=4){
                        User user = new User();
                        user.setuID(elements[0]);
                        user.setfName(elements[1]);
                        user.setlName(elements[2]);
                        user.setpWord(elements[3]);
                        if(elements.length>=5){
                            user.setCardID(elements[4]);
                        }
                        if(elements.length>=6){
                            if(elements[5].equalsIgnoreCase(SERVICE_LOGIN)){
                                user.setIgnoreCheckList(true);
                            } else {
                                user.setIgnoreCheckList(false);
                            }
                        }
                        user.setDisplayName(elements[1]+" "+elements[2]);
                        users.add(user);
                    }
                    sCurrentLine = reader.readLine();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "T!!");
        }

        return users;
    }

    /**
     * Checks connectivity on a worker thread, then GETs XML_URL plus userList.txt into the app's
     * files/MyFleet folder. DownloadInProgress is cleared on every path, either by the finally
     * block or by the no-network branch.
     */
    public void DownloadUsers() {
        DownloadInProgress = true;
        Thread download= new Thread(new Runnable(){

            @Override
            public void run() {
                Log.d(TAG, "Downloading File");

                // Lookup failures are printed and treated as no network, which still clears the
                // flag.
                ConnectivityManager connMgr=null;
                try {
                    connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch(Exception e){
                    e.printStackTrace();
                }
                NetworkInfo networkInfo=null;
                if(connMgr!=null){
                    try {
                        networkInfo = connMgr.getActiveNetworkInfo();
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
                if (networkInfo != null && networkInfo.isConnected())
                {
                    Log.d(TAG, "The network appears to be available.");

                    try {

                        LastDownloadSuccess=true;
                        Utils.getUid();
                        Log.d(TAG, "URL: "+XML_URL+USER_LIST_FILENAME);
                        URL url = new URL(XML_URL+USER_LIST_FILENAME);
                        Log.d(TAG, "URL: "+url.toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // ENCODED_AUTH is captured by value here, so a later reassignment by
                        // another caller does not affect a running request.
                        urlConnection.setRequestProperty("Authorization", "basic "+ENCODED_AUTH);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();
                        File filesDir = getApplicationContext().getFilesDir();
                        File file = new File(filesDir, "MyFleet/"+USER_LIST_FILENAME );
                        // Creates files/MyFleet on first use so the FileOutputStream below can
                        // open the file.
                        file.getParentFile().mkdirs();

                        FileOutputStream output = new FileOutputStream(file);

                        InputStream input = urlConnection.getInputStream();
                        // getContentLength returns -1 when the server sends no length, so the
                        // logged percentage is then negative; with a known length of 65536, 32768
                        // bytes log as 50.0%.
                        int totalSize = urlConnection.getContentLength();
                        int downloadedSize = 0;

                        byte[] buffer = new byte[64*1024];
                        int bufferLength = 0;

                        // read returns -1 at end of stream, which ends the loop.
                        while ((bufferLength = input.read(buffer)) > 0 ) {
                            output.write(buffer, 0, bufferLength);
                            downloadedSize += bufferLength;
                            Log.d(TAG, "Progress: " + downloadedSize + " of " + totalSize + " bytes (" + ((double) downloadedSize / totalSize * 100.0) + "%)");
                        }
                        output.close();
                        Log.d(TAG, "Done.");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        LastDownloadSuccess=false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        LastDownloadSuccess=false;
                    } finally {
                        DownloadInProgress=false;
                    }

                    LastDownloadTime=new Date();
                }
                else {
                    Log.d(TAG, "The network does not appear to be available.");
                    LastDownloadSuccess=false;
                    DownloadInProgress=false;
                }

            }
        });
        download.start();
    }

    /**
     * Same connectivity gate as DownloadUsers, then downloads the checklist for this vehicle and
     * the shared trailer checklist via downloadURL. An exception in the first download skips the
     * trailer download and marks the attempt failed.
     */
    public void DownloadChecklist() {
        ChecklistDownloadInProgress = true;
        Thread download= new Thread(new Runnable(){

            @Override
            public void run() {
                Log.d(TAG, "Downloading PTC File");

                ConnectivityManager connMgr=null;
                try {
                    connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch(Exception e){
                    e.printStackTrace();
                }
                NetworkInfo networkInfo=null;
                if(connMgr!=null){
                    try {
                        networkInfo = connMgr.getActiveNetworkInfo();
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
                if (networkInfo != null && networkInfo.isConnected())
                {
                    Log.d(TAG, "The network appears to be available.");

                    try {

                        LastChecklistDownloadSuccess=true;
                        Utils.getUid();

                        // The device ID comes from the AppConfig stored in preferences under
                        // "appConfig" and goes into the query string as it stands.
                        String deviceId = PreferencesUtil.get(getApplicationContext(), "appConfig", AppConfig.class).getDeviceid();

                        URL ptcUrl = new URL(XML_URL+"PTCRequest.php?vehicle="+deviceId);
                        URL trailerUrl = new URL(XML_URL+"PTCRequest.php?vehicle=trailer");
                        Log.d(TAG, "PTC URL: "+ptcUrl.toString());
                        Log.d(TAG, "Trailer URL: "+trailerUrl.toString());
                        downloadURL(ptcUrl,PTC_FILENAME);
                        downloadURL(trailerUrl,TRAILER_PTC_FILENAME);

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        LastChecklistDownloadSuccess=false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        LastChecklistDownloadSuccess=false;
                    } finally {
                        ChecklistDownloadInProgress=false;
                    }

                    LastChecklistDownloadTime=new Date();
                }
                else {
                    Log.d(TAG, "The network does not appear to be available.");
                    LastChecklistDownloadSuccess=false;
                    ChecklistDownloadInProgress=false;
                }

            }
        });
        download.start();
    }

    /**
     * Streams the response into external storage at MyFleet/fileName, replacing any earlier file.
     * It always returns true; failures reach the caller as exceptions, which DownloadChecklist
     * turns into LastChecklistDownloadSuccess=false.
     */
    public boolean downloadURL(URL url, String fileName) throws IOException, MalformedURLException  {

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "basic "+ENCODED_AUTH);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            InputStream input = urlConnection.getInputStream();

        Log.d(TAG, "Text: "+input.toString());

            File storageDir = Environment.getExternalStorageDirectory();
            File file = new File(storageDir, "MyFleet/"+fileName );
            // Creates the MyFleet folder on external storage if it is missing.
            file.getParentFile().mkdirs();

            FileOutputStream output = new FileOutputStream(file);

            int totalSize = urlConnection.getContentLength();
            int downloadedSize = 0;

            byte[] buffer = new byte[64*1024];
            int bufferLength = 0;

            while ((bufferLength = input.read(buffer)) > 0 ) {
                output.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                Log.d(TAG, "Progress: " + downloadedSize + " of " + totalSize + " bytes (" + ((double) downloadedSize / totalSize * 100.0) + "%)");
            }
            output.close();
            Log.d(TAG, "Done.");

        return true;
    }

    /**
     * A worker GETs the day text for this device using the XML_URL and ENCODED_AUTH set by the
     * earlier calls, and the calling thread then waits for it. The result is saved under "dayText"
     * in default preferences with apply, which writes asynchronously.
     */
    public void downloadDay(){

        DayDownloadInProgress = true;
        Thread download= new Thread(new Runnable(){

            @Override
            public void run() {
                Log.d(TAG, "Downloading PTC File");

                ConnectivityManager connMgr=null;
                try {
                    connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch(Exception e){
                    e.printStackTrace();
                }
                NetworkInfo networkInfo=null;
                if(connMgr!=null){
                    try {
                        networkInfo = connMgr.getActiveNetworkInfo();
                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
                if (networkInfo != null && networkInfo.isConnected())
                {
                    Log.d(TAG, "The network appears to be available.");



                    // Read outside the try, so a failure here is not handled by the IOException
                    // catch.
                    String deviceId = PreferencesUtil.get(getApplicationContext(), "appConfig", AppConfig.class).getDeviceid();

                    try {
                        URL url = new URL(XML_URL + "PTCRequest.php?vehicle="+deviceId+"&day=true&day=true");

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("Authorization", "basic " + ENCODED_AUTH);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();

                        InputStream inputStream = urlConnection.getInputStream();

                        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        StringBuilder response = new StringBuilder();
                        // readLine strips line endings and append adds none, so a response of
                        // "Mon" and "Tue" on two lines becomes "MonTue".
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                        }

                        day = response.toString();

                        Log.d(TAG, "Day Text: " + day);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LastDayDownloadSuccess = false;
                    } finally {
                        DayDownloadInProgress=false;
                    }
                    // Stamped only in the networked branch, whether or not the fetch succeeded.
                    LastDayDownloadTime=new Date();
                }
                else {
                    Log.d(TAG, "The network does not appear to be available.");
                    LastDayDownloadSuccess=false;
                    DayDownloadInProgress=false;
                }
            }
        });
        download.start();

        // Block until the day text has been fetched
        while(DayDownloadInProgress){
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Day Text Done: " + day);

        // Runs even when the fetch failed or there was no network, so dayText then receives
        // whatever value day already held.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dayText", day);
        editor.apply();


    }




}
