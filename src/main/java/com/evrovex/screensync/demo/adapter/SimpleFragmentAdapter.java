/*
 * Pages a list of fragments for a ViewPager, and refresh swaps in a new list. Because
 * getItemPosition always returns POSITION_NONE, every notify makes the pager drop and rebuild all
 * its pages.
 */
package com.evrovex.screensync.demo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import java.util.List;

public class SimpleFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> simpleFragments;

    public SimpleFragmentAdapter(FragmentManager fm, List<Fragment> simpleFragments) {
        super(fm);
        this.simpleFragments = simpleFragments;
    }

    public void refresh(List<Fragment> simpleFragments) {
        this.simpleFragments = simpleFragments;
        notifyDataSetChanged();
    }
    @Override
    public Fragment getItem(int position) {
        return simpleFragments.get(position);
    }

    @Override
    public int getCount() {
        return simpleFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        Fragment fragment = simpleFragments.get(position);
        // FragmentPagerAdapter tags kept fragments by this id. Using the instance hash stops a new
        // fragment at an old position from matching the old tag.
        return fragment.hashCode();
    }
}
