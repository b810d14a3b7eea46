/*
 * Shows a trip panel with the start time, an elapsed-time clock that ticks every second, and the
 * distance travelled since an odometer baseline read from preferences. The constructor fixes the
 * start time and stores the instance in a static field, so other code can reach the live fragment
 * through getInstance or hasVehicleStatusInstance and push refreshes through updateSpeed.
 * onActivityCreated reads the baseline, starts the Handler loop that calls updateTimes, and wires
 * two buttons that open external navigation apps after a confirmation dialog. Those buttons clear
 * the MyFleetService in-app flag, and onResume sets it again; onStop logs the user out only while
 * that flag is still set and the device is not charging.
 */
package com.caldaro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.caldaro.jobmanager.R;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VehicleStatus extends Fragment {

    private VehicleStatusViewModel mViewModel;
    /**
     * Set in the constructor rather than when the view is built, so the elapsed time counts from
     * creation of the fragment object and survives view recreation.
     */
    private DateTime startTime;
    /**
     * Odometer total captured when the activity is created; distance shown is the current total
     * minus this value, divided by 1000.
     */
    private double startOdo;
    private Handler handler = null;
    private Runnable runnable = null;
    /**
     * Holds the most recently constructed instance; every constructor call overwrites it.
     */
    private static VehicleStatus vehicleStatus;

    public VehicleStatus() {
        vehicleStatus = this;
        startTime = DateTime.now();
    }

    public static VehicleStatus newInstance() {
        return new VehicleStatus();
    }

    /**
     * When nothing is stored, the new instance registers itself through the constructor, so later
     * calls return that same object.
     */
    public static VehicleStatus getInstance() {
        return vehicleStatus == null ? new VehicleStatus() : vehicleStatus;
    }

    public static boolean hasVehicleStatusInstance(){
        return vehicleStatus != null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("VS","Create VehicleStatus View");
        return inflater.inflate(R.layout.vehicle_status_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("VS","Create VehicleStatus Activity");
        mViewModel = ViewModelProviders.of(this).get(VehicleStatusViewModel.class);
        // Distance starts at "0" each time the activity is created, matching the freshly read
        // baseline below.
        TextView distanceText = getActivity().findViewById(R.id.txt_distance_travelled);
        distanceText.setText("0");
        startOdo = PreferencesUtil.getDouble(getActivity(),"odometer_total",0);
        TextView timeStarted = getActivity().findViewById(R.id.txt_time_started);
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        timeStarted.setText("" + startTime.toString(formatter));
        handler = new Handler();
        // Called once before scheduling so the elapsed field is filled immediately instead of
        // staying empty for the first second.
        updateTimes();
        runnable = new Runnable(){
          public void run() {
              updateTimes();
              // The runnable reposts itself every 1000 ms only while the fragment is attached, so
              // the loop ends by itself once getActivity returns null.
              if(getActivity() != null)
                handler.postDelayed(this,1000);
          }
        };
        handler.postDelayed(runnable,1000);

        // Opens the maps app by package after the user confirms the warning dialog.
        getActivity().findViewById(R.id.gmaps).setOnClickListener(
                view -> {
                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setPackage("com.google.android.apps.maps");
                            // Clearing the in-app flag before starting the other app makes the
                            // onStop that follows skip the logout branch.
                            MyFleetService.setIsInApp(false);
                            MyFleetService.setAppOpen("GOOGLE");
                            getContext().startActivity(i);
                        }
                    };

                    TextView title = new TextView(getContext());
                    title.setText("Leave?");
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    title.setPadding(title.getPaddingLeft(), 10, title.getPaddingRight(), 20);

                    Dialog dialog = new AlertDialog.Builder(getContext())
                            .setMessage("You are now leaving the Driver Buddy app and duress will not be accessible. To activate duress press the back button to exit Google Maps.")
                            .setPositiveButton("I understand", listener)
                            .setCustomTitle(title).show();

                    // Text sizes scale with the screen-size value: for 2, the message is 14 and
                    // the buttons and title are 20.
                    int screenSize = Utils.getScreenSize(getContext());
                    int textSize = 10 * screenSize;
                    ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(7 * screenSize);
                    ((TextView) dialog.findViewById(android.R.id.button1)).setTextSize(textSize);
                    ((TextView) dialog.findViewById(android.R.id.button2)).setTextSize(textSize);
                    title.setTextSize(textSize);
                }
        );

        getActivity().findViewById(R.id.wmaps).setOnClickListener(
                view -> {

                    DialogInterface.OnClickListener listener = (dialog, which) -> {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://"));
                            MyFleetService.setIsInApp(false);
                            MyFleetService.setAppOpen("WAZE");
                            getContext().startActivity(i);
                        }
                    };

                    TextView title = new TextView(getContext());
                    title.setText("Leave?");
                    title.setGravity(Gravity.CENTER_HORIZONTAL);
                    title.setPadding(title.getPaddingLeft(), 10, title.getPaddingRight(), 20);

                    Dialog dialog = new AlertDialog.Builder(getContext())
                            .setMessage("You are now leaving the Driver Buddy app and duress will not be accessible. To activate duress press the back button to exit Waze.")
                            .setPositiveButton("I understand", listener)
                            .setCustomTitle(title)
                            .show();

                    int screenSize = Utils.getScreenSize(getContext());
                    int textSize = 10 * screenSize;
                    ((TextView) dialog.findViewById(android.R.id.message)).setTextSize(7 * screenSize);
                    ((TextView) dialog.findViewById(android.R.id.button1)).setTextSize(textSize);
                    ((TextView) dialog.findViewById(android.R.id.button2)).setTextSize(textSize);
                    title.setTextSize(textSize);
                }
        );
        // Marks the app as in the foreground once setup is done, so a later onStop will log out
        // unless a navigation app was launched.
        MyFleetService.setIsInApp(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Logs out when the user left by any route other than the navigation buttons and the
        // device is not charging; otherwise it only logs.
        if (MyFleetService.getIsInApp() && !BatteryEvents.isCharging()) {
            Utils.doLogout(getContext(), requireActivity().getApplication());
        } else {
            Log.e("VS", "Stop VehicleStatus");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the one-second loop so it does not keep running against a view that is gone.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("VS","Destroy VehicleStatus");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the flag again when the user comes back from a navigation app, so the next onStop
        // can log out.
        MyFleetService.setIsInApp(true);
        Log.e("VS", "Resume VehicleStatus");
    }

    /**
     * The location argument is not read; the distance comes from the stored odometer total.
     * Example: baseline 12000, current 13550 gives 1550, shown as "1.55".
     */
    public void updateSpeed(Location location) {
        if(getActivity() != null) {
            TextView distanceText = getActivity().findViewById(R.id.txt_distance_travelled);

            // The int cast truncates any fractional part of the difference before dividing.
            int distance = (int)(PreferencesUtil.getDouble(getActivity(),"odometer_total",0)-startOdo);
            distanceText.setText("" + (distance)/1000.0);
        }
    }
    public void updateTimes() {
        if(getActivity() != null) {
            TextView elapsedText = getActivity().findViewById(R.id.txt_trip_time_elapsed);
            // Each field is the total in that unit minus what the larger unit already holds: 3725
            // s gives hours 1, minutes 62−60=2, seconds 3725−3720=5, shown as "01:02:05".
            Duration period = new Duration(startTime, DateTime.now());
            elapsedText.setText(
                    String.format("%02d",period.getStandardHours()) + ":" +
                            String.format("%02d",(period.getStandardMinutes()-(period.getStandardHours() * 60))) + ":" +
                            String.format("%02d",(period.getStandardSeconds()-(period.getStandardMinutes() * 60))));
        }else{
            // Reached when the fragment is detached, for example if a tick fires after the
            // activity is gone.
            Log.e("VehicleStatus","Activity Null");
        }
    }

}
