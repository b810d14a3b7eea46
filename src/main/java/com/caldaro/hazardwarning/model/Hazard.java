/*
 * Models one hazard zone and the checks made on it. The four bounds describe the box, isTimed
 * tells whether a daily window applies, getStartTime and getEndTime parse that window, and
 * isTimeBetweenTwoTime compares it with the current time of day. The fenced flag is state that the
 * caller keeps on the object between checks. Sorting hazards puts the lowest priority number
 * first.
 */
package com.caldaro.hazardwarning.model;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One record of hazards.xml: a box of latitude and longitude that shows the hazard screen when the
 * vehicle enters it. A hazard with both a start and an end time ("HH:mm") only shows inside that
 * daily window. Natural order is by priority, lowest first.
 */
public class Hazard implements Serializable, Comparable<Hazard> {
    private int id;
    private String title;
    private String location;
    private String text;
    private double minLatitude;
    private double maxLatitude;
    private double minLongitude;
    private double maxLongitude;
    private String action;
    private int priority;
    private int period;
    private String image;
    private String sound;
    private String startTime;
    private String endTime;
    /**
     * True while the vehicle is inside the box and the hazard has been shown.
     */
    private boolean fenced;

    public Hazard(int id, String title, String location, String text,
                  double minLatitude, double maxLatitude, double minLongitude, double maxLongitude,
                  String action, int priority, int period, String image, String sound,
                  String startTime, String endTime) {
        this.id = id;
        this.title = title;
        this.location = location;
        this.text = text;
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
        this.action = action;
        this.priority = priority;
        this.period = period;
        this.image = image;
        this.sound = sound;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public String getAction() {
        return action;
    }

    public int getPeriod() {
        return period;
    }

    public String getImage() {
        return image;
    }

    public String getSound() {
        return sound;
    }

    public boolean isFenced() {
        return fenced;
    }

    public void setFenced(boolean fenced) {
        this.fenced = fenced;
    }

    /**
     * Both strings must be present and non-empty; a start alone or an end alone makes the hazard
     * untimed.
     */
    public boolean isTimed() {
        return startTime != null && !startTime.isEmpty() && endTime != null && !endTime.isEmpty();
    }

    /**
     * The start time on 1 January 1970, or null when it is not a valid "HH:mm".
     */
    public Date getStartTime() {
        return parseTime(startTime);
    }

    public Date getEndTime() {
        return parseTime(endTime);
    }

    private static Date parseTime(String time) {
        try {
            // Each call builds its own formatter, because SimpleDateFormat is not thread-safe. The
            // default lenient parse lets the hour roll over, so "25:00" becomes 01:00 the next
            // day.
            return new SimpleDateFormat("HH:mm").parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Whether the time of day now lies from start up to end, e.g. 22:00 to 06:00 spans midnight.
     * Only the hours and minutes of the dates count.
     */
    public static boolean isTimeBetweenTwoTime(Date start, Date end) {
        // For 22:00 to 06:00, from is 1320 and to is 360, so the second branch applies. At 23:15
        // now is 1395 and matches; at 07:00 now is 420 and does not.
        int now = minuteOfDay(new Date());
        int from = minuteOfDay(start);
        int to = minuteOfDay(end);
        // Equal start and end times take this branch and never match. The end minute itself is
        // always excluded.
        if (from <= to) {
            return now >= from && now < to;
        }
        return now >= from || now < to;
    }

    private static int minuteOfDay(Date date) {
        // Uses the default time zone, the same one the parse used, so a parsed 09:30 reads back as
        // minute 570.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    @Override
    public int compareTo(@NonNull Hazard hazard) {
        // Integer.compare avoids the overflow that subtracting two priorities could cause.
        return Integer.compare(priority, hazard.priority);
    }
}
