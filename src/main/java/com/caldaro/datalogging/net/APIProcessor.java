/*
 * Builds the text lines the device sends to its server, one static method per event kind, each
 * returning a single comma-separated record ending in CRLF. Every line starts with an event tag,
 * then an identifier from AppConfig or VehicleParams, a UTC timestamp from
 * getCurrentTimeWithUTCOffset and the latitude and longitude from the given Location, followed by
 * event-specific values. Numbers are formatted with Locale.US so the decimal separator is always a
 * dot and never adds a field. Values are joined without escaping, so a comma inside any string
 * argument creates extra fields, and a null string prints as the text null.
 */
package com.caldaro.datalogging.net;

import android.location.Location;

import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.datalogging.db.DigitalInputs;
import com.caldaro.datalogging.db.VehicleParams;
import com.caldaro.datalogging.utils.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All methods are static and build a new string on each call, so there is no shared state and
 * calls may come in any order.
 */
public class APIProcessor {

    /**
     * Creates a Login format string to be sent to the server
     */
    public static String createLogOnEvent(AppConfig config, Location loc, double totalDistance, double odo, String token) {
        String displayInfo = "";
        Date now = new Date();
        // Fields in order: tag, device id, UTC date, UTC time, latitude and longitude to five
        // decimals, distance, odometer, button id, token; totalDistance is divided by 1000 and
        // rounded to one decimal, so 12345 becomes 12.3, while odo is only rounded, so 845.26
        // becomes 845.3.
        displayInfo += "Driver Logon,"
                + config.getDeviceid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + ","
                + String.format(Locale.US, "%.1f", odo) + ","
                + config.getButtonid() + ","
                + token
                + "\r\n";
        return displayInfo;
    }

    /**
     * Vehicle Logon line: device id, UTC date and time, position, button id, then the driver, team
     * and rego values exactly as passed.
     */
    public static String vehicleLogon(AppConfig config, Location loc, String driverId, String teamId, String vehicleRegoId) {
        String displayInfo = "";
        displayInfo += "Vehicle Logon,"
                + config.getDeviceid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","  // Lat
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + "," // Lon
                + config.getButtonid() + "," // Button ID
                + driverId + "," // DriverID
                + teamId + "," // TeamID
                + vehicleRegoId // VehicleRego
                + "\r\n";
        return displayInfo;
    }

    /**
     * Field layout is identical to vehicleLogon; only the leading tag differs.
     */
    public static String vehicleLogoff(AppConfig config, Location loc, String driverId, String teamId, String vehicleRegoId) {
        String displayInfo = "";
        displayInfo += "Vehicle Logoff,"
                + config.getDeviceid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","  // Lat
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + "," // Lon
                + config.getButtonid() + "," // Button ID
                + driverId + "," // DriverID
                + teamId + "," // TeamID
                + vehicleRegoId // VehicleRego
                + "\r\n";
        return displayInfo;
    }

    /**
     * CheckListComplete line ending with rego, logon id, answers and comment; answers is inserted
     * as one value, so any commas it contains become field separators in the line.
     */
    public static String checklistComplete(AppConfig config, Location loc, String vehicleRegoId, String logonId, String answers, String comment) {
        String displayInfo = "";
        displayInfo += "CheckListComplete,"
                + config.getDeviceid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","  // Lat
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + "," // Lon
                + config.getButtonid() + "," // Button ID
                + vehicleRegoId + "," // VehicleRego
                + logonId + "," // LogonId
                + answers + "," // Answers
                + comment // Comments
                + "\r\n";
        return displayInfo;
    }

    /**
     * This layout differs from checklistComplete: rego comes before the coordinates, the timestamp
     * after them, there is no button id, and answer3 precedes formVersion, answer1 and answer2, so
     * the field order must be kept exactly when editing.
     */
    public static String checklistCompleteNew(AppConfig config, Location loc, String vehicleRegoId, String logonId, String formName, String formVersion, String answer1, String answer2, String answer3, String comment) {
        String displayInfo = "";
        displayInfo += "PTCComplete,"
                + config.getDeviceid() + ","
                + vehicleRegoId + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","  // Lat
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + "," // Lon
                + getCurrentTimeWithUTCOffset() + ","
                + logonId + "," // LogonId
                + formName + "," // FormName
                + answer3 + "," // Answer 3
                + formVersion + "," // FormVersion
                + answer1 + "," // Answer 1
                + answer2 + "," // Answer 2
                + comment // Comments
                + "\r\n";
        return displayInfo;
    }

    /**
     * logonId is an int here, so it prints as plain digits, while the other identifiers are
     * inserted as the strings passed.
     */
    public static String maintenanceRequired(AppConfig config, Location loc, String driverId, int logonId, String rego) {
        String displayInfo = "";
        displayInfo += "MaintenanceRequired,"
                + config.getDeviceid() + "," // Device ID
                + getCurrentTimeWithUTCOffset() + "," // UT time, DateTime
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","  // Lat
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + "," // Lon
                + config.getButtonid() + "," // Button ID
                + driverId + "," // DriverID
                + logonId + "," // LogonId
                + rego // Rego
                + "\r\n";
        return displayInfo;
    }

    /**
     * Creates a Logout format string to be sent to the server
     */
    public static String createLogOffEvent(AppConfig config, long loginEpoch, Location loc, double totalDistance, double odo, VehicleParams eventData, String token) {
        // Fields: tag, vehicle id taken from eventData rather than config, UTC date and time,
        // position, brake count, brake time, session seconds, RPM time, low, medium and high speed
        // times, brake distance, distance in km, odometer, button id, then six empty fields before
        // the CRLF.
        String displayInfo = "";
        Date now = new Date();
        // Session length is measured from loginEpoch to the current clock in milliseconds.
        long totalTime = System.currentTimeMillis() - loginEpoch; // in millis
        // Clamping turns a loginEpoch later than now into 0 instead of a negative duration; a
        // login 90500 ms ago prints as 90 because the later division by 1000 is integer division.
        totalTime = Math.max(0, totalTime);
        displayInfo += "Driver Logoff,"
                + eventData.getVehicleid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + eventData.getBrakeActivationsCount() + ","
                + eventData.getTotalBrakeTime() + ","
                + totalTime / 1000 + "," // convert to seconds
                + eventData.getRPMTime() + ","
                + eventData.getTimeLowSpeed() + ","
                + eventData.getTimeMediumSpeed() + ","
                + eventData.getTimeHighSpeed() + ","
                + eventData.getTotalBreakDistance() + ","
                + String.format(Locale.US, "%.1f", (totalDistance / 1000)) + ","
                + String.format(Locale.US, "%.1f", odo) + ","
                + config.getButtonid() + ","
                + "" + ","
                + "" + ","
                + "" + ","
                + "" + ","
                + "" + ","
                + "" + "\r\n";
        return displayInfo;
    }

    /**
     * Creates a Keyon format string to be sent to the server
     */
    public static String createKeyOnEvent(AppConfig config, Location loc, double totalDistance, double odo, DigitalInputs digitalInputs, String messageID) {
        // Key On line: vehicle id, UTC date and time, position, distance in km, odometer, button
        // id, the digital input flags, which contain their own commas and so spread over several
        // fields, and the message id.
        String displayInfo = "";
        Date now = new Date();

        displayInfo += "Key On,"
                + config.getVehicleid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + ","
                + String.format(Locale.US, "%.1f", odo) + ","
                + config.getButtonid() + ","
                + digitalInputs.inputs + ","
                + messageID
                + "\r\n";


        return displayInfo;
    }

    /**
     * Same layout as createKeyOnEvent, with only the Key Off tag changed.
     */
    public static String createKeyOffEvent(AppConfig config, Location loc, double totalDistance, double odo, DigitalInputs digitalInputs, String messageID) {
        String displayInfo = "";
        Date now = new Date();

        displayInfo += "Key Off,"
                + config.getVehicleid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + ","
                + String.format(Locale.US, "%.1f", odo) + ","
                + config.getButtonid() + ","
                + digitalInputs.inputs + ","
                + messageID
                + "\r\n";
        return displayInfo;
    }

    /**
     * Like the key events but with no button id field, so the input flags follow the odometer
     * directly.
     */
    public static String createIdleOnEvent(AppConfig config, Location loc, double totalDistance, double odo, DigitalInputs digitalInputs, String messageID) {
        String displayInfo = "";
        Date now = new Date();

        displayInfo += "Idle On,"
                + config.getVehicleid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + ","
                + String.format(Locale.US, "%.1f", odo) + ","
                + digitalInputs.inputs + ","
                + messageID
                + "\r\n";

        return displayInfo;
    }

    /**
     * Adds idleTime after the input flags, printed as the raw long with no unit conversion in this
     * method.
     */
    public static String createIdleOffEvent(AppConfig config, Location loc, double totalDistance, double odo, DigitalInputs digitalInputs, long idleTime, String messageID) {
        String displayInfo = "";
        displayInfo += "Idle Off,"
                + config.getVehicleid() + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + String.format(Locale.US, "%.1f", totalDistance / 1000) + ","
                + String.format(Locale.US, "%.1f", odo) + ","
                + digitalInputs.inputs + ","
                + idleTime + "," // idle time
                + messageID
                + "\r\n";

        return displayInfo;
    }


    /**
     * Creates a GPS format string to be sent to the server
     */
    public static String createGpsLocationEvent(AppConfig config, Location loc, double totalDistance, double odo, DigitalInputs digitalInputs, String satelliteCount, String messageId, boolean isDuress) {
        // Position report tagged DURESS when isDuress is true and GPS otherwise; every other field
        // is built the same way in both cases.
        String displayInfo = "";
        Date now = new Date();

        StringBuilder sb = new StringBuilder();
        if (isDuress) {
            sb.append("DURESS");    // this will be DURESS instead of GPS
        } else {
            sb.append("GPS");
        }
        sb.append(",");
        sb.append(config.getVehicleid());
        sb.append(",");
        sb.append(getCurrentTimeWithUTCOffset());
        sb.append(",");
        sb.append(String.format(Locale.US, "%.5f", loc.getLatitude()));
        sb.append(",");
        sb.append(String.format(Locale.US, "%.5f", loc.getLongitude()));
        sb.append(",");
        // Speed arrives in m/s from Location and is converted to km/h text by getSpeedString.
        sb.append(getSpeedString(loc));
        sb.append(",");
        sb.append(String.format(Locale.US, "%.1f", totalDistance / 1000)); // in kms
        // Twelve commas leave eleven empty fields between the distance and the bearing, which
        // fixes the column position of every field after it.
        sb.append(",,,,,,,,,,,,");

        // Bearing and accuracy are floats appended in Java's default form, not at the fixed
        // decimals used for the coordinates.
        sb.append(loc.getBearing());
        sb.append(",");
        sb.append(loc.getAccuracy());  // Accuracy, GPS level of confidence in the exact location, in m.
        sb.append(",");
        sb.append(messageId);
        sb.append(",");
        // With extras present, Bundle.getInt returns 0 when no satellites key is set; with no
        // extras the field stays empty and the line ends right after the message id's trailing
        // comma.
        if (loc.getExtras() != null) {
            sb.append(loc.getExtras().getInt("satellites"));
        }

        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Field layout matches the non-duress GPS line exactly; only the NoGPSMove tag differs.
     */
    public static String createNoGPSMoveLocationEvent(AppConfig config, Location loc, double totalDistance, double odo, DigitalInputs digitalInputs, String satelliteCount, String messageId) {
        String displayInfo = "";
        Date now = new Date();

        StringBuilder sb = new StringBuilder();
        sb.append("NoGPSMove");
        sb.append(",");
        sb.append(config.getVehicleid());
        sb.append(",");
        sb.append(getCurrentTimeWithUTCOffset());
        sb.append(",");
        sb.append(String.format(Locale.US, "%.5f", loc.getLatitude()));
        sb.append(",");
        sb.append(String.format(Locale.US, "%.5f", loc.getLongitude()));
        sb.append(",");
        sb.append(getSpeedString(loc));
        sb.append(",");
        sb.append(String.format(Locale.US, "%.1f", totalDistance / 1000)); // in kms
        sb.append(",,,,,,,,,,,,");

        sb.append(loc.getBearing());
        sb.append(",");
        sb.append(loc.getAccuracy());  // Accuracy, GPS level of confidence in the exact location, in m.
        sb.append(",");
        sb.append(messageId);
        sb.append(",");
        if (loc.getExtras() != null) {
            sb.append(loc.getExtras().getInt("satellites"));
        }

        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Message line puts messageId before the timestamp, unlike the event lines, and ends with the
     * sendTo value.
     */
    public static String createMessageToSend(AppConfig config, String messageId, Location loc, String sendTo) {
        String displayInfo = "";
        displayInfo += "Message,"
                + config.getVehicleid() + ","
                + messageId + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + sendTo
                + "\r\n";


        return displayInfo;
    }

    /**
     * Button Event line with the same layout as createMessageToSend, ending with the response text
     * instead of a recipient.
     */
    public static String createEventRequest(AppConfig config, String messageId, Location loc, String response) {
        String displayInfo = "";
        displayInfo += "Button Event,"
                + config.getVehicleid() + ","
                + messageId + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + response
                + "\r\n";


        return displayInfo;
    }

    /**
     * Same as the Button Event layout, with pickupId placed between messageId and the timestamp.
     */
    public static String createMessageReply(AppConfig config, String messageId, String pickupId, Location loc, String response) {
        String displayInfo = "";
        displayInfo += "Message Reply,"
                + config.getVehicleid() + ","
                + messageId + ","
                + pickupId + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude()) + ","
                + response
                + "\r\n";


        return displayInfo;
    }

    /**
     * Places messageID and jobID before the timestamp and ends at the longitude, with no trailing
     * value field.
     */
    public static String createJobCompletedEvent(AppConfig config, String messageID, String jobID, Location loc) {
        String displayInfo = "";
        displayInfo += "Job Completed,"
                + config.getVehicleid() + ","
                + messageID + ","
                + jobID + ","
                + getCurrentTimeWithUTCOffset() + ","
                + String.format(Locale.US, "%.5f", loc.getLatitude()) + ","
                + String.format(Locale.US, "%.5f", loc.getLongitude())
                + "\r\n";

        return displayInfo;
    }

    /**
     * Formats the current instant in UTC with a comma between date and time, so the timestamp
     * fills two fields, then appends +00 to mark the zero offset.
     */
    private static String getCurrentTimeWithUTCOffset() {
        Calendar cal = Calendar.getInstance();

        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 60 * 1000);
        // A new formatter is made on each call, so no SimpleDateFormat instance, which holds
        // mutable state, is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
        // Forcing UTC makes the output independent of the device time zone, which is why the fixed
        // +00 suffix matches it.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String dateFormatted = sdf.format(cal.getTime());

        // added +00 in order to place timezone
        return dateFormatted + "+00";
    }

    /**
     * Returns the speed in km/h to one decimal, e.g. 10 m/s gives 36.0.
     */
    private static String getSpeedString(Location loc) {
        // multiply by 3.6 to convert from m/s to km/h
        double kmph = loc.getSpeed() * 3.6;
        return String.format(Locale.US, "%.1f", kmph);
    }

    /**
     * Temp line: vehicle id, UTC date and time, position, then one name|temperature|humidity field
     * per beacon in list order.
     */
    public static String createBeaconsEvent(AppConfig config, Location loc, List<BeaconStatus> beaconStatusList) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Temp");
        sb.append(",");
        sb.append(config.getVehicleid());
        sb.append(",");
        sb.append(getCurrentTimeWithUTCOffset());
        sb.append(",");
        sb.append(String.format(Locale.US, "%.5f", loc.getLatitude()));
        sb.append(",");
        sb.append(String.format(Locale.US, "%.5f", loc.getLongitude()));

        sb.append(",");
        for (BeaconStatus beaconStatus : beaconStatusList) {
            sb.append(beaconStatus.getName() + "|" + beaconStatus.getTemperature() + "|" + beaconStatus.getHumidity());
            sb.append(",");
        }

        // Trims the trailing comma; with an empty list that is the comma after the longitude, so
        // the line ends at the longitude field.
        String body = sb.toString();
        if (body.endsWith(",")) {
            // sb and body hold the same text at this point, so the index found in the builder is
            // valid for cutting the string.
            int idx = sb.lastIndexOf(",");
            body = body.substring(0, idx);
        }

        body += "\r\n";
        return body;
    }

}
