/*
 * Supplies the four tab fragments and their titles to the pager, and remembers each fragment the
 * pager attaches so the activity can reach it by position. getItem builds a new fragment only when
 * the FragmentManager has none for that position. instantiateItem sees both new and restored
 * fragments, so the cache is filled there. Positions 0 to 3 follow the order of titleIds.
 */
package com.mitenix.asking;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.mitenix.asking.fragment.AccountInfoFragment;
import com.mitenix.asking.fragment.PublicSurveyFragment;
import com.mitenix.asking.fragment.SettingsFragment;
import com.mitenix.asking.fragment.SurveyListFragment;

import java.util.HashMap;

/**
 * The four tab roots, in the order of MyTabsActivity's containers.
 */
public class SurveyPagerAdapter extends FragmentPagerAdapter {

    private final int[] titleIds = {
            R.string.fragment_my_survey,
            R.string.fragment_public_survey,
            R.string.fragment_account_info,
            R.string.fragment_settings};
    /**
     * Sized from titleIds, so the cache and getCount always agree.
     */
    private final Fragment[] fragments = new Fragment[titleIds.length];
    private FragmentActivity activity;

    public SurveyPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // No folder_id: SurveyListFragment takes a list without one for the root (title, no Up).
                HashMap<String, Object> args = new HashMap<>();
                args.put(SurveyType.BUNDLE_ID, SurveyType.SurveyMySurvey);
                return SurveyListFragment.newInstance(args, null);
            case 1:
                return new PublicSurveyFragment();
            case 2:
                return new AccountInfoFragment();
            // Position 3, and any position above it, gives the settings page.
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // After a restore the FragmentManager returns the old fragment without calling getItem, so
        // caching here keeps the array pointing at the live fragment.
        fragments[position] = fragment;
        return fragment;
    }

    /**
     * The page at this position, or null while the pager has not made it yet.
     */
    public Fragment getCachedFragment(int position) {
        // position must be 0 to 3, or the array access throws.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return titleIds.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(titleIds[position]);
    }
}
