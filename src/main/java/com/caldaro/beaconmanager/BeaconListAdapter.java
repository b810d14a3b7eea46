/*
 * Builds one list row per beacon status, reusing recycled row views. Each row shows the name (or
 * the uuid when the name is blank), the temperature in °C and the last-seen time. A colour bar
 * shows whether the beacon was seen within the last minute, and an icon is tinted by temperature
 * band. The row's tag holds the status object.
 */
package com.caldaro.beaconmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.jobmanager.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class BeaconListAdapter extends ArrayAdapter<BeaconStatus> {
    private ArrayList<BeaconStatus> mDataSet;
    Context mContext;

    public BeaconListAdapter(ArrayList<BeaconStatus> data, Context context) {
        super(context, R.layout.beacon_list_item, data);
        this.mDataSet = data;
        this.mContext = context;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BeaconStatus beaconStatus = getItem(position);
        // Inflates only when no recycled row is supplied, so every branch below must overwrite the
        // values left from an earlier item.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.beacon_list_item, parent, false);

        if (beaconStatus != null) {
            TextView tvDeviceName = convertView.findViewById(R.id.device_name);
            TextView tvDeviceTemp = convertView.findViewById(R.id.device_temp);
            TextView tvDeviceDateTime = convertView.findViewById(R.id.device_date_time);
            DateTime lastUpdate = new DateTime(beaconStatus.getLastSeen());
            // Blank names and the literal "null" fall back to the uuid, as the chart title does.
            if (StringUtils.isBlank(beaconStatus.getName()) || StringUtils.equals(beaconStatus.getName(), "null"))
                tvDeviceName.setText(beaconStatus.getUuid());
            else
                tvDeviceName.setText(beaconStatus.getName());

            tvDeviceTemp.setText(beaconStatus.getTemperature() + " °C");
            tvDeviceDateTime.setText(lastUpdate.toString("dd/MM, HH:mm "));

            View beaconStatusColor = convertView.findViewById(R.id.beacon_status_color);
            // Green when last seen under one minute ago: 45 s ago is green, 61 s ago is red.
            if (System.currentTimeMillis() - beaconStatus.getLastSeen() < 1 * 60 * 1000) {
                beaconStatusColor.setBackgroundColor(Color.parseColor("#4CB04F"));
            } else {
                beaconStatusColor.setBackgroundColor(Color.parseColor("#F33B3B"));
            }

            // Tint bands: below 0 accent, 0 to under 5 green, 5 to under 15 orange, above 15 red;
            // exactly 15 clears the filter, which also removes any tint left on a recycled view.
            if (beaconStatus.getTemperature() < 0)
                ((ImageView) convertView.findViewById(com.anychart.R.id.icon)).
                        setColorFilter(mContext.getResources().getColor(R.color.accent));
            else if (beaconStatus.getTemperature() < 5)
                ((ImageView) convertView.findViewById(com.anychart.R.id.icon)).
                        setColorFilter(mContext.getResources().getColor(R.color.green));
            else if (beaconStatus.getTemperature() < 15)
                ((ImageView) convertView.findViewById(com.anychart.R.id.icon)).
                        setColorFilter(mContext.getResources().getColor(R.color.orange));
            else if (beaconStatus.getTemperature() > 15) {
                ((ImageView) convertView.findViewById(com.anychart.R.id.icon)).
                        setColorFilter(mContext.getResources().getColor(R.color.theme_red));
            } else
                ((ImageView) convertView.findViewById(com.anychart.R.id.icon)).
                        setColorFilter(null);

        }
        // The tag is set even when the item is null, so it always reflects the current position.
        convertView.setTag(beaconStatus);
        return convertView;
    }
}
