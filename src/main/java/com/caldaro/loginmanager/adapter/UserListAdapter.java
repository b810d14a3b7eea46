/*
 * Shows each user's display name in a row and highlights one chosen row. setSelectedIndex stores
 * the position and triggers a redraw. getView then paints that row light grey and every other row
 * white.
 */
package com.caldaro.loginmanager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<User> {
    /**
     * -1 means no row is selected; the index is a list position and is not adjusted if the list
     * changes.
     */
    private int selectedIndex = -1;

    public UserListAdapter(Context context, ArrayList<User> users) {
        // Resource 0 is passed because getView inflates its own layout instead of relying on the
        // base class's default row.
        super(context, 0, users);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        User user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.loginmanager_user_list_view, parent, false);
        }
        // Lookup view for data population
        // Populate the data into the template view using the data object
        if (user != null) {
            TextView tvName = convertView.findViewById(R.id.username_value);
            tvName.setText(user.getDisplayName());

            if (selectedIndex != -1 && position == selectedIndex) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                // The white reset is needed because a recycled view may still carry the grey of a
                // previously selected row.
                convertView.setBackgroundColor(Color.WHITE);
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
