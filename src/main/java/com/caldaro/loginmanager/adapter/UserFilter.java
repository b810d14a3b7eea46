/*
 * Filters users for AutoCompleteUserAdapter by a case-insensitive substring match on display name.
 * performFiltering builds the matches in a reused list. publishResults copies them into the
 * adapter's filtered list and asks it to redraw.
 */
package com.caldaro.loginmanager.adapter;

import android.widget.Filter;

import com.caldaro.loginmanager.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserFilter extends Filter {
    private AutoCompleteUserAdapter adapter;
    private List<User> originalList;
    private List<User> filteredList;

    public UserFilter(AutoCompleteUserAdapter adapter, List<User> originalList) {
        super();
        this.adapter = adapter;
        this.originalList = originalList;
        this.filteredList = new ArrayList<>();
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        // The same list object is returned in results.values; publishResults copies it, so
        // clearing it on the next run does not empty the adapter.
        filteredList.clear();
        final FilterResults results = new FilterResults();
        if (charSequence == null || charSequence.length() == 0) {
            filteredList.addAll(originalList);
        } else {
            // Only the pattern is trimmed, so "  ann " matches "Joanne"; an empty pattern returns
            // every user.
            final String filterPattern = charSequence.toString().toLowerCase().trim();
            for (final User user : originalList) {
                if (user.getDisplayName().toLowerCase().contains(filterPattern)) {
                    filteredList.add(user);
                }
            }
        }
        results.values = filteredList;
        results.count = filteredList.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        adapter.getFilteredUsers().clear();
        adapter.getFilteredUsers().addAll((List<User>) filterResults.values);
        adapter.notifyDataSetChanged();
    }
}
