/*
 * Turns location fixes, engine and idle signals, logon and logoff, and driver actions into event
 * records built by APIProcessor and adds them to the EventDataDAO from TransactionDBManager,
 * usually followed by SyncService.forceSync. A single lazily created instance holds the
 * application context and the event store, while location, odometer, idle, engine and logon state
 * live in static fields shared by all callers. UpdateLoc must feed fixes in: the first fix seeds
 * the odometer origin and GPS-report timer, later fixes add distance while moving, and Service()
 * then writes a GPS record once the reporting interval has elapsed. Key-on sets the engine flag
 * that idle-on requires, and key-off or logoff close any open idle period.
 */
package com.caldaro.datalogging.utils;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.MainApplication;
import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.datalogging.db.DigitalInputs;
import com.caldaro.datalogging.db.EventDataDAO;
import com.caldaro.datalogging.db.TransactionDBManager;
import com.caldaro.datalogging.db.VehicleParams;
import com.caldaro.datalogging.net.APIProcessor;
import com.caldaro.datalogging.services.SyncService;
import com.caldaro.fatiguemonitor.FatigueMonitorService;
import com.caldaro.hazardwarning.service.HazardWarningService;
import com.caldaro.loginmanager.model.Trailer;
import com.caldaro.loginmanager.model.Vehicle;
import com.caldaro.service.LocationService;
import com.caldaro.utility.PreferencesUtil;
import com.caldaro.utility.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyFleetLogic {
    private Application context;
    /**
     * Event store that the send and write methods add each built record string to.
     */
    private EventDataDAO uplinkbuff;
    private static MyFleetLogic instance = null;

    private static Intent fatigueMonitorService, hazardWarningService;

    /**
     * Latest fix, shared by every record builder; until the first UpdateLoc it holds the values
     * set in the constructor.
     */
    private static Location location = new Location("default");
    /**
     * Count of fixes received; only whether it is zero matters, to tell the first fix apart.
     */
    private static int nupdates = 0;
    /**
     * Origin for the next odometer increment; it only advances on fixes above the moving
     * threshold.
     */
    private static Location lastOdometerLocation = new Location("default");
    /**
     * Running distance in metres (Location.distanceTo returns metres), persisted under
     * "odometer_total".
     */
    private static double odometer;

    /**
     * Mutable time of the latest fix, updated in place by UpdateLoc and compared against
     * LastGPSUpdate.
     */
    private static Date date = new Date();
    /**
     * Fix time of the last GPS record written, or of the first fix before any record.
     */
    private static Date LastGPSUpdate = new Date();

    /**
     * Converted to m/s in GPSLogService because Location.getSpeed reports metres per second.
     */
    private static float GPSLog_VehicleMovingThres_km_h = 2.0f;              //in km/h
    private static int GPSLog_ReportingIntervalWhileStopped_ms_rec = 10000; //10000 = 10 sec
    private static int GPSLog_ReportingIntervalWhileMoving_ms_rec = 10000;

    private static boolean EngineIsRunning = false;
    /**
     * Start of the open idle period in epoch ms, or -1 when no idle period is open.
     */
    private static long idleStartTime;


    //data for logoff
    private static long logonTime;
    /**
     * Elapsed ms from logonTime to logoff, computed only when the logoff record is built.
     */
    private static long timeSinceLogon;
    private static int timeHighSpeed;
    private static int timeMediumSpeed;
    private static int timeLowSpeed;
    private static long RPMTime;
    private static int brakeActivationsCount;
    private static double totalBreakDistance;
    private static long totalBrakeTime;
    /**
     * Empty until setBatteryStatus is first called, so earlier records carry an empty battery
     * field.
     */
    private static String batteryStatus = "";

    /**
     * Any exception is caught and printed, which can leave the event store or odometer unset for
     * the rest of the process.
     */
    private MyFleetLogic(Application context){
        try {
            this.context = context;
            uplinkbuff = TransactionDBManager.getInstance().getEventDao();
            totalBreakDistance = -1;
            idleStartTime = -1;

            // Latitude 99.99999 and longitude 199.99999 lie outside the valid ranges, so records
            // built before the first fix carry a position no real fix can have.
            location.setLatitude(99.99999);
            location.setLongitude(199.99999);
            location.setSpeed(-1);
            location.setBearing(999);
            location.setAltitude(-9999);
            location.setTime(0);

            //getOdoMeter
            odometer = PreferencesUtil.getDouble(this.context,
                                            "odometer_total" , 0);
            Log.d("ODOM","ODO set:"+odometer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is only used on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static final MyFleetLogic getInstance(Application context){
        if(instance == null){
            instance = new MyFleetLogic(context);
        }
        return instance;
    }

    public void registerTouchEvent(){
        LocationService.setIdleOff();
    }

    public void UpdateLoc(Location loc) {


        location = loc;
        // Copies the fix time into the shared Date rather than replacing it, so GPSLogService
        // compares fix times, not wall-clock time.
        date.setTime(location.getTime());

        // The first fix adds no distance; it only becomes the odometer origin and starts the GPS
        // reporting timer, so the first GPS record waits a full interval after it.
        if (nupdates == 0) {
            lastOdometerLocation = location;
            LastGPSUpdate.setTime(lastOdometerLocation.getTime());
        } else {

            OdometerUpdate();
        }

        nupdates++;
    }

    public void startHazardWarningService(){
        // The static Intent doubles as a started flag, so repeated start calls do nothing until
        // the stop method clears it.
        if(hazardWarningService == null){
            hazardWarningService = new Intent(context, HazardWarningService.class);
            context.startService(hazardWarningService);
        }
    }

    public void stopHazardWarningService(){
        if(hazardWarningService != null){
            context.stopService(hazardWarningService);
            hazardWarningService = null;
        }
    }

    public void startFatigueMonitorService(){
        Log.d("NEWFATLOGIC", "Trying to start service");
        if(fatigueMonitorService == null){
            Log.d("NEWFATLOGIC", "Service null, starting");
            fatigueMonitorService = new Intent(context, FatigueMonitorService.class);
            context.startService(fatigueMonitorService);
        }
    }

    public void stopFatigueMonitorService(){
        if(fatigueMonitorService != null){
            context.stopService(fatigueMonitorService);
            fatigueMonitorService = null;
        }
    }

    public void Service(){
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // GPS records are only considered while a user is logged in and the remote config flag is
        // off; Firebase Remote Config returns false for an unset boolean key.
        if(Utils.getCurrentUser() != null
                && !firebaseRemoteConfig.getBoolean("dont_send_gps_message")){
            GPSLogService();
        }
    }

    public void sendLogonEvent(){
        // Stored for DriverLogoff_WriteRecord; without a prior logon it stays 0 and the logoff
        // elapsed time becomes the whole epoch offset.
        logonTime = System.currentTimeMillis();
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record =  APIProcessor.createLogOnEvent(appConfig,location,odometer,-1,getBatteryStateString());
        uplinkbuff.add(record);
        Log.e("MessageTest1","M1");
        Log.e("MessageTest1","M2");
    }

    public void sendVehicleLogin(Vehicle vehicle, Trailer trailer1, Trailer trailer2){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        // A missing vehicle or trailer is sent as an empty id rather than failing.
        String vehicleRef = (vehicle != null ? vehicle.id : "");
        String trailer1Ref = (trailer1 != null ? trailer1.id : "");
        String trailer2Ref = (trailer2 != null ? trailer2.id : "");
        String record = APIProcessor.vehicleLogon(appConfig,location,vehicleRef, trailer1Ref, trailer2Ref);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendLogoffEvent(){
        // The logoff record is built first so it still carries idleStartTime; only afterwards does
        // sendIdleOffEvent close the idle period and reset it to -1.
        DriverLogoff_WriteRecord();
        if (idleStartTime > -1) {
            sendIdleOffEvent();
        }

        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendVehicleLogoff(Vehicle vehicle, Trailer trailer1, Trailer trailer2){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String vehicleRef = (vehicle != null ? vehicle.id : "");
        String trailer1Ref = (trailer1 != null ? trailer1.id : "");
        String trailer2Ref = (trailer2 != null ? trailer2.id : "");
        String record =  APIProcessor.vehicleLogoff(appConfig,location,vehicleRef, trailer1Ref, trailer2Ref);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendCheckListComplete(Vehicle vehicle, Trailer trailer1, Trailer trailer2,String results){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String vehicleRef = (vehicle != null ? vehicle.id : "");
        String trailer1Ref = (trailer1 != null ? trailer1.id : "");
        String trailer2Ref = (trailer2 != null ? trailer2.id : "");
        String record = APIProcessor.checklistComplete(appConfig,location,vehicleRef, trailer1Ref, trailer2Ref,results);
        // Unlike the other checklist and logon methods, no forceSync follows, so this record waits
        // in the store for the next sync.
        uplinkbuff.add(record);
    }

    public void sendCheckListCompleteNew(String userId, String ptcId, String ptcAnswers, String notes,
                                         String trailerId, String trailerPtcId, String trailerPtcAnswers, String trailerNotes){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record = APIProcessor.checklistCompleteNew(appConfig, location,
                userId,
                ptcId,
                ptcAnswers,
                trailerId,
                trailerPtcId,
                trailerPtcAnswers,
                notes,
                trailerNotes);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendMaintenanceReqd(String assetId, int roadworthy, String remarks) {
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record = APIProcessor.maintenanceRequired(appConfig,location,assetId,roadworthy,remarks);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendKeyOnEvent(){
        KeyOn_WriteRecord();
        // Set after the record is queued; sendIdleOnEvent checks this flag before opening an idle
        // period.
        EngineIsRunning = true;
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendKeyOffEvent(){
        KeyOff_WriteRecord();
        // Closes any open idle period while the engine flag is still true, then clears it.
        if (idleStartTime > -1) {
            sendIdleOffEvent();
        }
        EngineIsRunning = false;
        SyncService.forceSync(MainApplication.getInstance());
    }

    public boolean sendIdleOnEvent(){
        // Returns false and writes nothing while the engine is off; a second call while idle
        // restarts the period by overwriting idleStartTime.
        if (EngineIsRunning) {
            idleStartTime = System.currentTimeMillis();
            IdleOn_WriteRecord();
            return true;
        }else
            return false;
    }

    public void sendIdleOffEvent(){
        long idleDuration = 0;
        // Duration is whole seconds by integer division, e.g. start 1,000,000 ms and now 1,045,500
        // ms gives 45; with the -1 sentinel the record is still written with 0.
        if(idleStartTime > 0) {
            idleDuration = ((System.currentTimeMillis() - idleStartTime) / 1000);
        }

        IdleOff_WriteRecord(idleDuration);
        // Back to the sentinel so later key-off or logoff calls do not send a second idle-off
        // record.
        idleStartTime = -1;
    }

    public void sendMessageToServer(String recipient, String message) {
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record = APIProcessor.createMessageToSend(appConfig,recipient, location, message);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendButtonEventToServer(String ID, String data){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record = APIProcessor.createEventRequest(appConfig,ID,location,data);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendMessageReply(String msgID, String subject, String replyTxt){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record = APIProcessor.createMessageReply(appConfig,msgID,subject,location,replyTxt);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    public void sendJobCompletedEvent(String jobID, String jobNotes){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        String record = APIProcessor.createJobCompletedEvent(appConfig,jobID,jobNotes, location);
        uplinkbuff.add(record);
        SyncService.forceSync(MainApplication.getInstance());
    }

    private void OdometerUpdate(){
        // 0.56 m/s is about 2 km/h; slower fixes neither add distance nor move the origin, so the
        // next moving fix adds the straight-line distance from the last moving fix.
        if (location.getSpeed() > (float) 0.56) {
            odometer += lastOdometerLocation.distanceTo(location);

            // Persisted on every moving fix so the constructor can restore the total after a
            // restart.
            PreferencesUtil.putDouble(context,
                                        "odometer_total",
                                        odometer);
            lastOdometerLocation = location;
        }
    }

    private void GPSLogService(){
        // 2.0 km/h / 3.6 gives about 0.556 m/s, the speed that picks the moving interval over the
        // stopped one.
        if(location.getSpeed() > GPSLog_VehicleMovingThres_km_h/(float)3.6){
            // Both intervals are 10000 ms, e.g. LastGPSUpdate at 1,000 ms and a fix at 11,000 ms
            // gives 10,000, which meets the interval and writes a record.
            if(date.getTime()-LastGPSUpdate.getTime() >= GPSLog_ReportingIntervalWhileMoving_ms_rec){
                // Uses the fix time, not the wall clock, so the next comparison against date
                // measures time between fixes.
                LastGPSUpdate.setTime(location.getTime());
                GPSLog_WriteRecord();
            }
        }else{
            if(date.getTime()-LastGPSUpdate.getTime() >= GPSLog_ReportingIntervalWhileStopped_ms_rec){
                LastGPSUpdate.setTime(location.getTime());
                GPSLog_WriteRecord();
            }
        }
    }

    private void GPSLog_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        // The final false marks a routine position record; Duress_WriteRecord passes true to the
        // same builder.
        String res = APIProcessor.createGpsLocationEvent(appConfig,location,odometer,-1,inputs, "99,99,99",getBatteryStateString(), false);
        // The record is queued before the Firebase writes, so a failure there does not lose it.
        uplinkbuff.add(res);
        try {
            if (Utils.getCurrentUser() != null) {
                // Mirrors the latest latitude, longitude and fix time under users/<uid> in the
                // Firebase Realtime Database; exceptions here are only printed.
                DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("users").child(Utils.getCurrentUser().getuID());

                usersRef.child("currentLat").setValue(location.getLatitude());
                usersRef.child("currentLng").setValue(location.getLongitude());
                usersRef.child("lastUpdatetime").setValue(location.getTime());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void Duress_WriteRecord() {
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        // Same builder as the routine GPS record with the flag set to true, followed by an
        // immediate forceSync instead of waiting for the reporting interval.
        String res = APIProcessor.createGpsLocationEvent(appConfig,location,odometer,-1,inputs, "99,99,99",getBatteryStateString(), true);
        uplinkbuff.add(res);
        Log.e("MessageTest1","M5");
        SyncService.forceSync(MainApplication.getInstance());
        Log.e("MessageTest1","M6");
    }

    public void NoGPSMove_WriteRecord(){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        // Built from the last stored fix, since this path is for movement without a fresh GPS
        // position.
        String res = APIProcessor.createNoGPSMoveLocationEvent(appConfig,location,odometer,-1,inputs, "99,99,99",getBatteryStateString());
        uplinkbuff.add(res);
        Log.e("MessageTest1","M7");
        SyncService.forceSync(MainApplication.getInstance());
        Log.e("MessageTest1","M8");
    }

    private void DriverLogoff_WriteRecord(){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        // Packs the session counters with the elapsed logon time, e.g. logon at 1,000,000 ms and
        // logoff at 4,600,000 ms gives 3,600,000 ms.
        VehicleParams vehicleParams = new VehicleParams();
        // Requires a stored appConfig; here its vehicle id is read directly.
        vehicleParams.setVehicleid(appConfig.getVehicleid());
        vehicleParams.setBrakeActivationsCount(brakeActivationsCount);
        vehicleParams.setIdleStartTime(idleStartTime);
        vehicleParams.setRPMTime(RPMTime);
        vehicleParams.setTimeHighSpeed(timeHighSpeed);
        vehicleParams.setTimeLowSpeed(timeLowSpeed);
        vehicleParams.setTimeMediumSpeed(timeMediumSpeed);
        timeSinceLogon = System.currentTimeMillis() - logonTime;
        vehicleParams.setTimeSinceLogon(timeSinceLogon);
        vehicleParams.setTotalBrakeTime(totalBrakeTime);
        // Still -1 as set in the constructor unless another path assigns it.
        vehicleParams.setTotalBreakDistance(totalBreakDistance);
        String res = APIProcessor.createLogOffEvent(appConfig,logonTime,location,odometer,-1,vehicleParams,getBatteryStateString());
        uplinkbuff.add(res);
        SyncService.forceSync(MainApplication.getInstance());
        Log.d("MyFleetLogic","logoff event sent");
    }

    private void KeyOn_WriteRecord(){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        // Engine state is not read here; sendKeyOnEvent sets EngineIsRunning only after this
        // record is queued.
        String res = APIProcessor.createKeyOnEvent(appConfig,location,odometer, -1,inputs,getBatteryStateString());
        uplinkbuff.add(res);
    }

    private void KeyOff_WriteRecord(){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        String res = APIProcessor.createKeyOffEvent(appConfig,location,odometer,-1,inputs,getBatteryStateString());
        uplinkbuff.add(res);
    }

    private void IdleOn_WriteRecord(){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        String res = APIProcessor.createIdleOnEvent(appConfig,location,odometer,-1,inputs,getBatteryStateString());
        uplinkbuff.add(res);
    }

    private void IdleOff_WriteRecord(long idleDuration){
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        DigitalInputs inputs = new DigitalInputs();
        // idleDuration is in seconds as computed by sendIdleOffEvent.
        String res = APIProcessor.createIdleOffEvent(appConfig,location,odometer,-1,inputs,idleDuration,getBatteryStateString());
        uplinkbuff.add(res);
    }

    private String getBatteryStateString(){
        return batteryStatus;
    }
    public void setBatteryStatus(boolean chargingState,int batteryPercentage){
        // Locale.US keeps the digits ASCII, e.g. true and 85 give "charging,85", false and 40 give
        // "no charging,40".
        batteryStatus = String.format(Locale.US, "%s,%d",
                chargingState? "charging":"no charging",
                batteryPercentage);
    }

    public void sendBeaconStatus(Collection<BeaconStatus> beaconStatuses) {
        AppConfig appConfig = PreferencesUtil.get(context, "appConfig", AppConfig.class);
        List<BeaconStatus> tmpList = new ArrayList<BeaconStatus>();
        // Beacons reporting a temperature of exactly 0 are skipped and never sent.
        for (BeaconStatus beaconStatus: beaconStatuses) {
            if(beaconStatus.getTemperature() == 0)
                continue;
            tmpList.add(beaconStatus);
            // send in batches of 10
            if(tmpList.size() == 10){
                String msg = APIProcessor.createBeaconsEvent(appConfig,location,tmpList);
                uplinkbuff.add(msg);
                // The same list is cleared and reused for the next batch once its record string
                // has been built.
                tmpList.clear();
            }
        }
        // Sends the remainder; nothing is queued when no beacon passed the filter, and no
        // forceSync follows in either case.
        if(!tmpList.isEmpty()){
            String msg = APIProcessor.createBeaconsEvent(appConfig,location,tmpList);
            uplinkbuff.add(msg);
        }
    }

    public float getTemperature(){
        return 10.0f;
    }
}
