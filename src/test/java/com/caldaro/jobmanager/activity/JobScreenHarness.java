/*
 * Runs every job-screen test on a landscape 1280x800 dp screen with u1001 logged in before each
 * test. open starts a screen on a job id. sign completes the SignJobActivity that the job screen
 * started: it types a name, draws a stroke with draw, confirms, and hands the result back to the
 * job screen.
 */
package com.caldaro.jobmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.caldaro.AppHarness;
import com.caldaro.jobmanager.R;
import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** On the driver's tablet, a logged-in u1001 and what the job screens' tests share: opening a job, the signing screen. */
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class JobScreenHarness extends AppHarness {

    /** Each job screen's test starts with the driver logged in. */
    @Before
    public void loggedIn() {
        login();
    }

    /** Opens the job screen on the job, as the job list does. */
    protected <T extends Activity> T open(Class<T> screen, String jobID) {
        // The job id travels in the "jobID" extra, and setup takes the screen through create,
        // start and resume.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("jobID", jobID)).setup().get();
    }

    /** Draws a stroke on the pad as a finger would. */
    protected static void draw(SignaturePad pad) {
        // Five touch events 40 ms apart, moving 30 px right and 10 px down each step: the stroke
        // runs from (20,20) to (140,60), ending at t+160.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, actions[i], 20 + 30 * i, 20 + 10 * i, 0));
        }
    }

    /** The signing screen that the job screen opened: signs as the name, and hands the result back. */
    protected void sign(Activity jobScreen, String name) {
        // startNext takes the signing screen that the job screen's complete button started.
        SignJobActivity signing = startNext(SignJobActivity.class);
        ((EditText) signing.findViewById(R.id.sign_job_name_value)).setText(name);
        draw((SignaturePad) signing.findViewById(R.id.sign_job_signature_pad));
        signing.findViewById(R.id.sign_job_confirm_button).performClick();
        // The signing screen must have set RESULT_OK before its result is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
        // The result is handed back to the job screen by hand, with the signing screen's own
        // intent and result intent.
        shadowOf(jobScreen).receiveResult(signing.getIntent(), Activity.RESULT_OK, shadowOf(signing).getResultIntent());
    }
}
