/*
 * Shows the driver's work diary as a list of trip lines and as a work/rest chart, with a toggle to
 * switch between them. onResume registers a local receiver for the eventList action, and onPause
 * unregisters it. When a broadcast arrives while the fragment is visible, its "events" extra
 * becomes rawEvents. processRawEvents then runs these steps in order: sort the events oldest
 * first, keep only an alternating KeyOn/KeyOff sequence, pair the events into TripLines, fill in
 * work and break durations, and rebuild the list and chart. The tripLines field is the shared
 * state: every step reads or rewrites it, and the adapter displays it directly.
 */
package com.caldaro.fatiguemonitor.workdiary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.caldaro.fatiguemonitor.FatigueMonitor_Event;
import com.caldaro.jobmanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.Hours;

public class WorkDiaryFragment extends Fragment {

    /**
     * Set in onCreateView. initList and initChart find their views through it, so they must not
     * run before the view exists.
     */
    private View rootView;

    private LocalBroadcastManager mLocalBroadcastManager;
    private TripLineReceiver mTripLineReceiver;
    private TripLineAdapter mTripLineAdapter;

    /**
     * Cleared and refilled by parseTripLines. The adapter holds this same list object.
     */
    private List<TripLine> tripLines = new ArrayList<>();

    /**
     * Last list received by broadcast. processRawEvents sorts and reverses it in place.
     */
    private List<FatigueMonitor_Event> rawEvents;

    private void processRawEvents(){
        // Process if we have data.
        if(rawEvents != null ) {

            Collections.sort(rawEvents); // sort by time, newest first
            // The filtering and pairing that follow assume chronological order, oldest first.
            Collections.reverse(rawEvents); // reverse so the oldest event comes first

            List<FatigueMonitor_Event> events = filterRawEvents(rawEvents); // get our filtered event list

            parseTripLines(events); // turn this in a list of trip lines (combine start/stop to a line)

            // This step depends on parseTripLines having just rebuilt tripLines.
            calculateBreaks(tripLines); // calculate the breaks from two event entries && work time

            // initList creates a fresh adapter over the updated list rather than notifying the old
            // one.
            initList(); // refresh the list and chart again.
            initChart();
        }
    }

    /**
     * Plots only the trip lines that start today, one point per hour on an x axis from 0 to 24.
     * Working hours get y = 1 and rest hours get y = -1. Any exception is printed and the chart is
     * left as it was.
     */
    private void initChart() {
        try {
            if (tripLines.isEmpty()) {
                // Nothing to process.
                return;
            }

            LineChart chart = rootView.findViewById(R.id.chart);

            // add a new dataset with two values, start and end based on the time.
            // time must be 24hr.
            List<Entry> entries = new ArrayList<>();

            Map<Integer,String> ys = new TreeMap<>();

            // Filter out entries that do not start today.
            DateTime startOfToday = DateTime.now().withTimeAtStartOfDay();

            int previousEndHour = -1;
            // set the start times
            for (int i = 0; i < tripLines.size(); i++) {

                TripLine line = tripLines.get(i);
                DateTime startTime = new DateTime(line.getStartTime());
                // A null end time becomes the current time in Joda, so a running trip extends to
                // now.
                DateTime endTime = new DateTime(line.getEndTime());

                // chart should start with todays trip lines.
                if(startTime.isBefore(startOfToday)) {
                    continue;
                }

                if (previousEndHour == -1) {
                    previousEndHour = startTime.getHourOfDay();
                }

                // Add the data points of the working time only. only add x point hour if needed.
                // Draw from start point to end
                Hours hours = Hours.hoursBetween(startTime,endTime);
                // hoursBetween truncates, so any trip shorter than a whole hour becomes a single
                // point at its start hour.
                if(hours.getHours() == 0) {
                    int currentHour = startTime.getHourOfDay();
                    entries.add(new Entry(currentHour,1));
                    ys.put(previousEndHour,currentHour+"");
                } else {
                    // Example: for a trip from 08:30 to 10:45, hoursBetween is 2, and the loop
                    // adds work points at hours 9, 10 and 11.
                    for (int j = 0; j <= hours.getHours(); j++) {
                        int currentHour = startTime.getHourOfDay()+1;
                        startTime = startTime.plusHours(1);
                        entries.add(new Entry(currentHour, 1));
                        ys.put(previousEndHour,currentHour+"");
                        previousEndHour++;
                    }
                }


                // rest should be between the two times, if any.
                // next trip line needed for the check.
                if((i+1) < tripLines.size()) {
                    TripLine secondLine = tripLines.get(i+1);

                    endTime = new DateTime(line.getEndTime());
                    DateTime beginTime = new DateTime(secondLine.getStartTime());

                    Hours breakHours = Hours.hoursBetween(endTime,beginTime);
                    // A gap of under one hour adds a single point at the end hour, with value 1.
                    if(breakHours.getHours() == 0) {
                        int currentHour = endTime.getHourOfDay();
                        entries.add(new Entry(currentHour,1));
                        ys.put(previousEndHour,currentHour+"");
                    } else {
                        // Example: for an end at 11:15 and a next start at 13:40, the gap is 2
                        // hours, and the loop adds rest points at hours 12, 13 and 14.
                        for (int j = 0; j <= breakHours.getHours(); j++) {
                            int currentHour = endTime.getHourOfDay()+1;
                            endTime = endTime.plusHours(1);
                            entries.add(new Entry(currentHour,-1));
                            ys.put(previousEndHour,currentHour+"");
                            previousEndHour++;
                        }

                    }
                }else{
                    endTime = new DateTime(line.getEndTime());
                    DateTime nextMidnight = endTime.withTimeAtStartOfDay().plusHours(24);

                    // This measures whole hours from the end to the next midnight. Example: for an
                    // end at 17:20, the gap is 6 hours, and the loop adds rest points at 18
                    // through 24.
                    Hours breakHours = Hours.hoursBetween(endTime,new DateTime(line.getEndTime()).plusHours(Hours.hoursBetween(endTime,nextMidnight).getHours()));
                    if(breakHours.getHours() == 0) {
                        int currentHour = endTime.getHourOfDay();
                        entries.add(new Entry(currentHour,1));
                        ys.put(previousEndHour,currentHour+"");
                    } else {
                        for (int j = 0; j <= breakHours.getHours(); j++) {
                            int currentHour = endTime.getHourOfDay()+1;
                            endTime = endTime.plusHours(1);
                            entries.add(new Entry(currentHour,-1));
                            ys.put(previousEndHour,currentHour+"");
                            previousEndHour++;
                        }
                    }


                }

            }


            LineDataSet dataSet = new LineDataSet(entries,"Work Diary");
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            dataSet.setLineWidth(10f);
            dataSet.setDrawValues(false);
            // This overload resolves color resource ids through the activity context.
            dataSet.setColors(new int[]{R.color.red},getActivity());

            LineData data = new LineData();

            data.addDataSet(dataSet);

            XAxis xAxis = chart.getXAxis();
            // The x axis is fixed to a full day with 24 forced labels, whatever the data covers.
            xAxis.setAxisMinimum(0);
            xAxis.setAxisMaximum(24);
            xAxis.setLabelCount(24,true);
            xAxis.setGranularity(1);
            xAxis.setGranularityEnabled(true);
            xAxis.setXOffset(0);
            xAxis.setGranularity(1);
            xAxis.setPosition(XAxis.XAxisPosition.TOP);

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setEnabled(false);
            YAxis yAxis = chart.getAxisLeft();
            yAxis.setLabelCount(5,true);
            yAxis.setGranularity(1);
            yAxis.setGranularityEnabled(true);

            yAxis.setZeroLineWidth(5f);

            // Only the values 1 and -1 get labels, matching the y values used for work and rest
            // points.
            yAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if(value == 1 ) {
                        return "Work";
                    } else if (value == -1) {
                        return  "Rest";
                    } else {
                        return "";
                    }

                }
            });

            // The range of -2 to 2 leaves a margin around the ±1 points.
            yAxis.setAxisMinimum(-2);
            yAxis.setAxisMaximum(2);
            yAxis.setZeroLineColor(ColorTemplate.MATERIAL_COLORS[0]);


            // A boolean resource chooses between tablet and phone text sizes.
            if(getResources().getBoolean(R.bool.tablet)) {
                // tablet larger font
                xAxis.setTextSize(25f);
                yAxis.setTextSize(25f);
            } else {
                xAxis.setTextSize(12f);
                yAxis.setTextSize(12f);
            }
            rightAxis = chart.getAxisRight();
            rightAxis.setEnabled(false);

            chart.setExtraTopOffset(10);

            chart.setData(data);
            rightAxis = chart.getAxisRight();
            rightAxis.setEnabled(false);
            chart.setPinchZoom(false);
            chart.setDoubleTapToZoomEnabled(false);
            chart.setScaleEnabled(false);
            chart.invalidate();

            // Draw the offset on after load. chart glitches if not.
            Handler handler = new Handler();
            // The runnable captures the chart and runs 2000 ms later on the thread that created
            // the Handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chart.setVisibleYRangeMaximum(5, YAxis.AxisDependency.LEFT);
                    chart.setVisibleXRangeMaximum(24);
                    chart.fitScreen();
                }
            },2000);
        } catch (Exception ex) {
            // Errors while building the chart are printed and not passed on to the receiver.
            ex.printStackTrace();
        }

    }

    /**
     * Copies the first two entries of ColorTemplate.COLORFUL_COLORS into a new array.
     */
    private int[] getColors() {

        int[] colors = new int[2];

        for (int i = 0; i < colors.length; i++) {
            colors[i] = ColorTemplate.COLORFUL_COLORS[i];
        }

        return colors;
    }

    /**
     * Builds a new adapter over the shared tripLines list on each call. The empty view appears
     * while the list has no items.
     */
    private void initList(){
        mTripLineAdapter = new TripLineAdapter(getActivity(),tripLines);
        ListView listView = rootView.findViewById(R.id.work_diary_tripline_list_view);
        listView.setEmptyView(rootView.findViewById(R.id.empty));
        listView.setAdapter(mTripLineAdapter);



    }

    public void parseTripLines(List<FatigueMonitor_Event> events){

        // clear the current list and then add new nodes in.
        tripLines.clear();

        for(int i =0; i< events.size(); i+=2) {
            FatigueMonitor_Event startEvent = events.get(i);
            TripLine line = new TripLine();

            // A first event of any other type leaves the line's start fields unset.
            if( startEvent != null && startEvent.getType().equals("KeyOn")) {
                line.setStartTime(startEvent.getDatetime());
                line.setStartLocation(startEvent.getLocation());
            }
            //now get the key off
            try {
                FatigueMonitor_Event endEvent = events.get(i + 1);
                if (endEvent != null && endEvent.getType().equals("KeyOff")) {
                    line.setEndTime(endEvent.getDatetime());
                    line.setEndLocation(endEvent.getLocation());
                } else {
                    line.setEndTime(null);
                }
            } catch (Exception e) {
                // if we cannot get the next event, either an odd event count or at the end of the events
                // add it as null end time.
                line.setEndTime(null);
            }

            tripLines.add(line);

        }

    }

    public void calculateBreaks(List<TripLine> tripLines) {
        TripLine previousLine = null;
        for(TripLine line : tripLines) {
            if(line.getEndTime() != null){
                // Lines built from filtered events always begin with a KeyOn, so their start is
                // set whenever an end is set.
                long workTime =line.getEndTime().getTime()-line.getStartTime().getTime();
                line.setWorkTime(workTime);
            }
            if(previousLine != null && previousLine.getEndTime()!=null && line.getStartTime()!=null) {
                long breakTime = line.getStartTime().getTime()-previousLine.getEndTime().getTime();
                previousLine.setBreakTime(breakTime);
            }
            previousLine = line; // set the current line to previous for calculating the break.
        }
    }
    /**
     * Filter out invalid events, Invalid events are two or more events in a row with the same state.
     */
    public List<FatigueMonitor_Event> filterRawEvents(List<FatigueMonitor_Event> events){

        List<FatigueMonitor_Event>  filteredList = new ArrayList<>();


        // now run through the events and verify its a valid event stream
        boolean expectingKeyOn = true;
        // Example: On, On, Off, Off, On keeps the first On, the first Off and the last On. A
        // leading KeyOff, and any other event type, is dropped.
        for(FatigueMonitor_Event event : events) {
            if(expectingKeyOn && event.getType().equals("KeyOn") ) {
                expectingKeyOn=false;
                filteredList.add(event);
            }else if(!expectingKeyOn && event.getType().equals("KeyOff")) {
                expectingKeyOn = true;
                filteredList.add(event);
            }// Else nothing happens and the event is ignored until the expected end or start event is found.
        }


        return filteredList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_work_diary, container, false);
        // A new list each time the view is created. The adapter and chart below start out empty.
        tripLines = new ArrayList<>();
        initList();
        initChart();
        ToggleButton toggle = rootView.findViewById(R.id.toggle);
        // When checked, the list is shown and the chart is hidden. When unchecked, the reverse.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    rootView.findViewById(R.id.list_layout).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.chart).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.list_layout).setVisibility(View.GONE);
                    rootView.findViewById(R.id.chart).setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same receiver instance is reused across pause and resume cycles.
        if(mTripLineReceiver == null) {
            mTripLineReceiver = new TripLineReceiver();
        }
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.caldaro.fatiguemonitor.eventList");
        // Registering here and unregistering in onPause keeps exactly one registration while the
        // fragment is resumed.
        mLocalBroadcastManager.registerReceiver(mTripLineReceiver,intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mLocalBroadcastManager is assigned in onResume, which the lifecycle runs before onPause.
        mLocalBroadcastManager.unregisterReceiver(mTripLineReceiver);
    }



    /**
     * Receives the event list broadcast and rebuilds the trip lines.
     *
     */
    public class TripLineReceiver extends BroadcastReceiver{
        public TripLineReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // ensure correct broadcast intent.
            String intentName = intent.getAction();
            if(intentName.equals("com.caldaro.fatiguemonitor.eventList")) {
                try {
                    // Broadcasts that arrive while the fragment is detached or hidden are dropped,
                    // and rawEvents keeps its previous list.
                    if (getActivity() != null && isVisible()) {

                        Log.d("TEVENTMONITOR", "Recieved events list");

                        // The "events" extra must hold a serialized list of FatigueMonitor_Event.
                        // Any other type fails this cast.
                        rawEvents = (ArrayList<FatigueMonitor_Event>) intent.getSerializableExtra("events");

                        processRawEvents();

                        Log.d("TEVENTMONITOR", "Processed events");


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    // After printing, the exception is rethrown to the broadcast dispatcher.
                    throw e;
                }
            }
        }
    }




}
