/*
 * On creation, this screen writes a record through MyFleetLogic, applies the charging screen-on
 * flag and registers with BatteryEvents. If a remote-config flag is set, it also starts a looping
 * beep. onStop stops and releases the player. The sound is only started in onCreate, so after the
 * activity stops it stays silent until it is created again.
 */
package com.caldaro.jobmanager;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.BatteryEvents;
import com.caldaro.MainApplication;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.utility.Utils;

public class NoLogMoving extends AppCompatActivity {

    private MediaPlayer mediaPlayer;
    /**
     * Static, so every instance shares it and each onCreate overwrites it; onStop reads it to
     * decide whether a player was started.
     */
    private static boolean playSound = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_log_moving);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setTitleBar(this, this);

        if (BatteryEvents.isCharging()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Register this Activity with BatteryEvents
        BatteryEvents.setActivity(this);

        // A record is written each time onCreate runs, so each creation of the activity adds one.
        MyFleetLogic.getInstance(MainApplication.getInstance()).NoGPSMove_WriteRecord();

        //Play notification sound if enabled from firebase config
        playSound = FirebaseRemoteConfig.getInstance().getBoolean("ptc_enable_no_move_sound");

        if(playSound) {
            mediaPlayer = MediaPlayer.create(this, R.raw.zxing_beep);
            // Looping keeps the beep repeating until onStop; both channels play at 0.75 of full
            // volume.
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.75f, 0.75f);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //clean up media player on stop
        if(playSound) {
            // Exceptions are printed and swallowed so a stop or release failure does not interrupt
            // onStop.
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
