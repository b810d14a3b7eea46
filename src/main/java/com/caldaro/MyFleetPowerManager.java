/*
 * Runs a repeating check on the main thread that broadcasts a power-off request. The request goes
 * out when the device has stayed unplugged, not charging and with no signed-in user for a
 * countdown of checks, and the battery is below a threshold. onCreate builds the runnable and
 * posts it after loopTime. Each run re-posts itself, so the loop continues until onDestroy removes
 * it. The static setters change the interval and threshold for every instance.
 */
package com.caldaro;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.caldaro.utility.Utils;

public class MyFleetPowerManager extends Service {
    //used to power off the device when the battery is low and the vehicle has stopped
    private static final String ACTION_POWER_OFF = "com.utility.powerproxy.POWER_OFF";
    /**
     * Delay in milliseconds between checks; it is read at each re-post, so a value from
     * setLoopTime applies from the next scheduling.
     */
    private static int loopTime = 30000;//30 seconds
    private static int lowBattery = 60;
    /**
     * Drops by one on each check while the power-off conditions hold. The post-decrement test
     * against zero means that, starting from MAX_TIME of 8, the battery is first read on the ninth
     * consecutive check, about 4.5 minutes at 30 seconds per loop. Below zero it keeps dropping,
     * so every later check reads the battery until a reset.
     */
    private static int timeToPowerOff = 8;//loop iterations to wait before power off after vehicle has stopped
    public static final int MAX_TIME = 8;

    public static Runnable runnable;
    public Handler handler = null;

    @Override
    public void onCreate() {
        Log.e("MyFleetPowerManager","Service Created");
        Log.e("MyFleetPowerManager","loopTime: "+MyFleetPowerManager.loopTime + ", lowBattery: "+MyFleetPowerManager.lowBattery);
        handler = new Handler();//creating the new handler

        //Runnable is part of the handler. This is what will be run
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.e("MyFleetPowerManager","loopTime1: "+MyFleetPowerManager.loopTime + ", lowBattery: "+MyFleetPowerManager.lowBattery);

                //only allow power off when not charging, not plugged in and no driver is signed in
                if(!BatteryEvents.isCharging() && !BatteryEvents.isPluggedIn() && Utils.getCurrentUser()==null) {
                    //enough time has passed
                    if (timeToPowerOff-- <= 0) {
                        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        // With a null receiver this only returns the current sticky battery intent
                        // and registers nothing.
                        Intent batteryStatus = registerReceiver(null, ifilter);

                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // Percentage as a float; for example, level 45 on scale 100 gives 45.0,
                        // which is below the default 60, so shutdown follows.
                        float batteryPct = level * 100 / (float) scale;

                        Log.e("MyFleetPowerManager", batteryPct + " < " + lowBattery);
                        if (batteryPct < lowBattery) {
                            //reset the countdown
                            timeToPowerOff = MAX_TIME;
                            shutdown();
                        }
                    }
                }
                else{
                    //reset the countdown
                    timeToPowerOff = MAX_TIME;
                }

                //schedule the next run after loopTime
                handler.postDelayed(runnable, loopTime);
            }
        };

        //first run happens after loopTime has passed
        handler.postDelayed(runnable, loopTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending post so the loop stops with the service.
        handler.removeCallbacks(runnable);
    }

    private void shutdown(){
        Log.d("APPLIFE", "Shutdown app - low battery + stopped");
        Intent i = new Intent(ACTION_POWER_OFF);
        // Lets the broadcast also reach receivers in packages that are in the stopped state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    } //we are not communicating using ipc

    public static void setLoopTime(int val){
        loopTime = val;
    }
    public static  void setLowBattery(int val){
        lowBattery = val;
    }
}
