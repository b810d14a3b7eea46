/*
 * Starts a named activity of the V-DAQ Platform app by explicit component in a new task, after
 * setting MyFleetService state. It reports the same VDAQ app-open value as the WOBM handler, so
 * that value alone does not tell the two apps apart. Any launch exception becomes a long toast.
 */
package com.caldaro.buttonhandler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.caldaro.MyFleetService;

public class ButtonHandlerVdaqPlatform implements ButtonHandler {
    @Override
    public void Execute(Context context) {
        try {
            Intent vdaqIntent = new Intent();
            vdaqIntent.setComponent(new ComponentName("com.vdaq.platform", "com.vdaq.platform.MainActivity"));
            vdaqIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyFleetService.setIsInApp(false);
            MyFleetService.setAppOpen("VDAQ");
            context.startActivity(vdaqIntent);
        }
        catch (Exception e){
            Toast.makeText(context, "V-DAQ Platform App is not installed or cannot be launched", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String GetBackButtonConfirmation() {
        return "To activate duress press the back button to return to DriverBuddy.";
    }

    @Override
    public int GetConfirmationIcon() {
        return 0;
    }
}
