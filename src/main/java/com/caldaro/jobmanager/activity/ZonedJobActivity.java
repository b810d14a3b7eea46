/*
 * Shows one job assigned to the signed-in driver, draws its zones as polygons on a map, and lets
 * the driver complete the job or start and stop a driving session. onCreate wires the views and
 * builds a Firebase child listener on the driver's jobs node; onResume attaches it and onPause
 * detaches it, so job data only arrives while the screen is in front. When the snapshot whose key
 * matches the jobID extra arrives, it is stored as the current job, the map is requested once and
 * the labels are filled; onMapReady then draws from that stored job. The localRunning flag, read
 * once from the user's keyOn value, decides the session button's label and what a tap on it does.
 * Completing writes the driver's position and completion time, then closes the screen.
 */
package com.caldaro.jobmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.model.Zone;
import com.caldaro.jobmanager.model.ZonePoint;
import com.caldaro.jobmanager.model.ZonedJob;
import com.caldaro.utility.Utils;

import java.util.Locale;

public class ZonedJobActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "ZonedJobActivity";

    private TextView mType;
    private TextView mDestination;
    private TextView mDestination2;
    private TextView mCustomer;
    private TextView mDate;
    private TextView mTime;
    private Button mComplete;
    /**
     * Null until the first matching snapshot is parsed; updateUI, the maps button and onMapReady
     * all depend on it being set first.
     */
    private ZonedJob job;
    /**
     * Empty by default; if the extras lack a jobID key it becomes null, and since equals(null) is
     * false no snapshot ever matches and the screen stays blank.
     */
    private String jobID;
    private DatabaseReference mJobsReference;
    private ChildEventListener mJobListener;
    private GoogleMap mMap;
    private Activity activity;
    private SupportMapFragment mapFragment;
    private ExternalGpsLocationSource locationSource;
    private FirebaseRemoteConfig mConfig;
    /**
     * Read once at creation, so a remote config change only takes effect the next time the screen
     * opens.
     */
    private boolean useTimeWindow;

    /**
     * Mirrors the user's keyOn value: true means a session is running and the button offers to
     * stop it.
     */
    boolean localRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobmanager_activity_zoned_job);
        activity = this;
        mConfig = FirebaseRemoteConfig.getInstance();
        // Picks which time string updateUI builds from timeDue and timeWindow.
        useTimeWindow = mConfig.getBoolean("job_using_time_window");


        Utils.setTitleBar(this,this);

        // Get the job information passed in with the intent
        jobID = "";
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            jobID = extras.getString("jobID");
        }

        // Link the views
        mType = findViewById(R.id.job_type_label);
        mDestination = findViewById(R.id.job_destination_value);
        mDestination2 = findViewById(R.id.job_destination2_value);
        mCustomer = findViewById(R.id.job_customer_value);
        mDate = findViewById(R.id.job_date_value);
        mTime = findViewById(R.id.job_time_value);

        // Set up the open in maps button
        Button openInMaps = findViewById(R.id.job_open_maps_button);
        openInMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (job != null)
                    openInMaps();
            }
        });

        // Set up the complete job Button
        mComplete = findViewById(R.id.job_complete_button);
        mComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches open the same dialog and Continue completes the job either way; a
                // non-empty result only replaces the question shown.
                String errorText = validateJobComplete();
                if(!errorText.isEmpty())
                    confirmPrompt(errorText);
                else
                    confirmPrompt("Complete this job?");

            }
        });

        // Get the reference to the Drivers jobs on the database
        // Add a listener to query and store the current job information
        mJobsReference = Utils.getDatabase().getReference().child("drivers").child(Utils.getUid()).child("jobs");
        mJobListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // A successful parse replaces the stored job; if parsing throws, the previous job
                // is kept and updateUI redraws from it.
                if (dataSnapshot.getKey().equals(jobID)) {
                    try {
                        ZonedJob newJob = dataSnapshot.getValue(ZonedJob.class);
                        newJob.setDriver(Utils.getUid());
                        newJob.setId(jobID);
                        setJob(newJob);
                        // Runs on every add or change, but loadMap only requests the map while
                        // mMap is null, so zones are drawn from the first version of the job and
                        // not redrawn on later edits.
                        loadMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateUI();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals(jobID)) {
                    // Reuses the add path so an edited job goes through the same parse, store and
                    // refresh steps.
                    onChildAdded(dataSnapshot,s);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removal or a move of this job ends the screen, because there is no longer a
                // valid job to show or complete.
                if (dataSnapshot.getKey().equals(jobID)) {
                    Toast.makeText(ZonedJobActivity.this,"Job has been deleted from database", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals(jobID)) {
                    Toast.makeText(ZonedJobActivity.this,"Job has been reassigned", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Set up the map
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.zone_map);
        // Get the current key status to set up the session button
        Utils.getDatabase().getReference().child("users").child(Utils.getUid()).child("keyOn").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // A missing value makes toString throw, which the catch turns into false;
                    // parseBoolean turns any text other than "true", in any letter case, into
                    // false.
                    localRunning = Boolean.parseBoolean(dataSnapshot.getValue().toString());
                    updateUI();
                } catch (Exception e) {
                    localRunning = false;
                    updateUI();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // This path does not call updateUI, so the button keeps its layout label until a
                // job snapshot triggers a refresh.
                localRunning = false;
            }
        });

        // Set up the key on off button
        Button keyonoff = findViewById(R.id.job_key_on_off_button);
        keyonoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fleet event, the stored keyOn flag, the local flag and the button are all
                // switched together so the next tap does the opposite action.
                if (localRunning) {
                    MyFleetLogic.getInstance(getApplication()).sendKeyOffEvent();
                    Utils.updateKeyStatus(Utils.getUid(), false);
                    localRunning = false;
                    Button button = activity.findViewById(R.id.job_key_on_off_button);
                    button.setText("Start Session");
                    button.setBackgroundColor(Color.parseColor("#99cc00"));
                } else {
                    MyFleetLogic.getInstance(getApplication()).sendKeyOnEvent();
                    Utils.updateKeyStatus(Utils.getUid(), true);
                    localRunning = true;
                    Button button = activity.findViewById(R.id.job_key_on_off_button);
                    button.setText("Stop Session");
                    button.setBackgroundColor(Color.parseColor("#ff4d4d"));
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Add child listeners
        mJobsReference.addChildEventListener(mJobListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove child Listeners
        if(mJobListener != null) {
            if(mJobsReference != null) {
                mJobsReference.removeEventListener(mJobListener);
            }
        }
    }

    // Start an intent to open Google Maps through the application
    public void openInMaps() {
        // The destination is put into a maps URL as the daddr (destination address) query value.
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s", job.getDestination());
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        /* Make sure google maps is set as default to open in maps app */
        navigation.setPackage("com.google.android.apps.maps");

        // Tries the Google Maps app first, then any app that handles the URL, and only shows a
        // message when neither exists.
        try{
            startActivity(navigation);
        }catch(ActivityNotFoundException ex){
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx){
                Toast t = Toast.makeText(ZonedJobActivity.this, "Please install a maps application", Toast.LENGTH_LONG);
                t.show();
            }
        }
    }

    // Override method to return any information about this job being completed
    // To be active it must return a string that is not empty
    public String validateJobComplete() {
        // Returns nothing to report, so the default prompt asks the plain question.
        return "";
    }

    // Set the current job equal to the supplied job
    public void setJob(ZonedJob zonedJob) {
        this.job = zonedJob;
    }

    // Set the jobs end time to now
    public void completeJob() {
        // Same path as the listener's reference, plus this job's key, so writes land on the job
        // being shown.
        DatabaseReference ref = Utils.getDatabase().getReference().child("drivers").child(Utils.getUid()).child("jobs").child(jobID);
        // record driver coords
        Location location=Utils.getLastLocation();
        if (location!=null) {
            ref.child("lat").setValue(location.getLatitude());
            ref.child("lon").setValue(location.getLongitude());
        } else {
            // Without a known location both coordinates are written as -1, so the fields are
            // always present after completion.
            ref.child("lat").setValue(-1);
            ref.child("lon").setValue(-1);
        }
        // The completion time is in epoch milliseconds, taken from the device clock.
        ref.child("timeCompleted").setValue(System.currentTimeMillis());
        Utils.completeJob(jobID);
        Toast.makeText(this, "Job  completed", Toast.LENGTH_SHORT).show();
        // Closing right after the writes means onPause detaches the job listener and later changes
        // to this job are not shown.
        finish();
    }

    // Set the text views inside the view equal to the information from the job
    public void updateUI() {
        // Nothing is shown until a job exists, including the session button state, so a keyOn
        // result that arrives first is applied when the job loads.
        if(job != null) {
            mType.setText(job.getType());
            mDestination.setText("Between "+job.getDestination());
            mDestination2.setText("& "+job.getDestination2());
            mCustomer.setText("Site: "+job.getSiteid());

            // Get the date and time strings in the correct format
            String dateStr = Utils.convertLongToDateString(job.getTimeDue());
            String timeStr;

            if(useTimeWindow) {
                timeStr = Utils.getTimeWindowString(job.getTimeDue(), job.getTimeWindow());
            } else {
                timeStr = Utils.getTimeDurationString(job.getTimeDue(), job.getTimeWindow());
            }

            mDate.setText(dateStr);
            mTime.setText(timeStr);

            // Sets the button to match localRunning, as the click handler does, so both paths
            // leave the same look.
            if (localRunning) {
                Button sessionButton = activity.findViewById(R.id.job_key_on_off_button);
                sessionButton.setText("Stop Session");
                sessionButton.setBackgroundColor(Color.parseColor("#ff4d4d"));
            } else {
                Button sessionButton = activity.findViewById(R.id.job_key_on_off_button);
                sessionButton.setText("Start Session");
                sessionButton.setBackgroundColor(Color.parseColor("#99cc00"));
            }
        }
    }

    // Prompts the user with a message to confirm their selected action
    public void confirmPrompt(String message) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only the positive button acts, and Go Back
                // just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Yes button clicked
                    completeJob();
                }
            }
        };

        //Use the styles here
        TextView myTitle = new TextView(this);
        myTitle.setText("Attention!");

        //Size the Dialog window and define the buttons
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCustomTitle(myTitle)
                .setMessage(message).setPositiveButton("Continue", dialogClickListener)
                .setNegativeButton("Go Back", dialogClickListener).show();
        //Have to grab the style of the dialog window and handle some special things like colour and size
        int textSizeAll = Utils.getScreenSize(this);
        //Grab the message of the dialog window
        TextView myMsg = dialog.findViewById(android.R.id.message);
        //Style the dialog message
        myMsg.setTextSize(textSizeAll*10);
        //Grab the buttons at the bottom of the dialog and style them
        Button myButtonOk = dialog.findViewById(android.R.id.button1);
        Button myButtonQuit = dialog.findViewById(android.R.id.button2);
        myButtonOk.setTextSize(textSizeAll*10);
        myButtonQuit.setTextSize(textSizeAll*10);
        myTitle.setTextSize(textSizeAll*10);
    }

    public void loadMap() {
        // Guards so the async map request is made at most once per activity instance, even though
        // each job update calls this.
        if (mapFragment != null && mMap == null) {
            Log.d("ONPAUSE","Loading map");
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("ONPAUSE","Map Ready");
        // Set up the map
        mMap = googleMap;
        // Clears any earlier drawing before the zones are added again.
        mMap.clear();
        boolean hasZone = false;
        double centreLat = 0d;
        double centreLon = 0d;
        // The camera centre is overwritten by each zone, so with several zones the last one's
        // centre wins.
        for (Zone z : job.getZones()) {
            PolygonOptions jobZone = new PolygonOptions();
            centreLat = z.getCentreLat();
            centreLon = z.getCentreLon();
            for (ZonePoint p : z.getPoints()) {
                jobZone.add(new LatLng(p.getLat(), p.getLon()));
            }
            // Alpha 35 out of 255 keeps the map underneath visible through the zone fill.
            jobZone.fillColor(Color.argb(35, 0, 0, 255));
            jobZone.strokeWidth(8f);
            mMap.addPolygon(jobZone);
            hasZone = true;
        }
        // A single zone is drawn after the list, so when present its centre replaces any centre
        // taken from the list.
        if (job.getZone()!=null) {
            // Create the zone as a polygon
            PolygonOptions jobZone = new PolygonOptions();
            centreLat = job.getZone().getCentreLat();
            centreLon = job.getZone().getCentreLon();
            for (ZonePoint p : job.getZone().getPoints()) {
                // Null points are skipped here, unlike in the zone list loop above.
                if (p != null) {
                    jobZone.add(new LatLng(p.getLat(), p.getLon()));
                }
            }
            jobZone.fillColor(Color.argb(35, 0, 0, 255));
            jobZone.strokeWidth(8f);
            mMap.addPolygon(jobZone);
            hasZone = true;
        }

        Location location=Utils.getLastLocation();
        // Zoom to the zone location
        if (hasZone) { // if the job has a zone
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centreLat,centreLon),17));
        } else if (location!=null) { // zoom to driver location
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()),17));
        }
        // check remote config
        if (FirebaseRemoteConfig.getInstance().getBoolean("external_gps_enabled")) {
            // Register an alternative location provider
            locationSource = new ExternalGpsLocationSource();

            mMap.setLocationSource(locationSource);
        }

        // Attempt to enable the user location details
        try {
            // Throws a SecurityException when location permission is not granted; the map then
            // works without the location layer.
            this.mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of each gesture is reported, and the event is always passed on so
        // normal touch handling still runs.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();
        }
        return super.dispatchTouchEvent(ev);
    }


    /*****
     * Local Class
     * implements a Location Source to get GPS using broadcast messages
     */
    private class ExternalGpsLocationSource implements LocationSource {

        LocalBroadcastManager localBroadcastManager;
        BroadcastReceiver locationChangedReceiver;

        ExternalGpsLocationSource() {
            super();
        }

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            Log.d("ExternalGPS", "External GPS activated");
            // send to caller current location
            if (Utils.getLastLocation()!=null) {
                // Sends the last known fix right away so the dot appears before the first
                // broadcast.
                onLocationChangedListener.onLocationChanged(Utils.getLastLocation());
            }
            // set up broadcast receiver
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            locationChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (onLocationChangedListener != null) {
                        // Each broadcast carries no location of its own; the listener is handed
                        // the latest value read from Utils.getLastLocation at that moment.
                        onLocationChangedListener.onLocationChanged(Utils.getLastLocation());
                    }
                }
            };
            IntentFilter locationChangedFilter = new IntentFilter("com.caldaro.BROADCAST_LOCATION_UPDATED");
            locationChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered on the activity itself, so it must be unregistered
            // through the activity in deactivate.
            registerReceiver(locationChangedReceiver, locationChangedFilter);

        }

        @Override
        public void deactivate() {
            // unregister the broadcast receiver from the activity it was registered on
            if (localBroadcastManager != null && locationChangedReceiver != null) {
                Log.d("ExternalGPS", "Unregistering Receiver");
                unregisterReceiver(locationChangedReceiver);
                // Clearing the receiver makes a second deactivate call do nothing instead of
                // unregistering twice.
                locationChangedReceiver = null;
            }
        }
    }

}
