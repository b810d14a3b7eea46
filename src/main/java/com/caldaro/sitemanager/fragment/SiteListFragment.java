package com.caldaro.sitemanager.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.jobmanager.R;
import com.caldaro.sitemanager.activity.SiteActivity;
import com.caldaro.sitemanager.adapter.SiteListAdapter;
import com.caldaro.sitemanager.model.Site;
import com.caldaro.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SiteListFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener{

    private static final String TAG = "SiteListFragment";

    private HashMap<String, ArrayList<Site>> siteListMap;
    private ArrayList<String> siteListHeaders;
    private String lastQuery;

    private ExpandableListView siteListView;
    private LinearLayout siteListEmptyView;
    private SearchView search;
    private SiteListAdapter siteListAdapter;

    private FirebaseRemoteConfig mConfig;
    private DatabaseReference mSiteReference;
    private ChildEventListener mSiteListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sitemanager_site_list_container,
                container,
                false);

        mConfig = FirebaseRemoteConfig.getInstance();

        search = rootView.findViewById(R.id.site_list_search);

        // Hide the search bar if disabled, otherwise set the query listener
        if(!mConfig.getBoolean("job_list_enable_search_bar")){
            search.setVisibility(View.GONE);
        } else {
            // Get the search manager
            SearchManager searchManager =  (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            // Assign the searchable info to the search bar
            search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Display the whole search bar (instead of the button)
            search.setIconifiedByDefault(false);
            // Set query listener for the search bar.  Active from here on out
            search.setOnQueryTextListener(this);
            search.setOnCloseListener(this);
        }

        lastQuery = "";

        mSiteListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try{
                    // A child that cannot be mapped to Site is logged and skipped, so one bad
                    // record does not stop the others from loading.
                    Site site = dataSnapshot.getValue(Site.class);
                    updateSiteInList(site);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "There was an error with one of the values of site " + dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Goes through updateSiteInList, so a site whose region changed leaves its old group.
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Site removeSite = dataSnapshot.getValue(Site.class);
                removeFromList(removeSite);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Do nothing since position doesn't matter here
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        mSiteReference = Utils.getDatabase().getReference().child("sites");

        siteListMap = new HashMap<>();
        siteListHeaders = new ArrayList<>();
        // The adapter receives these same map and header list instances; later changes go through
        // filterData in updateUI.
        siteListAdapter = new SiteListAdapter(getActivity(),
                siteListHeaders,
                siteListMap);
        siteListView = rootView.findViewById(R.id.site_list);
        siteListEmptyView = rootView.findViewById(R.id.site_list_empty_view);
        siteListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                    int groupPosition, int childPosition, long id) {

                Log.d(TAG, "Clicked");

                Site selected = (Site) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

                openSite(selected.getId());
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the listener replays onChildAdded for every existing site, so both collections
        // are emptied first to rebuild the list from scratch on every resume. updateUI shows the
        // cleared lists at once, as no event at all arrives when no site is left.
        siteListMap.clear();
        siteListHeaders.clear();
        updateUI();
        siteListView.setAdapter(siteListAdapter);

        // This is paired with the removal in onPause, so only one listener is attached while the
        // fragment is resumed.
        mSiteReference.addChildEventListener(mSiteListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mSiteListener != null && mSiteReference != null){
            mSiteReference.removeEventListener(mSiteListener);
        }

    }

    /**
     * Adds a site, or replaces the one with the same id within its region, keeping headers and
     * each region's sites sorted.
     */
    public void addToList(Site site) {

        // Get this site's region
        String region = site.getRegion();

        // If the region isn't already in the list
        if (!siteListMap.containsKey(region)) {
            // Put the region in the list and add it to the headers
            siteListMap.put(region, new ArrayList<Site>());
            siteListHeaders.add(region);
            // Headers are re-sorted on each new region, so groups always appear in ascending
            // order.
            Collections.sort(siteListHeaders);
        }

        ArrayList<Site> regionList = siteListMap.get(region);

        // See if this site already exists in the regionList (update)
        int index = -1;
        for (int i = 0; i < regionList.size(); i++) {
            if (regionList.get(i).getId().equals(site.getId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            regionList.set(index, site);
        } else {
            regionList.add(site);
        }



        // Sort the list again
        Collections.sort(regionList);

        // Update the user interface.
        updateUI();
    }

    /**
     * The old entry is found by id across all regions before removal. This lets a site whose
     * region changed leave its old group instead of being duplicated.
     */
    public void updateSiteInList(Site updatedSite) {

        Site currentSite = null;

        // Loop through the lists to find the site
        for(ArrayList<Site> list : siteListMap.values()) {
            for (Site site : list) {
                if (site.getId().equals(updatedSite.getId())) {
                    currentSite = site;
                    break;
                }
            }

            if (currentSite != null) break;
        }

        if (currentSite != null) {
            removeFromList(currentSite);
        }

        addToList(updatedSite);
    }

    /**
     * Removes a site by id from its region. When the region empties, both its map entry and its
     * header are dropped so headers match the map keys.
     */
    public void removeFromList(Site site) {
        // Get this site's region
        String region = site.getRegion();

        // If the region is in the list
        if (siteListMap.containsKey(region)) {
            ArrayList<Site> regionList = siteListMap.get(region);

            // Remove the item from the list
            int index = -1;
            for (int i = 0; i < regionList.size(); i++) {
                if (regionList.get(i).getId().equals(site.getId())) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                regionList.remove(index);
            }

            // If no more items, remove region
            if (regionList.isEmpty()) {
                siteListMap.remove(region);
                index = -1;
                for (int i = 0; i < siteListHeaders.size(); i++) {
                    if (siteListHeaders.get(i).equalsIgnoreCase(region)) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    siteListHeaders.remove(index);
                }
            }
            // Else if the region is not in the set
        } else {
            // An unknown region is only logged, and the UI is still refreshed.
            try {
                throw new RuntimeException("The siteListMap does not contain a list for a site in region " + region);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Update UI
        updateUI();
    }

    /**
     * Updates the user interface
     */
    public void updateUI() {
        // Show the empty view when there are no regions
        if(siteListHeaders.size() == 0){
            siteListView.setVisibility(View.GONE);
            siteListEmptyView.setVisibility(View.VISIBLE);
        } else {
            siteListView.setVisibility(View.VISIBLE);
            siteListEmptyView.setVisibility(View.GONE);
        }

        // The last query is applied again so sites arriving from the database respect the current
        // search.
        siteListAdapter.filterData(lastQuery);
    }

    public void openSite(String siteId){
        Intent intent = new Intent(getActivity(), SiteActivity.class);
        intent.putExtra("siteId", siteId);
        startActivity(intent);
    }

    @Override
    public boolean onClose() {
        // The stored query is cleared so later data updates are not filtered by a search that was
        // closed.
        lastQuery = "";

        if(siteListAdapter != null){
            siteListAdapter.filterData("");
        }

        // Returning false keeps the SearchView's default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        lastQuery = newText;

        if(siteListAdapter != null){
            siteListAdapter.filterData(newText);
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        lastQuery = query;

        if(siteListAdapter != null){
            siteListAdapter.filterData(query);
        }

        // Returning false lets the SearchView perform its default submit action with the
        // searchable info set in onCreateView.
        return false;
    }

}
