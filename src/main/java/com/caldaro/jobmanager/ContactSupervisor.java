/*
 * Shows a fixed supervisor-contact layout with its toolbar installed as the action bar. Like the
 * other check screens, it keeps the screen on while charging, registers with BatteryEvents on
 * create and on resume, and turns Back into a logout prompt.
 */
package com.caldaro.jobmanager;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caldaro.BatteryEvents;
import com.caldaro.utility.Utils;

public class ContactSupervisor extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_supervisor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setTitleBar(this, this);

        if (BatteryEvents.isCharging()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Register this Activity with BatteryEvents
        BatteryEvents.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same steps repeat on resume so they take effect after returning from another screen.
        if (BatteryEvents.isCharging()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Register this Activity with BatteryEvents
        BatteryEvents.setActivity(this);
    }


    @Override
    public void onBackPressed() {
        // Without a super call, Back only shows the prompt.
        Utils.logoutPrompt(this, getApplication());
    }
}
