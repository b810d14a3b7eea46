/*
 * Contract for a button action: launch it, and supply its return hint and icon.
 */
package com.caldaro.buttonhandler;

import android.content.Context;

public interface ButtonHandler {


    public void Execute(Context context);

    public String GetBackButtonConfirmation();

    public int GetConfirmationIcon();
}
