package com.caldaro.buttonhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caldaro.MyFleetService;

public class ButtonHandlerWaze implements ButtonHandler {
    @Override
    public void Execute(Context context) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://"));
        MyFleetService.setIsInApp(false);
        MyFleetService.setAppOpen("WAZE");
        Log.d("ButtonHandlerWaze", "Waze Opening");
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
