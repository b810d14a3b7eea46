/*
 * Launches the Logmaster app through its package launch intent, updating MyFleetService state only
 * when that intent exists and showing a toast otherwise. Unlike the back-button hint, its hint
 * points to an on-screen button or logo, and it returns a help drawable as its icon.
 */
package com.caldaro.buttonhandler;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.caldaro.MyFleetService;
import com.caldaro.jobmanager.R;

public class ButtonHandlerLogmaster implements ButtonHandler{
    @Override
    public void Execute(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.au.logmaster");
        if (launchIntent != null){
            MyFleetService.setIsInApp(false);
            MyFleetService.setAppOpen("LOGMASTER");
            context.startActivity(launchIntent);
        }
        else{
            Toast.makeText(context, "Logmaster is not installed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String GetBackButtonConfirmation() {
        return "To activate duress press the OPEN DRIVER BUDDY button or the MyFleet Logo to return to DriverBuddy.";
    }

    @Override
    public int GetConfirmationIcon() {
        return R.drawable.logmaster_help;
    }
}
