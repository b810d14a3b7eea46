/*
 * Serves a fixed list of fragments to a ViewPager by position, with the page count given
 * separately from the list.
 */
package com.caldaro;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of the main menu: page i is fragments.get(i), under tab i.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Reported as the page count; it must not exceed fragments.size(), or getItem throws for the
     * extra positions.
     */
    private int mNumOfTabs;
    private List<Fragment> fragments;

    public PagerAdapter(FragmentManager fm, int numOfTabs, List<Fragment> fragments) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
