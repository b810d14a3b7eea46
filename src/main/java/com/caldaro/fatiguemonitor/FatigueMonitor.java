/*
 * Reads the event cache XML from external storage, converts it to JSON and parses it, then works
 * out when the driver's next break is due and publishes the results in static fields. ProcessXML
 * drives the whole flow. preProcessEventData fills in header defaults and keeps only key-on and
 * key-off records; the records are then broadcast as FatigueMonitor_Event objects, sorted and
 * trimmed. With no records left, a default allowance applies; a single record is handled alone;
 * two or more go through calcTotalBreakTaken. That method pairs neighbouring events into drives
 * and breaks and checks them against each header period.
 */
package com.caldaro.fatiguemonitor;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caldaro.MainApplication;
import com.caldaro.xmltojsonlib.XmlToJson;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

/**
 * Get any new XML file data,
 * calculates and stores data as static variables and has some static helper methods.
 */

public class FatigueMonitor {

    private static final String TAG = FatigueMonitor.class.getSimpleName();

    public static final String FATIGUE_MONITOR_UPDATE_MESSAGE = "com.caldaro.fatiguemonitor.updateUI";
    public static final String FATIGUE_MONITOR_EVENT_LIST_MESSAGE = "com.caldaro.fatiguemonitor.eventList";
    /**
     * Set true once a cache file has been found and its events read.
     */
    public static boolean DataRetrieved = false;

    /**
     * Set when one of the outcomes in ProcessXML computes NextBreakDue, and cleared when parsing
     * fails.
     */
    public static boolean ResultsValid = false;
    public static String  DriverName = "";
    public static boolean CurrentlyRunning = false;
    /**
     * Within this class these four are only ever reset to zero, by setDefaultWorkTime.
     */
    public static double Worked1 = 0;
    public static double Worked2 = 0;
    public static double Worked3 = 0;
    public static double Worked4 = 0;
    /**
     * The absolute time the next break is due; it starts as the class-load time.
     */
    public static DateTime NextBreakDue = DateTime.now();
    public static ArrayList<FatigueMonitor_Event> EventList = new ArrayList<FatigueMonitor_Event>();

    public static boolean DebugLog = false;

    public static String convertXmlToJson(String xmlDocument) {
        return new XmlToJson.Builder(xmlDocument)
                .forceDoubleForPath("/xml/Header/Period1")
                .forceDoubleForPath("/xml/Header/Period2")
                .forceDoubleForPath("/xml/Header/Period3")
                .forceDoubleForPath("/xml/Header/Period4")
                .forceDoubleForPath("/xml/Header/Hours1")
                .forceDoubleForPath("/xml/Header/Hours2")
                .forceDoubleForPath("/xml/Header/Hours3")
                .forceDoubleForPath("/xml/Header/Hours4")
                .build().toString();
    }

    public static void ProcessXML() {

        File sdCard = Environment.getExternalStorageDirectory();
		File eventsXml = new File(sdCard, "MyFleet/eventcache.xml");

        // With no file, only DataRetrieved is cleared; earlier results stay in place.
        if (!eventsXml.exists()) {
            DataRetrieved = false;
			return;
		}
        
        try {
            //Read XML document
            EventCacheUtil.EventCache eventCache = EventCacheUtil.parseJson
                    (convertXmlToJson(FileUtils.readFileToString(eventsXml, Charset.defaultCharset())));
            // header and events are static, so if parsing throws they still hold the previous
            // call's data; the catch then stops before working anything out from them.
            header = eventCache.Header;
            // If there is no "Record" entry, events is null here and preProcessEventData replaces
            // it with an empty list.
            events = eventCache.Events.get("Record");
            DataRetrieved = true;

            //Process data
            preProcessEventData();

            // reached end document
            Log.d(TAG, "ProcessXML() about to send list");
            Intent intent = new Intent(FATIGUE_MONITOR_EVENT_LIST_MESSAGE);

            // The broadcast list is built before the sort and trimming below. It therefore holds
            // every kept key-on and key-off record in file order, with untimed records dated at
            // epoch zero.
            EventList = populateEventsList(events);
            intent.putExtra("events", EventList);
            LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(intent);
            Log.d(TAG, "ProcessXML() reached end of document.");

        } catch (Exception e) {
            e.printStackTrace();
            // DataRetrieved keeps whatever value it had when the exception was thrown.
            ResultsValid = false;
            return;
        }

		// With no records, none of the result fields below changes.
		if (events != null && events.size() > 0) {
            // Sorting puts untimed records first, then timed ones from oldest to newest.
            Collections.sort(events);

            // Drops records from the front until the first key-on, so the history starts with a
            // drive. If there is no key-on at all, the list ends up empty.
            for(Iterator<EventRecord> it = events.iterator(); it.hasNext();) {
                if ( "KeyOn".equalsIgnoreCase(it.next().Type) ) {
                    break;
                } else {
                    it.remove();
                }
            }

            // This can remove the leading key-on, so the first remaining record may be a key-off
            // again.
            removeEvenOlderThanADay(events);


            if(events.isEmpty()) {
                setDefaultWorkTime();
                return;
            }

            if(processSingleEvent(events))
            {
                // No 2nd event to work out work time.
                return;
            }

            long breakTaken = calcTotalBreakTaken(events);
            // A zero from calcTotalBreakTaken makes the break due now.
            NextBreakDue = DateTime.now().plus(breakTaken);
            ResultsValid = true;
            // The newest record decides whether the vehicle counts as running.
            CurrentlyRunning = "KeyOn".equalsIgnoreCase(
                                    events.get(events.size() - 1).Type);
		}
    }

    private static void removeEvenOlderThanADay(List<EventRecord> events) {
        // The cut-off is 11 hours 30 minutes before now; a record exactly at the cut-off is kept,
        // because isBefore is strict.
        DateTime yesterday = DateTime.now().minusHours(11).minusMinutes(30);
        for(Iterator<EventRecord> it = events.iterator(); it.hasNext();) {
            EventRecord next = it.next();
            if(next.time == null || next.time.isBefore(yesterday)) {
                Log.i(TAG, "Removing >24hr old event: " + next.Type + " == " + next.time);
                it.remove();
            }
        }
    }

    private static ArrayList<FatigueMonitor_Event> populateEventsList(List<EventRecord> eventList) {
        ArrayList<FatigueMonitor_Event> newList = new ArrayList<>();
        for(EventRecord event : eventList) {
            FatigueMonitor_Event newEvent = new FatigueMonitor_Event();
            try {
                // time is null for records whose timestamp failed to parse, and the resulting
                // exception gives epoch zero instead.
                newEvent.Datetime = event.time.toDate();
            } catch (Exception e) {
                newEvent.Datetime = new Date(0);
            }
            newEvent.Fuel = event.Fuel;
            newEvent.Type = event.Type;
            newEvent.Lat = event.Lat;
            newEvent.Lng = event.Lon;
            newEvent.Location = event.Location;
            newEvent.Odometer = event.Odometer;
            newList.add(newEvent);
        }
        return newList;
    }

    private static long calcTotalBreakTaken(List<EventRecord> events) {
        // <Start time, Duration>
        Map<Long, Long> breakTakenMapping = new TreeMap<Long, Long>();
        Map<Long, Long> driveStartMapping = new TreeMap<Long, Long>();

        //order: older 1st, recent 2nd. so take last 2 and see if there is any break.
        int eventId = events.size()-1;
        EventRecord secondEvent = events.get(eventId);
        if (secondEvent.time.isBefore(DateTime.now())) {
            "KeyOn".equalsIgnoreCase(secondEvent.Type);
        }
        eventId--;
        // Walks backwards from the newest record, comparing each record (firstEvent) with the one
        // after it (secondEvent). Two neighbours of the same type record nothing.
        while (eventId >= 0) {
            EventRecord firstEvent = events.get(eventId);
            eventId--;

            // A key-off followed by a key-on is a break. It is stored by its start time, with its
            // length rounded down to whole 15-minute slots; breaks under 15 minutes round to 0 and
            // are dropped.
            if ("KeyOn".equalsIgnoreCase(secondEvent.Type)
                    && "KeyOff".equalsIgnoreCase(firstEvent.Type)) {

                long durationTakenInMilliSeconds = roundOffBreakDuration(secondEvent.time.getMillis()
                        - firstEvent.time.getMillis());

                if(durationTakenInMilliSeconds > 0) {
                    breakTakenMapping.put(firstEvent.time.getMillis(), durationTakenInMilliSeconds);
                }

            } else
            if("KeyOff".equalsIgnoreCase(secondEvent.Type)
                && "KeyOn".equalsIgnoreCase(firstEvent.Type)) {

                // A key-on followed by a key-off is a drive, stored by its start time with its
                // full length.
                long keyOffMinusKeyOnInMilliSeconds = (secondEvent.time.getMillis()
                        - firstEvent.time.getMillis());

                driveStartMapping.put(firstEvent.time.getMillis(), keyOffMinusKeyOnInMilliSeconds);
            }

            secondEvent = firstEvent;
        }


        for(Long key:breakTakenMapping.keySet()) {
            Log.i(TAG, "Taken Break at " + new DateTime(key) + " for " + ((breakTakenMapping.get(key)/ 1000)*60));
        }
        for(Long key:driveStartMapping.keySet()) {
            Log.i(TAG, "Driving from " + new DateTime(key) + " for " + (( driveStartMapping.get(key)/ 1000)*60));
        }

        // With no completed drive there is nothing to check, so the break is due now.
        if(driveStartMapping.isEmpty()) {
            return 0;
        }

        //Check if any rules fails.
        Map<Double, Integer> numberOfBreaksTakenForAPeriod = new HashMap<>();
        // Periods arrive in ascending order from the TreeMap. The first failing period whose
        // deadline is still ahead decides the result.
        for(Double curPeriod:header.workHoursMap.keySet()) {

            long workHours = toMillis(header.workHoursMap.get(curPeriod));
            long curPeriodInMillis = toMillis(curPeriod);
            // Required break time is the period minus its allowed hours. With the defaults, 5.5 −
            // 5.25 h gives 15 min, 8 − 7.5 gives 30 min, 11 − 10 gives 1 h, and 24 − 12 gives 12
            // h.
            long breakDurationNeeded = curPeriodInMillis - workHours;

            List<Long> driveMappingKeyList = new ArrayList<Long>(driveStartMapping.keySet());
            // The window reaches back one period length from now; the int cast holds periods up to
            // about 596 hours.
            DateTime breakPeriodStart = DateTime.now().minusMillis((int) curPeriodInMillis);
            DateTime breakPeriodEnd = null;
            // Starts as the earliest recorded drive, and keeps that value when every drive began
            // before the window.
            DateTime firstDriveStarted = new DateTime(driveMappingKeyList.get(0));

            //Remove any drive starts before the current period
            for(Iterator<Long> it = driveMappingKeyList.iterator(); it.hasNext();) {
                Long nextDriveTime = it.next();
                if(new DateTime(nextDriveTime).isBefore(breakPeriodStart)) {
                    it.remove();
                }
            }

            if(!driveMappingKeyList.isEmpty())
                firstDriveStarted = new DateTime(driveMappingKeyList.get(0));

            // The deadline falls one period after the first drive start inside the window.
            breakPeriodEnd = firstDriveStarted.plus(curPeriodInMillis);

            //Find list of breaks taken which is gte 15 mins in the period.
            long cumulativeBreakTaken = 0;
            long totalNumberOfBreaksTakenForThisPeriod = 0;

            for(Long breakStartTime:breakTakenMapping.keySet()) {
                DateTime startTime = new DateTime(breakStartTime);
                Long breakDuration = breakTakenMapping.get(breakStartTime);
                // Only breaks of at least 15 minutes (900000 ms) that start strictly between that
                // drive start and the deadline are counted.
                if(startTime.isAfter(firstDriveStarted)
                        && startTime.isBefore(breakPeriodEnd)
                        && breakDuration >= 900000L) {

                    totalNumberOfBreaksTakenForThisPeriod++;
                    cumulativeBreakTaken += breakDuration;
                }
            }

            // A period fails if the total break time falls short of what it needs, or if the
            // number of breaks is below its count in breakSlotsHoursMap.
            if (cumulativeBreakTaken < breakDurationNeeded ||
                    totalNumberOfBreaksTakenForThisPeriod < header.breakSlotsHoursMap.get(curPeriod))
            {

                Log.i(TAG, "Should stop at: " + breakPeriodEnd + ", Now: " + DateTime.now() + " Period: " + curPeriod);

                if(breakPeriodEnd.isAfter(DateTime.now())) {
                    // Returns the time left before the deadline minus the required break, so the
                    // break still fits. Example: with an 8 h period, a deadline 3 h away and 30
                    // min needed, the result is 9000000 ms (2 h 30 min). It goes negative when the
                    // deadline is closer than the break length. A failing period whose deadline
                    // has already passed is skipped.
                    return breakPeriodEnd.getMillis() - DateTime.now().getMillis() - breakDurationNeeded;
                }
            }
        }
        return 0;
    }

    // Rounds down to whole 15 minute slots
    private static long roundOffBreakDuration(long breakDuration) {
        // Integer division truncates toward zero: 40 min (2400000 ms) gives 2 slots, or 1800000
        // ms, and a negative gap such as −10 min gives 0.
        long breakDurationInMinutes = (int) (breakDuration / 900000L);
        return breakDurationInMinutes * 900000L;
    }

    /**
     * Expects a non-empty list. Returns false for two or more records; otherwise it handles the
     * single record here and returns true.
     */
    private static boolean processSingleEvent(List<EventRecord> events)
    {
        if (events.size() > 1)
            return false;
        CurrentlyRunning = false;
        EventRecord record = events.get(0);
        // A lone key-off clears CurrentlyRunning and leaves the other results unchanged.
        if ("KeyOff".equalsIgnoreCase(record.Type))
            return true; //No need to process it...
        
        // Starts from the smallest allowed hours and, for a valid record in the past, subtracts
        // the time driven since. With 5.25 h allowed and a key-on 2 h ago, the break is due in 3 h
        // 15 min.
        long remaining = toMillis(header.getMinHours());
        //If we know this data is recent, then we can account for at least some driving.
        if (record.valid && DateTime.now().isAfter(record.time))
            remaining -= DateTime.now().getMillis() - record.time.getMillis();
        
        NextBreakDue = DateTime.now().plus(remaining);
        ResultsValid = true;
        CurrentlyRunning = true;
        return true;
    }

    /**
     * Used when every record has been trimmed away: nothing has been driven, so the full smallest
     * allowance remains, which is 5.25 h with the defaults.
     */
    private static void setDefaultWorkTime()
    {
        CurrentlyRunning = false;
        double hours = header.getMinHours();

        Worked4 = 0;
        Worked3 = 0;
        Worked2 = 0;
        Worked1 = 0;
        NextBreakDue = DateTime.now().plusMillis((int) (hours * 60 * 60 * 1000));
        ResultsValid = true;
    }

    private static void preProcessEventData() {

        //Set defaults for Headers
        if (header == null) {
            header = new EventHeaderInfo();
        }
        if (!header.hasValidValues()) {
            header.setDefaults();
        }
        // Must run after the defaults so the maps hold the final limits that calcTotalBreakTaken
        // reads.
        header.process();

        //Remove irrelavent events from cache and process the good ones.
        if (events == null) {
            events = new ArrayList<EventRecord>();
        }
        Iterator<EventRecord> it = events.iterator();
        while (it.hasNext()) {
            EventRecord e = it.next();
            // Type matching ignores case. Each kept record has its time parsed here, before the
            // sort in ProcessXML needs it.
            if (!"KeyOn".equalsIgnoreCase(e.Type)
                    && !"KeyOff".equalsIgnoreCase(e.Type)) {
                it.remove();
            } else {
                e.process();
            }
        }
    }

    private static long toMillis(double val){
        // Converts hours to milliseconds, dropping any fraction of a millisecond: 5.25 gives
        // 18900000.
        return (long) (val * (60 * 60 * 1000));
    }

    private static List<EventRecord> events;
    private static EventHeaderInfo header;

    private static final String KEY_OFF_EVENT = "KeyOff";
    private static final String KEY_ON_EVENT = "KeyOn";
}
