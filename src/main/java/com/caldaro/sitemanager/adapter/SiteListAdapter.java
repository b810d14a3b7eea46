/*
 * Backs an expandable list of sites grouped under header strings. It keeps the caller's header
 * list and header-to-sites map as originals and displays working copies of them. filterData
 * rebuilds the working copies from the originals for a search query and refreshes the list, and
 * every getter reads only the working copies. Tapping a site row opens SiteActivity with that
 * site's id, and a remote-config flag decides whether headers expand themselves when drawn.
 */
package com.caldaro.sitemanager.adapter;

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
import com.caldaro.sitemanager.activity.SiteActivity;
import com.caldaro.sitemanager.model.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SiteListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ListAdapter";

    private Context context;
    private List<String> _listDataHeader; // header titles
    private List<String> originalHeaders; // header titles
    // child data in format of header title, sites under that header
    private HashMap<String, ArrayList<Site>> _listDataChild;
    private HashMap<String, ArrayList<Site>> originalChildren;
    private boolean autoExpand;

    public SiteListAdapter(Context context, List<String> listDataHeader, HashMap<String, ArrayList<Site>> listChildData) {
        this.context = context;
        originalHeaders = listDataHeader;
        originalChildren = listChildData;
        // The copies keep filterData's clear() calls off the caller's collections; the copied map
        // still shares the per-header site lists, which filtering only reads.
        this._listDataHeader = new ArrayList<>(originalHeaders);
        this._listDataChild = new HashMap<>(originalChildren);

        // Read once at construction, so a flag change applies only to adapters created afterwards.
        autoExpand = FirebaseRemoteConfig.getInstance().getBoolean("job_list_display_auto_expand_date_groups");
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group's header text, then that header's site list, then the row by index.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The row position serves as the id, consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final Site site = (Site) getChild(groupPosition, childPosition);

        // When site is null a recycled row keeps its old text and click listener, since both are
        // set only inside the check below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.sitemanager_site_list_item_view, null);
        }

        if (site != null) {
            TextView mType, mDestination, mDestination2;

            mType = convertView.findViewById(R.id.site_list_type);
            mDestination = convertView.findViewById(R.id.site_list_destination);
            mDestination2 = convertView.findViewById(R.id.site_list_destination2);

            if (mType != null)
                mType.setText(site.getId());

            if (mDestination != null)
                mDestination.setText("Between " + site.getAddress1());

            if (mDestination2 != null)
                mDestination2.setText("& " + site.getAddress2());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the "siteId" extra that SiteActivity compares against database keys
                    // to find this site.
                    Intent intent = new Intent(view.getContext(), SiteActivity.class);
                    intent.putExtra("siteId", site.getId());
                    view.getContext().startActivity(intent);
                }
            });
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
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
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Expanding on every header bind keeps groups open even if the user collapses one; the
        // cast requires the parent to be an ExpandableListView.
        if (autoExpand) {
            // Expand groups on start
            ExpandableListView mListView = (ExpandableListView) parent;
            mListView.expandGroup(groupPosition);
            mListView.setGroupIndicator(null);
        }

        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.sitemanager_site_list_header_view, null);
        }

        TextView mHeaderText = convertView.findViewById(R.id.site_list_header_value);
        mHeaderText.setText(headerTitle);

        convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.headingCurrentDay));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void filterData(String query) {

        // Both the query and each site's search string are lower-cased, so matching ignores case:
        // "MAIN" finds a site whose string contains "Main St".
        query = query.toLowerCase();

        _listDataHeader.clear();
        _listDataChild.clear();

        // An empty query restores all original headers in their original order.
        if (query.isEmpty()) {
            _listDataHeader.addAll(originalHeaders);
            _listDataChild.putAll(originalChildren);
        } else {
            // Create new filtered lists
            Iterator<Map.Entry<String, ArrayList<Site>>> it = originalChildren.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry pair = it.next();
                ArrayList<Site> sites = (ArrayList<Site>) pair.getValue();
                ArrayList<Site> filteredSites = new ArrayList<>();

                for (Site s : sites) {
                    String searchableString = s.toSearchString();
                    if (searchableString.toLowerCase().contains(query.toLowerCase())) {
                        filteredSites.add(s);
                    }
                }

                // Add new filtered list to the array if it has results in it
                if (filteredSites.size() > 0) {
                    // Only groups with at least one match are kept, and their matches are sorted
                    // by Site's natural order.
                    Collections.sort(filteredSites);
                    _listDataHeader.add((String) pair.getKey());
                    _listDataChild.put((String) pair.getKey(), filteredSites);
                }

            }
            // HashMap iteration has no fixed order, so the surviving headers are sorted
            // alphabetically to give the filtered groups a stable order.
            Collections.sort(_listDataHeader);
        }

        notifyDataSetChanged(); // Refresh the adapter with updated parameters
    }
}
