/*
 * Backs a tabbed view pager with two parallel lists, tab titles and fragments. addFragment appends
 * to both so that one position indexes the same tab in each, and getCount follows the fragment
 * list.
 */
package org.pelvatra.sdk.feature.details.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideDetailTabAdapter extends FragmentPagerAdapter {
    public List<Fragment> mFragmentCollection = new ArrayList<>();

    public List<String> mTitleCollection = new ArrayList<>();

    public GuideDetailTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Does not notify the pager, so callers set the adapter on the pager again after refilling the
     * lists.
     */
    public void clearList(){
       mFragmentCollection.clear();
       mTitleCollection.clear();
    }
        public void addFragment(String fragmentTitle,Fragment fragment) {
        mTitleCollection.add(fragmentTitle);
            mFragmentCollection.add(fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleCollection.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentCollection.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentCollection.size();
    }
}
