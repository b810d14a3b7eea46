/*
 * Drives the driver's fatigue screen: it paints the driver name, Running/Stopped status, next
 * break due and "last updated" text from the static fields of FatigueMonitor and from its own
 * key-on state. onActivityCreated reads a remote config flag that decides whether key state comes
 * from local Start/Stop events (localOnOff) or from FatigueMonitor.CurrentlyRunning. It then loads
 * the stored keyOn value from the user's database node, wires the Start/Stop, Rest, Resume and
 * Update buttons, paints once and starts the fatigue monitor service. onResume registers a local
 * broadcast receiver and onPause removes it, and each updateUI broadcast the service sends
 * triggers a repaint. The static localOnOff and localRunning also back keyOffRequired, so other
 * code can query them without a fragment instance.
 */
package com.caldaro.fatiguemonitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.MainApplication;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

// Fatigue Monitor Fragment
public class FatigueMonitorFragment extends Fragment {

    // General Variables
    private static final String TAG = FatigueMonitorFragment.class.getSimpleName();

    // Public Variables
    public static String DriverID = "";
    /**
     * Filled from the current user's name in onActivityCreated and written to the name view on
     * every repaint.
     */
    public static String DriverName;
    /**
     * Reset to now each time an updateUI broadcast arrives, so "Last updated N mins ago" counts
     * from the last broadcast this fragment received, not from the service's own LastDownloadTime
     * field.
     */
    public static Date LastDownloadTime = new Date();
    /**
     * Set in onActivityCreated to the moment four hours after the view's activity is created.
     */
    public static Date breakText ;

    // Local Broadcast Manager
    LocalBroadcastManager mLocalBroadcastManager;

    // Fatigue Monitor Broadcast Receiver
    FatigueMonitorReceiver fatigueMonitorReceiver;

    /**
     * True from a Rest click until a Resume or Stop click; while true, updateUISimple returns at
     * once, so the rest and resume buttons keep the enabled state their click handlers gave them.
     */
    private boolean restResumeToggle;
    /**
     * Copied from the remote config flag; when true, the status and button follow localRunning
     * instead of FatigueMonitor.CurrentlyRunning.
     */
    private static boolean localOnOff;
    /**
     * Last known key-on state, taken from the database keyOn value or set directly by the
     * Start/Stop clicks.
     */
    private static boolean localRunning;

    // Fatigue Monitor Broadcast Receiver Implementation
    public class FatigueMonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is acted on, and it is also the only action in the filter
            // registered in onResume.
            if ((intent.getAction().equals("com.caldaro.fatiguemonitor.updateUI"))) {
                Log.d("NEWFATFRAG", "Updating UI");
                // When the service causes a UI update, this function handles it by referencing the UI update function
                LastDownloadTime = new Date();
                updateUISimple();
            }
        }
    }

    // This function causes UI update actions.
    // -----------------------------------------------------------------------------------------------------------------------------------------
    public void updateUISimple() {

        // Without this return, the Running branch below would enable both Rest and Resume again
        // while the driver is on a rest.
        if (restResumeToggle) return;


        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, for example when a database callback
        // arrives after the screen has closed; returning avoids looking up views on null.
        if (activity == null) return;

        // Get TextView Objects
        TextView driverNameText = activity.findViewById(R.id.fatigue_monitor_driver_name_text);
        // Views are looked up through the activity on every call, so they must exist in the
        // hierarchy inflated in onCreateView.
        TextView statusText = activity.findViewById(R.id.fatigue_monitor_status_value);
        TextView nextBreakDueLabelText = activity.findViewById(R.id.fatigue_monitor_next_break_due_label);
        TextView nextBreakDueValueText = activity.findViewById(R.id.fatigue_monitor_next_break_due_value);
        TextView lastUpdateText = activity.findViewById(R.id.fatigue_monitor_last_update_text);
        Button actionButton = activity.findViewById(R.id.fatigue_monitor_working_button);


        // Set Driver's name in Fatigue Monitor
        // ********************************************************************************************
        driverNameText.setText(DriverName);

                // Set the next break due value
        // ********************************************************************************************
        if (FatigueMonitor.ResultsValid) {
            // When ResultsValid is false, neither setText runs, so the value keeps whatever it
            // showed before.
            if (FatigueMonitor.DataRetrieved) {
                Log.d("Fatigue","Real time yo");
                // The pattern gives day-month-year, 24-hour time and an AM/PM marker.
                nextBreakDueValueText.setText(FatigueMonitor.NextBreakDue.toString("dd-MM-yyyy HH:mmaa"));
            } else {
                nextBreakDueValueText.setText("Unknown");
            }
        }

        // Set the status text
        // ********************************************************************************************
        if ((FatigueMonitor.ResultsValid || localOnOff) == false) {
            // With localOnOff true, the first two tests can never match, so only localRunning
            // decides. With it false, the chain runs as follows: ResultsValid=true,
            // DataRetrieved=true and CurrentlyRunning=false give "Stopped" with a green Start
            // button.
            statusText.setText("Data not available!");
        } else if ((FatigueMonitor.DataRetrieved || localOnOff) == false) {
            statusText.setText("Unknown");
        } else if (localOnOff ? (localRunning) : FatigueMonitor.CurrentlyRunning) {
            // Rest and Resume are offered only while running.
            getActivity().findViewById(R.id.rest).setEnabled(true);
            getActivity().findViewById(R.id.resume).setEnabled(true);
            statusText.setText("Running");
            actionButton.setText("Stop");
            actionButton.setEnabled(true);
            // A red Stop button marks the running state.
            actionButton.setBackgroundColor(Color.parseColor("#ff4d4d"));
        } else {
            // When stopped, both rest controls are disabled, so a rest cannot start before Start
            // is pressed.
            getActivity().findViewById(R.id.rest).setEnabled(false);
            getActivity().findViewById(R.id.resume).setEnabled(false);
            statusText.setText("Stopped");
            actionButton.setText("Start");
            actionButton.setEnabled(true);
            // A green Start button marks the stopped state.
            actionButton.setBackgroundColor(Color.parseColor("#99cc00"));
        }
        Log.d(TAG, "Status text: " + statusText.getText());

        // Set the colours/styles of the status, next break due labels and values, or set to hidden as appropriate
        // ********************************************************************************************
        if ((FatigueMonitor.CurrentlyRunning || (localOnOff && localRunning)) == false) {
            // If a driver has Stopped, the text should be grey and hidden
            nextBreakDueLabelText.setTextColor(Color.GRAY);
            // This running test differs from the status chain: it is true if either
            // FatigueMonitor.CurrentlyRunning or (localOnOff and localRunning) holds, and the
            // break fields are hidden only when neither does.
            nextBreakDueLabelText.setTypeface(null, Typeface.NORMAL);
            nextBreakDueLabelText.setVisibility(View.INVISIBLE);

            nextBreakDueValueText.setTextColor(Color.GRAY);
            nextBreakDueValueText.setTypeface(null, Typeface.NORMAL);
            nextBreakDueValueText.setVisibility(View.INVISIBLE);

            Log.d(TAG, "Next break due text (grey): " + nextBreakDueValueText.getText());

        } else if (FatigueMonitor.NextBreakDue.isAfter(DateTime.now())) {
            // If a driver is Running, and the next break is in the future, the text should be black
            nextBreakDueLabelText.setTextColor(Color.BLACK);
            // NextBreakDue strictly after now shows in normal black. A break time equal to or
            // before now falls to the red bold branch, e.g. a 14:00 break at 14:05.
            nextBreakDueLabelText.setTypeface(null, Typeface.NORMAL);
            nextBreakDueLabelText.setVisibility(View.VISIBLE);

            nextBreakDueValueText.setTextColor(Color.BLACK);
            nextBreakDueValueText.setTypeface(null, Typeface.NORMAL);
            nextBreakDueValueText.setVisibility(View.VISIBLE);

            Log.d(TAG, "Next break due text (black): " + nextBreakDueValueText.getText());

        } else {
            // If a driver is running, but their break has fallen overdue, the text should be red bold
            nextBreakDueLabelText.setTextColor(Color.RED);
            // Bold red marks an overdue break on both label and value.
            nextBreakDueLabelText.setTypeface(null, Typeface.BOLD);
            nextBreakDueLabelText.setVisibility(View.VISIBLE);

            nextBreakDueValueText.setTextColor(Color.RED);
            nextBreakDueValueText.setTypeface(null, Typeface.BOLD);
            nextBreakDueValueText.setVisibility(View.VISIBLE);

            Log.d(TAG, "Next break due text (red): " + nextBreakDueValueText.getText());

        }

        // Set the last updated message
        // ********************************************************************************************
        // The "Last updated" message will show a number of minutes if the results are valid or a
        // last download time is known, otherwise it will show "Downloading...".

        DecimalFormat decFormat = new DecimalFormat("#0");
        // Minutes are (now − LastDownloadTime) in ms ÷ 1000 ÷ 60, formatted with "#0" to a whole
        // number. For example, 150000 ms gives 2.5, which DecimalFormat's default half-even
        // rounding shows as "2 mins ago".
        if (FatigueMonitor.ResultsValid == true) {
            lastUpdateText.setText("Last updated " + decFormat.format(((double) (((new Date()).getTime()) - LastDownloadTime.getTime())) / 1000 / 60) + " mins ago");
            Log.d(TAG , "Last updated text: " + lastUpdateText.getText() );
        } else if (LastDownloadTime != null) {
            lastUpdateText.setText("Last updated " + decFormat.format(((double) (((new Date()).getTime()) - LastDownloadTime.getTime())) / 1000 / 60) + " mins ago");
        } else {
            // Shown only if neither of the two timestamp branches applies.
            lastUpdateText.setText("Downloading...");
            Log.d(TAG , "Last updated text: (blank)" );
        }

        Log.d("fatigue", "Finished updating text. DriverName is: " + driverNameText.getText().toString());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fatigue_monitor_activity_main, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // On Resume of the fragment, the Broadcast Manager is set up, receiving the external events
        // and requesting a UI update
        // ---------------------------------------------------------------------------------------------
        // Setting up the Fatigue Monitor Receiver with local broadcast manager
        if (fatigueMonitorReceiver == null) fatigueMonitorReceiver = new FatigueMonitorReceiver();
        // Registration happens on every resume and is paired with the unregister in onPause, so
        // broadcasts reach the fragment only while it is in the foreground.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caldaro.fatiguemonitor.updateUI");
        mLocalBroadcastManager.registerReceiver(fatigueMonitorReceiver, intentFilter);

        // The keyOn read is asynchronous, so the updateUISimple call at the end of this method
        // paints with the previous localRunning first; the callback repaints once the stored value
        // arrives.
        if(localOnOff) {
            Utils.getDatabase().getReference().child("users").child(Utils.getUid()).child("keyOn")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            try {
                                // The stored value is turned into a string and parsed, so only
                                // "true" in any letter case gives true. A missing node makes
                                // getValue return null, and the resulting exception is caught
                                // below, which sets false.
                                localRunning = Boolean.parseBoolean(snapshot.getValue().toString());
                                updateUISimple();
                            } catch (Exception e) {  // if "keyOn" doesn't exist
                                localRunning = false;
                                updateUISimple();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            // A cancelled read only clears the flag; the screen is not repainted
                            // here.
                            localRunning = false;
                        }
                    });
            }
        updateUISimple();
    }
    // -----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        //When pause the Fragment, Broadcasting should be stopped
        // ---------------------------------------------------------------------------------------------
        super.onPause();
        if (fatigueMonitorReceiver != null) {
            // Removes the receiver registered in onResume, so no repaint is triggered while the
            // fragment is paused.
            mLocalBroadcastManager.unregisterReceiver(fatigueMonitorReceiver);
        }
    }

    // Activity Created
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When Activity is created, all the parameters for Fatigue Monitor are set:
        // - Driver Name
        // - The service is started
        // - The colours and styles of the UI elements are set
        // ---------------------------------------------------------------------------------------------
        DriverName = Utils.getCurrentUser().getName();

        // Time four hours from now
        Calendar calendar = Calendar.getInstance();
        // Adding 4 to HOUR_OF_DAY rolls the date over when needed; for example, 22:00 becomes
        // 02:00 the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 4);
        breakText =  calendar.getTime();

        Activity activity = getActivity();

        // When local key events are off, the Start/Stop button is removed from the layout entirely
        // and status follows FatigueMonitor.
        localOnOff = FirebaseRemoteConfig.getInstance().getBoolean("status_enable_local_key_on_off_events");
        if (!localOnOff)
            activity.findViewById(R.id.fatigue_monitor_working_button).setVisibility(View.GONE);
        else {
            // Same keyOn read as in onResume, so localRunning starts from the stored value instead
            // of its default of false.
            Utils.getDatabase().getReference().child("users").child(Utils.getUid()).child("keyOn")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            try {
                                localRunning = Boolean.parseBoolean(snapshot.getValue().toString());
                            } catch (Exception e) {  // if "keyOn" doesn't exist
                                localRunning = false;
                            }
                            updateUISimple();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            localRunning = false;
                        }
                    });
        }

        // Action Button
        // **************************************
        Button actionButton = getActivity().findViewById(R.id.fatigue_monitor_working_button);
        // The branch is chosen by the same test the status text uses, so the click always matches
        // the label the button currently shows.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click on Action Button, decides the threatment depending if the driver is already working or not
                if (localOnOff ? localRunning : FatigueMonitor.CurrentlyRunning) {
                    // When user clicks on driver is currently running (red button "STOP")

                    // Deal with case wherein the user is in rest and clicks STOP, we need to force KEY ON
                    if (restResumeToggle) {
                        // Clearing the rest flag before the repaint below lets updateUISimple run
                        // again.
                        restResumeToggle = false;
                        Log.i(TAG, "Robin: User is in rest and now pressing STOP button, We forcefully send a KEY ON before KEY OFF.!");
                        // Rest has already sent a key-off, so a key-on goes out first; this way
                        // the Stop's key-off does not follow another key-off directly.
                        MyFleetLogic.getInstance(getActivity().getApplication()).sendKeyOnEvent();
                    }

                    // STOP -- Sending a KEY OFF
                    MyFleetLogic.getInstance(getActivity().getApplication()).sendKeyOffEvent();
                    // Saving the state to the database lets the keyOn reads in onActivityCreated
                    // and onResume restore it later.
                    Utils.updateKeyStatus(Utils.getUid(), false);
                    // Setting localRunning right away lets the repaint show the new state without
                    // waiting for a database read.
                    localRunning = false;
                    updateUISimple();
                } else {
                    // When driver user clicks not on the running state, he user wants to start working (green button "START")

                    // START -- Sending a KEY ON
                    MyFleetLogic.getInstance(getActivity().getApplication()).sendKeyOnEvent();
                    // Start sends a key-on, stores true and repaints, mirroring the Stop branch.
                    Utils.updateKeyStatus(Utils.getUid(), true);
                    localRunning = true;
                    updateUISimple();
                }
            }
        });

        // Rest sends a key-off but leaves localRunning true, so the status stays "Running" during
        // the rest.
        getActivity().findViewById(R.id.rest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFleetLogic.getInstance(getActivity().getApplication()).sendKeyOffEvent();
                Utils.updateKeyStatus(Utils.getUid(), false);
                // Rest disables itself and enables Resume; setting restResumeToggle then freezes
                // repaints so these states stick.
                v.setEnabled(false);
                getActivity().findViewById(R.id.resume).setEnabled(true);
                restResumeToggle = true;
            }
        });
        // Resume sends a key-on and stores true, undoing the key-off that Rest sent.
        getActivity().findViewById(R.id.resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFleetLogic.getInstance(getActivity().getApplication()).sendKeyOnEvent();
                Utils.updateKeyStatus(Utils.getUid(), true);
                v.setEnabled(false);
                getActivity().findViewById(R.id.rest).setEnabled(true);
                // Repaints are allowed again from the next broadcast or lifecycle call on.
                restResumeToggle = false;
            }
        });

        // ForceUpdate does nothing until the service has started and stored its instance.
        Button updateButton = getActivity().findViewById(R.id.fatigue_monitor_update_button);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click Event in Update Button
                FatigueMonitorService.ForceUpdate();
            }
        });

        // A remote config flag hides the next-break label, its value and the last-update text.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("status_enable_time_until_break")) {
            TextView nextBreakDueLabel = activity.findViewById(R.id.fatigue_monitor_next_break_due_label);
            TextView nextBreakDueValue = activity.findViewById(R.id.fatigue_monitor_next_break_due_value);
            TextView lastUpdateText = activity.findViewById(R.id.fatigue_monitor_last_update_text);
            nextBreakDueLabel.setVisibility(View.GONE);
            nextBreakDueValue.setVisibility(View.GONE);
            lastUpdateText.setVisibility(View.GONE);
        }

        // First UI update
        // ---------------------------------------------------------------------------------------------
        updateUISimple();

        // The service is started after the first paint; its first updateUI broadcast then
        // refreshes the screen through the receiver.
        MyFleetLogic.getInstance(MainApplication.getInstance()).startFatigueMonitorService();
    }

    public static boolean keyOffRequired() {
        // True only when local key events are enabled and the key is believed on.
        return localOnOff && localRunning;
    }

}
