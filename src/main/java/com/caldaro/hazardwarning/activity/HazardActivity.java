/*
 * Shows one hazard warning, passed in the "hazard" extra: its title, location (with an HH:mm
 * window when timed), text and drawable image. It also wakes the screen over the lock screen and
 * plays the hazard's asset sound. The hazard's action decides how the screen closes: a delayed
 * handler message for "once", a confirm button for "acknowledge", or neither for "repeat".
 * Whatever the action, a local broadcast whose action ends with the hazard's id also closes it;
 * the warning service sends it when the area is left or the time window ends. onCreate registers
 * that receiver and onDestroy unregisters it.
 */
package com.caldaro.hazardwarning.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.hazardwarning.model.Hazard;
import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import java.text.SimpleDateFormat;

public class HazardActivity extends AppCompatActivity {

    private static final String DEFAULT_HAZARD_IMAGE = "hazard";

    private static final int TIMER_FINISHED = 1;

    BroadcastReceiver mBroadcastReceiver;
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Built on the thread that creates the activity, so its messages run on the UI thread. Only
     * TIMER_FINISHED ends the activity; any other message is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMER_FINISHED:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Creates the hazard activity.
     *
     * @param savedInstanceState the saved instance state.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hazardwarning_activity_hazard);

        Utils.setTitleBar(this, this);

        // These defaults stay in force when no extras arrive: the empty action matches no switch
        // case, so only a close broadcast for id -1 ends the screen.
        String hazardAction = "";
        int hazardPeriod = 0;
        int mHazardId = -1;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Hazard hazard = (Hazard) extras.getSerializable("hazard");

            // Returning here skips the receiver setup, so mLocalBroadcastManager stays null and
            // onDestroy's null check skips the unregister.
            if (hazard == null) {
                Log.e("HazardActivity", "Error: no hazard was passed to the Hazard Activity");
                finish();
                return;
            }

            hazardAction = hazard.getAction();
            hazardPeriod = hazard.getPeriod();
            mHazardId = hazard.getId();

            TextView titleTextView = findViewById(R.id.title);
            TextView locationTextView = findViewById(R.id.location);
            TextView descTextView = findViewById(R.id.text);
            ImageView imageView = findViewById(R.id.image);

            titleTextView.setText(hazard.getTitle());
            locationTextView.setText(hazard.getLocation());
            descTextView.setText(hazard.getText());

            if (hazard.isTimed()) {
                locationTextView.append("\n" +
                        new SimpleDateFormat("HH:mm").format(hazard.getStartTime()) +
                        " - " +
                        new SimpleDateFormat("HH:mm").format(hazard.getEndTime()));
            }

            // getIdentifier returns 0 for a name with no drawable, including the empty name the
            // parser stores when a record has no image.
            int resID = getResources().getIdentifier(hazard.getImage(), "drawable", getPackageName());
            // fall back to the default image if the xml file did not name an existing drawable
            if (resID == 0) {
                resID = getResources().getIdentifier(DEFAULT_HAZARD_IMAGE, "drawable", getPackageName());
            }
            imageView.setImageResource(resID);

            // Turn on the screen and play the hazard's sound effect
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            // The sound name is a path inside the app's assets. Any failure to open or play it
            // leaves the warning on screen without audio.
            String sound = hazard.getSound();
            MediaPlayer mediaPlayer = new MediaPlayer();

            try {
                AssetFileDescriptor descriptor = getAssets().openFd(sound);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();

                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
            }

        }

        // A final copy is needed so the anonymous receiver can capture the id.
        final int hazardId = mHazardId;
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Must match the action the service builds from the same id, e.g. id 3 gives the
                // prefix followed by "3".
                if (intent.getAction().equals("com.caldaro.geohazard.hazard.close" + hazardId)) {
                    finish();
                }
            }
        };
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.caldaro.geohazard.hazard.close" + mHazardId);
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);

        /**
         * close the warning after the hazard's period if the hazard
         * action is set as once, or wait for a confirmation if it must be acknowledged.
         */
        switch (hazardAction) {
            case "once":
                // The period is in milliseconds: a period of 5000 closes the screen about 5 s
                // after it opens. A missing period was parsed as 0, which closes it on the next
                // message loop pass.
                mHandler.sendEmptyMessageDelayed(TIMER_FINISHED,
                        hazardPeriod);
                break;
            case "acknowledge":
                Button button = findViewById(R.id.confirm);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                button.setVisibility(View.VISIBLE);
                break;
            // A repeat hazard stays open until the service's close broadcast arrives.
            case "repeat":
                // nothing to do here for 'repeat'
                break;
        }

    }


    protected void onDestroy() {
        super.onDestroy();

        // Unregister since the activity is about to be closed.
        if (mLocalBroadcastManager != null) mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Dispatches touch events.
     *
     * @param event motion event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first touch of each gesture is reported, so one tap counts once however many
        // move events follow. Every event is still passed on for normal handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            MyFleetLogic.getInstance(getApplication()).registerTouchEvent();
        }
        return super.dispatchTouchEvent(event);
    }
}
