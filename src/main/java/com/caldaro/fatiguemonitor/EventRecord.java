/*
 * One vehicle event as parsed from the cache, with its raw timestamp text. process turns that text
 * into a time in the device's zone and marks the record valid. compareTo orders records by that
 * time.
 */
package com.caldaro.fatiguemonitor;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventRecord  implements Comparable<EventRecord> {
    
    public String Type;
    public double Lat;
    public double Lon;
    public String Location;
    public double Fuel;
    public double Odometer;
    public String Datetime;

    public DateTime time;
    public boolean valid;

    public void process() {
        //Convert to local time
        try {
            // The text is read at a fixed +11:00 offset and then shifted to the device's default
            // zone. If parsing fails, time keeps its previous value (null at first) and valid
            // stays false.
            final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").withZone(DateTimeZone.forOffsetHours(11));
            time = dateFormat.parseDateTime(Datetime).toDateTime(DateTimeZone.UTC).toDateTime(DateTimeZone.getDefault());
            valid = true;
        } catch (Exception e) {
        }
    }

	@Override
    //Negative when "this" comes first. Positive when "other" comes first. 0 if equal.
	public int compareTo(EventRecord other) {
        // Records with no time sort before all timed ones, and two untimed records compare equal.
        if(time == null)
            return other.time == null ? 0 : -1;
        else if(other.time == null)
            return 1;
        else
            return time.compareTo(other.time);
	}

}
