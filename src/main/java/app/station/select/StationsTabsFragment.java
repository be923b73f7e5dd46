/*
 * Hosts a ViewPager of two pages with a TabLayout bound to it, so tabs and swipes stay in step.
 * The adapter works through the child fragment manager, so the pages are nested inside this
 * fragment. Pages come from the getInstance factories of the map and list fragments, and titles
 * come from string resources.
 */
package app.station.select;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.polsat.stacjeneso.R;

import app.stationmap.StationMapFragment;

/**
 * The stations screen: the map at tab 0 and the list at tab 1, which the map reaches through the pager
 * adapter to hand on station taps.
 */
public class StationsTabsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stations_tabs, container, false);
        ViewPager pager = view.findViewById(R.id.stations_pager);
        // With the child fragment manager, the page fragments are nested under this fragment and
        // go when it does.
        pager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        ((TabLayout) view.findViewById(R.id.stations_tabs)).setupWithViewPager(pager);
        return view;
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        TabsAdapter(FragmentManager manager) {
            // BEHAVIOR_SET_USER_VISIBLE_HINT makes the pager report page visibility through
            // setUserVisibleHint instead of limiting off-screen pages' lifecycle.
            super(manager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 yields the list. FragmentPagerAdapter calls getItem only
            // when it holds no fragment yet for that position.
            return position == 0 ? StationMapFragment.getInstance() : SelectStationFragment.getInstance();
        }

        @Override
        public int getCount() {
            // This count must agree with the two cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.stations_map_tab : R.string.stations_list_tab);
        }
    }
}
