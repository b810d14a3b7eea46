/*
 * Shows one inspection job for the signed-in driver and records its completion in the Firebase
 * Realtime Database. The job ID comes from the launching intent. A child listener on the driver's
 * jobs node is attached in onResume and detached in onPause; it replaces the local job and redraws
 * the screen when that ID's child is added or changed, and closes the screen when the child is
 * removed or moved. Pressing complete validates the items and opens SignJobActivity;
 * onActivityResult then calls completeJob, which writes the notes, location, timestamp and car
 * fields before handing off to Utils.
 */
package com.caldaro.jobmanager.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.model.InspectionJob;
import com.caldaro.jobmanager.model.Item;
import com.caldaro.utility.Utils;

import java.util.Locale;
import java.util.Map;

public class InspectionJobActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the result from the signing screen.
     */
    private static final int REQUEST_SIGNATURE = 1;
    private static final String TAG = "InspectionJobActivity";
    private String jobID;

    /**
     * Empty placeholder holding only the ID and driver set in onCreate, until the listener swaps
     * in the stored job through setJob.
     */
    private InspectionJob job = new InspectionJob();

    private TextView mDate;
    private TextView mNotes;
    private EditText mAdditionalNotes;

    private DatabaseReference mJobsReference;
    private ChildEventListener mJobListener;
    private Button mComplete;

    /**
     * Filled only in onActivityResult; completeJob uses whether it is set to choose the upload
     * path.
     */
    private Bitmap signature;
    private String signee;

    private EditText carAccess;
    private EditText odoReading;
    private Spinner keySetsSpinner;

    private FirebaseRemoteConfig mConfig;
    /**
     * Read once at creation; updateUI uses it to choose between window and duration formatting of
     * the due time.
     */
    private boolean useTimeWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobmanager_activity_inspection_job);

        mConfig = FirebaseRemoteConfig.getInstance();
        useTimeWindow = mConfig.getBoolean("job_using_time_window");

        Utils.setTitleBar(this, this);

        // Defaults to empty when there are no extras; if extras exist without a "jobID" key,
        // getString yields null, and the listener then matches no child.
        this.jobID = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.jobID = extras.getString("jobID");
        }
        this.job.setId(this.jobID);
        this.job.setDriver(Utils.getUid());

        mDate = findViewById(R.id.job_date_value);
        mNotes = findViewById(R.id.job_notes_value);
        mAdditionalNotes = findViewById(R.id.job_additional_notes_value);
        carAccess = findViewById(R.id.car_access);
        odoReading = findViewById(R.id.car_odometer);
        keySetsSpinner = findViewById(R.id.car_keysets);

        Button openMapsButton = findViewById(R.id.job_open_maps_button);
        openMapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMaps();
            }
        });

        mComplete = findViewById(R.id.job_complete_button);
        mComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches end in getSignature, because confirmPrompt also opens signature
                // capture; validation only decides which route is taken.
                String errors = validateJobComplete();
                if (!errors.isEmpty()) {
                    confirmPrompt(errors);
                } else {
                    getSignature();
                }
            }
        });

        // Listens on the driver's whole jobs collection, so each callback below filters by key.
        mJobsReference = Utils.getDatabase().getReference()
                .child("drivers")
                .child(Utils.getUid())
                .child("jobs");

        mJobListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Only the child whose key equals jobID is handled; every other job under the
                // driver is ignored.
                if (dataSnapshot.getKey().equals(jobID)) {
                    try {
                        // Driver and ID are set from the path rather than the stored value. If
                        // deserialising throws, the previous job is kept and updateUI still
                        // redraws from it.
                        InspectionJob job = dataSnapshot.getValue(InspectionJob.class);
                        job.setDriver(Utils.getUid());
                        job.setId(jobID);
                        setJob(job);
                    } catch (Exception e) {
                        // Invalid type, not a normal job
                        e.printStackTrace();
                    }
                    updateUI();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Same handling as onChildAdded, so edits made on the server show up live.
                if (dataSnapshot.getKey().equals(jobID)) {
                    try {
                        InspectionJob job = dataSnapshot.getValue(InspectionJob.class);
                        job.setDriver(Utils.getUid());
                        job.setId(jobID);
                        setJob(job);
                    } catch (Exception e) {
                        // Invalid type, not a normal job
                        e.printStackTrace();
                    }
                    updateUI();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // A deleted job cannot be completed, so the screen closes.
                if (dataSnapshot.getKey().equals(jobID)) {
                    Toast.makeText(InspectionJobActivity.this, "Job has been deleted from database", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // The move is treated like a reassignment, and the screen closes.
                if (dataSnapshot.getKey().equals(jobID)) {
                    Toast.makeText(InspectionJobActivity.this, "Job has been reassigned", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            // Cancellation is ignored; the screen keeps the job it last received.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding a child listener makes Firebase replay onChildAdded for existing children, so the
        // job is loaded again each time the screen returns to the front.
        mJobsReference.addChildEventListener(mJobListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume so that each resume adds the listener once and each pause removes
        // it.
        if (mJobListener != null && mJobsReference != null) {
            mJobsReference.removeEventListener(mJobListener);
        }
    }

    public void openInMaps() {
        // Puts the job destination into the daddr parameter of a maps directions URL;
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        String uri = String.format(
                Locale.ENGLISH,
                "http://maps.google.com/maps?daddr=%s",
                job.getDestination());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // First tries to restrict the intent to the Google Maps app.
        intent.setPackage("com.google.android.apps.maps");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            try
            {
                // If that app is absent, retries with any app that handles the URL, and shows a
                // toast only when none does.
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            }
            catch (ActivityNotFoundException innerEx)
            {
                Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns an empty string when the job passes, otherwise a message for the user. Example:
     * items A (required, unchecked) and B (optional) give "Required item A is not checked."
     * followed by the notes request and "Continue?"; an empty item map gives "There are no items"
     * with the same ending.
     */
    public String validateJobComplete() {
        String errors = "";

        if (job.getItems().isEmpty()) {
            errors += "There are no items\n";
        } else {
            for (Map.Entry<String, Item> entry : job.getItems().entrySet()) {
                Item item = entry.getValue();
                if (item.isRequired()) {
                    if (!item.isChecked()) {
                        errors += "Required item " + item.getId() + " is not checked.\n\n";
                    }
                }
            }
        }

        // The ending is added only when something failed, so an empty result means the job is
        // valid.
        if (!errors.isEmpty()) {
            errors += "Please enter reason in the additional notes.\n";
            errors += "Continue?";
        }

        return errors;
    }

    public void setJob(InspectionJob job) {
        this.job = job;
    }

    public void completeJob() {
        // Same path as mJobsReference with jobID appended, so the writes land on the job being
        // watched.
        final DatabaseReference ref = Utils.getDatabase().getReference()
                .child("drivers")
                .child(Utils.getUid())
                .child("jobs")
                .child(jobID);

        // Each field is written by its own setValue call, so every write is sent independently.
        if (this.mAdditionalNotes != null) {
            ref.child("additionalNotes").setValue(mAdditionalNotes.getText().toString());
        }

        Location location = Utils.getLastLocation();
        // Without a last known fix, -1 is stored for both coordinates.
        if (location != null) {
            ref.child("lat").setValue(location.getLatitude());
            ref.child("lon").setValue(location.getLongitude());
        } else {
            ref.child("lat").setValue(-1);
            ref.child("lon").setValue(-1);
        }
        // Completion time in device-clock milliseconds since the epoch.
        ref.child("timeCompleted").setValue(System.currentTimeMillis());

        // Bound in onCreate, so these are read even when the job has not arrived yet.
        ref.child("odometerReading").setValue(odoReading.getText().toString());
        ref.child("numKeysets").setValue(keySetsSpinner.getSelectedItem().toString());
        ref.child("carAccess").setValue(carAccess.getText().toString());
        // The checkboxes are looked up at write time rather than kept as fields.
        ref.child("carPBCheck").setValue(((CheckBox) findViewById(R.id.carPBCheck)).isChecked());
        ref.child("carVehicleDrCheck").setValue(((CheckBox) findViewById(R.id.carVehicleDrCheck)).isChecked());
        ref.child("carTnCCheck").setValue(((CheckBox) findViewById(R.id.carTnCCheck)).isChecked());

        // With a signature, the signee name is also written and the bitmap goes to
        // Utils.uploadAndCompleteJob; otherwise Utils.completeJob is called with only the ID.
        if (this.signature != null) {

            if(this.signee != null) {
                ref.child("signeeName").setValue(this.signee);
            }

            Utils.uploadAndCompleteJob(jobID, signature);
        } else {
            Utils.completeJob(jobID);
        }

        // The screen closes right after the writes are issued; setValue returns without waiting
        // for the server.
        Toast.makeText(this, "Job  completed", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Redraws every displayed field from the current job; the listener calls it after each add or
     * change of this job.
     */
    public void updateUI()
    {
        ((TextView)findViewById(R.id.job_number)).setText(job.getId());

        // Null or empty notes are shown as "None".
        if (job.getNotes() != null && !job.getNotes().isEmpty()) {
            this.mNotes.setText(job.getNotes());
        } else {
            this.mNotes.setText("None");
        }

        // The date part always comes from the due time; the time part is formatted as a window or
        // as a duration, depending on useTimeWindow.
        String date = Utils.convertLongToDateString(job.getTimeDue());
        String time;
        if (useTimeWindow) {
            time = Utils.getTimeWindowString(job.getTimeDue(), job.getTimeWindow());
        } else {
            time = Utils.getTimeDurationString(job.getTimeDue(), job.getTimeWindow());
        }

        this.mDate.setText(date + " " + time);

        updateCarDetails();
    }

    /**
     * Looks the input views up again; findViewById returns the same widgets bound in onCreate, so
     * any text already entered is kept.
     */
    private void updateCarDetails() {

        // Text boxes
        carAccess = findViewById(R.id.car_access);
        odoReading = findViewById(R.id.car_odometer);

        // Spinners
        keySetsSpinner = findViewById(R.id.car_keysets);

        // Each label is a fixed prefix joined to the job's value.
        String car_text = "Color: " + job.getCarColour();
        ((TextView)(findViewById(R.id.car_color))).setText(car_text);

        car_text = "Rego: " + job.getCarRego();
        ((TextView)(findViewById(R.id.car_rego))).setText(car_text);

        car_text = "Make: " + job.getCarMake();
        ((TextView)(findViewById(R.id.car_make))).setText(car_text);

        car_text = "Model: " + job.getCarModel();
        ((TextView)(findViewById(R.id.car_model))).setText(car_text);

        car_text = "Year." + job.getCarYear();
        ((TextView)(findViewById(R.id.car_year))).setText(car_text);

        ((TextView)(findViewById(R.id.car_destination))).setText(job.getDestination());
    }

    /**
     * Proceeds to signature capture just as a valid job does.
     */
    public void confirmPrompt(String errors) {
        getSignature();
    }

    public void getSignature() {
        // Sends the job's consignment; the value returned under the same key replaces it in
        // onActivityResult.
        Intent signatureIntent = new Intent(this, SignJobActivity.class);
        signatureIntent.putExtra("consignment", this.job.getConsignment());
        startActivityForResult(signatureIntent, REQUEST_SIGNATURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the signing screen completes the job; a cancelled result
        // leaves it open.
        if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_OK) {
            this.job.setConsignment(data.getStringExtra("consignment"));
            this.signee = data.getStringExtra("signee");
            byte[] arr = data.getByteArrayExtra("signature");
            // Rebuilds the signature bitmap from the byte-array extra before completeJob reads it.
            this.signature = BitmapFactory.decodeByteArray(arr, 0, arr.length);
            completeJob();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Counts only ACTION_DOWN, so each gesture registers one touch however many moves follow;
        // the event still goes on to normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();
        }
        return super.dispatchTouchEvent(event);
    }
}
