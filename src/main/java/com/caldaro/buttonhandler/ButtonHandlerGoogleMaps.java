/*
 * Opens the Google Maps app with an ACTION_VIEW intent limited to its package and carrying no
 * data. Before that, MyFleetService is marked as out of the app with GOOGLE open.
 */
package com.caldaro.buttonhandler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caldaro.MyFleetService;

public class ButtonHandlerGoogleMaps implements ButtonHandler {

    @Override
    public void Execute(Context context) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setPackage("com.google.android.apps.maps");
        MyFleetService.setIsInApp(false);
        MyFleetService.setAppOpen("GOOGLE");
        Log.d("ButtonHandlerDialer", "Google Opening");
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
