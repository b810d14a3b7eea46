/*
 * Binds each TripLine to a row of the work_diary_tripline_item layout so a ListView can show it,
 * reusing recycled row views. Each row shows start and stop stamps, the two locations, and the
 * break and working durations. Missing values get fixed text instead: "Error" when there is no
 * start, "Running" when there is no end, and "-" when a duration is zero or negative.
 */
package com.caldaro.fatiguemonitor.workdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldaro.jobmanager.R;
import com.caldaro.utility.Utils;

import java.util.List;

/**
 * Array adapter for the ListView that displays the trip lines to the user.
 *
 */

public class TripLineAdapter extends ArrayAdapter<TripLine> {
    public TripLineAdapter(Context context, List<TripLine> tripLines) {
        // The layout id given here is the same one getView inflates.
        super(context, R.layout.work_diary_tripline_item,tripLines);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TripLine tripLine = getItem(position);

        // Only inflate when the ListView has no recycled row to offer. attachToRoot is false
        // because the ListView adds the row itself.
        if( convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.work_diary_tripline_item,parent,false);
        }
        // update the row item information
        if(tripLine != null) {
            TextView startTime = convertView.findViewById(R.id.work_diary_item_start_time);
            TextView endTime = convertView.findViewById(R.id.work_diary_item_end_time);
            TextView startLocation = convertView.findViewById(R.id.work_diary_item_start_location);
            TextView endLocation= convertView.findViewById(R.id.work_diary_item_end_location);
            TextView breakTime = convertView.findViewById(R.id.work_diary_item_break_time);
            TextView workTime = convertView.findViewById(R.id.work_diary_item_working_time);

            if (tripLine.getStartTime() != null) {
                startTime.setText("Start: "+tripLine.getStartTimeStamp());
            } else {
                startTime.setText("Error");
            }
            if(tripLine.getEndTime() != null) {
                // A trip that was never paired with a KeyOff has a null end time and is shown as
                // still running.
                endTime.setText("Stop: "+tripLine.getEndTimeStamp());
            } else {
                endTime.setText("Running");
            }
            startLocation.setText(tripLine.getStartLocation());
            endLocation.setText(tripLine.getEndLocation());

            // Durations are millisecond differences set by calculateBreaks. A line's break is only
            // set once a later line has started, so the newest line shows "-".
            if (tripLine.getBreakTime() > 0) {
                breakTime.setText("Break: " + Utils.convertLongToHours(tripLine.getBreakTime()));
            } else {
                breakTime.setText("-");
            }
            if (tripLine.getWorkTime() > 0) {
                workTime.setText("Worked: " + Utils.convertLongToHours(tripLine.getWorkTime()));
            } else {
                workTime.setText("-");
            }
        }

        return convertView;
    }
}
