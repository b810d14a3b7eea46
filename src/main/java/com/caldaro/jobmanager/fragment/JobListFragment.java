/*
 * Shows the signed-in driver's jobs from the realtime database path drivers/<uid>/jobs, grouped by
 * the start of each job's due day. A child listener is attached in onResume and detached in
 * onPause. It turns each added, changed or removed record into a call to updateJobInList or
 * removeFromList, which edit jobListMap and jobListHeaders in place. These two collections are the
 * adapter's source, so every edit ends with updateUI, which toggles the empty view and reapplies
 * the last search through filterData. An optional search bar feeds its text into the same filter.
 */
package com.caldaro.jobmanager.fragment;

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
import com.caldaro.jobmanager.adapter.JobListAdapter;
import com.caldaro.jobmanager.model.Job;
import com.caldaro.jobmanager.model.JobFactory;
import com.caldaro.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class JobListFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private static final String TAG = "JobListFragment";

    /**
     * Holds one list per start-of-day key. A key stays only while its list is non-empty, and it
     * also appears in jobListHeaders, which is kept in ascending order.
     */
    private HashMap<Long, ArrayList<Job>> jobListMap;
    private ArrayList<Long> jobListHeaders;
    private JobListAdapter jobListAdapter;

    private LinearLayout jobListEmptyView;

    private DatabaseReference mJobsReference;
    private ChildEventListener mJobListener;

    private ExpandableListView jobListView;
    private SearchView search;

    private FirebaseRemoteConfig mConfig;
    /**
     * The current search text, which updateUI reapplies so that new data stays filtered; it starts
     * empty, so every shown day is listed.
     */
    private String lastQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.jobmanager_job_list_container, container, false);

        mConfig = FirebaseRemoteConfig.getInstance();
        search = v.findViewById(R.id.job_list_search);

        // With the remote config flag off, the bar is hidden and no query listeners are
        // registered, so lastQuery stays empty.
        if (!mConfig.getBoolean("job_list_enable_search_bar")) {
            search.setVisibility(View.GONE);
        } else {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            // Links the bar to the hosting activity's searchable configuration;
            // setIconifiedByDefault(false) keeps the field open instead of collapsing it to an
            // icon.
            search.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            search.setIconifiedByDefault(false);

            search.setOnQueryTextListener(this);
            search.setOnCloseListener(this);
        }

        lastQuery = "";

        mJobListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    Log.d(TAG, "onChildAdded:" + dataSnapshot.getKey());

                    // Extract the Job Type (Class) from the identifier
                    String identifier = dataSnapshot.child("identifier").getValue(String.class);
                    Log.d("IDENTIFIER", "Class=" + identifier);

                    // Extract the actual data from the snapshot as the identifiers job class
                    Job j = dataSnapshot.getValue(JobFactory.getJobClass(identifier));

                    // Set data fields that can be null
                    j.setId(dataSnapshot.getKey());
                    // The driver is set to the signed-in user here rather than read from the
                    // record.
                    j.setDriver(Utils.getUid());

                    Log.d(TAG, j.toString());

                    // Add or update the job accordingly
                    updateJobInList(j);
                } catch (Exception e) {
                    // A record that cannot be parsed is logged and skipped, and the list stays as
                    // it was.
                    e.printStackTrace();
                    Log.d(TAG, "Error adding job with id=" + dataSnapshot.getKey());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // An update goes through updateJobInList, which drops the entry with the same id
                // from whichever day holds it before adding the job under its current due day.
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey());
                // Parsed as the base Job class whatever its identifier, since removeFromList uses
                // only the id and due time to find the entry.
                Job j = dataSnapshot.getValue(Job.class);
                j.setDriver(Utils.getUid());
                j.setId(dataSnapshot.getKey());
                Log.d(TAG, j.toString());
                // The entry is looked up under the due day stored in the removed record.
                removeFromList(j);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {  }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        };

        // Points at drivers/<uid>/jobs for the signed-in user.
        mJobsReference = Utils.getDatabase().getReference().child("drivers").child(Utils.getUid()).child("jobs");

        jobListMap = new HashMap<>();
        jobListHeaders = new ArrayList<>();

        // The adapter receives these same collections as its source, so edits made here reach the
        // screen once filterData runs.
        jobListAdapter = new JobListAdapter(getActivity(), jobListHeaders, jobListMap);

        jobListView = v.findViewById(R.id.job_list);
        jobListEmptyView = v.findViewById(R.id.job_list_empty_view);

        // Takes the job at that position in the adapter's filtered copy and opens it. Returning
        // true marks the click as handled.
        jobListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
                Log.d(TAG, "Clicked");
                Job clicked = (Job) parent.getExpandableListAdapter().getChild(groupPos, childPos);
                openJob(clicked);
                return true;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adding the listener replays onChildAdded for every existing job, so the lists are
        // rebuilt from scratch. Without clearing, jobs deleted while paused would stay listed,
        // since no removal event arrives for them. updateUI shows the cleared lists at once, as no
        // event at all arrives when no job is left.
        jobListMap.clear();
        jobListHeaders.clear();
        updateUI();

        jobListView.setAdapter(jobListAdapter);
        // Firebase first replays every existing child as onChildAdded, then delivers live changes
        // until onPause removes the listener.
        mJobsReference.addChildEventListener(mJobListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching stops updates while the fragment is paused, and onResume rebuilds the list
        // when it returns.
        if(mJobListener != null && mJobsReference != null){
            mJobsReference.removeEventListener(mJobListener);
        }
    }

    /**
     * Adds or replaces a job under its due day, but only when the remote config flags allow that
     * day to be shown. Otherwise nothing changes and the UI is not refreshed.
     */
    public void addToList(Job job){
        int existingIndex = -1;
        long jobDate = Utils.getStartOfDay(job.getTimeDue());
        long today = Utils.getStartOfDay(System.currentTimeMillis());

        boolean addable = false;

        // Checks if the job is for today
        addable = addable || jobDate == today;

        // Checks if the job date is before today, if we are displaying prev jobs
        addable = addable || (mConfig.getBoolean("job_list_display_previous_dates") && jobDate < today);

        // Checks if the job date is after today, if we are displaying future jobs
        addable = addable || (mConfig.getBoolean("job_list_display_future_dates") && jobDate > today);

        // Example: a job due yesterday is added only if job_list_display_previous_dates is true,
        // while a job due today is always added.
        if(addable) {

            // A new day gets both a map entry and a header, and sorting keeps the headers in
            // ascending date order.
            if (!jobListMap.containsKey(jobDate)) {
                jobListMap.put(jobDate, new ArrayList<Job>());
                jobListHeaders.add(jobDate);
                Collections.sort(jobListHeaders);
            }

            ArrayList<Job> jobs = jobListMap.get(jobDate);

            // Loop through the jobs of that day to find an existing entry with the same id
            for (int i = 0; i < jobs.size(); i++) {
                if (jobs.get(i).getId().equals(job.getId())) {
                    existingIndex = i;
                    break;
                }
            }

            //This is a new job
            if (existingIndex == -1) {
                jobs.add(job);
            } else {
                jobs.set(existingIndex, job);
            }
            // Replacing in place keeps one entry per id within a day. Sorting afterwards positions
            // the job by Job's natural ordering, whether it is new or changed.
            Collections.sort(jobs);

            updateUI();
        }
    }

    /**
     * Searches every day, because a changed job may now have a different due day. The old entry is
     * removed under its own stored due day, then the new version is added. Example: a job moved
     * from Monday to Tuesday is found in Monday's list and removed, which also drops Monday's
     * header if it was the last job. It is then filed under Tuesday.
     */
    public void updateJobInList(Job job) {
        // Find the job
        Job old = null;

        for(ArrayList<Job> jobs : jobListMap.values()) {
            for (Job j : jobs) {
                if (j.getId().equals(job.getId())) {
                    old = j;
                    break;
                }
            }

            if(old != null) {
                break;
            }
        }

        if(old != null) {
            // Remove the old job, so that it can be changed if needed
            removeFromList(old);
        }

        // Add the new job to lists
        addToList(job);
    }

    /**
     * Behaves exactly like updateJobInList: it drops any entry with the job's id from whichever
     * day holds it, then adds the given job.
     */
    public void removeFromListSearchAll(Job job) {
        // Find the job
        Job old = null;

        for(ArrayList<Job> jobs : jobListMap.values()) {
            for (Job j : jobs) {
                if (j.getId().equals(job.getId())) {
                    old = j;
                    break;
                }
            }

            if(old != null) {
                break;
            }
        }

        if(old != null) {
            // Remove the old job, so that it can be changed if needed
            removeFromList(old);
        }

        // Add the new job to lists
        addToList(job);
    }

    /**
     * Finds the day from the given job's due time, then finds the entry by id; an entry with the
     * same id filed under another day is left untouched.
     */
    public void removeFromList(Job job){

        long oldDate = Utils.getStartOfDay(job.getTimeDue());

        if(jobListMap.containsKey(oldDate)){
            ArrayList<Job> jobs = jobListMap.get(oldDate);
            int existingIndex = -1;

            for(int i = 0; i < jobs.size(); i++){
                if(jobs.get(i).getId().equals(job.getId())){
                    existingIndex = i;
                    break;
                }
            }

            if(existingIndex != -1){
                jobs.remove(existingIndex);
            }

            // Empty days are removed from both the map and the headers, so the adapter never
            // receives a header without jobs.
            if(jobs.isEmpty()){
                jobListMap.remove(oldDate);

                int datePos = -1;

                for(int i = 0; i < jobListHeaders.size(); i++){
                    if(jobListHeaders.get(i).longValue() == oldDate){
                        datePos = i;
                        break;
                    }
                }

                if(datePos != -1) {
                    jobListHeaders.remove(datePos);
                }
            }
        } else {
            // When no list exists for that day, a stack trace is logged and nothing is removed;
            // the UI is still refreshed afterwards.
            try {
                throw new RuntimeException("The jobListMap does not contain a list for a job on date " + oldDate);
            } catch(Exception e) {
                e.printStackTrace();
            }

        }

        updateUI();
    }

    /**
     * The empty view depends on the unfiltered headers, so it appears only when no jobs are held
     * at all, not when a search matches nothing.
     */
    public void updateUI(){
        if(jobListHeaders.size() == 0){
            jobListView.setVisibility(View.GONE);
            jobListEmptyView.setVisibility(View.VISIBLE);
        } else {
            jobListView.setVisibility(View.VISIBLE);
            jobListEmptyView.setVisibility(View.GONE);
        }

        // The adapter works on its own copies, so this call is what carries each change to the
        // screen while reapplying the current search.
        jobListAdapter.filterData(lastQuery);
    }

    public void openJob(Job job){
        // JobFactory maps the job's identifier to an activity class, and the job id is passed as
        // the "jobID" extra.
        Intent intent = new Intent(getActivity(), JobFactory.getJobActivity(job.getIdentifier()));
        intent.putExtra("jobID", job.getId());
        startActivity(intent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the SearchView's default submit handling in place.
        lastQuery = query;
        if (this.jobListAdapter != null) {
            this.jobListAdapter.filterData(query);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters on every keystroke and keeps lastQuery in step, so later data updates use the
        // same text.
        lastQuery = query;
        if (this.jobListAdapter != null) {
            this.jobListAdapter.filterData(query);
        }
        return false;
    }

    @Override
    public boolean onClose() {
        // Clearing the query restores the full list; returning false lets the SearchView clear and
        // collapse as usual.
        lastQuery = "";
        if (this.jobListAdapter != null) {
            this.jobListAdapter.filterData("");
        }
        return false;
    }
}
