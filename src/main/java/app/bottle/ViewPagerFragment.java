/*
 * Shows the cached photos in a swipeable pager with a tab strip, titling the toolbar as either the
 * bottle visual page or the cartography page depending on WidApplication.sessionText. Both
 * branches show a back arrow; only the icon and the title differ.
 */
package app.bottle;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class ViewPagerFragment extends Fragment {

    /**
     * Assigned in onCreateView, so it is null before the first view is created.
     */
    public TabLayout tabLayout;
    public androidx.viewpager.widget.ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The getActivity casts below require the host to be a MainActivity with a support action
        // bar.
        View rootView = inflater.inflate(R.layout.fragment_viewpager, container, false);

        // equalsIgnoreCase on sessionText requires it to be non-null. Every value other than
        // "bottle_visual" takes the cartography branch.
        if (WidApplication.sessionText.equalsIgnoreCase("bottle_visual")) {

            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_visual);
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.menu_visual));
            ((MainActivity) getActivity()).showBackArrow();

        } else {

            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_cartography);
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.menu_cartography));
            ((MainActivity) getActivity()).showBackArrow();

        }

        viewPager = (androidx.viewpager.widget.ViewPager) rootView.findViewById(R.id.viewpager);
        // The adapter reads WidApplication.cacheFiles, so the list must be filled before this view
        // is created.
        viewPager.setAdapter(new PhotoPagerAdapter(getActivity()));

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // setupWithViewPager builds one tab per adapter page and keeps the tab and page selections
        // in step, so there is a tab for each file in WidApplication.cacheFiles.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

}
