/*
 * Completes inspection jobs on their screen. The first test waits for J1003's car details to load,
 * fills the form and signs. It then checks the archived record, the saved signature file, the
 * removal from the driver's jobs and the sync line. The second test writes J1004 before opening
 * the screen and signs while the screen is paused, as happens when the signing screen covers it.
 */
package com.caldaro.jobmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.model.InspectionJob;
import com.caldaro.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

public class InspectionJobActivityTest extends JobScreenHarness {

    @Test
    public void driverInspectsTheCarAndSignsItOff() throws Exception {
        File signature = new File("target/storage/signatures/J1003.jpg");
        // Removing the old signature means the later wait only passes if this run saves a new one.
        signature.delete();
        final InspectionJobActivity screen = open(InspectionJobActivity.class, "J1003");
        final TextView rego = screen.findViewById(R.id.car_rego);
        // The other fields are checked only after the rego appears, since the job's data arrives
        // after the screen opens.
        waitFor(() -> "Rego: 1ABC234".equals(rego.getText().toString()));
        assertEquals("J1003", ((TextView) screen.findViewById(R.id.job_number)).getText().toString());
        assertEquals("Make: Toyota", ((TextView) screen.findViewById(R.id.car_make)).getText().toString());
        assertEquals("Model: Corolla", ((TextView) screen.findViewById(R.id.car_model)).getText().toString());
        assertEquals("Color: White", ((TextView) screen.findViewById(R.id.car_color)).getText().toString());
        assertEquals("5 Mill Street, Northside", ((TextView) screen.findViewById(R.id.car_destination)).getText().toString());
        String date = ((TextView) screen.findViewById(R.id.job_date_value)).getText().toString();
        // The date is day-month-year with dashes, then a space and a time starting with a digit.
        assertTrue(date, date.matches("\\d\\d-\\d\\d-\\d{4} \\d.*"));

        ((EditText) screen.findViewById(R.id.car_odometer)).setText("45210");
        ((EditText) screen.findViewById(R.id.car_access)).setText("Key safe 12");
        Spinner keysets = screen.findViewById(R.id.car_keysets);
        // The archive is compared with the spinner's item text at position 1, not with a fixed
        // string.
        keysets.setSelection(1);
        ((CheckBox) screen.findViewById(R.id.carPBCheck)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.carTnCCheck)).setChecked(true);
        ((EditText) screen.findViewById(R.id.job_additional_notes_value)).setText("Scratch on rear door");
        screen.findViewById(R.id.job_complete_button).performClick();
        sign(screen, "Sam Lee");

        waitFor(signature::exists);
        Map<?, ?> archived = (Map<?, ?>) read("archive/jobs/J1003");
        assertEquals("45210", archived.get("odometerReading"));
        assertEquals(keysets.getItemAtPosition(1).toString(), archived.get("numKeysets"));
        assertEquals("Key safe 12", archived.get("carAccess"));
        assertEquals(true, archived.get("carPBCheck"));
        // The box left unticked is archived as false and not left out.
        assertEquals(false, archived.get("carVehicleDrCheck"));
        assertEquals(true, archived.get("carTnCCheck"));
        assertEquals("Scratch on rear door", archived.get("additionalNotes"));
        assertEquals("Sam Lee", archived.get("signeeName"));
        assertEquals("1ABC234", archived.get("carRego"));
        // Completing a job moves it to archive/jobs and removes it from the driver's own list.
        assertNull(read("drivers/u1001/jobs/J1003"));
        assertTrue(screen.isFinishing());
        sync();
        // The synced line that holds u1001 and J1003 must start with "Job Completed,".
        assertTrue(waitForLine(",u1001,J1003,").startsWith("Job Completed,"));
    }

    @Test
    public void driverSignsOffBeforeTheJobHasCome() throws Exception {
        // Only the identifier is set, so the odometer typed below is the only field known to be
        // filled.
        InspectionJob job = new InspectionJob();
        job.setIdentifier("Inspection");
        Utils.updateJobInDatabase("J1004", job);
        // Built with create, start and resume only, so the controller can then pause the screen
        // before signing.
        ActivityController<InspectionJobActivity> controller = Robolectric.buildActivity(InspectionJobActivity.class,
                new Intent(app, InspectionJobActivity.class).putExtra("jobID", "J1004")).create().start().resume();
        ((EditText) controller.get().findViewById(R.id.car_odometer)).setText("45210");
        controller.get().findViewById(R.id.job_complete_button).performClick();
        // the signing screen covers the job screen, which pauses
        controller.pause();
        sign(controller.get(), "Sam Lee");
        // The signature is saved in the background, so the test waits for the job to leave the
        // driver's list.
        waitFor(() -> read("drivers/u1001/jobs/J1004") == null);
        assertEquals("45210", ((Map<?, ?>) read("archive/jobs/J1004")).get("odometerReading"));
    }
}
