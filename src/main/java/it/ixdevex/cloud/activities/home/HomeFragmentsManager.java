/*
 * Supplies the home pager with a fixed list of fragments, one per Tabs constant. restoreFrom
 * builds that list and adds a matching action bar tab for each constant in the same order.
 * Fragments already held by the FragmentManager are reused, so after the activity is recreated the
 * pager shows the same instances.
 */
package it.ixdevex.cloud.activities.home;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

class HomeFragmentsManager extends FragmentPagerAdapter {

	private final List<Fragment> fragments;

	public HomeFragmentsManager(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		// The count comes from Tabs, not the list; restoreFrom keeps the two equal.
		return Tabs.values().length;
	}

	@Override
	public Fragment getItem(int pos) {
		return fragments.get(pos);
	}

	public static HomeFragmentsManager restoreFrom(int containerId, FragmentManager fragmentManager, ActionBar actionBar, ActionBar.TabListener tabListener)
	{
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		// Declaration order of Tabs sets page index, tab position and the Tabs.indexOf result
		// alike.
		for (int i=0; i<Tabs.values().length; ++i)
		{
			Tabs currentTab = Tabs.values()[i];

			Fragment fragment = findOrCreate(containerId, i, currentTab.fragmentClass, fragmentManager);
			fragments.add(fragment);

			ActionBar.Tab newTab = actionBar.newTab();
			newTab.setIcon(currentTab.tabIcon);
			newTab.setText(currentTab.tabText);
			newTab.setTabListener(tabListener);
			actionBar.addTab(newTab);
		}
		return new HomeFragmentsManager(fragmentManager, fragments);
	}

	@SuppressLint("DefaultLocale")
	private static Fragment findOrCreate(int containerId, int i, Class<? extends Fragment> defaultFragmentClass, FragmentManager fragmentManager) {
		// Matches the tag FragmentPagerAdapter gives its pages, so for container 7 and position 2
		// the lookup is "android:switcher:7:2".
		String tag = String.format("android:switcher:%d:%d", containerId, i);
		Fragment fragment = fragmentManager.findFragmentByTag(tag);

		if (fragment==null)
		{
			try {
				// Needs a public no-argument constructor; any failure is rethrown unchecked.
				fragment = defaultFragmentClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return fragment;
	}
}
