/*
 * Runs as a sticky, bound service that takes position fixes from one of two sources: the platform
 * GPS provider, or an external device that streams NMEA $GPRMC lines over a TCP socket. Every fix,
 * from either source, goes through onLocationChanged. That method updates the fleet logic, the
 * vehicle speed and an in-package broadcast, adds to an odometer, runs an idle timer that can log
 * the user out, and may open the NoLogMoving screen. Most state is static, so it is shared by
 * every instance and outlives one. onStartCommand relies on the LocationManager fetched in
 * onCreate, and onDestroy undoes the socket loop and the wake lock that onCreate acquires.
 */
package com.caldaro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.BatteryEvents;
import com.caldaro.MainApplication;
import com.caldaro.VehicleStatus;
import com.caldaro.datalogging.utils.MyFleetLogic;
import com.caldaro.jobmanager.NoLogMoving;
import com.caldaro.loginmanager.activity.CheckListActivity;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationService extends Service implements LocationListener
{
  public static final String BROADCAST_LOCATION_UPDATED = "com.caldaro.BROADCAST_LOCATION_UPDATED";
  /**
   * One minute in milliseconds, so myfleetlogic.Service() runs at most once per minute of fixes.
   */
  private static final long GPS_LOG_PERIOD = 1 * 60000;

  /**
   * Held in milliseconds and filled in onStartCommand from a value in minutes.
   */
  private static long maxIdleTime;
  /**
   * Held in metres per second, the unit of Location.getSpeed, and converted from km/h in
   * onStartCommand.
   */
  private static double idleSpeed;
  private static boolean idleLogoutEnabled;
  /**
   * Set once a logout fires, so one idle period logs out only once; cleared by setIdleOff or by a
   * moving fix.
   */
  private static boolean IdleStatusEnabled;
  private Thread externalGpsThread;
  /**
   * Volatile because onDestroy closes it on the main thread while the socket thread is using it.
   */
  private volatile ServerSocket server;
  private boolean externalConnected;


  private MyFleetLogic myfleetlogic;

  /**
   * Counts fixes since the class was loaded; the zero value makes the first fix seed
   * odometerLocation.
   */
  private static int nupdates;
  /**
   * Distance in metres, loaded from preferences in onCreate and grown in onLocationChanged.
   */
  private static double odometer;
  private static long lastUpdateTime;

  private static Location lastLocation;

  // Reference point for the odometer, only moved on while the vehicle is moving
  private static Location odometerLocation;

  private static PowerManager.WakeLock wakeLock;

  private final IBinder mBinder = new LocalBinder();
  LocalBroadcastManager localBroadcastManager;

  private LocationManager locationManager;


  /**
   * -1 means no idle period is running; any other value is the time in milliseconds when slow
   * fixes began.
   */
  private static long idleStartTime = -1;

  /**
   * Checked by the socket thread's outer loop and cleared in onDestroy to end it.
   */
  private volatile boolean serviceRunning = true;

  private ConcurrentLinkedQueue<String> uplinkbuff;


  /**
   * Resets the idle state so the next slow fix starts a fresh timer.
   */
  public static void setIdleOff() {
    if(IdleStatusEnabled || idleStartTime > -1){
      IdleStatusEnabled = false;
      idleStartTime = -1;
    }
  }

  public static void acquireWakeLock(){
  }

  public static void releaseWakeLock(int reason){
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return mBinder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.i("started", "Location service has started");
    serviceRunning = true;

    myfleetlogic = MyFleetLogic.getInstance(getApplication());
    // GET A REFERENCE TO LocalBroadcastManager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    lastUpdateTime = 0;

    // Reads "odometer_total", with a default of 0 metres when nothing is stored.
    odometer = PreferencesUtil.getDouble(LocationService.this, "odometer_total", 0);

    //WAKE LOCK
    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running so fixes are still handled with the screen off; it
    // is released in onDestroy.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationSeriveWL");
    wakeLock.acquire();
  }

  public class LocalBinder extends Binder
  {
    public LocationService getService()
    {
      return LocationService.this;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId)
  {
    try
    {
      // Reset on each start; the socket thread sets it while a client is connected.
      externalConnected = false;
      FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

      boolean useExternalGps = remoteConfig.getBoolean("external_gps_enabled");

      if(useExternalGps){
        Log.d("GPS_ENABLED", "Yep, using GPS Router");
        useGpsRouter();
      }else {
        Log.d("GPS_ENABLED", "Nope, using normal location requests");
        // Minimum interval of 1000 ms and minimum distance of 0, so every fix about once a second
        // is delivered.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
      }

      //IDLING INITILIZATION
      idleLogoutEnabled = remoteConfig.getBoolean("datalogging_idle_logout_enabled");
      // For example, 5 minutes becomes 5 * 60 * 1000 = 300000 ms.
      maxIdleTime = remoteConfig.getLong("datalogging_max_idle_time_mins") * 60 * 1000;
      // For example, 3.6 km/h becomes 1.0 m/s.
      idleSpeed = remoteConfig.getDouble("datalogging_idle_speed_km_h") / 3.6;

    }
    catch(SecurityException | IllegalArgumentException ex)
    {
      // A SecurityException from requestLocationUpdates skips the idle settings below, so they
      // keep any earlier values.
      ex.printStackTrace();
    }

    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  private void useGpsRouter() {
    // The guard stops repeated onStartCommand calls from starting a second socket thread.
    if(externalGpsThread == null) {
      externalGpsThread = new Thread(new Runnable() {
        @Override
        public void run() {
          int PORT;
          FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
          try{
            // A missing or non-numeric value makes Integer.valueOf throw, so the port falls back
            // to 2550.
            PORT = Integer.valueOf(remoteConfig.getString("external_gps_server_port"));
          }catch (Exception e){
            Log.d("GPS_ERROR", "Couldn't set port, setting default " + 2550);
            PORT = 2550;
          }

          Log.d("GPS_", "Got port: " + PORT);

          // Reopens the server after any failure and waits 2 s between attempts, until onDestroy
          // clears serviceRunning.
          while (serviceRunning) {
            try {

              Log.d("GPS_", "service running");

              if (server == null || server.isClosed()) {
                server = new ServerSocket(PORT);
                Log.d("GPS_SERVER", "Started server on port " + PORT);
              }
            } catch (IOException e) {
              Log.d("GPS_ERROR", "Error creating server socket");
              e.printStackTrace();
              try {
                Thread.sleep(2000);
              } catch (Exception ex) {
                e.printStackTrace();
              }
              continue;
            }

            try {
              while (server != null && !server.isClosed()) {
                Log.d("GPS_SERVER", "Waiting for connection");
                externalConnected = false;
                // Blocks until a device connects; only one client is served at a time.
                Socket client = server.accept();
                externalConnected = true;
                Log.d("GPS_SERVER", "Connected");

                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String line;
                // Reads one NMEA sentence per line until the client closes the stream.
                while (!client.isClosed() && ((line = in.readLine()) != null)) {
                  String[] dataStr = line.split(",");
                  try {
                    Log.d("GPS_SERVER", "Received: " + line);

                    // Only RMC sentences become fixes. A short or malformed line throws, is
                    // logged, and is skipped without dropping the client.
                    if (dataStr[0].equals("$GPRMC")) {
                      //$GPRMC,time,status,latitude,N/S,longitude,E/W,speed in knots,...
                      Location loc = new Location("External_GPS");
                      loc.setLatitude(Latitude2Decimal(dataStr[3], dataStr[4]));
                      loc.setLongitude(Longitude2Decimal(dataStr[5], dataStr[6]));
                      // The fix time comes from the device clock, not from the sentence's time
                      // field.
                      loc.setTime(System.currentTimeMillis());
                      float kotsToMetersPerSecond = 0.5144445f;
                      loc.setSpeed(Float.parseFloat(dataStr[7]) * kotsToMetersPerSecond);
                      // Posting to the main looper runs onLocationChanged on the same thread as
                      // platform updates, so the shared static state is not touched from two
                      // threads.
                      new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> onLocationChanged(loc));
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                Log.d("GPS_SERVER", "Client closed");
                if (!client.isClosed()) {
                  externalConnected = false;
                  client.close();
                }
              }
            } catch (Exception e) {
              // Any socket error, including the close done in onDestroy, lands here. It closes the
              // server so the outer loop can recreate it after 2 s.
              externalConnected = false;
              Log.d("GPS_ERROR", "GPS ERROR");
              e.printStackTrace();

              try {
                if(!server.isClosed()) {
                  server.close();
                }
                Thread.sleep(2000);
              } catch (Exception ex) {
                e.printStackTrace();
              }
            }
          }
        }
      });

      externalGpsThread.start();
    }
  }


  /**
   * Splits ddmm.mmmm into degrees and minutes. For example, "4807.038","N" gives 48 + 7.038/60 ≈
   * 48.1173, and "S" negates it.
   */
  static float Latitude2Decimal(
          final String degreesMinutes,
          final String direction) {

    float degrees = Float.parseFloat(degreesMinutes.substring(2))/60.0f +
              Float.parseFloat(degreesMinutes.substring(0, 2));
    if (direction.startsWith("S")) degrees = -degrees;
    return degrees;
  }

  /**
   * Same as latitude but with three degree digits. For example, "01131.000","E" gives 11 + 31/60 ≈
   * 11.5167, and "W" negates it.
   */
  static float Longitude2Decimal(
          final String degreesMinutes,
          final String direction) {

    float degrees = Float.parseFloat(degreesMinutes.substring(3))/60.0f +
              Float.parseFloat(degreesMinutes.substring(0, 3));
    if (direction.startsWith("W")) degrees = -degrees;
    return degrees;
  }

  @Override
  public void onLocationChanged(Location loc)
  {
    // Static, so getLastLocation returns the same value from any instance.
    lastLocation = loc;

    Utils.setLastLocation(lastLocation);

    myfleetlogic.UpdateLoc(loc);

    if(VehicleStatus.hasVehicleStatusInstance()) {
      VehicleStatus.getInstance().updateSpeed(loc);
    }

    // lastUpdateTime starts at 0 in onCreate, so the first fix always triggers Service().
    if(System.currentTimeMillis() - lastUpdateTime > GPS_LOG_PERIOD){
      myfleetlogic.Service();
      lastUpdateTime = System.currentTimeMillis();
    }

    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOCATION_UPDATED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Setting the package keeps the broadcast inside this app.
    intent.setPackage(getPackageName());
    intent.putExtra("location",loc);
    sendBroadcast(intent);

    // The first fix only seeds the reference point, so no distance is added for it.
    if(nupdates  == 0){
      odometerLocation=loc;
    }

    nupdates++;

    if(Utils.getCurrentUser() != null) {
      // The reference moves only on moving fixes, so jitter while parked adds nothing. Distance is
      // added only while a user is logged in, measured from the last reference point.
      if (loc.getSpeed() > 0.56) { //i.e. >=2km/h
        odometer += odometerLocation.distanceTo(loc);
        odometerLocation = loc;
      }
    }


    if(idleLogoutEnabled){
      Log.d("IDLE", "period:" + maxIdleTime + " speed:" + idleSpeed);

      // A slow fix with a user present counts as idle; fixes with no user never start the timer.
      if(Utils.getCurrentUser() != null && loc.getSpeed() <= idleSpeed ){ // Currently not idling when user = null
        Log.d("IDLE", loc.getSpeed() + " < " + idleSpeed);
        //Code to get idle period
        if (idleStartTime == -1)
        {
          // The first slow fix only starts the timer; the elapsed time is checked from the next
          // slow fix on.
          idleStartTime = System.currentTimeMillis();
        }
        else
        {
          // For example, with maxIdleTime 300000, a slow fix at idleStartTime + 300000 or later
          // triggers the logout once.
          long currentIdleTime = System.currentTimeMillis() - idleStartTime;
          Log.d("IDLE", "Checking idle time:" + currentIdleTime);
          /// If idled for times more than set, trigger idle logout
          if (currentIdleTime >= maxIdleTime && IdleStatusEnabled == false)
          {
            //Trigger idle logout
            IdleStatusEnabled = true;
            Log.d("IDLE", "LOGOUT TRIGGERED");
            Toast.makeText(getApplicationContext(), "You have been logged out due to inactivity", Toast.LENGTH_LONG).show();
            Utils.doLogout(this, MainApplication.getInstance());


          }
        }
      }else{
        // not idling or stopping-idling when User = null
        Log.d("IDLE", loc.getSpeed() + " > " + idleSpeed + " || user == null");


        // After a logout has fired, a moving fix or no user clears both flags so idling can be
        // tracked again.
        if(IdleStatusEnabled && idleStartTime > -1){
          long currentTime = System.currentTimeMillis();
          long totalIdleTime = currentTime - idleStartTime;
          IdleStatusEnabled = false;
          idleStartTime=-1;

        }
        else if(!IdleStatusEnabled && idleStartTime > -1){
          // A timer that never reached the limit is dropped without a logout.
          idleStartTime=-1;
        }
      }
    }





    Date d = null;
    DateFormat fmt = null;
    d = new Date();
    d.setTime(loc.getTime());
    fmt = new DateFormat();


    String message = "";

    // Builds a status text for mListener; speed is converted back to km/h for display.
    message += "n = " + nupdates + "\n";
    message += "Fix Time = " + fmt.format("yyyy-MM-dd hh:mm:ss", d) + "\n";
    message += "Latitude = " + String.format("%.6f", loc.getLatitude()) + " deg\n";
    message += "Longitude = " + String.format("%.6f", loc.getLongitude()) + " deg\n";
    message += "Speed = " + String.format("%.2f", loc.getSpeed() * 3.6) + " km/h\n";
    message +="Odometer = "+String.format("%.1f", odometer)+" m\n";



    // The listener is static and single; null means no one is showing the text.
    if((mListener != null))
    {
      mListener.updateText(message);
    }



    // Moving without a logged-in user (or while on the checklist)
    if( (Utils.getCurrentUser() == null || BatteryEvents.isType(CheckListActivity.class)) && (loc.getSpeed() > 2.22222) ) {
      // Applies only above 2.22222 m/s (about 8 km/h) and with accuracy under 15 m, so a noisy fix
      // does not open the screen.
      if(loc.getAccuracy() < 15) {
        // Skips the launch when NoLogMoving is already current, which avoids stacking copies of
        // it.
        if (!BatteryEvents.isType(NoLogMoving.class)) {
          Intent noLogMovingIntent = new Intent(this, NoLogMoving.class);
          noLogMovingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(noLogMovingIntent);
        } else {
          Log.e("LocationService", "Class NoLogMoving");
        }
      }else{
        //Log movement not enforced due to low acc on movement
      }
    }

  }

  @Override
  public void onProviderDisabled(String provider)
  {
    Toast.makeText(getBaseContext(), "GPS turned off ", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onProviderEnabled(String provider)
  {
    Toast.makeText(getBaseContext(), "Gps turned on ", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {

  }

  /**
   * Null until the first fix arrives.
   */
  public Location getLastLocation()
  {
    return lastLocation;
  }


  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Clearing the flag and closing the server makes accept throw, which ends the socket thread's
    // loops.
    serviceRunning = false;
    locationManager.removeUpdates(this);
    if (server != null) {
      try {
        server.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Matches the acquire in onCreate.
    wakeLock.release();
  }


  /**
   * Set from outside and read on every fix; only one listener can be registered at a time.
   */
  public static LocationUpdateListener mListener = null;

  public static interface LocationUpdateListener {

    public void updateText(String message);

  }

}
