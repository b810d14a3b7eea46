package com.caldaro.jobmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.caldaro.AppHarness;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;
import com.caldaro.utility.Utils;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** On the driver's tablet, a logged-in u1001 and what the job screens' tests share: the database, the signing screen, the sync. */
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class JobScreenHarness extends AppHarness {

    @Before
    public void logIn() {
        User user = new User();
        user.setuID("u1001");
        user.setDisplayName("Alex Driver");
        Utils.setCurrentUser(user);
    }

    protected <T extends Activity> T open(Class<T> screen, String jobID) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("jobID", jobID)).setup().get();
    }

    /** The value stored at the path of the back office's tree. */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        Utils.getDatabase().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** Draws a stroke on the pad as a finger would. */
    protected static void draw(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, actions[i], 20 + 30 * i, 20 + 10 * i, 0));
        }
    }

    /** The signing screen that the job screen opened: signs as the name, and hands the result back. */
    protected void sign(Activity jobScreen, String name) {
        SignJobActivity signing = startNext(SignJobActivity.class);
        ((EditText) signing.findViewById(R.id.sign_job_name_value)).setText(name);
        draw((SignaturePad) signing.findViewById(R.id.sign_job_signature_pad));
        signing.findViewById(R.id.sign_job_confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
        shadowOf(jobScreen).receiveResult(signing.getIntent(), Activity.RESULT_OK, shadowOf(signing).getResultIntent());
    }

    /** Runs the sync service that the app asked for, once for all its requests: one run sends every queued line. */
    protected void sync() {
        Intent intent;
        Intent last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            last = SyncService.class.getName().equals(intent.getComponent().getClassName()) ? intent : last;
        }
        Robolectric.buildService(SyncService.class, last).create().startCommand(0, 1);
    }
}
