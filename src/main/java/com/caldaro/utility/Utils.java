/*
 * Static helpers shared across the app's screens. They keep the logged-in user and the last
 * location in static fields, format times, build alert dialogs with scaled text, and read and
 * write Firebase Realtime Database and Storage paths. Every database helper gets its handle from
 * getDatabase, which creates it lazily and turns on disk persistence before the first reference is
 * taken. Most paths are keyed by getUid, so job and status writes go to whichever user
 * setCurrentUser last stored. doLogout clears that user only after its own writes, and the duress
 * prompt runs a connectivity probe on a worker thread before choosing which dialog to show.
 */
package com.caldaro.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.caldaro.MainApplication;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.fatiguemonitor.FatigueMonitorFragment;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.model.Job;
import com.caldaro.loginmanager.activity.LoginActivity;
import com.caldaro.loginmanager.model.LoginEvent;
import com.caldaro.loginmanager.model.LogoutEvent;
import com.caldaro.loginmanager.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Set at login and cleared by doLogout. getUid reads it, so every path built from getUid
     * changes along with it.
     */
    private static User currentUser;
    private static Location lastLocation;

    /**
     * Lazily created singleton handle. Only getDatabase reads or assigns it.
     */
    private static FirebaseDatabase mDatabase;
    /**
     * Shared between duressPrompt's worker thread and the caller that polls it. Volatile makes the
     * worker's clearing of the flag visible to the polling thread.
     */
    public static volatile boolean NetworkCheckInProgress;


    /**
     * Firebase requires setPersistenceEnabled to be called before the instance is used in any
     * other way. Doing it at first creation keeps that order. If the call throws, the exception is
     * logged and the instance is still returned without persistence.
     */
    public static FirebaseDatabase getDatabase() {
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance();
            try {
                mDatabase.setPersistenceEnabled(true);
            } catch (Exception e) {
                Log.e(TAG, "Should have crashed");
            }
        }
        return mDatabase;
    }

    /**
     * Writes under events/<dd-MM-yyyy>/<uid>/login/<push key>. The date is taken from the device
     * clock in the default time zone. push() creates a fresh key, so repeated logins on one day
     * add entries instead of replacing one.
     */
    public static void recordLoginEvent(LoginEvent event) {
        getDatabase().getReference()
                .child("events")
                .child(convertLongToDateString(System.currentTimeMillis()))
                .child(event.getUserID())
                .child("login")
                .push().setValue(event);
    }

    /**
     * Same layout as recordLoginEvent, but under the logout branch.
     */
    public static void recordLogoutEvent(LogoutEvent event) {
        getDatabase().getReference()
                .child("events")
                .child(convertLongToDateString(System.currentTimeMillis()))
                .child(event.getUserID())
                .child("logout")
                .push().setValue(event);
    }


    /**
     * Returns an empty string when no user is logged in. Path segments built from it then carry no
     * uid.
     */
    public static String getUid() {
        if (getCurrentUser() != null) {
            return Utils.getCurrentUser().getuID();
        }
        return "";
    }

    /**
     * Formats elapsed time by subtracting the whole units already counted. For example, 3,725,000
     * ms gives 1 h, then 62 − 60 = 2 min, then 3725 − 3720 = 5 s, so the result is "01:02:05".
     * Hours do not wrap at 24: 90,000,000 ms gives "25:00:00".
     */
    public static String convertLongToHours(long timeInMillis) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeInMillis),
                TimeUnit.MILLISECONDS.toMinutes(timeInMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMillis)),
                TimeUnit.MILLISECONDS.toSeconds(timeInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis)));
    }

    /**
     * Clock time of day in 12-hour form with an AM/PM marker, using the default time zone and
     * locale. For example, 2:05 pm shows as "02:05 PM".
     */
    public static String convertLongTimeToString(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        return dateFormat.format(cal.getTime());
    }

    /**
     * This string is also used as the per-day key in recordLoginEvent and recordLogoutEvent, so
     * changing the pattern moves where events are stored.
     */
    public static String convertLongToDateString(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        return dateFormat.format(cal.getTime());
    }

    /**
     * Centres a window on the given time, spanning windowLength either side. For example, 10:00
     * with 15 minutes in ms gives "09:45 AM - 10:15 AM".
     */
    public static String getTimeWindowString(long timeInMillis, long windowLength) {
        return convertLongTimeToString(timeInMillis - windowLength) + " - " + convertLongTimeToString(timeInMillis + windowLength);
    }

    /**
     * Unlike getTimeWindowString, the range starts at the given time. For example, 10:00 with one
     * hour gives "10:00 AM - 11:00 AM".
     */
    public static String getTimeDurationString(long startTimeInMillis, long duration) {
        return convertLongTimeToString(startTimeInMillis) + " - " + convertLongTimeToString(startTimeInMillis + duration);
    }

    /**
     * Returns local midnight, in the default time zone, of the day that contains the given
     * instant.
     */
    public static long getStartOfDay(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Month name followed by a two-digit day, for example "March 05". The month name follows the
     * default locale.
     */
    public static String getNiceDate(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd");
        return dateFormat.format(cal.getTime());
    }


    /**
     * Shows a one-button warning dialog. Text sizes are set after show() because the message and
     * button views can only be found once the dialog has been created.
     */
    public static void idleLogoutPrompt(final Context c, final Application application) {


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        TextView title = new TextView(c);
        title.setText("Idle Activity");

        AlertDialog alert = new AlertDialog.Builder(c)
                .setMessage("You will be logged off in approximately 1 minute due to inactivity. Click \"Cancel\" to stay logged on")
                .setNegativeButton("Cancel", dialogClickListener)
                .setCustomTitle(title)
                .show();

        // The size class from getScreenSize is multiplied by 10. A normal screen (2) gives text
        // size 20, and a large one gives 30.
        int size = getScreenSize(c);
        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setTextSize(size * 10);
        TextView button1 = alert.findViewById(android.R.id.button1);
        button1.setTextSize(size * 10);


        title.setTextSize(size * 10);

    }


    /**
     * Logout only happens when the positive button is pressed. Cancel, or dismissing the dialog,
     * leaves the session as it is.
     */
    public static void logoutPrompt(final Context c, final Application application) {


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Utils.doLogout(c, application);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        /* Doesnt log off */
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        /*do nothing*/
                        break;
                }
            }
        };

        TextView title = new TextView(c);
        title.setText("Log Off?");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        // Keeps the view's horizontal padding and sets 10 px above and 20 px below the title.
        title.setPadding(title.getPaddingLeft(), 10, title.getPaddingRight(), 20);

        AlertDialog alert = new AlertDialog.Builder(c)
                .setMessage("Are you sure you want to log off?")
                .setPositiveButton("Logout", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener)
                .setCustomTitle(title)
                .show();

        int size = getScreenSize(c);
        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setTextSize(size * 10);
        TextView button1 = alert.findViewById(android.R.id.button1);
        button1.setTextSize(size * 10);
        TextView button2 = alert.findViewById(android.R.id.button2);
        button2.setTextSize(size * 10);

        title.setTextSize(size * 10);

    }

    /**
     * Logs out and then brings the login screen to the front.
     */
    public static void doLogout(Context c, Application application) {
        doLogout(c, application, false);
    }

    /**
     * With toBackgrond set, the login screen is launched before teardown, with TaskToBackground
     * true. Otherwise it is launched after teardown, with TaskToBackground false. NEW_TASK lets a
     * non-Activity context start the activity, and CLEAR_TOP removes activities stacked above an
     * existing LoginActivity. When no user is logged in, only the activity launch happens.
     */
    public static void doLogout(Context c , Application application, boolean toBackgrond) {
        MyFleetLogic logic = MyFleetLogic.getInstance(application);

        if(toBackgrond){
            Intent i = new Intent(c, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TaskToBackground", true);
            c.startActivity(i);

        }

        // Each step below calls getUid, so the current user must stay set until the final
        // setCurrentUser(null). Clearing it earlier would send empty uids to Firebase and the
        // server.
        if (getCurrentUser() != null) {

            // Unsubscribe from the user's messaging topic
            FirebaseMessaging.getInstance().unsubscribeFromTopic(getUid());
            Log.d("Logout", "Unsubscribed from messaging topic");

            // Log off fatigue monitoring if running
            if (FatigueMonitorFragment.keyOffRequired()) {
                Log.d("Logout", "Sending key off");
                logic.sendKeyOffEvent();
                updateKeyStatus(getUid(), false);
            }

            // Update firebase with logged in status
            updateLoginStatus(getUid(), false);
            Log.d("Logout", "Updated firebase logged in status");

            recordLogoutEvent(new LogoutEvent(getUid(), -1.0, -1.0, System.currentTimeMillis()));
            Log.d("Logout", "Recorded logout event on firebase");

            //Send logout event to server
            logic.sendLogoffEvent();

            // send vehicle logoff if enabled
            if(FirebaseRemoteConfig.getInstance().getBoolean("login_enable_assetlist")){
                logic.sendVehicleLogoff(LoginActivity.selectedVehicle, LoginActivity.selectedTrailerA, LoginActivity.selectedTrailerB);

            }
            Log.d("Logout", "Sent logoff to server");

            //Stop hazard warning services
            logic.stopHazardWarningService();
            Log.d("Logout", "Stopped hazard service");

            //Stop Fatigue Monitoring Service
            logic.stopFatigueMonitorService();
            Log.d("Logout", "Stopped fatigue monitor service");

            Utils.setCurrentUser(null);
        }

        if(!toBackgrond){
            Intent i = new Intent(c, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TaskToBackground", false);
            c.startActivity(i);

        }
    }


    /**
     * Runs hasInternetAccess on a new thread, since Android does not allow network I/O on the main
     * thread. The calling thread then waits for the result before deciding which dialog to build.
     * The wait lasts roughly as long as the probe, which has a 1.5 s connect timeout and a 1.5 s
     * read timeout.
     */
    public static void  duressPrompt(final Context c, final Application application) {



        // A one-element array is used so the anonymous Runnable can write a result that the
        // enclosing method reads, because captured locals must be effectively final.
        final boolean[] res = {false};
        Thread t = new Thread(new Runnable() {
            public void run() {
                res[0] = Utils.hasInternetAccess(c);
                // res[0] is written before the volatile flag is cleared. The poller reads the flag
                // first, so once it sees false it also sees the result.
                NetworkCheckInProgress = false;

            }
        });
        // The flag is raised before start() so the polling loop cannot see a stale false and skip
        // the wait.
        Utils.NetworkCheckInProgress = true;
        t.start();


        // wait for the connectivity check to finish
        try {
            while(Utils.NetworkCheckInProgress){
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "internet check end2: "+ res[0]);


        if(res[0]){
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Pressing Send writes the duress record through MyFleetLogic and
                                // then confirms with a toast. Cancel and dismiss send nothing.
                                MyFleetLogic.getInstance(MainApplication.getInstance()).Duress_WriteRecord();
                                Toast.makeText(c, "Duress Message Sent", Toast.LENGTH_SHORT).show();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                /*do nothing*/
                                break;
                        }
                    }
                };

                TextView title = new TextView(c);
                title.setText("Send Duress?");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setPadding(title.getPaddingLeft(), 10, title.getPaddingRight(), 20);

                AlertDialog alert = new AlertDialog.Builder(c)
                        .setMessage("Are you sure you want to send a duress?")
                        .setPositiveButton("Send", dialogClickListener)
                        .setNegativeButton("Cancel", dialogClickListener)
                        .setCustomTitle(title)
                        .show();

                int size = getScreenSize(c);
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setTextSize(size * 10);
                TextView button1 = alert.findViewById(android.R.id.button1);
                button1.setTextSize(size * 10);
                TextView button2 = alert.findViewById(android.R.id.button2);
                button2.setTextSize(size * 10);

                title.setTextSize(size * 10);

            }else{
                DialogInterface.OnClickListener  dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                TextView title = new TextView(c);
                title.setText("No Internet");
                title.setGravity(Gravity.CENTER);

                // Offline notice with a single neutral button whose label is a space.
                AlertDialog alert = new AlertDialog.Builder(c)
                        .setMessage("Your Device is out of range or not connected to the internet so we cannot send a duress message at this point.")
                        .setNeutralButton(" ", dialogClickListener)
                        .setCustomTitle(title)
                        .show();

                int size = getScreenSize(c);
                TextView messageText = alert.findViewById(android.R.id.message);
                messageText.setTextSize(size * 10);
                TextView button1 = alert.findViewById(android.R.id.button1);
                button1.setTextSize(size * 10);
                TextView button2 = alert.findViewById(android.R.id.button2);
                button2.setTextSize(size * 10);

                title.setTextSize(size * 10);


            }
    }

    /**
     * Only checks that the system reports an active network. It does not check that the network
     * reaches the internet; hasInternetAccess adds that check.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Returns true only when a network exists and the probe answers 204 with zero content length.
     * A network that returns a page instead, such as a sign-in portal, therefore counts as
     * offline. Timeouts and other I/O errors return false.
     */
    public static boolean hasInternetAccess(Context c) {

        if (isNetworkAvailable(c)) {

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("https://clients3.google.com/generate_204").openConnection();

                connection.setRequestProperty("User-Agent", "Android");
                connection.setRequestProperty("connection", "close");
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.connect();

                return (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && connection.getContentLength() == 0);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Log.d(TAG, "No Network Available");
            return false;
        }

    }


    /**
     * Sets users/<uid>/loggedIn. doLogout calls this with false.
     */
    public static void updateLoginStatus(String uid, boolean status) {
        getDatabase().getReference()
                .child("users")
                .child(uid)
                .child("loggedIn")
                .setValue(status);

    }

    /**
     * Sets users/<uid>/keyOn, which doLogout clears when a key-off is sent.
     */
    public static void updateKeyStatus(String uid, boolean status) {
        getDatabase().getReference()
                .child("users")
                .child(uid)
                .child("keyOn")
                .setValue(status);

    }

    /**
     * Masks the size bits out of screenLayout and returns that size constant unchanged. Prompts
     * multiply it by 10 for text size. An undefined size returns -1.
     */
    public static int getScreenSize(Context c) {

        int screenSize = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return Configuration.SCREENLAYOUT_SIZE_LARGE; //3
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return Configuration.SCREENLAYOUT_SIZE_NORMAL; //2
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return Configuration.SCREENLAYOUT_SIZE_SMALL; //1
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return Configuration.SCREENLAYOUT_SIZE_XLARGE; //4
            default:
                return -1;
        }
    }


    /**
     * Wires the optional title-bar views in the activity's layout. Each view that is missing is
     * skipped, and the name is filled only while a user is logged in. The dialogs opened from
     * these buttons use the Context c, not the Activity.
     */
    public static void setTitleBar(final Activity a, final Context c) {
        TextView title = a.findViewById(R.id.title_driver_name);
        if (title != null && Utils.getCurrentUser() != null) {
            title.setText(Utils.getCurrentUser().getDisplayName());
        }

        Button logoutButton = a.findViewById(R.id.title_logout_button);

        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.logoutPrompt(c, a.getApplication());
                }
            });
        }

        Button duressButton = a.findViewById(R.id.title_duress_button);

        if (duressButton!= null) {
            duressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.duressPrompt(c, a.getApplication());

                }
            });
        }
    }

    /**
     * Overwrites drivers/<uid>/jobs/<jobID> with the given job. Exceptions thrown while building
     * or issuing the write are printed and not rethrown.
     */
    public static void updateJobInDatabase(String jobID, Job j) {
        try {
            Utils.getDatabase()
                    .getReference()
                    .child("drivers")
                    .child(Utils.getUid())
                    .child("jobs")
                    .child(jobID)
                    .setValue(j);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Moves a job from drivers/<uid>/jobs/<id> to archive/jobs/<id> by reading it once, copying
     * it, and deleting the original only after the copy succeeds. If the copy fails, the job stays
     * in place. If the read is cancelled, nothing is moved.
     */
    public static void completeJob(final String id) {
        final DatabaseReference ref = Utils.getDatabase()
                .getReference()
                .child("drivers")
                .child(Utils.getUid())
                .child("jobs")
                .child(id);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Utils.getDatabase()
                        .getReference()
                        .child("archive")
                        .child("jobs")
                        .child(id)
                        .setValue(dataSnapshot.getValue(), new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    ref.setValue(null);
                                }
                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Sent as soon as the read is registered, without waiting for the archive or the removal,
        // so the server is notified even if the move fails.
        MyFleetLogic.getInstance(MainApplication.getInstance()).sendJobCompletedEvent(Utils.getUid(), id);
    }


    /**
     * Encodes the bitmap as JPEG at quality 100 and stores it at signatures/<jobID>.jpg, so a
     * later upload for the same job replaces it. The task is returned so callers can react to its
     * completion.
     */
    public static UploadTask uploadImage(String jobID, Bitmap b) {
        StorageReference imageStorageRef = FirebaseStorage.getInstance().getReference();
        StorageReference childRef = imageStorageRef.child("signatures/" + jobID + ".jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray(); //bytes
        return childRef.putBytes(data);
    }

    /**
     * Like completeJob, but removal of the live job also waits for the signature upload to
     * succeed.
     */
    public static void uploadAndCompleteJob(final String jobID, final Bitmap b) {
        final DatabaseReference ref = Utils.getDatabase()
                .getReference()
                .child("drivers")
                .child(Utils.getUid())
                .child("jobs")
                .child(jobID);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Utils.getDatabase()
                        .getReference()
                        .child("archive")
                        .child("jobs")
                        .child(jobID)
                        .setValue(dataSnapshot.getValue(), new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // The signature is uploaded only after the job is archived, and
                                // the job is removed only once the signature is stored. If the
                                // archive write fails, no image is uploaded.
                                if (databaseError == null) {
                                    uploadImage(jobID, b).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            ref.setValue(null);
                                        }
                                    });
                                }
                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // As in completeJob, this is sent at once, whatever happens to the archive and the upload.
        MyFleetLogic.getInstance(MainApplication.getInstance()).sendJobCompletedEvent(Utils.getUid(), jobID);
    }

    /**
     * Plain static holder. It keeps whatever location was last passed in, including null.
     */
    public static void setLastLocation(Location last_location) {
        lastLocation = last_location;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(User currentUser) {
        Utils.currentUser = currentUser;
    }
}
