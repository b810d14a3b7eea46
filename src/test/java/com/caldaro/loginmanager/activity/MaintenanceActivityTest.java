/*
 * Drives the vehicle maintenance screen that follows a pre-start checklist, with remote config
 * stubbed so the screen appears, and checks what each kind of submission leaves behind. A remark
 * with no box ticked goes back to the main menu and logs a MaintenanceRequired line. A ticked box
 * is refused until remarks are given. Once they are given and confirmed, the vehicle is stored as
 * locked with its fault text and the driver is logged out.
 */
package com.caldaro.loginmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.caldaro.MainMenuActivity;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MaintenanceActivityTest extends LoginHarness {

    @BeforeClass
    public static void publishMaintenanceOn() {
        // This is set before any test in the class runs, so the stubbed remote config is read from
        // this file.
        System.setProperty("stubs.remoteconfig", "src/test/resources/remote_config_maintenance.json");
    }

    @Test
    public void faultWithRemarksLocksTheVehicleAndLogsOut() throws Exception {
        submit(checklist("Alex Driver", "1234"));
        MaintenanceActivity maintenance = startNext(MaintenanceActivity.class);
        assertEquals("Vehicle (TRK-101)", ((TextView) maintenance.findViewById(R.id.vehicleText)).getText().toString());
        assertEquals(View.GONE, maintenance.findViewById(R.id.trailerALayout).getVisibility());

        ((EditText) maintenance.findViewById(R.id.maintenance_vehicle_text)).setText("Wipers worn");
        maintenance.findViewById(R.id.precheck_submit_button).performClick(); // a remark, no box ticked
        assertEquals(MainMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        sync();
        // The field before the remark is 1 for a remark with no box ticked; the locked case below
        // logs 0 in the same place.
        assertTrue(waitForLine("MaintenanceRequired").endsWith(",u1001,TRK-101,1,Wipers worn"));
        // The first submit left the screen, so a fresh one is built for the ticked-box case.
        maintenance = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();

        ((CheckBox) maintenance.findViewById(R.id.maintenance_vehicle_cb)).setChecked(true);
        View submit = maintenance.findViewById(R.id.precheck_submit_button);
        submit.performClick();
        assertEquals("Please enter appropriate remarks in Vehicle box", ShadowToast.getTextOfLatestToast());
        // The refused submit must start nothing, so the driver stays on this screen to add
        // remarks.
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) maintenance.findViewById(R.id.maintenance_vehicle_text)).setText("Cracked windscreen");
        submit.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(true, read("assets/vehicles/TRK-101/locked"));
        assertEquals("Cracked windscreen", read("assets/vehicles/TRK-101/fault"));
        assertNull(Utils.getCurrentUser());
        startNext(LoginActivity.class);
        sync();
        // Both submissions log a line, so the count reaches 2 only once the locking one has been
        // synced.
        waitFor(() -> count("MaintenanceRequired") == 2);
        assertTrue(waitForLine("MaintenanceRequired").endsWith(",u1001,TRK-101,0,Cracked windscreen"));
    }
}
