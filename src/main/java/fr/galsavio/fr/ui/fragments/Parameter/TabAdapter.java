/*
 * Pairs each page fragment with its tab title in two lists sharing one index, both filled only by
 * addFragment. The pager reads count, pages and titles from these lists, so pages are added before
 * the pager uses the adapter.
 */
package fr.galsavio.fr.ui.fragments.Parameter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the settings screen, each with its tab title, in the order they are added.
 */
public class TabAdapter extends FragmentStatePagerAdapter {

    /**
     * Same length as titles, since addFragment appends to both.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabAdapter(FragmentManager fragmentManager) {
        // Only the page on screen is resumed; the others go no further than started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance, not a new fragment, for a position.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
