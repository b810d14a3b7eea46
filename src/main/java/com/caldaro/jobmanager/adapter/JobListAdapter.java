/*
 * Displays a driver's jobs as an expandable list, with one group per day keyed by start-of-day
 * timestamps and that day's jobs as the children. The constructor keeps the caller's header list
 * and map as the source and works on its own copies. filterData rebuilds those copies from the
 * source, either in full or keeping only the days that have matching jobs, and then notifies the
 * list. Each child row uses one of two layouts, chosen by JobFactory from the job's identifier,
 * and its due time is coloured by comparing it with the current clock. Three remote config flags,
 * read once at construction, control auto-expansion, consignment display and the time format.
 */
package com.caldaro.jobmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.caldaro.jobmanager.R;
import com.caldaro.jobmanager.activity.SingleJobActivity;
import com.caldaro.jobmanager.activity.ZonedJobActivity;
import com.caldaro.jobmanager.model.Job;
import com.caldaro.jobmanager.model.JobFactory;
import com.caldaro.jobmanager.model.ZonedJob;
import com.caldaro.utility.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "ListAdapter";

    /**
     * Held by reference, not copied: these are the caller's live collections, so any change the
     * caller makes appears the next time filterData runs.
     */
    private List<Long> originalHeaders;
    private HashMap<Long, ArrayList<Job>> originalChildren;
    private Context context;
    /**
     * The displayed groups and children, held in containers separate from the originals. Every
     * header here must have a list in _listDataChild, because getChild and getChildrenCount
     * dereference that list directly.
     */
    private List<Long> _listDataHeader; // start-of-day timestamps
    private HashMap<Long, ArrayList<Job>> _listDataChild;

    /**
     * Read from remote config only in the constructor, so a later config change takes effect only
     * in a new adapter.
     */
    private boolean autoExpand;
    private boolean showConsignment;
    private boolean useTimeWindow;

    public JobListAdapter(Context context, List<Long> listDataHeader, HashMap<Long, ArrayList<Job>> listChildData) {
        this.context = context;
        this.originalHeaders = listDataHeader;
        this.originalChildren = listChildData;
        // The copies start with the same content as the originals; filterData with an empty query
        // restores exactly this state.
        this._listDataHeader = new ArrayList<>(originalHeaders);
        this._listDataChild = new HashMap<>(originalChildren);

        FirebaseRemoteConfig mConfig = FirebaseRemoteConfig.getInstance();
        this.autoExpand = mConfig.getBoolean("job_list_display_auto_expand_date_groups");
        this.showConsignment = mConfig.getBoolean("job_list_display_consignment_number");
        this.useTimeWindow = mConfig.getBoolean("job_using_time_window");
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group position to its day timestamp, then indexes into that day's job list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions; because hasStableIds returns false, the list does not rely on
        // them across data changes.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public int getChildTypeCount(){
        // Reporting the type count and each row's type lets the list reuse a row view only for a
        // row of the same type. As a result, getJobView and getZonedJobView each receive a
        // convertView inflated from their own layout.
        return JobFactory.getJobTypeCount();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Job child = (Job) getChild(groupPosition, childPosition);

        if (child != null && child.getIdentifier() != null) {
            return JobFactory.getJobTypeForJobAdapter(child.getIdentifier());
        }
        // A child without an identifier counts as type 0 and is drawn by getJobView.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        Job child = (Job) getChild(groupPosition, childPosition);
        if (child != null) {
            // Type 1 selects the zoned layout; every other type, including a missing identifier,
            // uses the plain job row. This choice must agree with getChildType, or recycled rows
            // would come back with the wrong layout.
            if (child.getIdentifier() != null && JobFactory.getJobTypeForJobAdapter(child.getIdentifier()) == 1) {
                return getZonedJobView(groupPosition, childPosition, isLastChild, convertView, parent);
            } else {
                return getJobView(groupPosition, childPosition, isLastChild, convertView, parent);
            }

        }

        return convertView;
    }

    private View getJobView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final Job job = (Job) getChild(groupPosition, childPosition);

        // Inflates a new row only when no recycled view is passed in; otherwise the existing views
        // are rebound below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.jobmanager_job_list_item_view, null);
        }

        if (job != null) {
            TextView type = convertView.findViewById(R.id.job_list_type);
            TextView destinations = convertView.findViewById(R.id.job_list_destination);
            TextView customer = convertView.findViewById(R.id.job_list_customer);
            TextView timeDue = convertView.findViewById(R.id.job_list_time);

            if (type != null) {
                // With the flag on and a non-empty consignment, the heading reads "<type> -
                // <consignment>"; otherwise it shows the type alone.
                if (showConsignment && job.getConsignment() != null && !job.getConsignment().isEmpty()) {
                    type.setText(job.getType() + " - " + job.getConsignment());
                } else {
                    type.setText(job.getType());
                }
            }

            if (destinations != null) {
                destinations.setText(job.getDestination());
            }

            if (customer != null) {
                customer.setText(job.getCustomer());
            }

            if (timeDue != null) {
                // Both formats take the due time and window from the job. The matching colour
                // helper is picked alongside, so the colour bands agree with the text shown.
                if (useTimeWindow) {
                    timeDue.setText(Utils.getTimeWindowString(job.getTimeDue(), job.getTimeWindow()));
                    timeDue.setTextColor(getDueColorTimeWindow(job.getTimeDue(), job.getTimeWindow()));
                } else {
                    timeDue.setText(Utils.getTimeDurationString(job.getTimeDue(), job.getTimeWindow()));
                    timeDue.setTextColor(getDueColorTimeDuration(job.getTimeDue(), job.getTimeWindow()));
                }

            }

            // A new listener is set on every bind, replacing the one left by the row's previous
            // job. A recycled row therefore opens the job it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), SingleJobActivity.class);
                    intent.putExtra("jobID", job.getId());
                    view.getContext().startActivity(intent);
                }
            });

        }

        return convertView;
    }

    private View getZonedJobView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The cast holds only if every job whose identifier maps to type 1 is a ZonedJob.
        final ZonedJob job = (ZonedJob) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.jobmanager_job_list_item_view_zoned, null);
        }

        if (job != null) {

            TextView type = convertView.findViewById(R.id.job_list_type);
            TextView destinations = convertView.findViewById(R.id.job_list_destination);
            TextView destination2 = convertView.findViewById(R.id.job_list_destination_2);

            TextView siteId = convertView.findViewById(R.id.job_list_site_id);
            TextView timeDue = convertView.findViewById(R.id.job_list_time);

            if (type != null) {
                type.setText(job.getType());
            }

            // Both destination lines are set together, and only when the layout contains both
            // views.
            if (destinations != null && destination2 != null) {
                destinations.setText("Between " + job.getDestination());
                destination2.setText("& " + job.getDestination2());
            }

            if (siteId != null) {
                siteId.setText(job.getSiteid());
            }

            if (timeDue != null) {
                if (useTimeWindow) {
                    timeDue.setText(Utils.getTimeWindowString(job.getTimeDue(), job.getTimeWindow()));
                    timeDue.setTextColor(getDueColorTimeWindow(job.getTimeDue(), job.getTimeWindow()));
                } else {
                    timeDue.setText(Utils.getTimeDurationString(job.getTimeDue(), job.getTimeWindow()));
                    timeDue.setTextColor(getDueColorTimeDuration(job.getTimeDue(), job.getTimeWindow()));
                }

            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), ZonedJobActivity.class);
                    intent.putExtra("jobID", job.getId());
                    view.getContext().startActivity(intent);
                }
            });

        }

        return convertView;
    }

    /**
     * The window is symmetric around the due time. Example: a job due at 10:00 with a 30-minute
     * window is underdue before 09:30, overdue after 10:30, and due from 09:30 to 10:30 inclusive.
     */
    private int getDueColorTimeWindow(long timeDue, long timeWindow) {
        long now = System.currentTimeMillis();

        if (now > timeDue + timeWindow) {
            return ContextCompat.getColor(context, R.color.overdue);
        } else if (now < timeDue - timeWindow) {
            return ContextCompat.getColor(context, R.color.underdue);
        } else {
            return ContextCompat.getColor(context, R.color.due);
        }
    }

    /**
     * Here the window runs only after the due time. Example: a job due at 10:00 with a 30-minute
     * window is underdue before 10:00, due from 10:00 to 10:30 inclusive, and overdue after 10:30.
     */
    private int getDueColorTimeDuration(long timeDue, long timeWindow) {
        long now = System.currentTimeMillis();

        if (now > timeDue + timeWindow) {
            return ContextCompat.getColor(context, R.color.overdue);
        } else if (now < timeDue) {
            return ContextCompat.getColor(context, R.color.underdue);
        } else {
            return ContextCompat.getColor(context, R.color.due);
        }
    }



    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positional, like the child ids; group positions shift whenever filterData drops or
        // restores days.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Expands each group as it is drawn, keeping every day open and removing the expand arrow.
        // This assumes the parent is the ExpandableListView the adapter is attached to.
        if (autoExpand) {
            ExpandableListView eLV = (ExpandableListView) parent;
            eLV.expandGroup(groupPosition);
            eLV.setGroupIndicator(null);
        }

        // Each group object is the day's start-of-day timestamp.
        Long date = (Long) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.jobmanager_job_list_header_view, null);
        }
        TextView headerValue = convertView.findViewById(R.id.job_list_header_value);


        // Today, past days and future days each get their own heading colours
        if (Utils.getStartOfDay(System.currentTimeMillis()) == Utils.getStartOfDay(date)) {
            headerValue.setText(context.getString(R.string.date_today_label, Utils.getNiceDate(date)));
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.headingCurrentDay));
        } else if (Utils.getStartOfDay(System.currentTimeMillis()) > Utils.getStartOfDay(date)) {
            // Alternating on position parity gives neighbouring past headers different colours;
            // future headers do the same with their own pair of colours.
            if (groupPosition % 2 == 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.headingPreviousDay1));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.headingPreviousDay2));
            }
            headerValue.setText(Utils.getNiceDate(date));
        } else {
            if (groupPosition % 2 == 0) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.headingFutureDay1));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.headingFutureDay2));
            }
            headerValue.setText(Utils.getNiceDate(date));
        }



        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Expects a non-null query. Matching is a case-insensitive substring test against each job's
     * toSearchString.
     */
    public void filterData(String query){

        query = query.toLowerCase();

        // Only the working copies are cleared, never the originals, so each call starts again from
        // the full data.
        _listDataHeader.clear();
        _listDataChild.clear();

        if(query.isEmpty()){
            _listDataHeader.addAll(originalHeaders);
            // putAll copies only the map entries, so the day lists shown here are the caller's own
            // list objects.
            _listDataChild.putAll(originalChildren);
        } else {
            // HashMap iteration order is undefined, so headers are collected in arbitrary order
            // and sorted once at the end.
            for (Map.Entry<Long, ArrayList<Job>> entry : originalChildren.entrySet()){
                ArrayList<Job> childList = new ArrayList<>();
                for(Job job : entry.getValue()){
                    if(job.toSearchString().toLowerCase().contains(query.toLowerCase())){
                        childList.add(job);
                    }
                }
                // Days with no matching job are dropped, so every remaining header has a non-empty
                // list. Example: the query "smith" against day A with one match and day B with
                // none leaves only day A.
                if(childList.size() > 0){
                    // Matches within a day are ordered by Job's natural ordering.
                    Collections.sort(childList);
                    _listDataHeader.add(entry.getKey());
                    _listDataChild.put(entry.getKey(), childList);
                }
            }
            Collections.sort(_listDataHeader);
        }

        // Makes the list re-read its groups and children from the rebuilt copies.
        notifyDataSetChanged();

    }

}
