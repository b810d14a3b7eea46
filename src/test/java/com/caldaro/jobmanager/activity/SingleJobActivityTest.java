/*
 * Follows a delivery job from opening to archive. The screen loads the driver's copy of J1001, and
 * each way of checking an item (tick, scanner broadcast, typed entry, camera scan) writes that
 * item back under the driver's job. Completion is refused while a required item is open. Once
 * signed, the job is archived with name, notes, temperature and completion time, the driver's copy
 * is removed and a Job Completed line is logged. A second test shows that when the signature
 * cannot be stored, the archive copy is written but the driver's copy stays.
 */
package com.caldaro.jobmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.device.ScanManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.caldaro.barcodescanner.BarcodeScanner;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Map;

public class SingleJobActivityTest extends JobScreenHarness {

    @Test
    public void driverScansSignsAndCompletesTheJob() throws Exception {
        // Removed first, so the later wait on its existence can only be met by the file this run
        // writes.
        File signature = new File("target/storage/signatures/J1001.jpg");
        signature.delete();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A temperature sensor is registered before the screen opens, so the reading sent near the
        // end has a default sensor to come from and can end up as the archived temperature.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
        final SingleJobActivity screen = open(SingleJobActivity.class, "J1001");
        // The job arrives asynchronously; waiting on the destination text guards the assertions
        // below on the other fields.
        waitFor(() -> "12 Depot Road, Northside".equals(text(screen, R.id.job_destination_value)));
        assertEquals("Harbour Hardware", text(screen, R.id.job_customer_value));
        assertEquals("CN-55001", text(screen, R.id.job_consignment_value));
        assertEquals("Leave at the loading dock.", text(screen, R.id.job_notes_value));
        LinearLayout items = screen.findViewById(R.id.job_manifest_item_list);
        assertEquals(3, items.getChildCount());

        // ticking an item writes the job back
        CheckBox pickup = items.getChildAt(2).findViewById(R.id.checkbox);
        assertEquals("ITM-0003 (Pickup)", pickup.getText().toString());
        pickup.performClick();
        assertEquals(true, read("drivers/u1001/jobs/J1001/items/ITM-0003/checked"));

        // the scanner device sends its broadcast to the action the app set up
        String action = new ScanManager().getParameterString(new int[]{200000})[0];
        // The length extra, 8, matches the byte count of ITM-0001.
        app.sendBroadcast(new Intent(action).putExtra("barcode", "ITM-0001".getBytes()).putExtra("length", 8));
        idle();
        assertEquals(true, read("drivers/u1001/jobs/J1001/items/ITM-0001/checked"));

        // a required item is still open: the driver is told, and can go back
        screen.findViewById(R.id.job_complete_button).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("Required item ITM-0002 is not checked."));
        // The negative button dismisses the prompt without starting any activity, so the driver
        // stays on the job.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // manual entry of a known item
        screen.findViewById(R.id.job_enter_barcode_button).performClick();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(entry).getView()).setText("ITM-0002");
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(true, read("drivers/u1001/jobs/J1001/items/ITM-0002/checked"));

        // the camera scan of an unknown item: the driver says it is a pickup
        BarcodeScanner.scanBarcodeCustomLayout(screen, null);
        Intent camera = shadowOf(app).getNextStartedActivity();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "NEW-9"));
        // The first item of the type dialog marks the unknown code as a pickup; it is stored with
        // source local, and a fourth row appears in the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Map<?, ?> added = (Map<?, ?>) read("drivers/u1001/jobs/J1001/items/NEW-9");
        assertEquals("Pickup", added.get("type"));
        assertEquals("local", added.get("source"));
        assertEquals(4, items.getChildCount());

        screen.findViewById(R.id.job_open_maps_button).performClick();
        // The destination goes unencoded into the daddr query of the maps URL.
        assertEquals("http://maps.google.com/maps?daddr=12 Depot Road, Northside",
                shadowOf(app).getNextStartedActivity().getData().toString());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)).setValues(new float[]{21.5f}).build());
        ((EditText) screen.findViewById(R.id.job_additional_notes_value)).setText("Dock closed, left at office");
        // With ITM-0002 now checked, completing no longer prompts and goes on to the signature
        // step that sign carries out.
        screen.findViewById(R.id.job_complete_button).performClick();
        sign(screen, "Jo Mills");

        waitFor(signature::exists);
        Map<?, ?> archived = (Map<?, ?>) read("archive/jobs/J1001");
        assertEquals("Jo Mills", archived.get("signeeName"));
        assertEquals("Dock closed, left at office", archived.get("additionalNotes"));
        assertEquals(21.5, archived.get("temperature"));
        assertTrue(archived.get("timeCompleted") instanceof Long);
        assertNull(read("drivers/u1001/jobs/J1001"));
        Map<?, ?> history = (Map<?, ?>) read("items/NEW-9/history");
        // The history map's key is not known to the test, so the first entry's value is taken and
        // checked for the job id.
        assertEquals("J1001", ((Map<?, ?>) history.values().iterator().next()).get("jobid"));
        assertTrue(screen.isFinishing());
        sync();
        assertTrue(waitForLine("Job Completed").contains(",u1001,J1001,"));
    }

    /** A signature that cannot be stored leaves the job in the driver's list, to be completed again. */
    @Test
    public void aSignatureNotStoredKeepsTheJob() throws Exception {
        // The property is set only around the upload call and the idle that runs its callbacks,
        // then cleared.
        System.setProperty("stubs.storage", "pom.xml");
        Utils.uploadAndCompleteJob("J1002", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        idle();
        System.clearProperty("stubs.storage");
        // The job is archived even though the signature was not stored, yet the driver's copy
        // remains for another attempt.
        assertNotNull(read("archive/jobs/J1002"));
        assertNotNull(read("drivers/u1001/jobs/J1002"));
    }
}
