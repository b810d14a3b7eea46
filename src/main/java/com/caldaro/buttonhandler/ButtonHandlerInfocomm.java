/*
 * Launches the Infocomm app through its package launch intent, which is null when the package is
 * missing or has no launcher activity. Only a non-null intent updates MyFleetService state and
 * starts the activity; otherwise a long toast reports it.
 */
package com.caldaro.buttonhandler;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.caldaro.MyFleetService;

public class ButtonHandlerInfocomm implements ButtonHandler{
    @Override
    public void Execute(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.infocomm.icsmobility");
        if (launchIntent != null) {
            MyFleetService.setIsInApp(false);
            MyFleetService.setAppOpen("INFOCOMM");
            context.startActivity(launchIntent);
        }
        else {
            Toast.makeText(context, "Infocomm is not installed", Toast.LENGTH_LONG).show();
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
