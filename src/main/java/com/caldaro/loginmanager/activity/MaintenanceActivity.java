/*
 * Lets a driver report faults on the vehicle and trailers chosen in LoginActivity before starting
 * work. The labels come from LoginActivity's static selections. The submit click checks that every
 * ticked asset has remarks. With nothing ticked, any remarks are sent and the main menu opens;
 * otherwise a confirmation dialog must be accepted before sending and logging out. Sending locks a
 * ticked vehicle in the Firebase database under assets/vehicles/<id> with its fault text, and
 * passes every non-blank remark to MyFleetLogic.
 */
package com.caldaro.loginmanager.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.MainMenuActivity;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import org.apache.commons.lang3.StringUtils;

public class MaintenanceActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginmanager_activity_maintenance);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Labels are rewritten only when the remote config flag is true; otherwise the layout
        // keeps its default text and all three rows stay visible.
        if (remoteConfig.getBoolean("login_enable_assetlist"))
            updateLabels();
        findViewById(R.id.precheck_submit_button).setOnClickListener(this);
    }

    /**
     * Each row is either labelled with its asset's id or hidden with GONE so it takes no space;
     * for example, with only a vehicle selected, both trailer rows disappear.
     */
    private void updateLabels() {
        if (LoginActivity.selectedVehicle != null)
            ((TextView) findViewById(R.id.vehicleText)).setText("Vehicle (" + LoginActivity.selectedVehicle.id + ")");
        else findViewById(R.id.vehicle_layout).setVisibility(View.GONE);
        if (LoginActivity.selectedTrailerA != null)
            ((TextView) findViewById(R.id.trailerAText)).setText("Trailer A (" + LoginActivity.selectedTrailerA.id + ")");
        else findViewById(R.id.trailerALayout).setVisibility(View.GONE);
        if (LoginActivity.selectedTrailerB != null)
            ((TextView) findViewById(R.id.trailerBText)).setText("Trailer B (" + LoginActivity.selectedTrailerB.id + ")");
        else findViewById(R.id.trailerBLayout).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The views are looked up on each click, and sendToServerAndLogout looks up the same IDs
        // again, so both read the state at the moment they run.
        CheckBox vehicleCb = findViewById(R.id.maintenance_vehicle_cb);
        CheckBox trailerACb = findViewById(R.id.maintenance_tailerA_cb);
        CheckBox trailerBCb = findViewById(R.id.maintenance_tailerB_cb);

        TextView vehicleText = findViewById(R.id.maintenance_vehicle_text);
        TextView trailerAText = findViewById(R.id.maintenance_trailerA_text);
        TextView trailerBText = findViewById(R.id.maintenance_trailerB_text);

        // Checks run in the order vehicle, trailer A, trailer B and stop at the first ticked box
        // whose remarks are blank (whitespace-only counts as blank), so only one toast is shown
        // per click.
        if (vehicleCb.isChecked() && StringUtils.isBlank(vehicleText.getText().toString())) {
            Toast.makeText(this, "Please enter appropriate remarks in Vehicle box", Toast.LENGTH_SHORT).show();
            return;
        } else if (trailerACb.isChecked() && StringUtils.isBlank(trailerAText.getText().toString())) {
            Toast.makeText(this, "Please enter appropriate remarks in Trailer A box", Toast.LENGTH_SHORT).show();
            return;
        } else if (trailerBCb.isChecked() && StringUtils.isBlank(trailerBText.getText().toString())) {
            Toast.makeText(this, "Please enter appropriate remarks in Trailer B box", Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing ticked means nothing is declared unroadworthy, so there is no confirmation;
        // finish() removes this screen from the back stack after the main menu starts.
        if (!vehicleCb.isChecked() && !trailerACb.isChecked() && !trailerBCb.isChecked()) {
            sendToServerAndLogout();
            startActivity(new Intent(this, MainMenuActivity.class));
            finish();
        } else {
            confirmPrompt(this);
        }
    }

    /**
     * Only BUTTON_POSITIVE is handled; "Go Back" just dismisses the dialog, as AlertDialog buttons
     * do by default, leaving the form as it was.
     */
    public void confirmPrompt(final Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        sendToServerAndLogout();
                        break;
                }
            }
        };
        // A custom title view is used so its text size can be set together with the message and
        // buttons below.
        TextView titleTV = new TextView(context);
        titleTV.setText("Are you Sure?");
        Dialog dialog = new AlertDialog.Builder(context)
                .setMessage("You have declared this vehicle unroadworthy.\nIf Yes, you will be logged out as you cannot drive this vehicle.")
                .setPositiveButton("Yes I am Sure", dialogClickListener)
                .setNegativeButton("Go Back", dialogClickListener)
                .setCustomTitle(titleTV)
                .show();
        // Sizes are applied after show() because the message and button views only exist once the
        // dialog is shown; before that findViewById would return null. setTextSize uses sp, so a
        // screen size of 2 gives 20sp text.
        int screenSize = com.caldaro.utility.Utils.getScreenSize(context);
        TextView msg = dialog.findViewById(android.R.id.message);
        msg.setTextSize(screenSize * 10f);
        TextView yesBtn = dialog.findViewById(android.R.id.button1);
        yesBtn.setTextSize(screenSize * 10f);
        TextView noBtn = dialog.findViewById(android.R.id.button2);
        noBtn.setTextSize(screenSize * 10f);
        titleTV.setTextSize(screenSize * 10f);
    }

    /**
     * Reads the same checkboxes and remark fields as onClick; it depends on the form still holding
     * the values that passed validation.
     */
    private void sendToServerAndLogout() {
        CheckBox vehicleCb = findViewById(R.id.maintenance_vehicle_cb);
        CheckBox trailerACb = findViewById(R.id.maintenance_tailerA_cb);
        CheckBox trailerBCb = findViewById(R.id.maintenance_tailerB_cb);

        TextView vehicleText = findViewById(R.id.maintenance_vehicle_text);
        TextView trailerAText = findViewById(R.id.maintenance_trailerA_text);
        TextView trailerBText = findViewById(R.id.maintenance_trailerB_text);

        // Only a ticked vehicle is locked in the database; trailers are never locked here, only
        // reported through MyFleetLogic.
        if (vehicleCb.isChecked() && LoginActivity.selectedVehicle != null) {
            DatabaseReference vehicleReference = com.caldaro.utility.Utils.getDatabase().getReference()
                    .child("assets").child("vehicles")
                    .child(LoginActivity.selectedVehicle.id);
            // The two values are written by separate setValue calls, so they are not applied as
            // one update.
            vehicleReference.child("locked").setValue(true);
            vehicleReference.child("fault").setValue(vehicleText.getText().toString());
        }
        // Remarks go out for any asset with non-blank text, ticked or not; the second argument is
        // 0 when the box is ticked and 1 otherwise, e.g. an unticked trailer A with "tyre worn"
        // sends (id, 1, "tyre worn").
        if (StringUtils.isNotBlank(vehicleText.getText().toString()) && LoginActivity.selectedVehicle != null) {
            MyFleetLogic.getInstance(getApplication()).sendMaintenanceReqd(LoginActivity.selectedVehicle.id,
                    vehicleCb.isChecked() ? 0 : 1, vehicleText.getText().toString());
        }
        if (StringUtils.isNotBlank(trailerAText.getText().toString()) && LoginActivity.selectedTrailerA != null) {
            MyFleetLogic.getInstance(getApplication()).sendMaintenanceReqd(LoginActivity.selectedTrailerA.id,
                    trailerACb.isChecked() ? 0 : 1, trailerAText.getText().toString());
        }
        if (StringUtils.isNotBlank(trailerBText.getText().toString()) && LoginActivity.selectedTrailerB != null) {
            MyFleetLogic.getInstance(getApplication()).sendMaintenanceReqd(LoginActivity.selectedTrailerB.id,
                    trailerBCb.isChecked() ? 0 : 1, trailerBText.getText().toString());
        }
        // Remarks with no box ticked are sent as non-urgent, and the driver stays logged in.
        if (vehicleCb.isChecked() || trailerACb.isChecked() || trailerBCb.isChecked())
            com.caldaro.utility.Utils.doLogout(this, getApplication());
    }
}
