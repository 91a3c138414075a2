/*
 * Supplies a single page to a view pager: each getItem call builds a new VacationsListFragment
 * whatever the position, and every page title is the my_requests string resolved through the
 * stored context.
 */
package com.selsavel.ess;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** ActivityStart's tabs: the employee's vacation requests. */
public class PagerAdapter extends FragmentPagerAdapter {
    /**
     * Kept only to resolve the page title.
     */
    private final Context context;

    public PagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return new VacationsListFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(R.string.my_requests);
    }
}
