/*
 * Shows a live list of beacon readings. onResume fills the list from the service's shared map and
 * starts listening for the broadcast, each broadcast refills the list, and onPause stops
 * listening. The list and its adapter share one ArrayList, which is cleared and refilled in place.
 * A tapped row hands its BeaconStatus to the chart screen through a static field before that
 * screen starts.
 */
package com.caldaro.beaconmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.caldaro.beaconmanager.db.BeaconStatus;
import com.caldaro.jobmanager.R;

import java.util.ArrayList;

/**
 * Lists the beacons in BeaconService.beaconMap, refreshed on each "BEACON_LIST" broadcast from
 * the service. Tapping a row opens its chart.
 */
public class BeaconFragment extends Fragment {

    /**
     * The adapter holds this same instance, so it is never replaced, only cleared and refilled.
     */
    private ArrayList<BeaconStatus> beacons;
    private BeaconListAdapter adapter;

    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.beacon_fragment, container, false);

        beacons = new ArrayList<>();
        adapter = new BeaconListAdapter(beacons, getActivity());

        ListView listView = v.findViewById(R.id.beacon_fragment_list);
        listView.setEmptyView(v.findViewById(R.id.beacon_fragment_empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The adapter tags each row with its beacon
                BeaconStatus beacon = (BeaconStatus) view.getTag();
                if (beacon != null) {
                    // Set before startActivity so the chart screen finds the beacon when it
                    // starts.
                    BeaconChartActivity.beaconStatus = beacon;
                    startActivity(new Intent(getActivity(), BeaconChartActivity.class));
                }
            }
        });

        return v;
    }

    private void updateList() {
        // Rebuilds from the map's values in the map's own order; an empty map leaves the list
        // empty, and the empty view shows.
        beacons.clear();
        beacons.addAll(BeaconService.beaconMap.values());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed before registering, so the screen is current even if no broadcast arrives.
        updateList();
        // From Android 14 (target 34) a receiver for an app's own broadcast must say it is not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mBeaconReceiver, new IntentFilter("BEACON_LIST"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mBeaconReceiver, new IntentFilter("BEACON_LIST"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws, so the two calls must stay matched.
        getActivity().unregisterReceiver(mBeaconReceiver);
    }
}
