/*
 * Opens the system dialer after telling MyFleetService that the user has left the app and that the
 * dialer is open. The hint explains how to return, and the icon value is 0.
 */
package com.caldaro.buttonhandler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldaro.MyFleetService;

public class ButtonHandlerDialer implements ButtonHandler {

    @Override
    public void Execute(Context context) {
        Intent launchIntent = new Intent(Intent.ACTION_DIAL);
        MyFleetService.setIsInApp(false);
        MyFleetService.setAppOpen("DIALER");
        Log.d("ButtonHandlerDialer", "Dialer Opening");
        context.startActivity(launchIntent);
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
