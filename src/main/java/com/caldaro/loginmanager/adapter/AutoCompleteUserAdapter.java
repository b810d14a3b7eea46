/*
 * Backs the user suggestion drop-down. Each getFilter call builds a UserFilter from this adapter
 * and the shared users list. The row methods read only filteredUsers.
 */
package com.caldaro.loginmanager.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.caldaro.jobmanager.R;
import com.caldaro.loginmanager.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for the typed-user box. The filter reads the list given here, which the login
 * screen keeps filling, and refills the suggestions shown.
 */
public class AutoCompleteUserAdapter extends BaseAdapter implements Filterable {
    /**
     * Held by reference, not copied, so users the login screen adds later are seen by the next
     * filter.
     */
    private ArrayList<User> users;
    /**
     * Starts empty, so the drop-down has no rows until a filter pass runs.
     */
    private List<User> filteredUsers = new ArrayList<>();

    public AutoCompleteUserAdapter(ArrayList<User> users) {
        this.users = users;
    }

    public List<User> getFilteredUsers() {
        return filteredUsers;
    }

    @Override
    public int getCount() {
        return filteredUsers.size();
    }

    @Override
    public User getItem(int position) {
        return filteredUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id, so the position is used as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates a row only when no recycled one is offered; a recycled row is reused and
            // only its text changes.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loginmanager_user_list_view, parent, false);
        }
        TextView tvName = convertView.findViewById(R.id.username_value);
        tvName.setText(getItem(position).getDisplayName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new UserFilter(this, users);
    }
}
