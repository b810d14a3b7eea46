/*
 * Shows one job for the signed-in driver, keeps it in step with that driver's jobs node in the
 * realtime database, and lets the driver check off items, add unknown ones and complete the job.
 * onCreate reads remote config flags, sets up an optional hardware scanner, and builds a listener
 * that replaces the held job and redraws the screen whenever that job's record arrives or changes.
 * Barcodes from the hardware broadcast, the camera scanner result or manual entry all end in
 * processScannedItem, which edits the shared job and writes it back. Completing runs validation,
 * an optional confirm dialog, the signature screen, then onActivityResult, which calls completeJob
 * to write notes, temperature, location and item history before closing.
 */
package com.caldaro.jobmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.caldaro.barcodescanner.BarcodeScanner;
import com.caldaro.beaconmanager.BeaconService;
import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.model.Item;
import com.caldaro.jobmanager.model.Job;
import com.caldaro.utility.Utils;

import java.util.Locale;
import java.util.Map;

/**
 * Also receives ambient temperature readings from the device sensor, registered only while resumed
 * and only when remote config selects the device sensor.
 */
public class SingleJobActivity extends AppCompatActivity implements SensorEventListener {

    private static final String TAG = "SingleJobActivity";

    private TextView mDestination;
    private TextView mContact;
    private TextView mDate;
    private TextView mTime;
    private TextView mCustomer;
    private TextView mType;
    private TextView mNotes;
    private TextView mConsignment;
    private Button mComplete;
    private Button mScanButton;

    private LinearLayout mItemLayout;
    private EditText mAdditionalNotes;

    private FirebaseRemoteConfig mConfig;
    /**
     * Points at drivers/<uid>/jobs; the child listener filters every event by jobID, so the screen
     * reacts only to its own job.
     */
    private DatabaseReference mJobsReference;

    private Activity activity;

    /**
     * True when creating and configuring ScanManager threw nothing; decides between the broadcast
     * receiver and the on-screen camera scan button.
     */
    private boolean hasScanner;

    private ScanManager mScanManager;
    private SoundPool soundpool;
    private int soundid;
    /**
     * Action the scanner is configured to broadcast in onCreate and that mScanReceiver is
     * registered for in onResume, so both sides depend on this one string.
     */
    private final static String BARCODE_ACTION = "com.caldaro.barcode.scan";

    /**
     * Request code that onActivityResult uses to tell the signature result apart from the camera
     * scanner result.
     */
    private static final int REQUEST_SIGNATURE = 1;
    private String jobID;
    /**
     * Replaced by the database listener through setJob; until the first delivery it is a
     * placeholder holding only the id and driver.
     */
    private Job job;
    private ChildEventListener mJobListener;
    /**
     * Read once in onCreate, so a config change reaches this screen only when it is created again;
     * it picks between the window and duration time strings in updateUI.
     */
    private boolean useTimeWindow;

    //temperature sensor
    private SensorManager mSensorManager;
    private float ambientTemperature;

    private Sensor mTemperatureSensor;

    /**
     * Sentinel meaning no sensor reading has arrived yet; completeJob writes "Not Recorded" while
     * it still holds this value.
     */
    private float recordedTemp = Float.MIN_VALUE;

    /**
     * True only when the remote sensor type equals DEVICE, ignoring case; it gates sensor
     * registration in onResume and onPause.
     */
    private boolean usingDeviceSensor;

    /**
     * Set from the signature screen result just before completeJob, which then takes the upload
     * path instead of the plain completion call.
     */
    private Bitmap signature;
    private String signee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobmanager_activity_single_job);
        activity = this;

        //get the config so we can check features are enabled
        this.mConfig = FirebaseRemoteConfig.getInstance();
        this.useTimeWindow = mConfig.getBoolean("job_using_time_window");
        Utils.setTitleBar(this, this);

        try{
            // Set true first so that any exception thrown while creating or configuring the
            // scanner resets it to false and the camera button is used instead.
            hasScanner = true;
            mScanManager = new ScanManager();
            mScanManager.switchOutputMode( 0);
            soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
            soundid = soundpool.load("/etc/Scan_new.ogg", 1);
            // Reads the current values for both parameter ids, then rewrites them so the first
            // holds BARCODE_ACTION, which is the action mScanReceiver listens for.
            int[] properties = {200000, 200002};
            String[] propertyValues = mScanManager.getParameterString(properties);
            propertyValues[0] = BARCODE_ACTION;
            propertyValues[1] = "dataString";
            mScanManager.setParameterString(properties, propertyValues);
        }
        catch (Exception e)
        {
            //ignore errors
            hasScanner = false;
        }


        //create the temperature sensor
        this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an ambient temperature sensor; readings
        // only matter when usingDeviceSensor is set.
        this.mTemperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        String sensorType = mConfig.getString("job_temperature_sensor_type");
        if ("DEVICE".equalsIgnoreCase(sensorType)) {
            usingDeviceSensor = true;
        } else {
            usingDeviceSensor = false;
        }

        job = new Job();

        //get the job ID for this job
        jobID = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            jobID = extras.getString("jobID");
        }

        job.setId(jobID);
        job.setDriver(Utils.getUid());

        // Find layout for each column
        mType = findViewById(R.id.job_type_label);
        mDestination = findViewById(R.id.job_destination_value);
        mCustomer = findViewById(R.id.job_customer_value);
        mContact = findViewById(R.id.job_contact_value);
        mDate = findViewById(R.id.job_date_value);
        mTime = findViewById(R.id.job_time_value);
        mNotes = findViewById(R.id.job_notes_value);
        mConsignment = findViewById(R.id.job_consignment_value);
        mItemLayout = findViewById(R.id.job_manifest_item_list);
        mAdditionalNotes = findViewById(R.id.job_additional_notes_value);

        //barcode scan button
        mScanButton = findViewById(R.id.job_scan_barcode_button);
        // With a hardware scanner the camera button is removed and scans arrive through
        // mScanReceiver; otherwise the button starts the camera scanner, whose result comes back
        // in onActivityResult.
        if(hasScanner) {
            //hide the button
            mScanButton.setVisibility(View.GONE);
        } else {
            mScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BarcodeScanner.scanBarcodeCustomLayout(activity, v);
                }
            });
        }

        Button enterBarcodeButton = findViewById(R.id.job_enter_barcode_button);
        // Manual entry is offered only when this remote flag is on; otherwise the button is
        // removed from the layout.
        if (mConfig.getBoolean("job_view_enable_manual_barcode_entry")) {
            enterBarcodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manualBarcodePrompt();
                }
            });
        } else {
            enterBarcodeButton.setVisibility(View.GONE);
        }

        Button mapsButton = findViewById(R.id.job_open_maps_button);
        mapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMaps();
            }
        });

        mComplete = findViewById(R.id.job_complete_button);
        mComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means every required item is checked; any text sends the driver
                // through a confirm dialog first, and both paths end at getSignature.
                String errors = validateJobComplete();
                if (!errors.isEmpty()) {
                    confirmPrompt(errors);
                } else {
                    getSignature();
                }
            }
        });

        // The listener is only built here; it is attached in onResume and detached in onPause.
        mJobsReference = Utils.getDatabase().getReference().child("drivers").child(Utils.getUid()).child("jobs");
        mJobListener = new ChildEventListener() {
            // The database fires this for every existing child when the listener is attached,
            // which is how the job first loads; events for other job keys are ignored.
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                if (key.equals(jobID)) {
                    try {
                        // A fresh object from the snapshot replaces the held job, with driver and
                        // id set on it here from the current user and jobID.
                        Job job = dataSnapshot.getValue(Job.class);
                        job.setDriver(Utils.getUid());
                        job.setId(jobID);
                        setJob(job);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs even if parsing threw, redrawing whichever job is already held.
                    updateUI();
                }
            }

            // Same handling as onChildAdded, so every remote change to this job redraws the whole
            // screen, including a rebuild of the item list.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                if (key.equals(jobID)) {
                    try {
                        Job job = dataSnapshot.getValue(Job.class);
                        job.setDriver(Utils.getUid());
                        job.setId(jobID);
                        setJob(job);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateUI();
                }
            }

            // Deleting this job's record closes the screen with a notice.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                if (key.equals(jobID)) {
                    Toast.makeText(SingleJobActivity.this, "Job has been deleted from database", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            // A move of this job's child is shown as a reassignment and also closes the screen.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                if (key.equals(jobID)) {
                    Toast.makeText(SingleJobActivity.this, "Job has been reassigned", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

    }

    /**
     * Writes one history entry per job item under items/<itemId>/history/<timestamp> with action
     * type, time, driver, job, optional temperature and location, each as a separate setValue call
     * rather than one combined update.
     */
    private void updateItemHistory(){
        DatabaseReference historyRef = Utils.getDatabase().getReference().child("items");

        //use the same datetime for all items updated in this update
        String dateTime = String.valueOf(System.currentTimeMillis());

        //add a new item record for each item for historical reference and traceability
        for (Item item : job.getItems().values()) {
            // Every item uses the same millisecond timestamp as its child name, so all items
            // completed together share one history key.
            DatabaseReference ref = historyRef.child(item.getId()).child("history").child(dateTime);
            ref.child("action").setValue(item.getType());
            ref.child("datetime").setValue(dateTime);
            ref.child("driverid").setValue(job.getDriver());
            ref.child("jobid").setValue(jobID);

            //record the temperature if one was taken
            if(item.getTempComplete() != 0) {
                // A tempComplete of 0 is treated as no reading and not written.
                ref.child("tempComplete").setValue(item.getTempComplete());
            }


            //get the driver location
            //if null pass -1
            Location location = Utils.getLastLocation();
            // Location is fetched again for each item; with no last known location both lat and
            // lon are written as -1.
            if(location != null) {
                ref.child("lat").setValue(location.getLatitude());
                ref.child("lon").setValue(location.getLongitude());
            } else {
                ref.child("lat").setValue(-1);
                ref.child("lon").setValue(-1);
            }
        }

    }



    /**
     * Attaching the child listener here makes the database redeliver the job on each resume, so
     * the screen is refreshed after returning from the signature or scanner screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(usingDeviceSensor) {
            if (mSensorManager != null) {
                mSensorManager.registerListener(this, mTemperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        this.mJobsReference.addChildEventListener(mJobListener);



        // The receiver is registered only while resumed, so hardware scans broadcast while another
        // screen is in front are not delivered here.
        if(hasScanner) {
            IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction(BARCODE_ACTION);
            registerReceiver(mScanReceiver, scanFilter);
        }
    }

    /**
     * Mirrors onResume so the sensor, database listener and scan receiver are each registered once
     * per resume cycle and released on pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(usingDeviceSensor) {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }
        }

        if (mJobListener != null && mJobsReference != null) {
            mJobsReference.removeEventListener(mJobListener);
        }


        if(hasScanner) {
            if (mScanReceiver != null) {
                unregisterReceiver(mScanReceiver);
            }
        }
    }


    /**
     * Builds a directions link with the job destination as the daddr value, first aimed at the
     * maps app package and then at any app that can view the link.
     */
    public void openInMaps() {
        //launch google maps with the location
        String defaultmapuri = "http://maps.google.com/maps?daddr=%s";
        String uri = String.format(Locale.ENGLISH, defaultmapuri, job.getDestination());

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage("com.google.android.apps.maps");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns an empty string when the job may be completed without asking; otherwise a message
     * listing each problem followed by a request for notes and a question.
     */
    public String validateJobComplete() {
        //need to see if all items are done

        String error = "";
        // Example: three items, two required and one of those unchecked, gives one "Required item
        // … is not checked." line plus the closing lines; unchecked optional items never add text.
        if (job.getItems().isEmpty()) {
            error += "There are no items\n";
        } else {
            Map<String, Item> items = job.getItems();
            for (Map.Entry<String, Item> entry : items.entrySet()) {
                Item item = entry.getValue();

                if (item.isRequired()) {
                    if (!item.isChecked()) {
                        error += "Required item " + item.getId() + " is not checked.\n\n";
                    }
                }
            }
        }

        // The closing lines are appended only when a problem was found, so the caller can test the
        // result with isEmpty.
        if (!error.isEmpty()) {
            error += "Please enter reason in the additional notes.\n";
            error += "Continue?";
        }

        return error;
    }

    /**
     * Called from the database listener; it does not redraw, the caller runs updateUI afterwards.
     */
    public void setJob(Job job) {
        this.job = job;
    }

    /**
     * Writes completion data to drivers/<uid>/jobs/<jobID>, writes item history, hands off to
     * Utils for the final step, then closes the screen.
     */
    public void completeJob() {

        //add any additional notes to the job
        DatabaseReference ref = Utils.getDatabase().getReference().child("drivers").child(Utils.getUid()).child("jobs").child(jobID);
        if (mAdditionalNotes != null) {
            ref.child("additionalNotes").setValue(mAdditionalNotes.getText().toString());
        }

        // With recording on, a sensor reading is saved as a number and its absence as the text
        // "Not Recorded", so readers of this field must accept both types.
        if (mConfig.getBoolean("job_temperature_recording_enabled")) {
            if (recordedTemp == Float.MIN_VALUE) {
                ref.child("temperature").setValue("Not Recorded");
            }
            else {
                ref.child("temperature").setValue(recordedTemp);
            }
        }

        //get the driver location
        Location location = Utils.getLastLocation();
        if (location != null) {
            ref.child("lat").setValue(location.getLatitude());
            ref.child("lon").setValue(location.getLongitude());
        } else {
            ref.child("lat").setValue(-1);
            ref.child("lon").setValue(-1);
        }


        ref.child("timeCompleted").setValue(System.currentTimeMillis());

        // History takes each item's current type and tempComplete, which updateItemList may have
        // filled from beacon readings.
        updateItemHistory();

        // The signee name is written only together with a signature; without a signature the plain
        // completion call is used.
        if(signature != null) {
            if (signee != null) {
                ref.child("signeeName").setValue(signee);
            }
            Utils.uploadAndCompleteJob(jobID,signature);
        } else {
            Utils.completeJob(jobID);
        }


        Toast.makeText(this, "Job  completed", Toast.LENGTH_SHORT).show();

        // The screen closes right after the writes are issued, without waiting on any setValue
        // result.
        finish();
    }

    /**
     * Redraws the job fields and then rebuilds the item list; it is called from the database
     * callbacks, which run on the main thread.
     */
    public void updateUI() {

        mType.setText(job.getType());

        mDestination.setText(job.getDestination());

        mCustomer.setText(job.getCustomer());

        if (job.getContact() != null && !job.getContact().isEmpty()) {
            mContact.setText(job.getContact());
        } else {
            mContact.setText("No contact listed");
        }

        // With the flag off, both the value and its label are hidden, and nothing on this screen
        // shows them again.
        if (mConfig.getBoolean("job_view_display_consignment_number")) {
            if (job.getConsignment() != null && !job.getConsignment().isEmpty()) {
                mConsignment.setText(job.getConsignment());
            } else {
                mConsignment.setText("None");
            }
        } else {
            mConsignment.setVisibility(View.GONE);
            findViewById(R.id.job_consignment_label).setVisibility(View.GONE);
        }

        if (job.getNotes() != null && !job.getNotes().isEmpty()) {
            mNotes.setText(job.getNotes());
        } else {
            mNotes.setText("None");
        }

        // The date comes from timeDue; the time text is either a window or a duration built from
        // timeDue and timeWindow, chosen by useTimeWindow.
        String dateString = Utils.convertLongToDateString(job.getTimeDue());
        String timeString;
        if (useTimeWindow) {
            timeString = Utils.getTimeWindowString(job.getTimeDue(), job.getTimeWindow());
        } else {
            timeString = Utils.getTimeDurationString(job.getTimeDue(), job.getTimeWindow());
        }

        mDate.setText(dateString);
        mTime.setText(timeString);

        updateItemList();
    }

    /**
     * Clears and re-inflates every row, so it can be called after any change to the items; each
     * checkbox takes its state from item.isChecked every time.
     */
    public void updateItemList() {
        mItemLayout.removeAllViews();

        if (job.getItems() != null && !job.getItems().isEmpty()) {

            findViewById(R.id.job_no_items_view).setVisibility(View.GONE);

            Map<String, Item> items = job.getItems();
            for (Map.Entry<String, Item> entry : items.entrySet()) {
                final Item item = entry.getValue();

                if (item != null) {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View itemView = inflater.inflate(R.layout.jobmanager_item_checkbox_temperature, mItemLayout, false);
                    final CheckBox checkBox = itemView.findViewById(R.id.checkbox);
                    final TextView temperature = itemView.findViewById(R.id.tempComplete);
                    checkBox.setText(item.toString());
                    if(item.getBeaconID() != null) {
                        // Beacon readings are looked up by the item's beacon id as a string; a
                        // found reading is written into the item's tempComplete, so it goes out
                        // with the next job write and the item history.
                        BeaconStatus status = BeaconService.beaconMap.get(String.valueOf(item.getBeaconID()));
                        if(status != null) {
                            float temp = status.getTemperature();
                            item.setTempComplete(temp);
                            temperature.setText(" (" + temp + " °C )");
                            // Colour bands: below 0 accent, 0 up to 5 green, 5 up to 15 orange,
                            // above 15 red; a reading of exactly 15, for example, matches none of
                            // these and is shown black.
                            if(temp < 0)
                            {
                                temperature.setTextColor(getResources().getColor(R.color.accent));
                            } else if(temp < 5) {
                                temperature.setTextColor(getResources().getColor(R.color.green));
                            } else if (temp < 15 ) {
                                temperature.setTextColor(getResources().getColor(R.color.orange));
                            } else if (temp > 15 ) {
                                temperature.setTextColor(getResources().getColor(R.color.theme_red));
                            } else {
                                temperature.setTextColor(getResources().getColor(R.color.black));
                            }
                        }
                    }


                    checkBox.setChecked(item.isChecked());
                    // A click changes the item inside the shared job map and writes the whole job
                    // back, which in turn triggers the database listener and redraws the list.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.setChecked(checkBox.isChecked());
                            Utils.updateJobInDatabase(jobID, job);
                        }
                    });

                    mItemLayout.addView(itemView);
                }
            }
        } else {

            // Shown both when the items map is null and when it is empty.
            findViewById(R.id.job_no_items_view).setVisibility(View.VISIBLE);

            //job has no items
        }

    }

    /**
     * Barcodes are matched against item map keys; a known barcode checks its item, while an
     * unknown one may create an item depending on two remote flags.
     */
    public void processScannedItem(String barcode) {

        Map<String, Item> items = job.getItems();
        // With a null items map nothing happens, even for new barcodes.
        if (items != null) {
            if (items.containsKey(barcode)) {
                Item item = items.get(barcode);
                item.setChecked(true);
                Utils.updateJobInDatabase(jobID, job);
                updateItemList();
            } else {
                if(mConfig.getBoolean("job_view_enable_new_item_entry")) {
                    if (mConfig.getBoolean("job_view_enable_new_item_type_prompt")) {
                        newItemPrompt(barcode);
                    } else {
                        addNewItem(barcode, "New");
                    }
                } 
            }
        }
    }

    /**
     * Added items are local, optional and already checked, keyed by barcode so a later scan of the
     * same code finds them; the job's items map must already exist.
     */
    public void addNewItem(String barcode, String type) {
        Item item = new Item();
        item.setChecked(true);
        item.setId(barcode);
        item.setType(type);
        item.setSource("local");
        item.setRequired(false);

        job.getItems().put(barcode, item);
        Utils.updateJobInDatabase(jobID, job);
        updateItemList();
    }

    /**
     * Continue goes on to the signature screen despite the listed problems; Go Back only closes
     * the dialog.
     */
    public void confirmPrompt(String message) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        getSignature();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };


        TextView title = new TextView(this);
        title.setText("Attention!");
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(title).setMessage(message).setPositiveButton("Continue", dialogClickListener)
                .setNegativeButton("Go Back", dialogClickListener).show();

        // Sizes are set after show because the dialog's message and button views exist only once
        // it is shown; each is ten times the value from Utils.getScreenSize.
        int dim = Utils.getScreenSize(this);

        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextSize(10 * dim);

        TextView button1 = dialog.findViewById(android.R.id.button1);
        button1.setTextSize(10 * dim);

        TextView button2 = dialog.findViewById(android.R.id.button2);
        button2.setTextSize(10 * dim);

        title.setTextSize(10 * dim);
    }

    public void newItemPrompt(final String barcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setText("New Item Scanned. Is this a Pickup or Delivery?");
        builder.setCustomTitle(title);
        CharSequence[] options = {"Pickup", "Delivery", "Cancel"};

        // Index 0 and 1 add the item as Pickup or Delivery; index 2, Cancel, matches no case and
        // adds nothing.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //pickup
                        addNewItem(barcode, "Pickup");
                        break;
                    case 1: //delivery
                        addNewItem(barcode, "Delivery");
                        break;
                }
            }
        });


        AlertDialog dialog = builder.show();

        int dim = Utils.getScreenSize(this);
        TextView button1 = dialog.findViewById(android.R.id.button1);
        button1.setTextSize(10 * dim);
        TextView button2 = dialog.findViewById(android.R.id.button2);
        button2.setTextSize(10 * dim);

        title.setTextSize(10 * dim);
    }

    public void manualBarcodePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        TextView title = new TextView(this);
        title.setText("Enter Barcode");

        builder.setCustomTitle(title);
        builder.setMessage("Please enter the item barcode");
        builder.setView(input);

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String barcode = input.getText().toString();
                // Empty input is ignored; anything else takes the same path as a scanned barcode.
                if (!barcode.isEmpty()) {
                    processScannedItem(barcode);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //canceled!
            }
        });


        AlertDialog dialog = builder.show();

        int dim = Utils.getScreenSize(this);
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextSize(10 * dim);

        TextView button1 = dialog.findViewById(android.R.id.button1);
        button1.setTextSize(10 * dim);

        TextView button2 = dialog.findViewById(android.R.id.button2);
        button2.setTextSize(10 * dim);

        title.setTextSize(10 * dim);
        input.setTextSize(10 * dim);

    }

    /**
     * Passes the current consignment to the signature screen; the value it returns replaces the
     * job's consignment in onActivityResult.
     */
    public void getSignature() {
        Intent intent = new Intent(this, SignJobActivity.class);
        intent.putExtra("consignment",job.getConsignment());
        startActivityForResult(intent,REQUEST_SIGNATURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Signature results are handled here; every other request code goes to the camera
        // scanner's parser, and only results it does not recognise reach the superclass.
        if(requestCode == REQUEST_SIGNATURE) {
            // On success the returned consignment and signee are stored, the signature bytes are
            // decoded into a bitmap, and completion starts at once; a cancelled signature leaves
            // the job open.
            if (resultCode == Activity.RESULT_OK) {
                //get the data
                job.setConsignment(intent.getStringExtra("consignment"));
                signee = intent.getStringExtra("signee");
                byte[] byteArray = intent.getByteArrayExtra("signature");
                signature = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                completeJob();
            }
        } else{
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() != null) {
                    processScannedItem(result.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    //user activity service
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the start of a touch is reported, once per gesture, and every event is still passed
        // on for normal handling.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(this.getApplication()).registerTouchEvent();
        }
        return super.dispatchTouchEvent(ev);
    }

    //temperature tracking
    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of an ambient temperature event is in degrees Celsius; each reading overwrites
        // the previous one, so completeJob saves the latest.
        recordedTemp = ambientTemperature = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sound plays on every broadcast, before the payload is checked.
            soundpool.play(soundid,1,1, 0, 0, 1);
            byte[] barcode = intent.getByteArrayExtra("barcode");
            int barcodelen = intent.getIntExtra("length", 0);
            // The length extra must be between 1 and the array length; otherwise the broadcast is
            // dropped.
            if (barcode == null || barcodelen <= 0 || barcodelen > barcode.length) {
                return;
            }
            // Only the first barcodelen bytes are used, decoded with the platform default charset.
            String data = new String(barcode, 0, barcodelen);
            Log.d("ScannedBarcode", "Barcode is: " + data);
            processScannedItem(data);
        }
    };


}
