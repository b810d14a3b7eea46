/*
 * Shows the screen that ends a pre-start check and offers a button that opens the main menu. When
 * the launching intent carries a non-empty "Faults" string, the heading and button label change
 * and that string is listed. onCreate and onResume both keep the screen on while charging and
 * register the activity with BatteryEvents, so the registration is renewed each time the activity
 * returns to the foreground. Back opens a logout prompt instead of closing the screen.
 */
package com.caldaro.jobmanager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caldaro.BatteryEvents;
import com.caldaro.MainMenuActivity;
import com.caldaro.utility.Utils;

public class ConfirmFaultsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_faults);

        Log.e("CFA", "test1");
        Utils.setTitleBar(this, this);
        Log.e("CFA", "test2");

        // The keep-screen-on flag is only added, never cleared, so it stays set for this window
        // once charging has been seen.
        if (BatteryEvents.isCharging()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Register this Activity with BatteryEvents
        BatteryEvents.setActivity(this);

        final Button btnConfirm = findViewById(R.id.btnConfirmFaults);
        // Each tap starts a new MainMenuActivity without finishing this one, so this screen stays
        // on the back stack.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                startActivity(intent);
            }
        });
        //Retrieve faults passed into the activity via intent
        Intent intent = this.getIntent();
        if(intent != null) {
            String faults = intent.getStringExtra("Faults");
            // A missing or empty extra leaves the layout's default message and button text in
            // place.
            if(faults != null && !faults.equalsIgnoreCase("")){
                //if faults is populated change the message
                TextView complete_check_text = findViewById(R.id.txtCompleteCheck);
                complete_check_text.setText("Thank you for completing the pre-start check,\nthe following faults have been recorded:");
                btnConfirm.setText("Confirm Faults");
                TextView txtfaults = findViewById(R.id.txtFaults);
                txtfaults.setText(faults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (BatteryEvents.isCharging()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Register this Activity with BatteryEvents
        BatteryEvents.setActivity(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes this screen by itself.
        Utils.logoutPrompt(this, getApplication());
    }
}
